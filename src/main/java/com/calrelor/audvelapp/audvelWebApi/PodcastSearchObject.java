package com.calrelor.audvelapp.audvelWebApi;

/**
 * One podcast found by a search or listed by the content host. The image stays null when the
 * result had none worth showing.
 */
public class PodcastSearchObject {

    /**
     * Every field is null until its setter runs.
     */
    private String title;
    private String author;
    private String image;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
