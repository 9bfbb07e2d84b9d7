/*
 * Realm record for one episode. It holds the feed item's data (title, description, publication
 * date, enclosure type, URL and length, category and duration) together with its podcast's author,
 * title and link, an explicit flag, an image, an int color and two int playback counters. It has
 * no logic; every field is read and written through its own getter and setter, and BookmarksRealm
 * links to it.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class EpisodeObjectRealm extends RealmObject {

    private String title;
    private String description;
    /**
     * Held as a long, so callers convert the publication date to a number before storing it.
     */
    private long pubDate;
    private String enclosureType;
    private String author;

    private String enclosureUrl;
    /**
     * Spelled enclosureLenght in the field and in both accessors; Realm names the column after the
     * field, so renaming it changes the schema.
     */
    private long enclosureLenght;
    private String category;
    /**
     * Kept as a string, unlike totalTime and timePlayed, which are ints, so no arithmetic is done
     * on it here.
     */
    private String duration;

    /**
     * These podcast-level values are copied into each episode row as plain strings instead of
     * linking to a PodcastObjectRealm.
     */
    private String podcastAuthor;
    private String podcastTitle;
    private String podcastLink;
    private boolean explicit;

    private String image;

    /**
     * A plain int with no range check; any value passed to setColor is stored unchanged.
     */
    private int color;

    /**
     * totalTime and timePlayed are independent ints; nothing here keeps timePlayed at or below
     * totalTime.
     */
    private int totalTime;
    private int timePlayed;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public long getEnclosureLenght() {
        return enclosureLenght;
    }

    public long getPubDate() {
        return pubDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public String getEnclosureUrl() {
        return enclosureUrl;
    }

    public String getPodcastLink() {
        return podcastLink;
    }

    public String getImage() {
        return image;
    }

    public String getDuration() {
        return duration;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public int getTimePlayed() {
        return timePlayed;
    }

    public int getColor() {
        return color;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public String getPodcastAuthor() {
        return podcastAuthor;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setPodcastAuthor(String podcastAuthor) {
        this.podcastAuthor = podcastAuthor;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public void setTimePlayed(int timePlayed) {
        this.timePlayed = timePlayed;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPodcastTitle(String podcastTitle) {
        this.podcastTitle = podcastTitle;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEnclosureLenght(long enclosureLenght) {
        this.enclosureLenght = enclosureLenght;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public void setEnclosureUrl(String enclosureUrl) {
        this.enclosureUrl = enclosureUrl;
    }

    public void setPodcastLink(String podcastLink) {
        this.podcastLink = podcastLink;
    }
}
