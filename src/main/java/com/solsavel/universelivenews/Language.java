package com.solsavel.universelivenews;

/**
 * A language as the languages list shows it: its display number and title.
 */
public class Language {
    private int id;
    private String title;

    /**
     * Both values are stored as given; a null title reaches getTitle unchanged.
     */
    public Language(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }
}
