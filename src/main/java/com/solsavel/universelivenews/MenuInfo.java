/*
 * Value object for a menu entry: id, parent id, title, type and paper count, set once in the
 * constructor and exposed only through getters.
 */
package com.solsavel.universelivenews;

public class MenuInfo {
    private int id;
    private int parentId;
    private String title;
    private String type;
    private int totalPapers;

    public MenuInfo(int id, int parentId, String title, String type, int totalPapers) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.type = type;
        this.totalPapers = totalPapers;
    }

    public int getId() {
        return this.id;
    }
    public int getParentId() {
        return this.parentId;
    }
    public String getTitle() {
        return this.title;
    }
    public String getType() {
        return this.type;
    }
    public int getTotalPapers() {
        return this.totalPapers;
    }

}
