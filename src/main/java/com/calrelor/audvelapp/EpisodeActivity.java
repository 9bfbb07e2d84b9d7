package com.calrelor.audvelapp;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.PodcastLib.PodcastParser;
import com.calrelor.audvelapp.adapters.EpisodesRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.DatabaseSender;
import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;
import com.calrelor.audvelapp.customs.PreCachingLayoutManager;
import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.SquareImageView;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;
import com.tumblr.bookends.Bookends;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class EpisodeActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Preview values taken from the Intent extras; each may be null when the extra is absent, and
     * they are shown only until a loaded podcastObject overwrites the texts.
     */
    String tempTitle;
    String tempAuthor;
    String tempImage;
    String tempDescription;
    RecyclerView recyclerView;
    TextView copyrightHost;
    TextView copyrightTextView;

    /**
     * Wraps the episode adapter so the sort header and the two footers sit around the episode
     * rows; after each data change the code notifies this wrapper rather than the inner adapter.
     */
    Bookends<EpisodesRecyclerAdapter> episodesRecyclerAdapterBookends;
    EpisodesRecyclerAdapter episodesRecyclerAdapter;
    PreCachingLayoutManager preCachingLayoutManager;
    PodcastParser podcastParser;
    SquareImageView podcastImage;
    TextView podcastTitle;
    TextView podcastAuthor;
    TextView podcastDescription;
    /**
     * Null until loadPodcast assigns it, so every handler that reads it either checks for null or
     * runs after loadPodcast.
     */
    PodcastObject podcastObject;
    /**
     * Feed link from the "link" extra; it is the key passed to the subscription check, the stored
     * episode listing, the stored colour lookup and the parser.
     */
    String link;
    /**
     * Footer holding loadMoreButton; it is hidden for good once a full episode list is delivered.
     */
    View footer;
    Button loadMoreButton;
    AppBarLayout appBarLayout;
    CardView cvSync;
    SettingsHelper settingsHelper;
    CardView cvSubscribe;
    ImageView iconSubscribe;
    FirebaseHelper firebaseHelper;
    AVLoadingIndicatorView indicatorView;
    DatabaseSender databaseSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the views inflated from the layout pick it
        // up.
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_episode);

        firebaseHelper = new FirebaseHelper(this);
        databaseSender = new DatabaseSender(this);
        settingsHelper = new SettingsHelper(this);
        link = getIntent().getStringExtra("link");
        tempTitle = getIntent().getStringExtra("title");
        tempAuthor = getIntent().getStringExtra("author");
        tempImage = getIntent().getStringExtra("image");
        tempDescription = getIntent().getStringExtra("description");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        // The toolbar starts fully transparent; the listener from setupToolbar fades it in only
        // when the app bar collapses.
        toolbar.setAlpha(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Default colour until a stored colour or the artwork's Palette replaces it in
        // loadPodcast.
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        episodesRecyclerAdapter = new EpisodesRecyclerAdapter(this);
        episodesRecyclerAdapterBookends = new Bookends<>(episodesRecyclerAdapter);
        preCachingLayoutManager = new PreCachingLayoutManager(this);
        podcastParser = new PodcastParser(this);

        View header = LayoutInflater.from(this).inflate(R.layout.item_sort, null);
        Switch sort = (Switch) header.findViewById(R.id.sort);
        // The sort switch row becomes the list header.
        episodesRecyclerAdapterBookends.addHeader(header);

        footer = LayoutInflater.from(this).inflate(R.layout.item_load_more, null);
        loadMoreButton = (Button) footer.findViewById(R.id.loadMoreButton);
        episodesRecyclerAdapterBookends.addFooter(footer);

        View copyrightFooter = LayoutInflater.from(this).inflate(R.layout.item_podcast_copyright, null);
        copyrightHost = (TextView) copyrightFooter.findViewById(R.id.hosted);
        copyrightTextView = (TextView) copyrightFooter.findViewById(R.id.copyright);
        copyrightTextView.setVisibility(View.GONE);
        copyrightHost.setVisibility(View.GONE);
        episodesRecyclerAdapterBookends.addFooter(copyrightFooter);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(episodesRecyclerAdapterBookends);
        recyclerView.setLayoutManager(preCachingLayoutManager);

        podcastImage = (SquareImageView) findViewById(R.id.podcastImage);
        podcastTitle = (TextView) findViewById(R.id.podcastTitle);
        podcastAuthor = (TextView) findViewById(R.id.podcastAuthor);
        podcastDescription = (TextView) findViewById(R.id.podcastDescription);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        cvSubscribe = (CardView) findViewById(R.id.cvSubscribe);
        cvSync = (CardView) findViewById(R.id.cvSync);
        iconSubscribe = (ImageView) findViewById(R.id.iconSubscribe);
        indicatorView = (AVLoadingIndicatorView) findViewById(R.id.indicator);


        // The switch starts checked, and each toggle passes its state to setDescending and
        // refreshes the wrapper so the rows are redrawn in the new order.
        sort.setChecked(true);
        sort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                episodesRecyclerAdapter.setDescending(isChecked);
                episodesRecyclerAdapterBookends.notifyDataSetChanged();
            }
        });

        cvSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps do nothing until podcastObject has a non-empty link and the adapter reports
                // at least one item, so the card is inert while loading.
                if (podcastObject != null && podcastObject.getLink() != null && podcastObject.getLink().length() > 0 && episodesRecyclerAdapter.getItemCount() > 0) {
                    // The card toggles: when the link is already subscribed this tap unsubscribes,
                    // otherwise it subscribes.
                    if (TheHelper.isSubscribed(EpisodeActivity.this, link)) {

                        // The card switches to the new state before the server answers; it is
                        // disabled and the icon swapped for the spinner so a second tap can't
                        // start another request, and a failed callback restores the previous
                        // state.
                        setSubscribed(false, true);
                        cvSubscribe.setEnabled(false);
                        iconSubscribe.setVisibility(View.GONE);
                        indicatorView.setVisibility(View.VISIBLE);

                        firebaseHelper.unsubscribeTo(podcastObject, new FirebaseHelper.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                cvSubscribe.setEnabled(true);
                                iconSubscribe.setVisibility(View.VISIBLE);
                                indicatorView.setVisibility(View.GONE);
                                if (success) {
                                    // Local data for the link is deleted only after the server
                                    // reports success; the "Unsubscribed" message appears only
                                    // when the adapter holds an episode list.
                                    TheHelper.deletePodcast(EpisodeActivity.this, link);
                                    if (episodesRecyclerAdapter.episodes != null) {
                                        TheHelper.deleteEpisodeObjectsForLink(EpisodeActivity.this, link);
                                        Snackbar.make(toolbar, "Unsubscribed", Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Snackbar.make(toolbar, "Something wrong happened", Snackbar.LENGTH_SHORT).show();
                                    setSubscribed(true, true);
                                }
                            }
                        });
                    } else {
                        // Mirror of the unsubscribe branch: optimistic green-to-red change,
                        // disabled card and spinner until the callback.
                        setSubscribed(true, true);
                        cvSubscribe.setEnabled(false);
                        iconSubscribe.setVisibility(View.GONE);
                        indicatorView.setVisibility(View.VISIBLE);

                        firebaseHelper.subscribeTo(podcastObject, new FirebaseHelper.Callback() {
                            @Override
                            public void onComplete(boolean success) {
                                cvSubscribe.setEnabled(true);
                                iconSubscribe.setVisibility(View.VISIBLE);
                                indicatorView.setVisibility(View.GONE);
                                if (success) {
                                    // On success the podcast is cached, and its episodes too when
                                    // the adapter holds a list; on failure the card goes back to
                                    // unsubscribed.
                                    TheHelper.cachePodcastObject(EpisodeActivity.this, podcastObject);
                                    if (episodesRecyclerAdapter.episodes != null) {
                                        TheHelper.cacheEpisodeObjects(EpisodeActivity.this, episodesRecyclerAdapter.episodes);
                                        Snackbar.make(toolbar, "Subscribed", Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Snackbar.make(toolbar, "Something wrong happened", Snackbar.LENGTH_SHORT).show();
                                    setSubscribed(false, true);
                                }
                            }
                        });
                    }
                }
            }
        });

        cvSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSync();
            }
        });

        // Tapping the author opens SearchActivity with the author as the "term" extra; before
        // podcastObject is loaded the tap is ignored.
        podcastAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (podcastObject != null) {
                    Intent intent = new Intent(EpisodeActivity.this, SearchActivity.class);
                    intent.putExtra("term", podcastObject.getAuthor());
                    startActivity(intent);
                }
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without a subscription the whole feed is parsed from the web; with one, up to
                // 500 stored episodes are listed for podcastObject's link, which requires
                // podcastObject to be loaded.
                if (!TheHelper.isSubscribed(EpisodeActivity.this, link)) {
                    loadAllEpisodesFromWeb(link);
                } else if (podcastObject != null) {
                    loadAllEpisodes(podcastObject.getLink());
                }
            }
        });

        // loadEpisodes runs before loadPodcast assigns podcastObject. Its result reaches the adapter
        // in deliverResult, on the main thread, once podcastObject is assigned.
        loadEpisodes();
        loadPodcast();
        setupToolbar();
        setSubscribed(TheHelper.isSubscribed(this, link), false);

        // The mini player is added under the tag "player", on a first start only: a recreated
        // screen gets it back from its saved state.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null)
            transaction.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player").commit();
    }

    /**
     * Fills the header in three passes: the Intent preview values at once, then podcastObject from
     * TheHelper.getPodcastFromLink with any stored colour, then a background loader that parses
     * the feed when that object has no title and redraws image, texts, host line and description
     * from it.
     */
    private void loadPodcast() {
        getSupportActionBar().setTitle(tempTitle);
        podcastTitle.setText(tempTitle);
        podcastAuthor.setText(tempAuthor);

        // The description is HTML, so Jsoup turns it into plain text off the main thread; for
        // example "<p>Hi &amp; bye</p>" becomes "Hi & bye".
        if (tempDescription != null) {
            // The loader returns null and hands its text back through the description field, which
            // deliverResult reads on the main thread.
            final AsyncTaskLoader descriptionLoader = new AsyncTaskLoader(this) {
                String description;

                @Override
                public Object loadInBackground() {
                    description = Jsoup.parse(tempDescription).text();
                    return null;
                }

                @Override
                public void deliverResult(Object data) {
                    podcastDescription.setText(description);
                }
            };
            // forceLoad starts the loader directly, without a LoaderManager.
            descriptionLoader.forceLoad();
        }

        if (tempImage != null) {

            // The preview image is fetched as a 250 by 250 centre-cropped bitmap and set by hand
            // so its Palette can colour the header.
            Glide.with(this).load(tempImage).asBitmap()
                    .placeholder(R.drawable.placeholder)
                    .override(250, 250)
                    .centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    podcastImage.setImageBitmap(resource);

                    Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            // The dominant colour, or colorPrimary when Palette finds none, is
                            // darkened with factor 0.7 for toolbar, app bar and button tint and
                            // 0.6 for the status bar; the sync card takes the 0.6 colour through
                            // darker again with 0.8.
                            int color = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(EpisodeActivity.this, R.color.colorPrimary)), 0.7f);
                            int colorDarker = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(EpisodeActivity.this, R.color.colorPrimary)), 0.6f);

                            cvSync.setCardBackgroundColor(TheHelper.darker(colorDarker, 0.8f));
                            toolbar.setBackgroundColor(color);
                            loadMoreButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            appBarLayout.setBackgroundColor(color);

                            // Window.setStatusBarColor exists only from API 21, so older devices
                            // keep their default status bar.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = EpisodeActivity.this.getWindow();

                                // clear FLAG_TRANSLUCENT_STATUS flag:
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                                // finally change the color
                                window.setStatusBarColor(colorDarker);
                            }
                        }
                    });
                }
            });
        }

        // Assigned synchronously on the main thread, so podcastObject is set before the loader
        // below and before loadEpisodes delivers.
        podcastObject = TheHelper.getPodcastFromLink(this, link);
        databaseSender.sendPodcastObject(podcastObject);

        // A value of 0 is treated as no stored colour; in that case the Palette branch inside the
        // loader computes one and stores it.
        final int originalColor = TheHelper.getLinkColor(this,"podcast", link);

        // The stored value is the undarkened dominant colour, darkened here by the same 0.7, 0.6
        // and 0.8 factors as the Palette branch so both paths give the same shades.
        if (originalColor != 0) {
            int color = TheHelper.darker(originalColor, 0.7f);
            int colorDarker = TheHelper.darker(originalColor, 0.6f);
            cvSync.setCardBackgroundColor(TheHelper.darker(colorDarker, 0.8f));
            toolbar.setBackgroundColor(color);
            loadMoreButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            appBarLayout.setBackgroundColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = EpisodeActivity.this.getWindow();
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(colorDarker);
            }
        }

        // Runs after podcastObject is assigned above; the feed is parsed only when that object has
        // no title, and the parse result replaces the field.
        final AsyncTaskLoader episodeLoader = new AsyncTaskLoader(this) {
            @Override
            public Object loadInBackground() {

                if (podcastObject.getTitle() == null) {
                    podcastObject = podcastParser.parsePodcastObject(link, false);
                }

                return null;
            }

            @Override
            public void deliverResult(Object data) {

                // Nothing is applied when parsing left podcastObject null or the activity is
                // already destroyed, so views of a closed screen are not touched.
                if (podcastObject != null && !isDestroyed()) {
                    System.out.println("got it::" + podcastObject.getLink());
                    // The artwork is loaded again from podcastObject at 300 by 300, replacing the
                    // preview bitmap.
                    Glide.with(EpisodeActivity.this).load(podcastObject.getImage()).asBitmap()
                            .placeholder(R.drawable.placeholder)
                            .override(300, 300)
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    podcastImage.setImageBitmap(resource);
                                    // originalColor is the value read before the loader started; a
                                    // Palette is built only when none was stored, so a stored
                                    // colour is never overwritten here.
                                    if (originalColor == 0) {
                                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                            @Override
                                            public void onGenerated(Palette palette) {
                                                int originalColor = palette.getDominantColor(ContextCompat.getColor(EpisodeActivity.this, R.color.colorPrimary));
                                                int color = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(EpisodeActivity.this, R.color.colorPrimary)), 0.7f);
                                                int colorDarker = TheHelper.darker(palette.getDominantColor(ContextCompat.getColor(EpisodeActivity.this, R.color.colorPrimary)), 0.6f);

                                                // The raw dominant colour is stored under
                                                // podcastObject.getLink(), while podcastObject keeps
                                                // the 0.7-darkened colour.
                                                TheHelper.setLinkColor(EpisodeActivity.this, "podcast", podcastObject.getLink(), originalColor);
                                                podcastObject.setColor(color);

                                                cvSync.setCardBackgroundColor(TheHelper.darker(colorDarker, 0.8f));
                                                toolbar.setBackgroundColor(color);
                                                loadMoreButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                                appBarLayout.setBackgroundColor(color);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Window window = EpisodeActivity.this.getWindow();
                                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                                                    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                                    window.setStatusBarColor(colorDarker);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                    // Values from podcastObject overwrite the preview title and author taken from
                    // the Intent.
                    getSupportActionBar().setTitle(podcastObject.getTitle());
                    podcastTitle.setText(podcastObject.getTitle());
                    podcastAuthor.setText(podcastObject.getAuthor());

                    copyrightHost.setVisibility(View.VISIBLE);
                    // The host line shows the domain that TheHelper.getDomainName extracts from
                    // the podcast link.
                    copyrightHost.setText("This podcast is hosted on: " + TheHelper.getDomainName(podcastObject.getLink()));

                    // Same HTML-to-text pass as the preview description, now on podcastObject's
                    // description.
                    final AsyncTaskLoader descriptionLoader = new AsyncTaskLoader(EpisodeActivity.this) {
                        String description;

                        @Override
                        public Object loadInBackground() {
                            description = Jsoup.parse(podcastObject.getDescription()).text();
                            return null;
                        }

                        @Override
                        public void deliverResult(Object data) {
                            podcastDescription.setText(description);
                        }
                    };
                    descriptionLoader.forceLoad();
                }
            }
        };
        episodeLoader.forceLoad();
    }

    /**
     * Loads the first page, up to 20 episodes from TheHelper.listAllEpisodesForLink; when it
     * yields none, loadEpisodesFromFeed fetches them from the feed instead.
     */
    private void loadEpisodes() {
        // Disables and relabels the load-more button until deliverResult re-enables it.
        setLoading(true);
        final AsyncTaskLoader episodeLoader = new AsyncTaskLoader(this) {
            ArrayList<EpisodeObject> episodes;

            @Override
            public Object loadInBackground() {
                episodes = TheHelper.listAllEpisodesForLink(EpisodeActivity.this, link, 20);
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                setLoading(false);
                episodesRecyclerAdapter.addEpisodes(episodes, podcastObject);
                episodesRecyclerAdapterBookends.notifyDataSetChanged();
                // The check reads the adapter's list after addEpisodes, so it sees what the
                // adapter actually holds.
                if (episodesRecyclerAdapter.episodes.size() == 0) {
                    loadEpisodesFromFeed(link);
                }
            }
        };
        episodeLoader.forceLoad();
    }

    /**
     * Fallback when nothing is listed locally: parses up to 20 episodes from the feed, passing
     * false and TheHelper.TEN_MINUTES to the parser, and inserts them at the top of the list.
     */
    private void loadEpisodesFromFeed(final String link) {
        setLoading(true);
        final AsyncTaskLoader episodeLoader = new AsyncTaskLoader(this) {
            ArrayList<EpisodeObject> episodes;

            @Override
            public Object loadInBackground() {
                episodes = podcastParser.parseEpisodes(link, 20, false, TheHelper.TEN_MINUTES);
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                // The button is re-enabled whether or not the fetch added anything.
                setLoading(false);
                int added = episodesRecyclerAdapter.addEpisodesTop(episodes, podcastObject);
                if (episodesRecyclerAdapter.getItemCount() > 0) {
                    // The list is refreshed, and episodes are sent, only when the fetch added
                    // episodes that were not listed yet.
                    if (added > 0) {
                        episodesRecyclerAdapterBookends.notifyDataSetChanged();
                        databaseSender.sendEpisodes(episodes);
                    }
                }
            }
        };
        episodeLoader.forceLoad();
    }

    /**
     * Replaces the first page with up to 500 episodes from TheHelper.listAllEpisodesForLink; on
     * delivery the footer and button are hidden, so the button's loading state is never reset.
     */
    private void loadAllEpisodes(final String link) {
        setLoading(true);
        final AsyncTaskLoader episodeLoader = new AsyncTaskLoader(this) {
            ArrayList<EpisodeObject> episodes;

            @Override
            public Object loadInBackground() {
                episodes = TheHelper.listAllEpisodesForLink(EpisodeActivity.this, link, 500);
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                loadMoreButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                episodesRecyclerAdapter.addEpisodes(episodes, podcastObject);
                episodesRecyclerAdapterBookends.notifyDataSetChanged();
            }
        };
        episodeLoader.forceLoad();
    }

    /**
     * Same delivery as loadAllEpisodes, but the episodes come from PodcastParser.parseAllEpisodes
     * on the feed link.
     */
    private void loadAllEpisodesFromWeb(final String link) {
        setLoading(true);
        final AsyncTaskLoader episodeLoader = new AsyncTaskLoader(this) {
            ArrayList<EpisodeObject> episodes;

            @Override
            public Object loadInBackground() {
                episodes = podcastParser.parseAllEpisodes(link);
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                loadMoreButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                episodesRecyclerAdapter.addEpisodes(episodes, podcastObject);
                episodesRecyclerAdapterBookends.notifyDataSetChanged();
            }
        };
        episodeLoader.forceLoad();
    }

    /**
     * True dims the button to 0.8 alpha, disables it and shows "Loading..."; false restores full
     * alpha, enables it and restores the "Load all episodes" label.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            loadMoreButton.setEnabled(false);
            loadMoreButton.setAlpha(0.8f);
            loadMoreButton.setText("Loading...");
        } else {
            loadMoreButton.setEnabled(true);
            loadMoreButton.setAlpha(1f);
            loadMoreButton.setText("Load all episodes");
        }
    }

    /**
     * Expanded or idle fades the toolbar out from 1 to 0, and collapsed fades it in from 0 to 1,
     * so the toolbar shows only while the header is scrolled away.
     */
    private void setupToolbar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED || state == State.IDLE) {
                    toolbarAnimateAlpha(1, 0);
                } else if (state == State.COLLAPSED) {
                    toolbarAnimateAlpha(0, 1);
                }
            }
        });
    }

    /**
     * The sync card spins while episodes are sent: repeat count 20 means 21 plays of 800 ms, at
     * most 16.8 seconds, and the callback cancels the spin early and re-enables the card.
     */
    private void startSync() {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setDuration(800);
        animation.setRepeatCount(20);
        cvSync.startAnimation(animation);
        cvSync.setEnabled(false);
        // A fresh FirebaseHelper is made here rather than reusing the field.
        FirebaseHelper firebaseHelper = new FirebaseHelper(this);
        firebaseHelper.sendEpisodeToWeb(podcastObject, episodesRecyclerAdapter.episodes, new FirebaseHelper.Callback() {
            @Override
            public void onComplete(boolean success) {
                animation.cancel();
                cvSync.setEnabled(true);
                if (!success) {
                    Snackbar.make(cvSync, "Sync failed", Snackbar.LENGTH_SHORT).show();
                } else {
                    // After a successful sync, the first-time setting decides between
                    // SyncInfoActivity and a short message.
                    if (settingsHelper.isFirstTime()) {
                        Intent intent = new Intent(EpisodeActivity.this, SyncInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Snackbar.make(cvSync, "Podcast synced, open webplayer.example/play on your web browser to play.", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Subscribed shows the close icon on a red card and unsubscribed shows the check icon on a
     * green card, with a matching content description. With animate, the colour runs from the
     * opposite colour and the icon fades in over 300 ms; without it the colour is set directly.
     */
    private void setSubscribed(boolean isSubscribed, boolean animate) {
        Animation animation;
        if (isSubscribed) {
            cvSubscribe.setContentDescription("Subscribed");

            animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            iconSubscribe.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp));
            if (animate) {
                animateCVColor(cvSubscribe, ContextCompat.getColor(this, R.color.positiveGreen), ContextCompat.getColor(this, R.color.negativeRed));
            } else {
                cvSubscribe.setCardBackgroundColor(ContextCompat.getColor(this, R.color.negativeRed));
            }
        } else {
            cvSubscribe.setContentDescription("Unsubscribed");

            animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            iconSubscribe.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check_black_24dp));
            if (animate) {
                animateCVColor(cvSubscribe, ContextCompat.getColor(this, R.color.negativeRed), ContextCompat.getColor(this, R.color.positiveGreen));
            } else {
                cvSubscribe.setCardBackgroundColor(ContextCompat.getColor(this, R.color.positiveGreen));
            }
        }
        if (animate) {
            animation.setDuration(300);
            iconSubscribe.startAnimation(animation);
        }
    }

    /**
     * The final alpha is set on the view at once, and the AlphaAnimation runs over 300 ms with
     * fillAfter, so the view stays at the end value after the animation ends.
     */
    private void toolbarAnimateAlpha(float fromAlpha, float toAlpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        toolbar.setAlpha(toAlpha);
        toolbar.startAnimation(alphaAnimation);
    }

    /**
     * ArgbEvaluator blends the two colours over 250 ms, and each frame's value is pushed to the
     * card background.
     */
    private void animateCVColor(final CardView cv, int colorFrom, int colorTo) {

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                cv.setCardBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * Turns raw offsets into three states and calls onStateChanged only when the state changes;
     * for example, with a total scroll range of 200, offset -120 gives IDLE, -200 or lower gives
     * COLLAPSED and 0 gives EXPANDED.
     */
    public static abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

        public enum State {

            EXPANDED, COLLAPSED, IDLE
        }

        /**
         * Starting at IDLE means the first offset of 0 reports EXPANDED, while a first mid-range
         * offset reports nothing.
         */
        public State mCurrentState = State.IDLE;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // An offset of exactly 0 counts as expanded. An offset whose size reaches the total
            // scroll range counts as collapsed, and anything else counts as idle.
            if (verticalOffset == 0) {
                if (mCurrentState != State.EXPANDED) {
                    onStateChanged(appBarLayout, State.EXPANDED);
                }
                // The state is written after the callback, so onStateChanged still sees the old
                // value in mCurrentState.
                mCurrentState = State.EXPANDED;
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                if (mCurrentState != State.COLLAPSED) {
                    onStateChanged(appBarLayout, State.COLLAPSED);
                }
                mCurrentState = State.COLLAPSED;
            } else {
                if (mCurrentState != State.IDLE) {
                    onStateChanged(appBarLayout, State.IDLE);
                }
                mCurrentState = State.IDLE;
            }
        }

        /**
         * Implementations receive transitions only, never repeated reports of the same state.
         */
        public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity; the call still falls through to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
