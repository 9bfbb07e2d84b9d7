/*
 * Builds the discover screen as one vertical RecyclerView. A Bookends wrapper places three header
 * views above the collection list: a horizontal editor-picks row, a horizontal categories row and
 * a "Collections" title. Three loaders started at the end of onCreate fill these independently.
 * Collections and editor picks come from PodcastSearch, and categories from a fixed list of seven
 * built in code; each loader adds its items to its adapter in deliverResult and refreshes it. The
 * MaterialSearchView suggests titles of followed podcasts and opens SearchActivity with the
 * submitted term, and a MiniPlayerFragment is placed in playerFrame.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.adapters.CollectionRecyclerAdapter;
import com.calrelor.audvelapp.adapters.HeaderGridRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.CollectionObject;
import com.calrelor.audvelapp.audvelWebApi.PodcastCategoryObject;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearch;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearchObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;
import com.tumblr.bookends.Bookends;

import java.util.ArrayList;

public class DiscoverActivity extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Shared by the collection and editor-pick loaders, which call it from their background
     * threads.
     */
    PodcastSearch podcastSearch;

    /**
     * Each horizontal header row owns its own layout manager, adapter and RecyclerView.
     */
    GridLayoutManager categoriesLayoutManager;
    HeaderGridRecyclerAdapter categoriesRecyclerAdapter;
    RecyclerView categoriesRecycerView;

    GridLayoutManager editorPicksLayoutManager;
    HeaderGridRecyclerAdapter editorPicksRecyclerAdapter;
    RecyclerView editorPicksRecyclerView;

    CollectionRecyclerAdapter collectionRecyclerAdapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * Wraps the collection adapter so that the header views are shown before its items in the main
     * list.
     */
    Bookends<CollectionRecyclerAdapter> bookends;
    RecyclerView recyclerView;

    MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeSetter.setThemeFull(this);

        setContentView(R.layout.activity_discover);

        podcastSearch = new PodcastSearch(this);

        //set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Discover");

        //recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        collectionRecyclerAdapter = new CollectionRecyclerAdapter(this);
        linearLayoutManager = new LinearLayoutManager(this);
        bookends = new Bookends<>(collectionRecyclerAdapter);

        // Header views are inflated with no parent because they are handed to Bookends rather than
        // attached here.
        View editorPicksHeaderView = LayoutInflater.from(this).inflate(R.layout.header_grid, null);
        final TextView editorPicksTitle = (TextView) editorPicksHeaderView.findViewById(R.id.title);
        editorPicksRecyclerView = (RecyclerView) editorPicksHeaderView.findViewById(R.id.recyclerView);
        // The same adapter class serves both header rows, distinguished only by the string passed
        // here: "search" for this row and "categories" for the other.
        editorPicksRecyclerAdapter = new HeaderGridRecyclerAdapter(this, "search");
        // A GridLayoutManager with span 1 in HORIZONTAL orientation lays the items out as a single
        // sideways-scrolling row.
        editorPicksLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        editorPicksRecyclerView.setAdapter(editorPicksRecyclerAdapter);
        editorPicksRecyclerView.setLayoutManager(editorPicksLayoutManager);
        editorPicksTitle.setText("Editor Picks");

        View categoriesHeaderView = LayoutInflater.from(this).inflate(R.layout.header_grid, null);
        final TextView categoriesTitle = (TextView) categoriesHeaderView.findViewById(R.id.title);
        categoriesRecycerView = (RecyclerView) categoriesHeaderView.findViewById(R.id.recyclerView);
        categoriesRecyclerAdapter = new HeaderGridRecyclerAdapter(this, "categories");
        categoriesLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        categoriesRecycerView.setAdapter(categoriesRecyclerAdapter);
        categoriesRecycerView.setLayoutManager(categoriesLayoutManager);
        categoriesTitle.setText("Categories");

        View collectionHeaderView = LayoutInflater.from(this).inflate(R.layout.item_dicover_title, null);
        final TextView collectionTitle = (TextView) collectionHeaderView.findViewById(R.id.title);
        collectionTitle.setText("Collections");

        // The order of addHeader calls is the order on screen: editor picks, then categories, then
        // the Collections title.
        bookends.addHeader(editorPicksHeaderView);
        bookends.addHeader(categoriesHeaderView);
        bookends.addHeader(collectionHeaderView);

        recyclerView.setAdapter(bookends);
        recyclerView.setLayoutManager(linearLayoutManager);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        // A submitted query opens SearchActivity with the text under the extra "term"; returning
        // false leaves default handling to the search view, and typing alone does nothing.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(DiscoverActivity.this, SearchActivity.class);
                intent.putExtra("term", query);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            // Suggestions are rebuilt each time the search view opens, so they reflect the
            // podcasts followed at that moment.
            @Override
            public void onSearchViewShown() {
                //get followed podcasts
                ArrayList<PodcastObject> podcastObjects = TheHelper.listAllPodcasts(DiscoverActivity.this);
                ArrayList<String> suggestionsList = new ArrayList<>();
                for (PodcastObject podcastObject : podcastObjects) {
                    suggestionsList.add(podcastObject.getTitle());
                }
                // setSuggestions takes an array, so the titles are copied into one in list order.
                String[] suggestions = new String[suggestionsList.size()];
                int i = 0;
                for (String str : suggestionsList) {
                    suggestions[i++] = str;
                }
                searchView.setSuggestions(suggestions);
            }

            @Override
            public void onSearchViewClosed() {

            }
        });

        /*add mini player*/
        // The mini player is added under the tag "player" into playerFrame only on a first
        // creation; on recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MiniPlayerFragment newFragment = MiniPlayerFragment.newInstance();
            ft.add(R.id.playerFrame, newFragment, "player").commit();
        }

        // The three loaders run independently and may finish in any order; each touches only its
        // own adapter.
        loadCollections();
        loadEditorPicks();
        loadCategories();

    }

    /**
     * Fetches collections off the main thread and appends them to the main list below the headers.
     */
    private void loadCollections() {
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {
            ArrayList<CollectionObject> collections;
            @Override
            public Object loadInBackground() {
                collections = podcastSearch.getCollections();
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                // Collections are added to the wrapped adapter, but notifyDataSetChanged goes to
                // the Bookends wrapper so header offsets stay in step.
                bookends.getWrappedAdapter().addCollections(collections);
                bookends.notifyDataSetChanged();
            }
        };
        asyncTaskLoader.forceLoad();
    }

    private void loadEditorPicks() {
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {

            ArrayList<PodcastSearchObject> podcastSearchObjects;

            @Override
            public Object loadInBackground() {

                // Editor picks are fetched as a discover category under the key "editor_picks".
                podcastSearchObjects = podcastSearch.discoverForCategory("editor_picks");

                return null;
            }

            @Override
            public void deliverResult(Object data) {

                editorPicksRecyclerAdapter.addObjects(podcastSearchObjects);
                editorPicksRecyclerAdapter.notifyDataSetChanged();

            }
        };
        asyncTaskLoader.forceLoad();
    }

    private void loadCategories() {
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {

            ArrayList<PodcastCategoryObject> podcastCategories;

            @Override
            public Object loadInBackground() {

                // The categories are built locally with no network call: seven fixed titles with
                // drawable icons, listed in display order.
                podcastCategories = new ArrayList<>();
                PodcastCategoryObject categoryObject = new PodcastCategoryObject();
                categoryObject.setTitle("Technology");
                categoryObject.setIcon(R.drawable.drip_tech);
                podcastCategories.add(categoryObject);

                PodcastCategoryObject categoryObject1 = new PodcastCategoryObject();
                categoryObject1.setTitle("Business");
                categoryObject1.setIcon(R.drawable.drip_business);
                podcastCategories.add(categoryObject1);

                PodcastCategoryObject categoryObject2 = new PodcastCategoryObject();
                categoryObject2.setTitle("Sports");
                categoryObject2.setIcon(R.drawable.drip_sports);
                podcastCategories.add(categoryObject2);

                PodcastCategoryObject categoryObject3 = new PodcastCategoryObject();
                categoryObject3.setTitle("Games");
                categoryObject3.setIcon(R.drawable.drip_game);
                podcastCategories.add(categoryObject3);

                PodcastCategoryObject categoryObject4 = new PodcastCategoryObject();
                categoryObject4.setTitle("Entertainment");
                categoryObject4.setIcon(R.drawable.drip_entretainment);
                podcastCategories.add(categoryObject4);


                PodcastCategoryObject categoryObject5 = new PodcastCategoryObject();
                categoryObject5.setTitle("Education");
                categoryObject5.setIcon(R.drawable.drip_education);
                podcastCategories.add(categoryObject5);

                PodcastCategoryObject categoryObject6 = new PodcastCategoryObject();
                categoryObject6.setTitle("Science");
                categoryObject6.setIcon(R.drawable.drip_science);
                podcastCategories.add(categoryObject6);

                return null;
            }

            @Override
            public void deliverResult(Object data) {

                // Only the categories row's own adapter is refreshed; the outer Bookends list is
                // unchanged because the header view itself stays the same.
                categoriesRecyclerAdapter.addObjects(podcastCategories);
                categoriesRecyclerAdapter.notifyDataSetChanged();

            }
        };
        asyncTaskLoader.forceLoad();
    }

    /**
     * Binds the search view to the menu's search item; searchView was assigned in onCreate, which
     * runs before the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_discover, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes the screen; the event is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
