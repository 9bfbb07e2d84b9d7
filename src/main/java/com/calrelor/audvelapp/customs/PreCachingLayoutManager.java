package com.calrelor.audvelapp.customs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that lays out one extra screen of rows beyond the visible ones,
 * so their images start loading before they scroll into view.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private final int extraLayoutSpace;

    public PreCachingLayoutManager(Context context) {
        super(context);
        // Read once, as the screen height in pixels at construction, e.g. 1920 on a portrait
        // 1080x1920 screen. After a rotation the old value is kept.
        extraLayoutSpace = context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return extraLayoutSpace;
    }

}
