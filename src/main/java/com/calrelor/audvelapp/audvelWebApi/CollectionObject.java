package com.calrelor.audvelapp.audvelWebApi;

import java.util.ArrayList;

/**
 * An editorial collection from the content host. The colour is a string for Color.parseColor,
 * e.g. "#3F51B5"; the thumbnails are image URLs.
 */
public class CollectionObject {

    /**
     * Every field is null until its setter runs.
     */
    private String title;
    private String description;
    private String background;
    private String color;
    private ArrayList<String> thumbnails;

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

    public void setBackground(String background) {
        this.background = background;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns the list itself, so changes to it change this object.
     */
    public ArrayList<String> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(ArrayList<String> thumbnails) {
        this.thumbnails = thumbnails;
    }
}
