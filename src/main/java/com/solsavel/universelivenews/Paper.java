/*
 * Record of one paper as held locally: ids, featured flag and position, title, link, logo string
 * and view count. The fields are public, and GridViewAdapter reads logo directly as well as
 * through the getters.
 */
package com.solsavel.universelivenews;

public class Paper {
    public int id;
    public int languageId;
    public int countryId;
    public int isFeatured;
    public int featuredPosition;
    public String title;
    public String link;
    public String logo;
    /**
     * The view count is raised in the database when a paper is opened; papers from the server
     * start at 0.
     */
    public int views;


    /**
     * The argument order matches cursor columns 0 to 8 as read in FeaturedFragment, so the two
     * must change together.
     */
    public Paper(int id, int languageId, int countryId, int isFeatured, int featuredPosition, String title, String link, String logo, int views) {
        this.id = id;
        this.languageId = languageId;
        this.countryId = countryId;
        this.isFeatured = isFeatured;
        this.featuredPosition = featuredPosition;
        this.title = title;
        this.link = link;
        this.logo = logo;
        this.views = views;
    }

    public int getId() {
        return this.id;
    }
    public int getLanguageId() {return this.languageId;}
    public int getCountryId() {return this.countryId;}
    public int getIsFeatured() {return this.isFeatured;}
    public int getFeaturedPosition() {return this.featuredPosition;}
    public String getTitle() {
        return this.title;
    }
    public String getLink() {
        return this.link;
    }
    public String getLogo() {
        return this.logo;
    }
 public int getViews() {return this.views;}
}
