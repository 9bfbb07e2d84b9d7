/*
 * A plain bean with a getter and setter for each of four string fields. Nothing is validated or
 * given a default, so each field stays null until its setter is called and may be null wherever it
 * is read.
 */
package com.calrelor.audvelapp.audvelWebApi;

/**
 * One featured page from the content host: its category key, image URL, headline and subline.
 */
public class FeaturedObject {

    private String category;
    private String image;
    private String text;
    private String subtext;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }
}
