/*
 * A mutable holder with no logic: each getter returns its private field unchanged, and each setter
 * stores its argument as given. A new instance starts with null strings, false and zeros.
 */
package com.calrelor.audvelapp.PodcastLib;

/**
 * One feed episode as a plain bean, with the fields of EpisodeObjectRealm (its podcast's title,
 * author, link and colour copied in). Gson and the database read it by its fields and getters.
 */
public class EpisodeObject {

    private String title;
    private String description;
    /**
     * A long with default 0. PodcastObjectGetter's date reader also returns 0 for a missing or
     * unreadable date, so such a value cannot be told apart from an unset one.
     */
    private long pubDate;
    private String enclosureType;
    private String author;
    private String enclosureUrl;
    /**
     * Gson maps fields by name by default, so this field's name as written becomes its JSON key.
     * The getter and setter use the same spelling.
     */
    private long enclosureLenght;
    private String category;
    /**
     * Kept as text rather than a number, so a value like the itunes:duration text from
     * getEpisodeDuration fits unchanged. That method may return null, and this field then stays
     * null.
     */
    private String duration;
    private String podcastAuthor;
    private String podcastTitle;
    private String podcastLink;
    /**
     * A primitive that defaults to false, so an episode counts as not explicit unless a setter
     * says otherwise.
     */
    private boolean explicit;
    private String image;
    private int color;
    private int totalTime;
    /**
     * totalTime and timePlayed are ints that start at 0 on a new instance. Nothing in this class
     * checks that timePlayed stays within totalTime.
     */
    private int timePlayed;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getEnclosureUrl() {
        return enclosureUrl;
    }

    public void setEnclosureUrl(String enclosureUrl) {
        this.enclosureUrl = enclosureUrl;
    }

    public long getEnclosureLenght() {
        return enclosureLenght;
    }

    public void setEnclosureLenght(long enclosureLenght) {
        this.enclosureLenght = enclosureLenght;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPodcastAuthor() {
        return podcastAuthor;
    }

    public void setPodcastAuthor(String podcastAuthor) {
        this.podcastAuthor = podcastAuthor;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public void setPodcastTitle(String podcastTitle) {
        this.podcastTitle = podcastTitle;
    }

    public String getPodcastLink() {
        return podcastLink;
    }

    public void setPodcastLink(String podcastLink) {
        this.podcastLink = podcastLink;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(int timePlayed) {
        this.timePlayed = timePlayed;
    }
}
