/*
 * A mutable holder with no logic: each getter returns its private field unchanged, and each setter
 * stores its argument as given.
 */
package com.calrelor.audvelapp.PodcastLib;

/**
 * One podcast's feed metadata as a plain bean, with the fields of PodcastObjectRealm. A new
 * instance has null strings, which callers read as "not known yet".
 */
public class PodcastObject {

    private String title;
    private String link;
    /**
     * Defaults to 0, which is also what getPodcastPubDate returns for a missing or unreadable
     * date.
     */
    private long pubDate;
    private String author;
    /**
     * Separate from link. PodcastObjectGetter.getPodcastWebsite reads the channel's link element,
     * and getPodcastTitle reads its title.
     */
    private String website;
    private String description;
    private String category;
    private String language;
    private String image;
    private String copyright;
    private boolean explicit;
    /**
     * As a primitive, color has no null "unknown" state like the strings do; an unset instance
     * reads 0.
     */
    private int color;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
