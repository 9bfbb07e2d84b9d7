package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class PodcastObjectRealm extends RealmObject {

    private String title;
    /**
     * A plain string with no primary-key annotation, so two rows with the same link can both be
     * stored.
     */
    private String link;
    /**
     * Stored as a long rather than a date object, so callers convert dates before calling
     * setPubDate.
     */
    private long pubDate;
    private String author;
    private String website;
    private String description;
    private String category;
    private String language;
    private String image;
    private String copyright;
    private boolean explicit;
    /**
     * A plain int with no range check, matching the color field of EpisodeObjectRealm in name and
     * type.
     */
    private int color;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public String getWebsite() {
        return website;
    }

    public int getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public long getPubDate() {
        return pubDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }
}
