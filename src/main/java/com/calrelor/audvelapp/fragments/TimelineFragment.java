/*
 * Shows episodes paired with their podcasts, loaded count items at a time and wrapped in a MoPub
 * adapter that inserts native ads between timeline rows. loadObjects runs a one-shot
 * AsyncTaskLoader that asks TheHelper for count items and hands them to TimelineRecyclerAdapter.
 * An isLoading guard lets only one load run at a time. Scrolling to the end grows count by 20 and
 * reloads with the refresh flag false, while onResume and a visible menu reload the same count
 * with it true. An empty result shows a panel that opens DiscoverActivity.
 */
package com.calrelor.audvelapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.calrelor.audvelapp.DiscoverActivity;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.adapters.TimelineRecyclerAdapter;
import com.calrelor.audvelapp.customs.SpeedyLinearLayoutManager;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class TimelineFragment extends Fragment {

    public RecyclerView recyclerView;
    public TimelineRecyclerAdapter timelineRecyclerAdapter;
    public MoPubRecyclerAdapter moPubRecyclerAdapter;
    public int count;
    SpeedyLinearLayoutManager linearLayoutManager;
    LinearLayout noPodcasts;
    boolean isLoading;

    public Fragment newInstance() {
        return new TimelineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load asks for 20 items and each end-of-list scroll adds 20, so the third page
        // requests 60 in total, not just the next 20.
        count = 20;

        noPodcasts = (LinearLayout) view.findViewById(R.id.noPodcasts);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        timelineRecyclerAdapter = new TimelineRecyclerAdapter(getContext());
        linearLayoutManager = new SpeedyLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The RecyclerView is given the MoPub wrapper, not the timeline adapter, so ad positions
        // sit on top of timeline positions.
        moPubRecyclerAdapter = new MoPubRecyclerAdapter(getActivity(), timelineRecyclerAdapter);

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // These counts come from the layout manager, which sees the wrapping adapter, so
                // totalItemCount includes ad rows.
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                // The end is reached when the first visible position plus the visible children
                // covers every item, e.g. first visible 15 plus 6 children with 21 items. The
                // timeline count check keeps an empty list from triggering paging.
                if ((pastVisibleItems + visibleItemCount >= totalItemCount) && timelineRecyclerAdapter.getItemCount() > 0) {
                    // count is raised only when no load is running, so fast scrolling during a
                    // load does not skip pages.
                    if (!isLoading) {
                        count = count + 20;
                        loadObjects(false);
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);

        // Maps each native ad field to its view in the item_timeline_ad layout.
        ViewBinder myViewBinder = new ViewBinder.Builder(R.layout.item_timeline_ad)
                .titleId(R.id.adTitle)
                .iconImageId(R.id.adIcon)
                .textId(R.id.adText)
                .mainImageId(R.id.adImage)
                .callToActionId(R.id.adAction)
                .build();

        MoPubStaticNativeAdRenderer myRenderer = new MoPubStaticNativeAdRenderer(myViewBinder);
        moPubRecyclerAdapter.registerAdRenderer(myRenderer);
        recyclerView.setAdapter(moPubRecyclerAdapter);
        // TheHelper.MOPUB_AD_UNIT selects which ad unit fills the inserted ad rows.
        moPubRecyclerAdapter.loadAds(TheHelper.MOPUB_AD_UNIT);

        noPodcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DiscoverActivity.class);
                startActivity(intent);
            }
        });

        loadObjects(false);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (getContext() != null) {
            if (visible) {
                // A reload when the tab becomes visible keeps the current count and passes true,
                // which reaches the adapter through setJustRefreshing.
                loadObjects(true);
            }
        }
    }

    /**
     * justRefresing is captured by the loader and set on the adapter before the new objects
     * arrive.
     */
    public void loadObjects(final boolean justRefresing) {
        if (!isLoading) {
            isLoading = true;
            final AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(getContext()) {
                ArrayList<PodcastAndEpisodeObject> objects;

                @Override
                public Object loadInBackground() {
                    // Reads count when the background work runs, so a value just raised by
                    // scrolling is used.
                    objects = TheHelper.listAllEpisodesWithPodcasts(getContext(), count, true);
                    return null;
                }

                @Override
                public void deliverResult(Object data) {
                    timelineRecyclerAdapter.setJustRefreshing(justRefresing);
                    timelineRecyclerAdapter.updateObjects(objects);
                    timelineRecyclerAdapter.notifyDataSetChanged();
                    // isLoading is cleared before checkNoPodcasts, which only reads the adapter.
                    isLoading = false;

                    checkNoPodcasts();
                }
            };
            asyncTaskLoader.forceLoad();
        }
    }

    public void checkNoPodcasts() {
        // Uses the timeline adapter's own count, so ad rows in the MoPub wrapper cannot hide the
        // empty-state panel.
        if (timelineRecyclerAdapter.getItemCount() == 0) {
            noPodcasts.setVisibility(View.VISIBLE);
        } else {
            noPodcasts.setVisibility(View.GONE);
        }
    }

    private void sortObjects(ArrayList<PodcastAndEpisodeObject> objects) {
        Collections.sort(objects, new Comparator<PodcastAndEpisodeObject>() {
            @Override
            public int compare(PodcastAndEpisodeObject lhs, PodcastAndEpisodeObject rhs) {
                long lhsPubDate = lhs.getEpisodeObject().getPubDate();
                long rhsPubDate = rhs.getEpisodeObject().getPubDate();
                return lhsPubDate < rhsPubDate ? -1 : (lhsPubDate == rhsPubDate ? 0 : 1);
            }
        });
    }


    private int randomPos(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes with the current count, so returning to the screen keeps every page already
        // loaded.
        loadObjects(true);
    }
}
