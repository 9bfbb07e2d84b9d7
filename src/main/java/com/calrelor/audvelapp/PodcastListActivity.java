/*
 * Lists the podcasts for the category named in the "term" extra. onCreate lower-cases the term,
 * shows it capitalised as the title and calls loadPodcasts. Its loader fetches the category's
 * podcasts in the background and passes them to the list adapter on delivery. The mini player
 * fragment is added only on first creation.
 */
package com.calrelor.audvelapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calrelor.audvelapp.adapters.SearchRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearch;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearchObject;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;

import java.util.ArrayList;

public class PodcastListActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    SearchRecyclerAdapter searchRecyclerAdapter;

    PodcastSearch podcastSearch;
    String term;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_podcast_list);

        // The extra must be present and non-empty, because the title below takes its first
        // character.
        term = getIntent().getStringExtra("term").toLowerCase();

        Toolbar toobar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toobar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Capitalises only the first letter, so "comedy" is shown as "Comedy".
        setTitle(term.substring(0, 1).toUpperCase() + term.substring(1));

        searchRecyclerAdapter = new SearchRecyclerAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        podcastSearch = new PodcastSearch(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(searchRecyclerAdapter);

        // Adds the mini player only when there is no saved state, since a recreated activity gets
        // the "player" fragment back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player");
            ft.commit();
        }

        loadPodcasts();

    }

    private void loadPodcasts() {
        // Started by forceLoad without a LoaderManager; the fetched list travels in the podcasts
        // field, and the returned value is null.
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {
            ArrayList<PodcastSearchObject> podcasts;
            @Override
            public Object loadInBackground() {

                podcasts = podcastSearch.discoverForCategory(term);

                return null;
            }

            @Override
            public void deliverResult(Object data) {
                searchRecyclerAdapter.addPodcasts(podcasts);
                searchRecyclerAdapter.notifyDataSetChanged();
            }
        };

        asyncTaskLoader.forceLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
