/*
 * Lets the user subscribe to a podcast by typing its feed URL. The button passes the text to
 * addPodcast, which parses the feed on a loader's background thread. Back on the main thread it
 * checks for an existing subscription, asks FirebaseHelper to subscribe, and caches the podcast
 * along with any episodes already cached for that feed. A progress dialog stays up from the tap
 * until one branch of the result dismisses it, and each branch ends with a Snackbar anchored to
 * the toolbar.
 */
package com.calrelor.audvelapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.PodcastLib.PodcastParser;
import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;

import java.util.ArrayList;

public class AddPodcastActivity extends AppCompatActivity {

    //toolbar
    Toolbar toolbar;

    //object class to parse xml to a pojo object
    PodcastParser podcastParser;
    /**
     * Performs the remote subscribe call; created once in onCreate, before the button can be
     * pressed.
     */
    FirebaseHelper firebaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout is built with it.
        ThemeSetter.setThemePopup(this);

        setContentView(R.layout.activity_add_podcast);

        //inflate classes
        podcastParser = new PodcastParser(this);
        firebaseHelper = new FirebaseHelper(this);

        //set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Add podcast");
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText podcastUrlField = (EditText) findViewById(R.id.podcastUrlField);

        Button addPodcast = (Button) findViewById(R.id.addPodcastButton);
        addPodcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read at click time and passed on as typed, including when the field
                // is empty.
                addPodcast(podcastUrlField.getText().toString());
            }
        });

    }

    /**
     * Fields on the anonymous loader carry results from loadInBackground to deliverResult; the
     * null return value is not used.
     */
    private void addPodcast(final String url) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.show();
        AsyncTaskLoader asyncTaskLoader = new AsyncTaskLoader(this) {
            PodcastObject podcastObject;
            ArrayList<EpisodeObject> episodeObjects;
            @Override
            public Object loadInBackground() {
                podcastObject = podcastParser.parsePodcastObject(url, false);
                // The full episode list is parsed only for a feed already in the cache; otherwise
                // episodeObjects stays null and only the podcast itself is cached later.
                if (TheHelper.isFeedCached(url)) {
                    //feed exists in cache
                    episodeObjects = podcastParser.parseAllEpisodes(url);
                }
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                super.deliverResult(data);
                if (podcastObject != null) {
                    // The subscription check uses the link parsed from the feed, not the typed
                    // URL, so two URLs that yield the same link count as one subscription.
                    if (!TheHelper.isSubscribed(AddPodcastActivity.this, podcastObject.getLink())) {
                        firebaseHelper.subscribeTo(podcastObject, new FirebaseHelper.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The dialog is dismissed inside the callback, so it stays visible
                                // for the whole remote call.
                                pd.dismiss();
                                if (success) {
                                    //cache the podcast object
                                    TheHelper.cachePodcastObject(AddPodcastActivity.this, podcastObject);

                                    if (episodeObjects != null) {
                                        //has older episodes cached
                                        TheHelper.cacheEpisodeObjects(AddPodcastActivity.this, episodeObjects);
                                    }

                                    Snackbar.make(toolbar, "Subscribed", Snackbar.LENGTH_SHORT).show();

                                } else {
                                    Snackbar.make(toolbar, "Something wrong happened", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else {
                        pd.dismiss();
                        Snackbar.make(toolbar, "Already subscribed", Snackbar.LENGTH_SHORT).show();
                    }

                } else {
                    //podcast is null
                    pd.dismiss();
                    Snackbar.make(toolbar, "Podcast not found", Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        // The loader is created directly rather than through a LoaderManager, and forceLoad starts
        // it at once.
        asyncTaskLoader.forceLoad();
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
