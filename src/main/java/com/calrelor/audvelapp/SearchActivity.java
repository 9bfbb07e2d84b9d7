/*
 * Searches for podcasts through PodcastSearch and lists the results. A query arrives as the "term"
 * extra or from the search view, and each one reaches searchForPodcasts. That method fetches
 * matches on a background loader and hands them to the list adapter. When the search view opens,
 * it suggests the titles of podcasts the app has stored. The mini player fragment is added only on
 * first creation.
 */
package com.calrelor.audvelapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.adapters.SearchRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearch;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearchObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    MaterialSearchView searchView;

    SearchRecyclerAdapter searchRecyclerAdapter;

    PodcastSearch podcastSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_search);

        Toolbar toobar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toobar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Search");

        searchRecyclerAdapter = new SearchRecyclerAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        podcastSearch = new PodcastSearch(this);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(searchRecyclerAdapter);

        String term = getIntent().getStringExtra("term");

        if(term != null) {
            searchForPodcasts(term);
            // The search uses the whole term, but the title is only the text before the first "&",
            // so "jazz&x" is titled "jazz".
            if(term.contains("&")) {
                String title = term.substring(0, term.indexOf("&"));
                setTitle(title);
            } else {
                setTitle(term);
            }
        } else {
            // With no term, the search view opens without animation so the user can type one.
            searchView.showSearch(false);
        }

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submitted query starts a new loader.
                searchForPodcasts(query);
                setTitle(query);
                // Returning false leaves the search view's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // One suggestion per stored podcast, in the order the helper returns them.
                ArrayList<String> suggestionsList = new ArrayList<>();
               for (PodcastObject podcastObject: TheHelper.listAllPodcasts(SearchActivity.this)) {
                    suggestionsList.add(podcastObject.getTitle());
               }

               String[] suggestions = new String[suggestionsList.size()];
                int i = 0;
                for(String n: suggestionsList) {
                    suggestions[i++] = n;
                }
                searchView.setSuggestions(suggestions);
            }

            @Override
            public void onSearchViewClosed() {
            }
        });

        // Adds the mini player only on first creation; after recreation the fragment manager
        // restores the "player" fragment.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player");
            ft.commit();
        }

    }

    /**
     * The term is final so the anonymous loader can read it on its background thread.
     */
    private void searchForPodcasts(final String term) {
        // Started by forceLoad without a LoaderManager; results travel in the podcasts field, and
        // the returned value is null.
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {
            ArrayList<PodcastSearchObject> podcasts;
            @Override
            public Object loadInBackground() {

                podcasts = podcastSearch.searchForPodcastsItunes(term);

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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Links the search view to the toolbar action; searchView is already assigned in onCreate
        // before the menu is created.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
