package com.calrelor.audvelapp.audvelWebApi;

/**
 * A category tile on the discover screen: its title and a drawable resource id for its icon.
 */
public class PodcastCategoryObject {

    private String title;
    /**
     * 0 until set, and 0 is never a valid resource id.
     */
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
