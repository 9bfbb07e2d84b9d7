/*
 * Runs the app's main screen: it applies the theme, then builds the toolbar, local search,
 * navigation drawer, a mini player fragment and a two-page pager holding the timeline and the
 * subscriptions list. At startup a loader creates the page fragments, and its deliverResult sets
 * up the adapter. One second later, loadSubscriptions fetches the server's subscription links,
 * caches feeds not yet stored and deletes local podcasts missing from that list. Swipe-to-refresh
 * calls refreshPodcasts to reload feeds from the network. Both background paths set and clear
 * isRefreshing through setProgressBarRefreshing, and each returns without work while the flag is
 * set.
 */
package com.calrelor.audvelapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastObject;
import com.calrelor.audvelapp.PodcastLib.PodcastParser;
import com.calrelor.audvelapp.adapters.ViewPagerAdapter;
import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;
import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;
import com.calrelor.audvelapp.fragments.MiniPlayerFragment;
import com.calrelor.audvelapp.fragments.SubscriptionsFragment;
import com.calrelor.audvelapp.fragments.TimelineFragment;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.calrelor.audvelapp.services.PodcastSyncReceiver;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    MaterialSearchView searchView;
    SwipeRefreshLayout swipeRefreshLayout;
    AVLoadingIndicatorView progressBar;
    CardView indicatorCv;
    ViewPager viewPager;
    Button resendVerification;
    /**
     * Only setProgressBarRefreshing writes this flag; refreshPodcasts and loadSubscriptions both
     * skip their work while it is true.
     */
    boolean isRefreshing;
    Drawer drawer;
    FirebaseHelper firebaseHelper;
    SettingsHelper settingsHelper;
    LinearLayout emailVerificationLayout;
    /**
     * Null until the startup loader's deliverResult runs. Page 0 is the TimelineFragment and page
     * 1 the SubscriptionsFragment, and both background paths cast the pages to those types by
     * index.
     */
    ViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called on every creation; setAlarmManager reuses the same intent and request code, so
        // the alarm is replaced rather than added again.
        setAlarmManager();

        // The theme is applied before setContentView, so the views inflated from activity_main
        // pick it up.
        ThemeSetter.setThemeFull(this);
        firebaseHelper = new FirebaseHelper(this);
        settingsHelper = new SettingsHelper(this);

        // A start request is sent only when getContext returns an instance that is not playing.
        // When it returns null this branch is skipped, so no service is started from here.
        if (AudioPlayerService.getContext() != null && !((AudioPlayerService)AudioPlayerService.getContext()).isPlaying()) {
            Intent serviceIntent = new Intent(MainActivity.this, AudioPlayerService.class);
            startService(serviceIntent);
        }
        // The permission request is asynchronous; onCreate goes on building the screen without
        // waiting for the user's answer.
        if (!settingsHelper.isStoragePermissionEnabled()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        }

        setContentView(R.layout.activity_main);


        //region Set toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Matches the title of page 0; onPageSelected changes it when the user switches pages.
        setTitle("Timeline");
        //endregion
        //region Init views
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        progressBar = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        indicatorCv = (CardView) findViewById(R.id.indicatorCv);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        emailVerificationLayout = (LinearLayout) findViewById(R.id.emailVerification);
        resendVerification = (Button) findViewById(R.id.resendVerification);

        // The button is disabled and dimmed while the request runs, so repeated taps send no extra
        // mails. It is re-enabled whatever the result. On failure the banner is hidden, and on
        // success a snackbar confirms the mail.
        resendVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerification.setEnabled(false);
                resendVerification.setAlpha(0.5f);
                firebaseHelper.sendEmailVerification(new FirebaseHelper.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        resendVerification.setEnabled(true);
                        resendVerification.setAlpha(1.0f);
                        if (!success) {
                            emailVerificationLayout.setVisibility(View.GONE);
                        } else {
                            Snackbar.make(toolbar, "Email sent", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // The layout's own spinner is turned off at once because progress is shown by the
        // indicator card instead. A pull also re-checks email verification.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkEmailVerification();
                swipeRefreshLayout.setRefreshing(false);
                refreshPodcasts();
            }
        });
        //endregion
        //region SearchView
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setHint("Local search...");
        // A submitted query goes to LocalSearchActivity under the "term" extra, the same extra the
        // drawer uses for its status: searches.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, LocalSearchActivity.class);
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
            @Override
            public void onSearchViewShown() {
                // Suggestions are rebuilt each time the search view opens, using 80 as the count
                // argument. Each entry adds two strings, the episode title and then its podcast
                // title. For example, three episodes of one podcast give six suggestions, three of
                // them the same podcast title, because nothing removes duplicates.
                ArrayList<String> suggestionsList = new ArrayList<String>();
                for (PodcastAndEpisodeObject podcastAndEpisodeObject : TheHelper.listAllEpisodesWithPodcasts(MainActivity.this, 80, false)) {
                    suggestionsList.add(podcastAndEpisodeObject.getEpisodeObject().getTitle());
                    suggestionsList.add(podcastAndEpisodeObject.getPodcastObject().getTitle());
                }
                // setSuggestions takes an array, so the list is copied into one of the same size.
                String[] suggestions = new String[suggestionsList.size()];
                int i = 0;
                for (String n : suggestionsList) {
                    suggestions[i++] = n;
                }
                searchView.setSuggestions(suggestions);
            }

            @Override
            public void onSearchViewClosed() {
            }
        });
        //endregion

        buildDrawer();

        // The mini player is added only on a fresh start. After a recreation the fragment manager
        // restores the "player" fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.playerFrame, MiniPlayerFragment.newInstance(), "player");
            transaction.commit();
        }

        // loadInBackground only constructs the two page fragments and their titles. deliverResult,
        // which runs on the main thread once forceLoad finishes the load, does all the view work.
        android.support.v4.content.AsyncTaskLoader asyncTaskLoader = new android.support.v4.content.AsyncTaskLoader(this) {
            ArrayList<Fragment> fragments;
            ArrayList<String> titles;

            @Override
            public Object loadInBackground() {
                Fragment timelineFragment = new TimelineFragment().newInstance();
                Fragment subscriptionsFragment = new SubscriptionsFragment().newInstance();
                fragments = new ArrayList<Fragment>();
                fragments.add(timelineFragment);
                fragments.add(subscriptionsFragment);
                // Titles are in the same order as the fragments, so onPageSelected can look one up
                // by page position.
                titles = new ArrayList<String>();
                titles.add("Timeline");
                titles.add("Subscriptions");
                return null;
            }

            @Override
            public void deliverResult(Object data) {
                // After a recreation the pager shows the page fragments that the fragment manager
                // restored under the pager's tags, so those take the place of the new ones.
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
                    if (restored != null) {
                        fragments.set(i, restored);
                    }
                }
                // Built only after restored fragments have been swapped in, so the adapter hands
                // out the instances the pager actually shows.
                viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
                viewPager.setAdapter(viewPagerAdapter);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        setTitle(titles.get(position));
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Swipe-to-refresh is enabled only while the pager is idle, so a
                        // horizontal page drag is not taken as a pull-down.
                        toggleRefreshing(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });


                // The handler posts to the main thread here. loadSubscriptions reads pages 0 and 1
                // from viewPagerAdapter, so it is scheduled only after the adapter has been set,
                // with a 1000 ms delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSubscriptions();
                    }
                }, 1000);
            }
        };
        asyncTaskLoader.forceLoad();

    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: close search, then return to page 0, then close the
        // drawer. For example, with the drawer open on page 1, the first press only switches to
        // page 0. Otherwise the task moves to the background and the activity is not finished.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (viewPager != null && viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        } else if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            this.moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the verification banner reflects the account's current state
        // each time the screen returns to the foreground.
        checkEmailVerification();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Linking the menu item lets the toolbar's search icon open the MaterialSearchView.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notifications) {
            Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
            startActivity(intent);
        }
        // Every item, including notifications, is still passed to the superclass, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    //region Main Methods
    private void checkEmailVerification() {
        // The banner's visibility follows the callback result: hidden when verified, shown
        // otherwise.
        firebaseHelper.isEmailVerified(new FirebaseHelper.Callback() {
            @Override
            public void onComplete(boolean verified) {
                if (verified) {
                    emailVerificationLayout.setVisibility(View.GONE);
                } else {
                    emailVerificationLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing while isRefreshing is true or before the startup loader has set viewPagerAdapter.
     * It reloads feeds from the network in the background with TheHelper.TEN_MINUTES as the age
     * argument, then rebuilds both lists and pushes them into the two fragments on the main thread.
     */
    private void refreshPodcasts() {
        if (!isRefreshing && viewPagerAdapter != null) {
            // Turning on the progress state also sets isRefreshing, so another pull during this
            // refresh is ignored.
            swipeRefreshLayout.setRefreshing(false);
            setProgressBarRefreshing(true);
            final TimelineFragment timelineFragment = (TimelineFragment) viewPagerAdapter.getItem(0);
            final SubscriptionsFragment subscriptionsFragment = (SubscriptionsFragment) viewPagerAdapter.getItem(1);
            // timeline and subscriptions are written in doInBackground and read in onPostExecute.
            // AsyncTask runs these two steps in that order, the second on the main thread.
            AsyncTask asyncTask = new AsyncTask() {
                ArrayList<PodcastAndEpisodeObject> timeline;
                ArrayList<PodcastObject> subscriptions;

                @Override
                protected Object doInBackground(Object[] params) {
                    TheHelper.reloadAllPodcastsFromInternet(MainActivity.this, true, TheHelper.TEN_MINUTES, true);
                    timeline = TheHelper.listAllEpisodesWithPodcasts(MainActivity.this, timelineFragment.count, true);
                    subscriptions = TheHelper.listAllPodcasts(MainActivity.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // The just-refreshing mark is set on the timeline adapter only in this path,
                    // before its objects are replaced; loadSubscriptions updates the same adapter
                    // without it.
                    timelineFragment.timelineRecyclerAdapter.setJustRefreshing(true);
                    timelineFragment.timelineRecyclerAdapter.updateObjects(timeline);
                    subscriptionsFragment.podcastsRecyclerAdapter.addPodcasts(subscriptions);
                    timelineFragment.timelineRecyclerAdapter.notifyDataSetChanged();
                    subscriptionsFragment.podcastsRecyclerAdapter.notifyDataSetChanged();
                    timelineFragment.checkNoPodcasts();
                    subscriptionsFragment.checkNoPodcasts();
                    // The flag is cleared last, after both lists and their empty-state checks are
                    // updated.
                    setProgressBarRefreshing(false);
                }
            };
            asyncTask.execute();
        }
    }

    /**
     * Reads the two pages from viewPagerAdapter before looking at isRefreshing. For a server list
     * of [A, B] and local podcasts [B, C], A is parsed and cached, C is deleted, and both lists
     * are rebuilt. If server and local both hold only [B], nothing changes and only the progress
     * indicator is hidden.
     */
    public void loadSubscriptions() {
        final TimelineFragment timelineFragment = (TimelineFragment) viewPagerAdapter.getItem(0);
        final SubscriptionsFragment subscriptionsFragment = (SubscriptionsFragment) viewPagerAdapter.getItem(1);
        if (!isRefreshing) {
            setProgressBarRefreshing(true);
            FirebaseHelper firebaseHelper = new FirebaseHelper(this);
            final PodcastParser podcastParser = new PodcastParser(this);
            // The background loader is created inside the callback, so it starts only after the
            // server's link list has arrived.
            firebaseHelper.getAllLinksFromDB(new FirebaseHelper.StringArrayCallback() {
                @Override
                public void onReceivedSubscriptions(final ArrayList<String> links) {
                    android.support.v4.content.AsyncTaskLoader asyncTaskLoader = new android.support.v4.content.AsyncTaskLoader(MainActivity.this) {
                        ArrayList<PodcastAndEpisodeObject> timeline;
                        ArrayList<PodcastObject> subscriptions;
                        boolean newAdd;

                        @Override
                        public Object loadInBackground() {
                            for (String link : links) {
                                // Only links with no local subscription are fetched. Each one
                                // costs a podcast parse plus a parse of all its episodes over the
                                // network.
                                if (!TheHelper.isSubscribed(MainActivity.this, link)) {
                                    PodcastObject podcastObject = podcastParser.parsePodcastObject(link, false);
                                    ArrayList<EpisodeObject> episodeObjects = podcastParser.parseAllEpisodes(link);
                                    TheHelper.cacheEpisodeObjects(MainActivity.this, episodeObjects);
                                    TheHelper.cachePodcastObject(MainActivity.this, podcastObject);
                                    newAdd = true;
                                }
                            }

                            // Unsubscriptions run after the additions. Links just cached are both
                            // local and on the server, so they are not deleted again.
                            boolean newUnsub = makeUnsubscriptions(links);
                            // newAdd ends up true if anything was added or removed, and only then
                            // are the two lists reloaded.
                            if (!newAdd) {
                                newAdd = newUnsub;
                            }
                            if (newAdd) {
                                timeline = TheHelper.listAllEpisodesWithPodcasts(MainActivity.this, timelineFragment.count, true);
                                subscriptions = TheHelper.listAllPodcasts(MainActivity.this);
                            }
                            return null;
                        }

                        @Override
                        public void deliverResult(Object data) {
                            // The progress state is cleared in every case, even when nothing
                            // changed and the lists are left as they were.
                            setProgressBarRefreshing(false);
                            if (newAdd) {
                                timelineFragment.timelineRecyclerAdapter.updateObjects(timeline);
                                subscriptionsFragment.podcastsRecyclerAdapter.addPodcasts(subscriptions);
                                timelineFragment.timelineRecyclerAdapter.notifyDataSetChanged();
                                subscriptionsFragment.podcastsRecyclerAdapter.notifyDataSetChanged();
                                timelineFragment.checkNoPodcasts();
                                subscriptionsFragment.checkNoPodcasts();
                            }
                        }
                    };
                    asyncTaskLoader.forceLoad();
                }
            });

        }
    }

    /**
     * Called by the pager's scroll-state listener; the null guard makes a call before the views
     * are found do nothing.
     */
    public void toggleRefreshing(boolean enabled) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    /**
     * In pixels, a distance of 999999999 means no pull can reach the threshold, which blocks
     * swipe-to-refresh while busy. 500 sets the threshold back to 500 pixels.
     */
    private void setProgressBarRefreshing(boolean refreshing) {
        if (refreshing) {
            isRefreshing = true;
            swipeRefreshLayout.setDistanceToTriggerSync(999999999);
            indicatorCv.setVisibility(View.VISIBLE);
        } else {
            isRefreshing = false;
            swipeRefreshLayout.setDistanceToTriggerSync(500);
            indicatorCv.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the loader's background thread. Each local podcast whose link is not in serverLinks
     * is deleted along with its cached episodes. An empty server list therefore deletes every
     * local podcast, and the method returns true if any deletion happened.
     */
    private boolean makeUnsubscriptions(ArrayList<String> serverLinks) {
        ArrayList<String> localLinks = new ArrayList<>();
        for (PodcastObject podcastObject : TheHelper.listAllPodcasts(MainActivity.this)) {
            localLinks.add(podcastObject.getLink());
        }
        boolean unsub = false;
        for (String link : localLinks) {
            if (!serverLinks.contains(link)) {
                unsub = true;
                TheHelper.deletePodcast(MainActivity.this, link);
                TheHelper.deleteEpisodeObjectsForLink(MainActivity.this, link);
            }
        }
        return unsub;
    }

    private void buildDrawer() {
        //region init primary items
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                Glide.with(imageView.getContext()).load(uri).placeholder(placeholder).override(100, 100).centerCrop().into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Glide.clear(imageView);
            }
        });
        // The defaults are black icons and text on white. The dark theme switches icons and text
        // to white on the darkBackground colour.
        int iconColor = Color.BLACK;
        int textColor = Color.BLACK;
        int backgroundColor = Color.WHITE;
        if (settingsHelper.isDarkThemeEnabled()) {
            iconColor = Color.WHITE;
            textColor = Color.WHITE;
            backgroundColor = ContextCompat.getColor(this, R.color.darkBackground);

        }
        // Identifiers run from 1 to 10 and are unique. The drawer's display order, set in
        // addDrawerItems, differs from this numbering.
        final PrimaryDrawerItem discoverItem = new PrimaryDrawerItem().withIdentifier(1)
                .withName("Discover")
                .withIcon(R.drawable.ic_search_black_24dp)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem addFeedItem = new PrimaryDrawerItem().withIdentifier(2)
                .withName("Add custom feed")
                .withIcon(R.drawable.ic_rss_feed_black)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem downloadingItem = new PrimaryDrawerItem().withIdentifier(3)
                .withName("Downloading")
                .withIcon(R.drawable.ic_download)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem downloadedItem = new PrimaryDrawerItem().withIdentifier(4)
                .withName("Downloaded")
                .withIcon(R.drawable.ic_check_circle)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem settingsItem = new PrimaryDrawerItem().withIdentifier(5)
                .withName("Settings")
                .withIcon(R.drawable.ic_settings)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem bookmarksItem = new PrimaryDrawerItem().withIdentifier(6)
                .withName("Bookmarks")
                .withIcon(R.drawable.ic_bookmark)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem continuePlayingItem = new PrimaryDrawerItem().withIdentifier(7)
                .withName("Continue playing")
                .withIcon(R.drawable.ic_play_circle_filled)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem signOutItem = new PrimaryDrawerItem().withIdentifier(8)
                .withName("Sign out")
                .withIcon(R.drawable.ic_exit_to_app)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        final PrimaryDrawerItem subscriptionsItem = new PrimaryDrawerItem().withIdentifier(9)
                .withName("Subscriptions")
                .withIcon(R.drawable.ic_view_module)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);

        final PrimaryDrawerItem collectionsItem = new PrimaryDrawerItem().withIdentifier(10)
                .withName("Collections")
                .withIcon(R.drawable.ic_folder)
                .withIconTintingEnabled(true)
                .withIconColor(iconColor)
                .withTextColor(textColor);
        //endregion

        //region drawer header
        View header = LayoutInflater.from(this).inflate(R.layout.item_drawer_header, null);
        // The header is inflated with no parent and gets only its title text set.
        TextView title = (TextView) header.findViewById(R.id.title);
        title.setText("Audvel");

        //endregion

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(header)
                .withSliderBackgroundColor(backgroundColor)
                .addDrawerItems(
                        discoverItem,
                        addFeedItem,
                        subscriptionsItem,
                        collectionsItem,
                        new DividerDrawerItem(),
                        continuePlayingItem,
                        bookmarksItem,
                        downloadingItem,
                        downloadedItem,
                        settingsItem,
                        new DividerDrawerItem(),
                        signOutItem).withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // The badge is recomputed each time the drawer opens, from the size of the
                        // getDownloads result. With zero downloads a null badge removes it.
                        // updateItem is needed in both branches so the changed item is redrawn.
                        int downloads = TheHelper.getDownloads(MainActivity.this, false).size();
                        if (downloads > 0) {
                            downloadingItem.withBadge(String.valueOf(downloads)).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700));
                            drawer.updateItem(downloadingItem);
                        } else {
                            downloadingItem.withBadge((String) null);
                            drawer.updateItem(downloadingItem);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                }).build();
        // Items are matched by object identity with the final item variables.
        drawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                if (drawerItem == discoverItem) {
                    Intent intent = new Intent(MainActivity.this, DiscoverActivity.class);
                    startActivity(intent);
                } else if (drawerItem == addFeedItem) {
                    Intent intent = new Intent(MainActivity.this, AddPodcastActivity.class);
                    startActivity(intent);
                } else if (drawerItem == downloadingItem) {
                    Intent intent = new Intent(MainActivity.this, DownloadManagerActivity.class);
                    startActivity(intent);
                } else if (drawerItem == downloadedItem) {
                    // Downloaded, Bookmarks and Continue playing all open LocalSearchActivity with
                    // a "status:" term in the same "term" extra used by typed searches.
                    Intent intent = new Intent(MainActivity.this, LocalSearchActivity.class);
                    intent.putExtra("term", "status:downloaded");
                    startActivity(intent);
                } else if (drawerItem == bookmarksItem) {
                    Intent intent = new Intent(MainActivity.this, LocalSearchActivity.class);
                    intent.putExtra("term", "status:bookmarked");
                    startActivity(intent);
                } else if (drawerItem == continuePlayingItem) {
                    Intent intent = new Intent(MainActivity.this, LocalSearchActivity.class);
                    intent.putExtra("term", "status:unfinished");
                    startActivity(intent);
                } else if (drawerItem == settingsItem) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                } else if (drawerItem == signOutItem) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Sign out?");
                    builder.setNegativeButton("no", null);
                    builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Playback is stopped before sign-out. Local data is deleted only once
                            // the listener sees no current user.
                            TheHelper.makeAction(MainActivity.this, "stop");
                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            firebaseAuth.signOut();
                            // Firebase calls an auth state listener when it is registered, so this
                            // runs right after signOut. The listener removes itself on the first
                            // null user, so the Realm wipe and the move to LoginActivity happen
                            // once.
                            firebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                                @Override
                                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                                    if (firebaseAuth.getCurrentUser() == null) {
                                        firebaseAuth.removeAuthStateListener(this);
                                        TheHelper.deleteAllFromRealm(MainActivity.this);
                                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                        }
                    });
                    builder.show();
                } else if (drawerItem == subscriptionsItem) {
                    // Subscriptions switches the pager to page 1 instead of opening another
                    // screen.
                    viewPager.setCurrentItem(1);
                } else if (drawerItem == collectionsItem) {
                    Intent intent = new Intent(MainActivity.this, UserCollectionsActivity.class);
                    startActivity(intent);
                }
                // Every click closes the drawer and clears the selection, and returning true
                // consumes the click.
                drawer.closeDrawer();
                drawer.deselect();
                return true;
            }
        });
        // Cleared after building so no item appears selected when the drawer is first opened.
        drawer.deselect();
    }

    private void setAlarmManager() {
                // The broadcast goes to PodcastSyncReceiver. Every call uses the same intent and
                // request code 999, so getBroadcast gives a matching PendingIntent and
                // setRepeating replaces any earlier alarm.
                Intent intent = new Intent(MainActivity.this, PodcastSyncReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 999, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The first trigger time, 5 * 60 * 1000 = 300000 ms, is an absolute RTC time
                // counted from the epoch, so it is already past and the alarm fires at once. After
                // that it repeats every 15 minutes and wakes the device.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 5 * 60 * 1000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //endregion
}
