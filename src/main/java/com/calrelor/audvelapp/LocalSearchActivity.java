/*
 * Lets the user search episodes the app already holds and lists them under a header card. A query
 * comes from the "term" intent extra or from the search view. Either way it is stored in
 * searchTerm and searchForEpisodes is called, which sets up the header card and starts a loader.
 * The loader picks the episodes on a background thread, keeps them in its own field, and passes
 * them to the wrapped episode adapter when it delivers. A term containing "status:" selects a
 * fixed list such as downloads or bookmarks; any other term is a text search, and the header
 * becomes a link to the podcast search screen.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.adapters.EpisodesRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.PodcastSearch;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;
import com.tumblr.bookends.Bookends;

import java.io.File;
import java.util.ArrayList;

public class LocalSearchActivity extends AppCompatActivity {
    MaterialSearchView searchView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    /**
     * Wraps the episode adapter so the header card sits above the episodes as the first row; the
     * recycler view is given this wrapper, not the inner adapter.
     */
    public Bookends<EpisodesRecyclerAdapter> bookends;
    EpisodesRecyclerAdapter episodesRecyclerAdapter;

    /**
     * Current query, read by the header click, the header setup and the background loader; it
     * stays null until the intent extra or a submitted query sets it.
     */
    String searchTerm;

    PodcastSearch podcastSearch;

    View header;
    CardView headerCv;
    TextView headerTitle, headerText;
    ImageView headerIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_local_search);

        Toolbar toobar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toobar);
        setTitle("Local search");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inflated with no parent; it becomes a list row through bookends.addHeader below.
        header = LayoutInflater.from(this).inflate(R.layout.item_card, null  );
        headerCv = (CardView) header.findViewById(R.id.cv);
        headerTitle = (TextView) header.findViewById(R.id.title);
        headerText = (TextView) header.findViewById(R.id.text);
        headerIcon = (ImageView) header.findViewById(R.id.icon);

        episodesRecyclerAdapter = new EpisodesRecyclerAdapter(this);
        bookends = new Bookends<EpisodesRecyclerAdapter>(episodesRecyclerAdapter);
        layoutManager = new LinearLayoutManager(this);
        podcastSearch = new PodcastSearch(this);

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        bookends.addHeader(header);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(bookends);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current term on to SearchActivity and finishes this screen, so
                // pressing back does not return here.
                Intent in = new Intent(LocalSearchActivity.this, SearchActivity.class);
                in.putExtra("term", searchTerm);
                startActivity(in);
                finish();
            }
        });

        searchTerm = getIntent().getStringExtra("term");

        // With no term, the search view opens at once so the user can type one; showSearch(false)
        // opens it without animation.
        if(searchTerm != null) {
            searchForEpisodes();
            setTitle(searchTerm);
        } else {
            searchView.showSearch(false);
        }

        searchView.setHint("Local search...");
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchTerm = query;
                searchForEpisodes();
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
                // For each episode this adds the episode title and then its podcast title, so 3
                // episodes give 6 suggestions, and a podcast title repeats once for each of its
                // listed episodes.
                ArrayList<String> suggestionsList = new ArrayList<>();
                for (PodcastAndEpisodeObject podcastAndEpisodeObject: TheHelper.listAllEpisodesWithPodcasts(LocalSearchActivity.this, 80, false)) {
                    suggestionsList.add(podcastAndEpisodeObject.getEpisodeObject().getTitle());
                    suggestionsList.add(podcastAndEpisodeObject.getPodcastObject().getTitle());
                }

                // Copies the list into the array type that setSuggestions takes.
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

        // Adds the mini player only on first creation; after a recreation the fragment manager
        // restores the "player" fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player");
            ft.commit();
        }
    }

    /**
     * Sets up the header card for the current term, then loads the matching episodes off the main
     * thread; searchTerm must be non-null here.
     */
    private void searchForEpisodes() {

        if(searchTerm.contains("status:")) {
            // For "status:downloaded" the card is a non-clickable summary that shows the number of
            // downloaded episodes and the size of the podcasts directory in readable units.
            if(searchTerm.equals("status:downloaded")) {
                headerCv.setVisibility(View.VISIBLE);
                header.setEnabled(false);
                headerTitle.setText(TheHelper.getDownloads(this, true).size() + " podcasts downloaded so far");
                headerText.setText("You have " + TheHelper.humanReadableByteCount(TheHelper.folderSize(new File(TheHelper.getPodcastsDirectory())), true) + " of podcasts in your local storage");
                headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_package));

            } else {
                // Any other status term hides the card.
                headerCv.setVisibility(View.GONE);
            }
        } else {
            // A plain text term turns the card into a clickable prompt for the podcast search
            // screen.
            headerCv.setVisibility(View.VISIBLE);
            header.setEnabled(true);
            headerTitle.setText("Find new podcasts");
            headerText.setText("Search through a library with thousands of podcasts");
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.antena));

        }

        // A new loader is built for each search and started by forceLoad without a LoaderManager;
        // its result travels in the episodes field, and the returned value is always null.
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {
            ArrayList<EpisodeObject> episodes;
            @Override
            public Object loadInBackground() {
                if(searchTerm.contains("status:")) {
                    // Strips the prefix, so "status:pending" becomes "pending"; a term that
                    // matches none of the four names leaves episodes null.
                    String term = searchTerm.replace("status:", "");
                    if(term.equals("downloaded")) {
                        episodes = TheHelper.getDownloads(LocalSearchActivity.this, true);
                        episodesRecyclerAdapter.setHandleBookmarks(false);
                    } else if(term.equals("pending")) {
                        episodes = TheHelper.getDownloads(LocalSearchActivity.this, false);
                        episodesRecyclerAdapter.setHandleBookmarks(false);
                    } else if(term.equals("bookmarked")) {
                        episodes = TheHelper.listAllBookmarkedEpisodes(LocalSearchActivity.this);
                        // Bookmark handling in the adapter is turned on only for the bookmarked
                        // list.
                        episodesRecyclerAdapter.setHandleBookmarks(true);
                    } else if(term.equals("unfinished")) {
                        episodes = TheHelper.listAllUnfinishedEpisodes(LocalSearchActivity.this);
                        episodesRecyclerAdapter.setHandleBookmarks(false);
                    }
                } else {
                    episodes = TheHelper.searchForEpisodes(LocalSearchActivity.this, searchTerm, 20);
                    episodesRecyclerAdapter.setHandleBookmarks(false);
                }


                return null;
            }

            @Override
            public void deliverResult(Object data) {
                super.deliverResult(data);

                bookends.getWrappedAdapter().updateEpisodes(episodes);
                // Notifies the wrapper, not the inner adapter, so that row positions account for
                // the header.
                bookends.notifyDataSetChanged();
            }
        };

        asyncTaskLoader.forceLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Links the search view to the toolbar action so that tapping it opens the search;
        // searchView is already assigned because onCreate runs before the menu is created.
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
