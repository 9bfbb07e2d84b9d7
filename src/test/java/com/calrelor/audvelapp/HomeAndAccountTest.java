/*
 * Robolectric tests that drive the app's screens end to end: intro and login, the timeline and
 * subscriptions pages of the home screen, pull-to-refresh, the email banner, the drawer, sign-out,
 * screen recreation, local search, notifications, collections and the background sync alarm. Most
 * tests begin with demoMain, which calls Host.start, signs the demo account in and then uses
 * main(n) to build MainActivity and wait until its subscriptions page holds n podcasts. State is
 * shared through the FirebaseAuth and FirebaseDatabase singletons, the Realm file opened by
 * realm(), and the application's queue of started activities, which started() pops one intent at a
 * time. Waits go through Host.idleUntil with a condition.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.PodcastLib.PodcastAndEpisodeObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.fragments.SubscriptionsFragment;
import com.calrelor.audvelapp.fragments.TimelineFragment;
import com.calrelor.audvelapp.realms.CustomRealmMigration;
import com.calrelor.audvelapp.realms.EpisodeObjectRealm;
import com.calrelor.audvelapp.realms.FeedCacheRealm;
import com.calrelor.audvelapp.realms.NotificationsRealm;
import com.calrelor.audvelapp.realms.PremiumSubscriptionRealm;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.calrelor.audvelapp.services.PodcastSyncReceiver;
import com.calrelor.audvelapp.services.PodcastSyncService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/** Account, home screen, local search, notifications, collections, background sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeAndAccountTest {

    /**
     * Feed of the demo's Tech Talk podcast; the episode lists, feed cache and notifications below
     * are all looked up by this link.
     */
    private static final String TECH = "http://feeds.example/tech-talk.xml";
    private static final String SCIENCE = "http://feeds.example/science-hour.xml";
    /**
     * Enclosure URL of the Tech Talk episode titled "The Future of Wearables"; forgetWearables
     * deletes the episode row with this URL.
     */
    private static final String WEAR = "http://media.example/audio/tech-talk-5.wav";
    private static final String MARKET = "http://feeds.example/market-minute.xml";

    @Test
    public void introDoneThenRegisterGetsInitialPremium() throws Exception {
        // Host.start comes before any activity is built, in this test as in every other.
        Host.start();
        // The introShown preference is never set here, so the login screen hands over to
        // IntroActivity, which Host.next then collects.
        Robolectric.buildActivity(LoginActivity.class).setup();
        IntroActivity intro = Host.next(IntroActivity.class);
        // Four clicks on next reach the last slide, the one where the done button must be visible;
        // each idleUntil has a condition that is already true and serves only as a settle step.
        for (int i = 0; i < 4; i++) {
            intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
            Host.idleUntil(() -> true);
        }
        View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        LoginActivity login = Host.next(LoginActivity.class);
        type(login, "new@audvel.example", "secret99");
        login.findViewById(R.id.registerButton).performClick();
        // Registration is finished once the login screen finishes, and MainActivity must be the
        // next started screen.
        Host.idleUntil(login::isFinishing);
        Host.next(MainActivity.class);
        // Registering stores a PremiumSubscriptionRealm row with a duration of 1209600000 ms, and
        // isUserPremium then reports the new user as premium.
        assertEquals(1209600000L, realm().where(PremiumSubscriptionRealm.class).findFirst().getDuration());
        assertTrue(TheHelper.isUserPremium(login));
    }

    @Test
    public void signInRefusalsAndSignedInUserGoesStraightToMain() throws Exception {
        Host.start();
        // Setting introShown first keeps this login screen from handing over to the intro.
        getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("introShown", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each row holds email, password and the message expected on screen: empty fields are
        // refused before any sign-in, and a wrong password for the demo account comes back as an
        // error.
        String[][] refusals = {{"", "", "Enter your email and password"}, {"demo@audvel.example", "wrong", "The password is invalid"}};
        for (String[] r : refusals) {
            type(login, r[0], r[1]);
            login.findViewById(R.id.signInButton).performClick();
            // Waits until the message appears anywhere in the window's text; after each refusal
            // the screen stays open, the button is enabled again and no user is signed in.
            Host.idleUntil(() -> Host.texts(login.getWindow().getDecorView()).contains(r[2]));
            assertFalse(login.isFinishing());
            assertTrue(login.findViewById(R.id.signInButton).isEnabled());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        // Neither refusal started another screen.
        assertNull(started());
        type(login, "demo@audvel.example", "demo1234");
        login.findViewById(R.id.signInButton).performClick();
        Host.idleUntil(login::isFinishing);
        Host.next(MainActivity.class);
        assertFalse(TheHelper.isUserPremium(login)); // a known user keeps the database's (no) premium

        // A second login screen built while the demo user is still signed in finishes at once and
        // starts MainActivity.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Host.next(MainActivity.class);
    }

    @Test
    public void timelineNewestFirstWithAdRowsAndTwentyMoreAtTheEnd() throws Exception {
        ActivityController<MainActivity> controller = demoMain();
        MainActivity main = controller.get();
        ArrayList<EpisodeObject> older = new ArrayList<>();
        // Thirty archive episodes of Tech Talk, each dated 86400000 ms before the last, so Archive
        // 0 is the newest.
        for (int i = 0; i < 30; i++) {
            EpisodeObject e = new EpisodeObject();
            e.setTitle("Archive " + i);
            e.setEnclosureUrl("http://media.example/audio/archive-" + i + ".wav");
            e.setPodcastLink(TECH);
            e.setImage("");
            e.setDescription("");
            e.setPubDate(1700000000000L - i * 86400000L);
            older.add(e);
        }
        TheHelper.cacheEpisodeObjects(main, older);
        TimelineFragment timeline = timeline(main);
        // Pausing and resuming is what makes the timeline read the cache again.
        controller.pause().resume();
        Host.idleUntil(() -> timeline.timelineRecyclerAdapter.objects.size() > 10);
        ArrayList<PodcastAndEpisodeObject> rows = new ArrayList<>(timeline.timelineRecyclerAdapter.objects);
        // The first page holds 20 episodes plus one null row at index 10; the null is asserted and
        // removed before the dates are checked in non-increasing order.
        assertEquals(21, rows.size());
        assertNull(rows.get(10));
        rows.remove(10);
        for (int i = 1; i < 20; i++) {
            assertTrue(rows.get(i - 1).getEpisodeObject().getPubDate() >= rows.get(i).getEpisodeObject().getPubDate());
        }
        // Scrolling to the last row loads the next page: 43 rows without premium against 40 with
        // premium, so 3 of the 43 rows are ad rows.
        timeline.recyclerView.scrollToPosition(20);
        Host.idleUntil(() -> timeline.timelineRecyclerAdapter.objects.size() > 21);
        assertEquals(43, timeline.timelineRecyclerAdapter.objects.size());
        // Premium from now for ONE_HOUR; the next pause and resume rebuilds the list without the
        // null rows.
        TheHelper.setUserPremium(main, System.currentTimeMillis(), TheHelper.ONE_HOUR);
        controller.pause().resume();
        Host.idleUntil(() -> timeline.timelineRecyclerAdapter.objects.size() == 40); // no ad rows with premium
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void subscriptionsFollowTheDatabaseAndPullRefreshReadsOldFeeds() throws Exception {
        MainActivity main = demoMain().get();
        // Subscriptions live under users/demoUser1/subscriptions keyed by hashUrl of the feed;
        // Market Minute is added and Science Hour is removed by writing null.
        FirebaseDatabase.getInstance().getReference("users/demoUser1/subscriptions/" + TheHelper.hashUrl(MARKET)).setValue(MARKET);
        FirebaseDatabase.getInstance().getReference("users/demoUser1/subscriptions/" + TheHelper.hashUrl(SCIENCE)).setValue(null);
        // A new home screen must settle with two podcasts, and the grid's text must be exactly two
        // cells, Market Minute before Tech Talk, each title followed by one more line.
        MainActivity next = main(2).get();
        Host.idleUntil(() -> Host.texts(subscriptions(next).gridView).matches("Market Minute\n.*\nTech Talk\n.*\n"));
        main = next;
        // Science Hour's episodes are gone from the local store, leaving ten timeline rows.
        assertTrue(TheHelper.listAllEpisodesForLink(main, SCIENCE, 10).isEmpty());
        assertEquals(10, timeline(main).timelineRecyclerAdapter.objects.size());

        // Age 0 removes the Wearables episode and its item from the cache without backdating it,
        // so the pull reads the shortened cache and Tech Talk keeps 4 episodes.
        forgetWearables(0);
        pull(main);
        assertEquals(4, TheHelper.listAllEpisodesForLink(main, TECH, 10).size()); // cached feed, younger than ten minutes
        // Backdated by TEN_MINUTES + 1000 ms, the cache is past ten minutes, so the pull reads the
        // feed again; the episode comes back as the newest, shows on the timeline and is the first
        // notification.
        forgetWearables(TheHelper.TEN_MINUTES + 1000);
        pull(main);
        assertEquals("The Future of Wearables", TheHelper.listAllEpisodesForLink(main, TECH, 10).get(0).getTitle());
        assertTrue(Host.texts(timeline(main).recyclerView).contains("The Future of Wearables"));
        assertEquals("New episode: The Future of Wearables", notificationLines(main).get(0));
    }

    @Test
    public void subscriptionsGridShowsAPodcastSwappedForAnother() throws Exception {
        ActivityController<MainActivity> controller = demoMain();
        MainActivity main = controller.get();
        // The home screen is stopped while the subscriptions change, so only the restart can show
        // the new grid.
        controller.pause().stop();
        // The demo account starts with Tech Talk and Science Hour; each click on cvSubscribe flips
        // the feed's state, and the loop waits for that flip before going on.
        for (String feed : new String[] {TECH, MARKET}) { // unsubscribed from one, subscribed to another
            boolean was = TheHelper.isSubscribed(main, feed);
            EpisodeActivity podcast = Robolectric.buildActivity(EpisodeActivity.class,
                    new Intent(main, EpisodeActivity.class).putExtra("link", feed)).setup().get();
            // The subscribe button is clicked only after the podcast screen has loaded its podcast
            // and link.
            Host.idleUntil(() -> podcast.podcastObject != null && podcast.podcastObject.getLink() != null);
            podcast.cvSubscribe.performClick();
            Host.idleUntil(() -> TheHelper.isSubscribed(main, feed) != was);
        }
        controller.restart().resume();
        // After the restart the grid must show Market Minute and Science Hour, two cells of two
        // lines each.
        Host.idleUntil(() -> Host.texts(subscriptions(main).gridView).matches("Market Minute\n.*\nScience Hour\n.*\n"));
    }

    /** Drags the home screen down as a finger would; the spinner's animation ends in drawn frames, as on the phone. */
    private static void pull(MainActivity main) throws Exception {
        // The list reference is kept so the wait can tell when the adapter's list is replaced,
        // which is compared by identity.
        ArrayList<PodcastAndEpisodeObject> before = timeline(main).timelineRecyclerAdapter.objects;
        View decor = main.getWindow().getDecorView();
        // The bitmap matches the decor view's size; drawing into it is what runs the spinner's
        // animation frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Real view animations are turned on only for this drag and are turned off again in
        // finally, so other tests keep the default.
        ShadowView.setUseRealViewAnimations(true);
        try {
            long t = SystemClock.uptimeMillis();
            // 35 events, from y 300 to 2000 in steps of 50: DOWN at 300, UP at 2000 and MOVE in
            // between, each timed t plus y so the times rise with the finger.
            for (int y = 300; y <= 2000; y += 50) {
                int action = y == 300 ? MotionEvent.ACTION_DOWN : y == 2000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                main.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 300, y, 0));
            }
            Host.idleUntil(() -> {
                // The attach info's drawing time is set to the current uptime before each draw, so
                // the animation moves on with the clock.
                ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                decor.draw(canvas);
                // Done once the timeline holds a new list and the home screen no longer reports
                // refreshing.
                return timeline(main).timelineRecyclerAdapter.objects != before && !main.isRefreshing;
            });
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** The feed cache of Tech Talk as it was before its newest episode came out, cached age ms ago. */
    private static void forgetWearables(long age) {
        Realm realm = realm();
        realm.beginTransaction();
        // Deletes every stored episode with the Wearables enclosure URL, whether or not a row
        // exists.
        realm.where(EpisodeObjectRealm.class).equalTo("enclosureUrl", WEAR).findAll().deleteAllFromRealm();
        FeedCacheRealm cache = realm.where(FeedCacheRealm.class).equalTo("url", TECH).findFirst();
        String text = cache.getCache();
        // Cuts out the first item element from the cached feed text, tags included, with 7 being
        // the length of "</item>"; the contains check keeps a second call from cutting another
        // item.
        if (text.contains("The Future of Wearables")) {
            cache.setCache(text.substring(0, text.indexOf("<item>")) + text.substring(text.indexOf("</item>") + 7));
        }
        // Backdating subtracts from whatever lastCached holds, so two calls add up: half an hour
        // and then one hour leave the cache an hour and a half older.
        cache.setLastCached(cache.getLastCached() - age);
        realm.commitTransaction();
        // The instance from realm() is closed only after the commit.
        realm.close();
    }

    /**
     * Turns each stored notification, in the order listAllNotifications returns them, into the
     * line notificationTranslator builds for it.
     */
    private static ArrayList<String> notificationLines(Context context) {
        ArrayList<String> lines = new ArrayList<>();
        for (NotificationsRealm n : TheHelper.listAllNotifications(context)) {
            lines.add(TheHelper.notificationTranslator(context, n.getType(), n.getLink(), n.getTitle()));
        }
        return lines;
    }

    @Test
    public void emailBannerForUnverifiedAccountResendsAndHidesOnceVerified() throws Exception {
        Host.start();
        // A newly created account has no subscriptions and an unverified email, so main(0) waits
        // for zero podcasts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fresh@audvel.example", "secret99");
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        ActivityController<MainActivity> controller = main(0);
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.emailVerificationLayout.getVisibility());
        // The mail file is deleted before the resend, so the file read afterwards can only be the
        // new mail.
        File mail = new File(System.getProperty("java.io.tmpdir"), "stub-mail/fresh@audvel.example.txt");
        mail.delete();
        main.resendVerification.performClick();
        Host.idleUntil(() -> Host.texts(main.getWindow().getDecorView()).contains("Email sent"));
        String text = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
        // Everything after the first "code=" in the mail, trimmed, is applied as the action code.
        FirebaseAuth.getInstance().applyActionCode(text.substring(text.indexOf("code=") + 5).trim());
        // Verifying does not hide the banner on its own; only the next pause and resume does.
        assertEquals(View.VISIBLE, main.emailVerificationLayout.getVisibility());
        controller.pause().resume();
        Host.idleUntil(() -> main.emailVerificationLayout.getVisibility() == View.GONE);
    }

    @Test
    public void drawerOpensEachScreenWithDownloadBadgeAndBackOrder() throws Exception {
        MainActivity main = demoMain().get();
        // Two Tech Talk episodes are queued for download, giving the badge of the drawer item at
        // index 3 the text "2".
        for (EpisodeObject e : TheHelper.listAllEpisodesForLink(main, TECH, 2)) {
            TheHelper.downloadEpisode(main, e);
        }
        shadowOf(getApplication()).clearStartedServices(); // still queued
        main.drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        assertTrue(main.drawer.isDrawerOpen());
        assertEquals("2", ((PrimaryDrawerItem) main.drawer.getDrawerItem(3)).getBadge().getText());
        // Each row holds the drawer label, the screen it must start and the "term" extra that
        // screen gets, with null where none is sent.
        Object[][] items = {{"Discover", DiscoverActivity.class, null}, {"Add custom feed", AddPodcastActivity.class, null},
                {"Downloading", DownloadManagerActivity.class, null}, {"Downloaded", LocalSearchActivity.class, "status:downloaded"},
                {"Bookmarks", LocalSearchActivity.class, "status:bookmarked"}, {"Continue playing", LocalSearchActivity.class, "status:unfinished"},
                {"Settings", SettingsActivity.class, null}, {"Collections", UserCollectionsActivity.class, null}};
        for (Object[] item : items) {
            clickDrawer(main, (String) item[0]);
            // The next started intent is popped, so each row checks only the screen its own click
            // started.
            Intent started = started();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertEquals(item[2], started.getStringExtra("term"));
        }
        // Subscriptions switches the pager to page 1 instead of starting a screen, and the back
        // presses then unwind one step each: close search, go back to page 0 with the Timeline
        // title, then stay open.
        clickDrawer(main, "Subscriptions");
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals("Subscriptions", main.getTitle());
        main.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(main.searchView.isSearchOpen());
        main.onBackPressed();
        assertFalse(main.searchView.isSearchOpen());
        assertEquals(1, main.viewPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals("Timeline", main.getTitle());
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    private static void clickDrawer(MainActivity main, String name) throws Exception {
        // Relies on the drawer's rows being laid out as children of its RecyclerView.
        row(main.drawer.getRecyclerView(), name).performClick();
        Host.idleUntil(() -> true);
    }

    /** The shown row of the list whose first text is line. */
    private static View row(RecyclerView list, String line) {
        // Only the rows attached as children are searched, and the label must be the whole first
        // line, so "Downloading" does not match a row headed "Downloaded".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).startsWith(line + "\n")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + line);
    }

    @Test
    public void signOutStopsPlaybackWipesDataAndOpensLogin() throws Exception {
        MainActivity main = demoMain().get();
        // Clicking the first timeline row opens the player, and the test waits until the audio
        // service exists and is playing.
        timeline(main).recyclerView.getChildAt(0).performClick();
        Host.next(PlayerActivity.class);
        Host.idleUntil(() -> Host.service(AudioPlayerService.class) != null && Host.service(AudioPlayerService.class).isPlaying());
        clickDrawer(main, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(main::isFinishing);
        // After sign-out the service reports its player as null, the user is signed out, and the
        // podcasts, episodes and notifications are all gone.
        assertTrue(Host.service(AudioPlayerService.class).isMpNull());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(TheHelper.listAllPodcasts(main).isEmpty());
        assertTrue(TheHelper.listAllEpisodesWithPodcasts(main, 20, false).isEmpty());
        assertTrue(TheHelper.listAllNotifications(main).isEmpty());
        // introShown is set again so the login screen opened by sign-out does not hand over to the
        // intro.
        getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("introShown", true).commit();
        LoginActivity login = Host.next(LoginActivity.class);
        type(login, "demo@audvel.example", "demo1234"); // back in, and out once more
        login.findViewById(R.id.signInButton).performClick();
        Host.idleUntil(login::isFinishing);
        MainActivity again = Host.next(MainActivity.class);
        // The queue is emptied before the second sign-out, so the final null means that sign-out
        // started exactly one login screen.
        shadowOf(getApplication()).clearNextStartedActivities();
        clickDrawer(again, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(again::isFinishing);
        Host.next(LoginActivity.class);
        assertNull(started()); // one login screen: the first sign-out is done with
    }

    @Test
    public void rotatedScreensKeepOneMiniPlayerAndHomeStillRefreshes() throws Exception {
        ActivityController<MainActivity> home = demoMain();
        Intent bookmarks = new Intent(home.get(), LocalSearchActivity.class).putExtra("term", "status:bookmarked");
        StringBuilder players = new StringBuilder();
        // Each of the four screens is recreated, and afterwards its playerFrame must hold exactly
        // one child.
        for (ActivityController<?> screen : Arrays.asList(home, Robolectric.buildActivity(DiscoverActivity.class).setup(),
                Robolectric.buildActivity(DownloadManagerActivity.class).setup(), Robolectric.buildActivity(LocalSearchActivity.class, bookmarks).setup())) {
            screen.recreate();
            Host.idleUntil(() -> true);
            ViewGroup frame = (ViewGroup) screen.get().findViewById(R.id.playerFrame);
            players.append(screen.get().getClass().getSimpleName()).append(' ').append(frame.getChildCount()).append('\n');
        }
        assertEquals("MainActivity 1\nDiscoverActivity 1\nDownloadManagerActivity 1\nLocalSearchActivity 1\n", players.toString());
        Host.idleUntil(() -> home.get().viewPagerAdapter != null);
        // Two seconds of looper time let the home screen's own subscription load finish before
        // refresh is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the home's own subscription load is done
        Host.idleUntil(() -> !home.get().isRefreshing);
        // refresh sets isRefreshing at once, and the wait checks that it is cleared again.
        refresh(home.get());
        assertTrue(home.get().isRefreshing);
        Host.idleUntil(() -> !home.get().isRefreshing);
    }

    @Test
    public void pullBeforeTheHomeListsAreLoadedIsLeftAlone() throws Exception {
        demoMain();
        // This second home screen is never made visible, so the startup loader's result is still
        // pending when refresh runs.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        refresh(early.get()); // before the looper hands over the startup loader's result
        // A refresh before the home lists exist does not start refreshing; once the screen is
        // visible its pager adapter appears.
        assertFalse(early.get().isRefreshing);
        early.visible();
        Host.idleUntil(() -> early.get().viewPagerAdapter != null);
    }

    /** What the home screen's pull ends in. */
    private static void refresh(MainActivity main) {
        // Reads the SwipeRefreshLayout's private mListener by reflection and calls onRefresh
        // directly, without a touch gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(main.swipeRefreshLayout, "mListener").onRefresh();
    }

    @Test
    public void localSearchByTermAndStatus() throws Exception {
        MainActivity main = demoMain().get();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ViewGroup column = (ViewGroup) main.searchView.getChildAt(0); // the stand-in's box over its suggestions
        // The text box is the second child of the column's first child, and the suggestions list
        // is the column's second child.
        EditText box = (EditText) ((ViewGroup) column.getChildAt(0)).getChildAt(1);
        ListView suggestions = (ListView) column.getChildAt(1);
        box.setText("wear");
        // "wear" must match exactly one suggestion, the Wearables episode.
        Host.idleUntil(() -> Host.texts(suggestions).equals("The Future of Wearables\n"));
        // The search action opens LocalSearchActivity, which must list just that one episode.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LocalSearchActivity search = Host.next(LocalSearchActivity.class);
        Host.idleUntil(() -> search.bookends.getWrappedAdapter().getItemCount() == 1);
        assertEquals("The Future of Wearables", search.bookends.getWrappedAdapter().episodes.get(0).getTitle());
        // The header offers an online search; clicking it finishes the local search and starts
        // SearchActivity with the same term.
        assertTrue(Host.texts(search.header).startsWith("Find new podcasts"));
        search.header.performClick();
        assertTrue(search.isFinishing());
        Intent online = started();
        assertEquals(SearchActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("wear", online.getStringExtra("term"));

        // The five newest Tech Talk episodes, newest first, so index 0 is the Wearables episode.
        ArrayList<EpisodeObject> tech = TheHelper.listAllEpisodesForLink(main, TECH, 5);
        // setBookmark toggles, so after these three calls only episode 0 is bookmarked.
        TheHelper.setBookmark(main, tech.get(0));
        TheHelper.setBookmark(main, tech.get(1));
        TheHelper.setBookmark(main, tech.get(1)); // toggled off again
        // 30000 ms of 120000 makes episode 2 unfinished, while episode 3, near its end, is left
        // out of that status.
        TheHelper.setLastProgressForEnclosureLink(main, 30000, 120000, tech.get(2).getEnclosureUrl());
        TheHelper.setLastProgressForEnclosureLink(main, 115000, 120000, tech.get(3).getEnclosureUrl()); // in its last 10 s
        // Episode 3 stays queued as pending, and episode 4 is marked completed as downloaded.
        TheHelper.downloadEpisode(main, tech.get(3));
        TheHelper.downloadEpisode(main, tech.get(4));
        TheHelper.setDownloadCompleted(main, tech.get(4).getEnclosureUrl());
        shadowOf(getApplication()).clearStartedServices();
        // Each status is paired with the one title it must list; an unknown status must list
        // nothing.
        String[][] statuses = {{"status:bookmarked", "The Future of Wearables"}, {"status:unfinished", "Inside a Compiler"},
                {"status:pending", "Open Source Licences"}, {"status:downloaded", "Hello, World"}, {"status:nothing", null}};
        for (String[] status : statuses) {
            Intent intent = new Intent(main, LocalSearchActivity.class).putExtra("term", status[0]);
            LocalSearchActivity list = Robolectric.buildActivity(LocalSearchActivity.class, intent).setup().get();
            Host.idleUntil(() -> list.bookends.getWrappedAdapter().getItemCount() == (status[1] == null ? 0 : 1));
            if (status[1] != null) {
                assertEquals(status[1], list.bookends.getWrappedAdapter().episodes.get(0).getTitle());
            }
            // headerCv is visible only on the downloaded list.
            assertEquals(status[0].equals("status:downloaded"), list.headerCv.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void notificationsListEventsAndOpenTheirPodcastOrEpisode() throws Exception {
        MainActivity main = demoMain().get();
        // Five events are registered by hand; the two "Subscribed to" lines come from the demo
        // account, making seven lines in all.
        TheHelper.registerNotification(main, TheHelper.UNSUBSCRIBE, MARKET, "Market Minute");
        TheHelper.registerNotification(main, TheHelper.DOWNLOAD, WEAR, "The Future of Wearables");
        TheHelper.registerNotification(main, TheHelper.DELETE, WEAR, "The Future of Wearables");
        TheHelper.registerNotification(main, TheHelper.SYNC, TECH, "Tech Talk");
        TheHelper.registerNotification(main, TheHelper.EPISODE, WEAR, "The Future of Wearables");
        main.toolbar.getMenu().performIdentifierAction(R.id.action_notifications, 0);
        NotificationsActivity screen = Host.next(NotificationsActivity.class);
        String texts = Host.texts(screen.recyclerView);
        for (String line : new String[]{"Subscribed to Tech Talk", "Subscribed to Science Hour", "Unsubscribed from Market Minute",
                "Downloaded The Future of Wearables", "Deleted The Future of Wearables", "Synced Tech Talk to the web player",
                "New episode: The Future of Wearables"}) {
            // Each event's text is followed by its age line, "0 minutes ago".
            assertTrue(texts, texts.contains(line + "\n0 minutes ago\n"));
        }
        // A new-episode notification opens the player with the episode serialized in the
        // "episodes" extra, and a sync notification opens the podcast's screen by its link.
        row(screen.recyclerView, "New episode: The Future of Wearables").performClick();
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("episodes").contains("\"title\":\"The Future of Wearables\""));
        row(screen.recyclerView, "Synced Tech Talk to the web player").performClick();
        Intent podcast = started();
        assertEquals(EpisodeActivity.class.getName(), podcast.getComponent().getClassName());
        assertEquals(TECH, podcast.getStringExtra("link"));
    }

    @Test
    public void longPressAddsSubscriptionToCollectionListedWithCountAndArtwork() throws Exception {
        MainActivity main = demoMain().get();
        clickDrawer(main, "Subscriptions");
        RecyclerView grid = subscriptions(main).gridView;
        // Cell 0 is long-pressed twice and cell 1 once, yet the collection counts 2 podcasts, so
        // adding the same podcast again does not count it twice.
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(1).performLongClick();
        clickDrawer(main, "Collections");
        UserCollectionsActivity screen = Host.next(UserCollectionsActivity.class);
        assertEquals("title\n2 podcasts\n", Host.texts(screen.recyclerView));
        ImageView art = screen.recyclerView.getChildAt(0).findViewById(R.id.image);
        // The wait ends only once the artwork bitmap, 64 px wide, has replaced the placeholder
        // icon.
        Host.idleUntil(() -> art.getDrawable() instanceof BitmapDrawable // the 64 px artwork, not the icon
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void syncAlarmStoresNewEpisodesOfFeedsOlderThanAnHour() throws Exception {
        MainActivity main = demoMain().get();
        // Backdated by half an hour, the cache is under an hour old, so the first alarm serves it
        // and Tech Talk keeps 4 episodes once the service has stopped itself.
        forgetWearables(TheHelper.ONE_HOUR / 2);
        Host.fireAlarm(PodcastSyncReceiver.class);
        Host.idleUntil(() -> shadowOf(Host.service(PodcastSyncService.class)).isStoppedBySelf());
        assertEquals(4, TheHelper.listAllEpisodesForLink(main, TECH, 10).size()); // cached feed served
        // One more hour of age lets the second alarm fetch the feed, restoring the fifth episode
        // and its new-episode notification.
        forgetWearables(TheHelper.ONE_HOUR);
        Host.fireAlarm(PodcastSyncReceiver.class);
        Host.idleUntil(() -> TheHelper.listAllEpisodesForLink(main, TECH, 10).size() == 5);
        Host.idleUntil(() -> notificationLines(main).get(0).equals("New episode: The Future of Wearables"));
    }

    private static ActivityController<MainActivity> demoMain() throws Exception {
        Host.start();
        // Signs in the demo account, then waits for the current user before building the home
        // screen with its two podcasts.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@audvel.example", "demo1234");
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return main(2);
    }

    private static ActivityController<MainActivity> main(int subscriptions) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Ready means the pager adapter exists, no refresh is running and the subscriptions
        // adapter holds exactly the expected count.
        Host.idleUntil(() -> main.viewPagerAdapter != null && !main.isRefreshing
                && subscriptions(main).podcastsRecyclerAdapter.getItemCount() == subscriptions);
        return controller;
    }

    private static SubscriptionsFragment subscriptions(MainActivity main) {
        // Page 1 of the pager is the subscriptions fragment, and page 0 is the timeline.
        return (SubscriptionsFragment) main.viewPagerAdapter.getItem(1);
    }

    private static TimelineFragment timeline(MainActivity main) {
        return (TimelineFragment) main.viewPagerAdapter.getItem(0);
    }

    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
    }

    private static Intent started() {
        // Pops the next started activity's intent, or null if none is queued.
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    private static Realm realm() {
        // Each call returns a new instance of the named file at schema version 1 with the app's
        // migration; a caller that writes, as forgetWearables does, closes it itself.
        Realm.init(getApplication());
        return Realm.getInstance(new RealmConfiguration.Builder().name("audvel.realm").schemaVersion(1)
                .migration(new CustomRealmMigration()).build());
    }
}
