/*
 * Shows subscribed podcasts in a grid whose column count comes from SettingsHelper. When there are
 * none, it shows a tappable empty-state panel that opens DiscoverActivity. Podcasts are read off
 * the main thread by a one-shot AsyncTaskLoader and handed to PodcastsRecyclerAdapter in
 * deliverResult. Loads start from onViewCreated, from onResume and whenever the fragment's menu
 * becomes visible. The isLoading flag drops any request made while a load is still running.
 */
package com.calrelor.audvelapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrelor.audvelapp.DiscoverActivity;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.R;
import com.calrelor.audvelapp.adapters.PodcastsRecyclerAdapter;
import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.TheHelper;

import java.util.ArrayList;

public class SubscriptionsFragment extends Fragment {

    public RecyclerView gridView;
    public PodcastsRecyclerAdapter podcastsRecyclerAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout noPodcasts;
    GridLayoutManager gridLayoutManager;
    SettingsHelper settingsHelper;
    boolean isLoading;

    public Fragment newInstance() {
        return new SubscriptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsHelper = new SettingsHelper(getContext());

        noPodcasts = (LinearLayout) view.findViewById(R.id.noPodcasts);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The span count read here is read again in onResume, so a grid-size change made in
        // settings applies when the user returns.
        gridLayoutManager = new GridLayoutManager(getContext(), settingsHelper.getSubscriptionsGridSize());
        gridView = (RecyclerView) view.findViewById(R.id.gridView);
        podcastsRecyclerAdapter = new PodcastsRecyclerAdapter(getContext());
        gridView.setHasFixedSize(true);
        gridView.setAdapter(podcastsRecyclerAdapter);
        gridView.setLayoutManager(gridLayoutManager);
        // Pull-to-refresh is turned off; reloads come only from the lifecycle hooks below.
        swipeRefreshLayout.setEnabled(false);

        noPodcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DiscoverActivity.class);
                startActivity(intent);
            }
        });

        loadPodcasts();
    }

    private void loadPodcasts() {
        // isLoading is set before starting and cleared in deliverResult, so overlapping calls from
        // onViewCreated, onResume and setMenuVisibility collapse into a single load.
        if (!isLoading) {
            isLoading = true;
            // The loader is created and forced directly, without a LoaderManager. The list is kept
            // in a field and loadInBackground returns null, so deliverResult reads the field and
            // not its argument.
            final AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(getContext()) {
                ArrayList<PodcastObject> podcasts;

                @Override
                public Object loadInBackground() {
                    podcasts = TheHelper.listAllPodcasts(getContext());
                    return null;
                }

                @Override
                public void deliverResult(Object data) {
                    // Each load passes the complete list from TheHelper.listAllPodcasts to the
                    // adapter.
                    podcastsRecyclerAdapter.addPodcasts(podcasts);
                    podcastsRecyclerAdapter.notifyDataSetChanged();
                    checkNoPodcasts();
                    isLoading = false;
                }
            };
            asyncTaskLoader.forceLoad();
        }
    }

    /**
     * Decides on the empty-state panel from the adapter's item count, so it must run after the
     * adapter has been updated.
     */
    public void checkNoPodcasts() {
        if (podcastsRecyclerAdapter.getItemCount() == 0) {
            noPodcasts.setVisibility(View.VISIBLE);
        } else {
            noPodcasts.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // setMenuVisibility can be called before the fragment is attached; the context check skips
        // loading then, and onViewCreated loads anyway.
        if (getContext() != null) {
            if (visible) {
                loadPodcasts();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        loadPodcasts();
        // Both are null until onViewCreated has run.
        if (settingsHelper != null && gridLayoutManager != null) {
            gridLayoutManager.setSpanCount(settingsHelper.getSubscriptionsGridSize());
        }
    }
}
