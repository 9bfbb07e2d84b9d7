/*
 * Robolectric tests that drive the podcast app's screens end to end against the demo account,
 * reading the results back from Firebase, local storage and started activities. Each test first
 * calls signIn() (or Host.start() alone) and then builds activities or reaches them through
 * Host.next. The helpers at the bottom do the shared work: layout() gives RecyclerViews real rows
 * so row() can click them, and value() reads one database path synchronously by idling until its
 * listener has answered.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.NotificationsRealm;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Finding podcasts, opening them, subscribing and syncing them to the web player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FindAndSubscribeTest {

    /**
     * Feed links the app fetches in these tests; the same strings key the subscriptions, through
     * TheHelper.hashUrl, and are compared with stored podcast links.
     */
    static final String TECH = "http://feeds.example/tech-talk.xml";
    static final String HISTORY = "http://feeds.example/history-pod.xml";
    static final String NOTES = "http://feeds.example/field-notes.xml"; // newest first, two undated bonus episodes

    // ---- the jobs ----

    @Test
    public void addCustomFeedFromTheDrawer() throws Exception {
        signIn();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> main.viewPagerAdapter != null && !main.isRefreshing
                && TheHelper.listAllPodcasts(main).size() == 2); // the account's two subscriptions
        // Empties the started-activity queue, so the AddPodcastActivity that Host.next reads next
        // comes from the drawer click and not from startup.
        shadowOf(app()).clearNextStartedActivities();
        main.drawer.setSelection(2, true);
        AddPodcastActivity add = Host.next(AddPodcastActivity.class);

        addFeed(add, HISTORY, "Subscribed");
        assertTrue(TheHelper.isSubscribed(add, HISTORY));
        // The store holds all 25 episodes of the feed, even though the podcast screen shows only
        // 19 at first (see the later test).
        assertEquals(25, TheHelper.listAllEpisodesForLink(add, HISTORY, 100).size());
        assertEquals(HISTORY, value("users/demoUser1/subscriptions/" + TheHelper.hashUrl(HISTORY)));
        // The progress dialog must be closed once the result message is shown, both after a new
        // subscription and after a repeat.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Adding the same link again must report the existing subscription rather than store a
        // second copy.
        addFeed(add, HISTORY, "Already subscribed");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchFromDiscoverOpensAResult() throws Exception {
        signIn();
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        ((Toolbar) discover.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView box = (MaterialSearchView) discover.findViewById(R.id.search_view);
        assertTrue(box.isSearchOpen());
        submit(box, "lab");

        final SearchActivity search = Host.next(SearchActivity.class);
        assertEquals("lab", search.getTitle().toString());
        Host.idleUntil(() -> search.searchRecyclerAdapter.getItemCount() > 0);
        // The query "lab" matches exactly one podcast, so the first row is the only result.
        assertEquals(1, search.searchRecyclerAdapter.getItemCount());
        layout(search);
        row(search.recyclerView, 0).performClick();

        final EpisodeActivity episode = Host.next(EpisodeActivity.class);
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 5);
        assertEquals("Science Hour", episode.podcastTitle.getText().toString());
    }

    @Test
    public void discoverShowsPicksCategoriesAndCollections() throws Exception {
        signIn();
        final DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        Host.idleUntil(() -> discover.editorPicksRecyclerAdapter.getItemCount() == 4
                && discover.categoriesRecyclerAdapter.getItemCount() == 7
                && discover.collectionRecyclerAdapter.getItemCount() == 3);
        layout(discover);
        // The whole visible text is gathered once and included in each failure message, so a
        // missing label shows what was on screen instead.
        String texts = Host.texts(discover.getWindow().getDecorView());
        for (String shown : new String[] {"Editor Picks", "Tech Talk", "Categories", "Technology", "Collections", "Curiosity"}) {
            assertTrue(shown + " in\n" + texts, texts.contains(shown));
        }

        // Categories sit in a nested RecyclerView; row 0 is the first category, and its name
        // becomes the search title.
        row(discover.categoriesRecycerView, 0).performClick();
        final SearchActivity search = Host.next(SearchActivity.class);
        assertEquals("Technology", search.getTitle().toString());
        Host.idleUntil(() -> search.searchRecyclerAdapter.getItemCount() > 0);
        assertEquals(1, search.searchRecyclerAdapter.getItemCount());

        // findViewHolderForAdapterPosition only returns rows that are laid out, so position 4 is
        // scrolled into view and laid out before row() looks it up.
        discover.recyclerView.scrollToPosition(4);
        layout(discover);
        row(discover.recyclerView, 4).performClick(); // three headers, then Curiosity, Makers
        final PodcastListActivity list = Host.next(PodcastListActivity.class);
        assertEquals("Makers", list.getTitle().toString());
        Host.idleUntil(() -> list.searchRecyclerAdapter.getItemCount() == 2);
    }

    @Test
    public void podcastScreenShowsSortsLoadsAndSubscribes() throws Exception {
        signIn();
        final EpisodeActivity episode = open(HISTORY);
        // 19 rows at first out of 25 in the feed; the description is filled separately, so both
        // conditions are waited for.
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 19
                && episode.podcastDescription.getText().length() > 0);
        layout(episode);
        assertEquals("History Pod", episode.podcastTitle.getText().toString());
        assertEquals("Herodotus Jones", episode.podcastAuthor.getText().toString());
        assertEquals("This podcast is hosted on: feeds.example", episode.copyrightHost.getText().toString());
        assertTrue(episode.podcastDescription.getText().toString().startsWith("Stories from the past"));
        assertTrue(Host.texts(episode.recyclerView).contains(episode.episodesRecyclerAdapter.episodes.get(0).getTitle()));
        Host.idleUntil(() -> TheHelper.getLinkColor(episode, "podcast", HISTORY) != 0); // from the artwork
        String newest = episode.episodesRecyclerAdapter.episodes.get(0).getTitle();

        // Toggling the sort switch reverses the list: with 19 rows, the newest title moves from
        // index 0 to index 18.
        Switch sort = (Switch) episode.findViewById(R.id.sort);
        sort.performClick();
        layout(episode);
        assertFalse(newest.equals(episode.episodesRecyclerAdapter.episodes.get(0).getTitle()));
        assertEquals(newest, episode.episodesRecyclerAdapter.episodes.get(18).getTitle());

        // Loading more brings the list from 19 to all 25 episodes, and the footer is hidden once
        // nothing is left to load.
        episode.loadMoreButton.performClick();
        Host.idleUntil(() -> episode.footer.getVisibility() == View.GONE);
        assertEquals(25, episode.episodesRecyclerAdapter.getItemCount());

        String key = "users/demoUser1/subscriptions/" + TheHelper.hashUrl(HISTORY);
        // Before subscribing, the card offers the action: green with a check icon, labelled
        // "Unsubscribed".
        assertCard(episode, "Unsubscribed", R.color.positiveGreen, R.drawable.ic_check_black_24dp);
        episode.cvSubscribe.performClick();
        // The card is disabled while the subscription is written, so waiting for it to be enabled
        // again waits for the write to finish.
        Host.idleUntil(() -> episode.cvSubscribe.isEnabled());
        assertEquals(HISTORY, value(key));
        assertTrue(TheHelper.isSubscribed(episode, HISTORY));
        assertEquals(25, TheHelper.listAllEpisodesForLink(episode, HISTORY, 100).size());
        assertCard(episode, "Subscribed", R.color.negativeRed, R.drawable.ic_close_black_24dp);
        // the stored episodes are read in the background but reach the list on the main thread only
        ActivityController<EpisodeActivity> reopening = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(app(), EpisodeActivity.class).putExtra("link", HISTORY)).create();
        // The pause gives the background read time to finish, so a count of 0 shows that the rows
        // wait for the main thread rather than for the read.
        Thread.sleep(1000);
        assertEquals(0, reopening.get().episodesRecyclerAdapter.getItemCount());
        EpisodeActivity reopened = reopening.start().resume().visible().get();
        Host.idleUntil(() -> reopened.episodesRecyclerAdapter.getItemCount() == 20);
        // turned, the screen keeps one mini player
        reopening.recreate();
        Host.idleUntil(() -> true);
        assertEquals(1, ((ViewGroup) reopening.get().findViewById(R.id.playerFrame)).getChildCount());
        // Opening the same podcast twice more must still leave a single entry under
        // poddb/podcasts, as checked below.
        open(HISTORY);
        open(HISTORY);
        Host.idleUntil(() -> TheHelper.isSentToDatabase(episode, HISTORY));
        assertEquals(1, ((java.util.Map<?, ?>) value("poddb/podcasts")).size());

        // A second click on the card unsubscribes: the database key goes to null and the stored
        // episodes are removed.
        episode.cvSubscribe.performClick();
        Host.idleUntil(() -> episode.cvSubscribe.isEnabled());
        assertNull(value(key));
        assertFalse(TheHelper.isSubscribed(episode, HISTORY));
        assertEquals(0, TheHelper.listAllEpisodesForLink(episode, HISTORY, 100).size());
        assertCard(episode, "Unsubscribed", R.color.positiveGreen, R.drawable.ic_check_black_24dp);

        shadowOf(app()).clearNextStartedActivities();
        // Tapping the author opens a search whose title is the author's name, and the results
        // include this podcast.
        episode.podcastAuthor.performClick();
        final SearchActivity search = Host.next(SearchActivity.class);
        assertEquals("Herodotus Jones", search.getTitle().toString());
        Host.idleUntil(() -> search.searchRecyclerAdapter.getItemCount() > 0);
        layout(search);
        assertTrue(Host.texts(search.recyclerView).contains("History Pod"));
    }

    @Test
    public void feedsWithUndatedEpisodesOrOneEpisodeAreListedInFull() throws Exception {
        signIn();
        final EpisodeActivity episode = open(NOTES);
        // The first page shows 19 episodes; loading more gives 32, which is 30 dated episodes plus
        // 2 undated bonus episodes.
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 19);
        episode.loadMoreButton.performClick();
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 32);
        // Expected order: dated episodes newest first, from 30 down to 1, then the two undated
        // ones in the order the feed lists them.
        List<String> expected = new ArrayList<>();
        for (int n = 30; n > 0; n--) {
            expected.add("Field Notes " + n);
        }
        expected.add("Bonus: Listener Questions");
        expected.add("Bonus: Behind the Scenes");
        List<String> shown = new ArrayList<>();
        for (EpisodeObject e : episode.episodesRecyclerAdapter.episodes) {
            shown.add(e.getTitle());
        }
        assertEquals(expected, shown);

        // a feed of one episode: it is listed and sent on too
        final EpisodeActivity single = open("http://feeds.example/one-off.xml");
        // For the one-episode feed, the sent check is made with the episode's media link rather
        // than the feed link.
        Host.idleUntil(() -> TheHelper.isSentToDatabase(single, "http://media.example/audio/one-off-1.wav"));
        layout(single);
        assertTrue(Host.texts(single.recyclerView).contains("The Only Episode"));
    }

    @Test
    public void syncCardSendsThePodcastToTheWebPlayer() throws Exception {
        signIn();
        final EpisodeActivity episode = open(TECH);
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 5 && episode.podcastObject.getTitle() != null);
        // Syncing writes the podcast and its episodes under users/demoUser1/web; the card is
        // disabled until that finishes.
        episode.cvSync.performClick();
        Host.idleUntil(() -> episode.cvSync.isEnabled());
        assertEquals("Tech Talk", value("users/demoUser1/web/podcast/title"));
        assertEquals("The Future of Wearables", value("users/demoUser1/web/episodes/0/title"));
        boolean synced = false;
        for (NotificationsRealm n : TheHelper.listAllNotifications(episode)) {
            // The |= keeps the flag true once any stored notification is a SYNC notification for
            // this feed, whatever follows it.
            synced |= TheHelper.SYNC.equals(n.getType()) && TECH.equals(n.getLink());
        }
        assertTrue(synced);
        // The first sync opens an info screen that its OK button closes.
        SyncInfoActivity info = Host.next(SyncInfoActivity.class);
        info.findViewById(R.id.okButton).performClick();
        assertTrue(info.isFinishing());

        // A second sync shows the "Podcast synced" message and starts no new screen.
        episode.cvSync.performClick();
        Host.idleUntil(() -> Host.texts(episode.getWindow().getDecorView()).contains("Podcast synced"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void longPressShowsEpisodeDetails() throws Exception {
        signIn();
        final EpisodeActivity episode = open(TECH);
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 5 && episode.podcastObject.getTitle() != null);
        layout(episode);
        row(episode.recyclerView, 1).performLongClick(); // the sort header comes first

        DescriptionPopActivity pop = Host.next(DescriptionPopActivity.class);
        assertEquals("The Future of Wearables", text(pop, R.id.title));
        // The feed gives this episode a one-second duration, shown as hours, minutes and seconds.
        assertEquals("00:00:01", text(pop, R.id.duration));
        assertTrue(text(pop, R.id.date).startsWith("published "));
        TextView description = (TextView) pop.findViewById(R.id.description);
        assertTrue(description.getText().toString().contains("Watches, rings and glasses"));
        // getUrls() is non-empty only if the description text kept clickable links.
        assertTrue(description.getUrls().length > 0);

        // Play closes the pop-up and opens the player, and the service then plays the episode that
        // was long-pressed.
        pop.findViewById(R.id.play).performClick();
        assertTrue(pop.isFinishing());
        Host.next(PlayerActivity.class);
        Host.idleUntil(() -> AudioPlayerService.getContext() != null
                && ((AudioPlayerService) AudioPlayerService.getContext()).isPlaying());
        AudioPlayerService player = (AudioPlayerService) AudioPlayerService.getContext();
        assertEquals("http://media.example/audio/tech-talk-5.wav",
                player.getEpisodes().get(player.getPosition()).getEnclosureUrl());

        row(episode.recyclerView, 1).performLongClick();
        pop = Host.next(DescriptionPopActivity.class);
        pop.findViewById(R.id.open).performClick();
        // The open button leads to a new EpisodeActivity for the same podcast, which loads the
        // same 5 episodes.
        final EpisodeActivity opened = Host.next(EpisodeActivity.class);
        Host.idleUntil(() -> opened.episodesRecyclerAdapter.getItemCount() == 5);
        assertEquals("Tech Talk", opened.podcastTitle.getText().toString());

        // a finger held on a row, then lifted: the details open, and the player does not as well
        layout(opened);
        shadowOf(app()).clearNextStartedActivities();
        View held = row(opened.recyclerView, 1);
        long t = SystemClock.uptimeMillis();
        held.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling 300 ms past the long-press timeout makes the long press fire while the finger is
        // still down, before ACTION_UP is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        held.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The first started activity must be the details pop-up, and the queue must then be empty,
        // so the release did not also count as a tap.
        assertEquals(DescriptionPopActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void syncLinkOpensThePodcastOnlyForASignedInUser() throws Exception {
        Host.start();
        // resolveActivity checks that the manifest routes this link to LinkHandlerActivity; the
        // class name is then set so buildActivity gets an explicit intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://podsync.example/sync?url=" + TECH));
        assertEquals(LinkHandlerActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClassName(app(), LinkHandlerActivity.class.getName());

        // Signed out, the handler closes without starting anything.
        Activity handler = Robolectric.buildActivity(LinkHandlerActivity.class, link).setup().get();
        assertTrue(handler.isFinishing());
        assertNull(shadowOf(app()).getNextStartedActivity());

        signIn();
        handler = Robolectric.buildActivity(LinkHandlerActivity.class, link).setup().get();
        assertTrue(handler.isFinishing());
        final EpisodeActivity episode = Host.next(EpisodeActivity.class);
        Host.idleUntil(() -> episode.episodesRecyclerAdapter.getItemCount() == 5);
        assertEquals("Tech Talk", episode.podcastTitle.getText().toString());

        // A link with no url parameter, and one with an empty value, must both just close the
        // handler.
        for (String other : new String[] {"https://podsync.example/sync", "https://podsync.example/sync?url="}) {
            Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse(other)).setClassName(app(), LinkHandlerActivity.class.getName());
            assertTrue(Robolectric.buildActivity(LinkHandlerActivity.class, empty).setup().get().isFinishing());
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }

    // ---- rules and error paths ----

    @Test
    public void addFeedNormalisesTheLinkAndRefusesWhatIsNoFeed() throws Exception {
        signIn();
        // An empty link and a link that is not a feed both end in "Podcast not found" and store
        // nothing.
        addFeed(Robolectric.buildActivity(AddPodcastActivity.class).setup().get(), "", "Podcast not found");
        addFeed(Robolectric.buildActivity(AddPodcastActivity.class).setup().get(), "http://feeds.example/none.xml", "Podcast not found");
        assertEquals(0, TheHelper.listAllPodcasts(app()).size());

        // typed without a scheme: stored (and subscribed in the database) under the http:// link
        addFeed(Robolectric.buildActivity(AddPodcastActivity.class).setup().get(), " feeds.example/history-pod.xml", "Subscribed");
        assertEquals(HISTORY, TheHelper.listAllPodcasts(app()).get(0).getLink());
        assertEquals(HISTORY, value("users/demoUser1/subscriptions/" + TheHelper.hashUrl(HISTORY)));
        addFeed(Robolectric.buildActivity(AddPodcastActivity.class).setup().get(), "feed://feeds.example/history-pod.xml", "Already subscribed");
        assertEquals(1, TheHelper.listAllPodcasts(app()).size());
    }

    @Test
    public void episodeDetailsFollowWhatTheCallerSends() throws Exception {
        signIn();
        // The duration is sent as bare digits: "013005" is shown as 01:30:05, and "0130" further
        // on as 01:30.
        String episode = "{\"title\":\"Long one\",\"enclosureUrl\":\"http://media.example/audio/x.wav\","
                + "\"podcastLink\":\"" + HISTORY + "\",\"duration\":\"013005\",\"pubDate\":1}";
        // no podcast sent, none stored: no way to open it, and no play button unless asked for
        DescriptionPopActivity pop = Robolectric.buildActivity(DescriptionPopActivity.class,
                new Intent(app(), DescriptionPopActivity.class).putExtra("episode", episode)).setup().get();
        assertEquals("01:30:05", text(pop, R.id.duration));
        assertEquals(View.GONE, pop.findViewById(R.id.open).getVisibility());
        assertEquals(View.GONE, pop.findViewById(R.id.play).getVisibility());

        // the stored podcast is found from the episode's link
        addFeed(Robolectric.buildActivity(AddPodcastActivity.class).setup().get(), HISTORY, "Subscribed");
        // The podcast extra is an empty object, so the open button only works if the podcast is
        // found in storage through the episode's podcastLink.
        pop = Robolectric.buildActivity(DescriptionPopActivity.class, new Intent(app(), DescriptionPopActivity.class)
                .putExtra("episode", episode.replace("013005", "0130")).putExtra("podcast", "{}")).setup().get();
        assertEquals("01:30", text(pop, R.id.duration));
        assertEquals(View.VISIBLE, pop.findViewById(R.id.open).getVisibility());
        pop.findViewById(R.id.open).performClick();
        // The open button passes the stored podcast's link to the screen it starts.
        assertEquals(HISTORY, shadowOf(app()).getNextStartedActivity().getStringExtra("link"));
    }

    // ---- helpers ----

    /** The subscribe card: what it says, its colour once the fade has run, and its icon. */
    private static void assertCard(EpisodeActivity episode, String state, int color, int icon) throws Exception {
        // Idling 500 ms lets the colour fade finish before the card's final background is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(state, episode.cvSubscribe.getContentDescription());
        assertEquals(ContextCompat.getColor(episode, color), episode.cvSubscribe.getCardBackgroundColor().getDefaultColor());
        // The shadow records which resource id the drawable was created from, which identifies the
        // icon without comparing bitmaps.
        assertEquals(icon, shadowOf(episode.iconSubscribe.getDrawable()).getCreatedFromResId());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Host.start(), then the demo account signed in. */
    private static void signIn() throws Exception {
        Host.start();
        // Sign-in completes asynchronously, so the test idles until Firebase reports a current
        // user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@audvel.example", "demo1234");
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    private static EpisodeActivity open(String link) {
        Intent intent = new Intent(app(), EpisodeActivity.class).putExtra("link", link);
        // setup() runs the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
    }

    /**
     * Types the link, presses add, and returns only when the expected message appears somewhere in
     * the window's text.
     */
    private static void addFeed(final AddPodcastActivity add, String url, final String message) throws Exception {
        ((EditText) add.findViewById(R.id.podcastUrlField)).setText(url);
        add.findViewById(R.id.addPodcastButton).performClick();
        Host.idleUntil(() -> Host.texts(add.getWindow().getDecorView()).contains(message));
    }

    /** Types the query into the open search box and presses the keyboard's search key. */
    private static void submit(MaterialSearchView box, String query) {
        EditText field = find(box, EditText.class);
        field.setText(query);
        // IME_ACTION_SEARCH makes the field act as if the keyboard's search key was pressed, which
        // submits the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and the first
     * match is returned, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // 1080 by 1920 pixels is the configured 360dp by 640dp screen at xxhdpi, where one dp is
        // three pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // The condition is already true, so the call only gives Host a chance to idle, letting the
        // RecyclerViews bind their rows after layout.
        Host.idleUntil(() -> true);
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the position is not laid out yet, so the test fails with the missing
        // position instead of a NullPointerException.
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The value at the path in the database. */
    private static Object value(String path) throws Exception {
        // Slot 0 holds the value and slot 1 marks completion; they are separate because null is a
        // valid value, for example after unsubscribing.
        final Object[] result = new Object[2];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot.getValue();
                result[1] = Boolean.TRUE;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read still marks completion, so the wait ends and null is returned.
                result[1] = Boolean.TRUE;
            }
        });
        Host.idleUntil(() -> result[1] != null);
        return result[0];
    }
}
