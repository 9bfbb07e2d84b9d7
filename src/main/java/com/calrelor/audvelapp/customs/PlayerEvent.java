/*
 * Mutable data holder for a snapshot of player state: position and duration, whether it is
 * playing, preparing or can play next, and the current episode's and podcast's display details.
 * Each field is a private value with a plain getter and setter, so unset ints read 0, booleans
 * false and strings null.
 */
package com.calrelor.audvelapp.customs;

public class PlayerEvent {

    /**
     * Stored exactly as given, with no check against episodeDuration and no unit fixed by this
     * class.
     */
    private int episodeCurrentPosition;
    private int position;
    private boolean playing;
    private int episodeDuration;
    private String episodeName;
    private String podcastName;
    private String podcastAuthor;
    private String podcastLink;
    private String enclosureUrl;
    private String episodeImage;
    private boolean canPlayNext;
    private boolean preparing;
    private boolean mpNull;

    public int getEpisodeCurrentPosition() {
        return episodeCurrentPosition;
    }

    public int getEpisodeDuration() {
        return episodeDuration;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public String getPodcastAuthor() {
        return podcastAuthor;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public String getEnclosureUrl() {
        return enclosureUrl;
    }

    public String getPodcastLink() {
        return podcastLink;
    }

    public String getEpisodeImage() {
        return episodeImage;
    }

    public int getPosition() {
        return position;
    }
    /**
     * Getter named after the field rather than with an "is" prefix, so callers use canPlayNext().
     */
    public boolean canPlayNext() {
        return canPlayNext;
    }
    public boolean isPlaying() {
        return playing;
    }
    public boolean isPreparing() {
        return preparing;
    }
    public boolean isMpNull() {
        return mpNull;
    }
    /**
     * Setters do no validation and there is no constructor taking values, so an event is filled by
     * calling setters one by one after the default constructor.
     */
    public void setCanPlayNext(boolean canPlayNext) {
        this.canPlayNext = canPlayNext;
    }
    public void setMpNull(boolean mpNull) {
        this.mpNull = mpNull;
    }
    public void setEnclosureUrl(String enclosureUrl) {
        this.enclosureUrl = enclosureUrl;
    }
    public void setPodcastLink(String podcastLink) {
        this.podcastLink = podcastLink;
    }
    public void setEpisodeImage(String episodeImage) {
        this.episodeImage = episodeImage;
    }
    public void setEpisodeCurrentPosition(int episodeCurrentPosition) {
        this.episodeCurrentPosition = episodeCurrentPosition;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setEpisodeDuration(int episodeDuration) {
        this.episodeDuration = episodeDuration;
    }
    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
    public void setPodcastAuthor(String podcastAuthor) {
        this.podcastAuthor = podcastAuthor;
    }
    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }
    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }
}
