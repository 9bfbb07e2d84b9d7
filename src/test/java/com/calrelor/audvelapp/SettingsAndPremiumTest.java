/*
 * Drives the app's screens under Robolectric with a signed-in account. The tests check that the
 * settings screen changes the theme seen by later screens and the subscription grid's column
 * count, that the licences list opens each licence's text, and that going premium writes a
 * beginning and a duration into the realtime database. Each test calls Host.start first. Screens
 * are chained by open, which takes the intent the app last started and builds that activity.
 * Database reads wait for a single-value event, and increase waits for the helper's success
 * callback.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calrelor.audvelapp.adapters.TimelineRecyclerAdapter;
import com.calrelor.audvelapp.audvelWebApi.FirebaseHelper;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.fragments.SubscriptionsFragment;
import com.calrelor.audvelapp.fragments.TimelineFragment;
import com.github.jinatonic.confetti.ConfettiView;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** Settings (theme, grid size), the licences screens and Go Premium with its expiry rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsAndPremiumTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long suffix on the last factor
     * makes the product long, so multiples such as 366 * DAY (about 3.16e10) stay out of int
     * overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void settingsSwitchTheDarkThemeAndTheGridSize() throws Exception {
        Host.start();
        // No extra feed is added and the wait expects exactly 10 timeline rows; 3 columns is the
        // grid span before any setting is changed.
        ActivityController<MainActivity> main = signedInMain(null, 10);
        SubscriptionsFragment subscriptions = (SubscriptionsFragment) main.get().viewPagerAdapter.getItem(1);
        assertEquals(3, ((GridLayoutManager) subscriptions.gridView.getLayoutManager()).getSpanCount());

        clickDrawerItem(main.get(), "Settings");
        // The home screen is paused and stopped here so that the restart at the end shows whether
        // the new grid size is applied on return.
        main.pause().stop();
        // open checks that the drawer click started SettingsActivity and builds it from that same
        // intent.
        ActivityController<SettingsActivity> settings = open(SettingsActivity.class);
        assertEquals(R.style.AppTheme, settings.get().getThemeResId());

        settings.get().findViewById(R.id.darkTheme).performClick();
        // Waits until the settings screen reports the dark theme before opening screens that
        // should inherit it.
        Host.idleUntil(() -> settings.get().getThemeResId() == R.style.AppThemeDark);
        settings.get().findViewById(R.id.licenses).performClick();
        assertEquals(R.style.AppThemeDark, open(LicensesActivity.class).get().getThemeResId());
        // viewer builds a fresh licence viewer with author and repo extras, so its theme and card
        // colour reflect the setting at the moment it is built.
        LicenseViewerActivity viewer = viewer("jinatonic", "Confetti");
        assertEquals(R.style.PopUpThemeDark, viewer.getThemeResId());
        assertEquals(ContextCompat.getColor(viewer, R.color.cardDarkBackground), cardColor(viewer));

        // A second click turns the dark theme off again; the viewer is rebuilt because the earlier
        // instance kept the dark theme it was created with.
        settings.get().findViewById(R.id.darkTheme).performClick();
        Host.idleUntil(() -> settings.get().getThemeResId() == R.style.AppTheme);
        viewer = viewer("jinatonic", "Confetti");
        assertEquals(R.style.PopUpTheme, viewer.getThemeResId());
        // Only checks that the card no longer uses the dark background, not which light colour it
        // has.
        assertFalse(ContextCompat.getColor(viewer, R.color.cardDarkBackground) == cardColor(viewer));

        SeekBar gridSize = (SeekBar) settings.get().findViewById(R.id.gridSize);
        // One right-arrow key press moves the seek bar one step, from 3 to 4 per row, as the label
        // then shows.
        gridSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Subscriptions per row: 4", ((TextView) settings.get().findViewById(R.id.gridSizeText)).getText().toString());
        // The toolbar's home item must finish the settings screen.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        // restart, start and resume bring the stopped home screen back; the subscriptions fragment
        // captured at the start is reused, so its own layout manager must now show 4 columns.
        main.restart().start().resume();
        assertEquals(4, ((GridLayoutManager) subscriptions.gridView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void licencesListOpensTheTextFromTheGithubHost() throws Exception {
        Host.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.licenses).performClick();
        LicensesActivity licenses = open(LicensesActivity.class).get();
        RecyclerView list = (RecyclerView) licenses.findViewById(R.id.recyclerView);
        // The adapter's count is checked rather than the laid-out rows, since the RecyclerView
        // only creates children for visible positions.
        assertEquals(13, list.getAdapter().getItemCount());

        // clickRow waits until a row whose text starts with the name followed by a newline is laid
        // out, then clicks it.
        clickRow(list, "Confetti");
        LicenseViewerActivity viewer = open(LicenseViewerActivity.class).get();
        TextView text = (TextView) viewer.findViewById(R.id.textView);
        // The viewer shows a Loading... placeholder first, so the wait ends as soon as any other
        // text appears.
        Host.idleUntil(() -> !text.getText().toString().equals("Loading..."));
        String expected = new String(Files.readAllBytes(Paths.get("stubs/server/data/licenses/jinatonic_Confetti.txt")), "UTF-8");
        // Both sides are trimmed, so differences only in leading or trailing whitespace do not
        // fail the comparison.
        assertEquals(expected.trim(), text.getText().toString().trim());

        // The target row sits near the end of the list, so it is scrolled into view first; row
        // only searches children the RecyclerView has laid out.
        list.scrollToPosition(11);
        clickRow(list, "mopub-android-sdk");
        viewer = open(LicenseViewerActivity.class).get();
        TextView none = (TextView) viewer.findViewById(R.id.textView);
        Host.idleUntil(() -> !none.getText().toString().equals("Loading..."));
        // For this licence the viewer is expected to end with an empty string rather than the
        // placeholder.
        assertEquals("", none.getText().toString());
    }

    @Test
    public void goPremiumAddsAYearAndTheTimelineDropsItsAdRows() throws Exception {
        Host.start();
        // The phone's display ticks at its own pace: frames come only as the clock moves, so the
        // never-ending confetti animation does not keep idling the looper forever.
        ShadowChoreographer.setPaused(true);
        // The extra feed is written under the user's subscriptions before the home screen is
        // built, and the wait expects 16 timeline rows instead of the 10 seen without it.
        ActivityController<MainActivity> main = signedInMain("http://feeds.example/market-minute.xml", 16);
        TimelineFragment timeline = (TimelineFragment) main.get().viewPagerAdapter.getItem(0);
        // A null entry in the adapter's list marks an ad slot; position 10 must then be drawn by a
        // NativeAdsViewHolder.
        assertNull(timeline.timelineRecyclerAdapter.objects.get(10));
        timeline.recyclerView.scrollToPosition(10);
        Host.idleUntil(() -> timeline.recyclerView.findViewHolderForAdapterPosition(10) != null);
        RecyclerView.ViewHolder adRow = timeline.recyclerView.findViewHolderForAdapterPosition(10);
        assertTrue(adRow instanceof TimelineRecyclerAdapter.NativeAdsViewHolder);
        // The ad container's first child must become an AdView, which the test waits for instead
        // of asserting at once.
        Host.idleUntil(() -> ((ViewGroup) adRow.itemView.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

        clickDrawerItem(main.get(), "Settings");
        main.pause().stop();
        open(SettingsActivity.class).get().findViewById(R.id.goPremium).performClick();
        GoPremiumActivity goPremium = open(GoPremiumActivity.class).get();
        // before and after bracket the click and the start of the congratulations screen, giving
        // the range the stored beginning must fall in.
        long before = System.currentTimeMillis();
        goPremium.findViewById(R.id.goPremium).performClick();
        // started peeks at the next intent without removing it, so open can still consume it
        // below.
        Host.idleUntil(() -> started(PremiumCongratsActivity.class));
        long after = System.currentTimeMillis();

        DataSnapshot premium = read("users/demoUser1/premium");
        long beginning = (Long) premium.child("beginning").getValue();
        long duration = (Long) premium.child("duration").getValue();
        assertTrue(beginning >= before && beginning <= after);
        // 365 days is 31,536,000,000 ms and 366 days is 31,622,400,000 ms; an extra second on each
        // side widens the accepted range.
        assertTrue(duration >= 365 * DAY - 1000 && duration <= 366 * DAY + 1000);
        // The local premium check through TheHelper must already report premium right after the
        // purchase.
        assertTrue(TheHelper.isUserPremium(goPremium));

        PremiumCongratsActivity congrats = open(PremiumCongratsActivity.class).get();
        ViewGroup mainLayout = (ViewGroup) congrats.findViewById(R.id.mainLayout);
        // The confetti view is expected as the last child of the main layout, which is why the
        // check reads the last index.
        Host.idleUntil(() -> mainLayout.getChildAt(mainLayout.getChildCount() - 1) instanceof ConfettiView);
        congrats.findViewById(R.id.shareButton).performClick();
        // The share button must start a chooser wrapping an ACTION_SEND intent, read back from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(congrats).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Premium"));

        main.restart().start().resume();
        // The tab switch away and back comes before the wait; the timeline is then expected to
        // shrink from 16 rows to 15 with no null ad slot left.
        main.get().viewPager.setCurrentItem(1);
        main.get().viewPager.setCurrentItem(0);
        Host.idleUntil(() -> timeline.timelineRecyclerAdapter.getItemCount() == 15);
        assertFalse(timeline.timelineRecyclerAdapter.objects.contains(null));
    }

    @Test
    public void anExpiredPremiumStartsAgainFromNow() throws Exception {
        Host.start();
        // Only signs in, without building the home screen; the helper works with the application
        // context.
        signIn();
        FirebaseHelper helper = new FirebaseHelper(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();

        // no period yet: from now
        increase(helper, 30 * DAY);
        DataSnapshot premium = read("users/demoUser1/premium");
        assertTrue((Long) premium.child("beginning").getValue() >= now);
        // 30 days is 2,592,000,000 ms, stored exactly as given because no period existed before.
        assertEquals(30 * DAY, premium.child("duration").getValue());

        // running: the new time is added to the old period
        setPremium(now - DAY, 10 * DAY);
        increase(helper, 30 * DAY);
        premium = read("users/demoUser1/premium");
        assertEquals(now - DAY, premium.child("beginning").getValue());
        // 10 days plus 30 days gives 40 days, 3,456,000,000 ms, while the running period keeps its
        // original beginning.
        assertEquals(40 * DAY, premium.child("duration").getValue());
        assertTrue(TheHelper.isUserPremium(RuntimeEnvironment.getApplication()));

        // expired: starts again from now, the old period is not counted
        setPremium(now - 800 * DAY, 365 * DAY);
        // getPremiumDuration is called with an empty callback, and the following wait shows that
        // afterwards the local check reports no premium before the increase.
        helper.getPremiumDuration((b, d) -> { });
        Host.idleUntil(() -> !TheHelper.isUserPremium(RuntimeEnvironment.getApplication()));
        increase(helper, 30 * DAY);
        premium = read("users/demoUser1/premium");
        assertTrue((Long) premium.child("beginning").getValue() >= now);
        assertEquals(30 * DAY, premium.child("duration").getValue());
        assertTrue(TheHelper.isUserPremium(RuntimeEnvironment.getApplication()));
    }

    // ---- helpers ----

    private static void signIn() throws Exception {
        // signInWithEmailAndPassword returns a task without blocking, so the next line waits until
        // FirebaseAuth has a current user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@audvel.example", "demo1234");
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    /** The signed-in demo user's home screen, with one more subscription in the database when given. */
    private static ActivityController<MainActivity> signedInMain(String extraFeed, int rows) throws Exception {
        signIn();
        if (extraFeed != null) {
            // The child key is TheHelper.hashUrl of the feed URL and the stored value is the URL
            // itself.
            FirebaseDatabase.getInstance().getReference("users/demoUser1/subscriptions/" + TheHelper.hashUrl(extraFeed)).setValue(extraFeed);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Ready means the pager adapter exists, no refresh is running and the timeline holds
        // exactly rows entries; any other count keeps the wait going.
        Host.idleUntil(() -> main.get().viewPagerAdapter != null && !main.get().isRefreshing
                && ((TimelineFragment) main.get().viewPagerAdapter.getItem(0)).timelineRecyclerAdapter.getItemCount() == rows);
        return main;
    }

    /** Builds the activity the app started last and keeps its controller. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be opened only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume using the app's own intent,
        // so its extras arrive as the app sent them.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static boolean started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The null checks make an empty queue or an intent without a component count as not
        // started.
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    private static void clickDrawerItem(MainActivity main, String name) throws Exception {
        // The drawer is opened first so that its list rows get laid out and can be found and
        // clicked.
        main.drawer.openDrawer();
        clickRow(main.drawer.getRecyclerView(), name);
    }

    private static void clickRow(RecyclerView list, String text) throws Exception {
        Host.idleUntil(() -> row(list, text) != null);
        // The row is looked up again after the wait instead of reusing the view found inside the
        // condition.
        row(list, text).performClick();
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Requiring the text plus a newline at the start means a label that merely begins with
            // the same word does not match.
            if (Host.texts(list.getChildAt(i)).startsWith(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        // Null means no laid-out child matches yet; clickRow keeps waiting on that.
        return null;
    }

    private static LicenseViewerActivity viewer(String author, String repo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseViewerActivity.class)
                .putExtra("author", author).putExtra("repo", repo);
        return Robolectric.buildActivity(LicenseViewerActivity.class, intent).setup().get();
    }

    private static int cardColor(Activity activity) {
        View view = activity.findViewById(R.id.textView);
        // Walks up from the text view to the nearest CardView ancestor; precondition: the text
        // view sits inside a CardView.
        while (!(view instanceof CardView)) {
            view = (View) view.getParent();
        }
        // getDefaultColor reads the default-state colour from the card's ColorStateList.
        return ((CardView) view).getCardBackgroundColor().getDefaultColor();
    }

    private static DataSnapshot read(String path) throws Exception {
        // The AtomicReference carries the snapshot out of the anonymous listener, since captured
        // locals must be effectively final.
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result.set(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read fails the test with the database error.
                fail(databaseError.toString());
            }
        });
        // Waits until onDataChange has stored a snapshot; a path with no data still gives a
        // non-null snapshot.
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static void setPremium(long beginning, long duration) {
        // beginning and duration are written as two separate values under the user's premium node.
        FirebaseDatabase.getInstance().getReference("users/demoUser1/premium/beginning").setValue(beginning);
        FirebaseDatabase.getInstance().getReference("users/demoUser1/premium/duration").setValue(duration);
    }

    private static void increase(FirebaseHelper helper, long duration) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The callback stores the success flag, so a false result leaves done false and the wait
        // does not end.
        helper.increasePremiumDuration(duration, success -> done.set(success));
        Host.idleUntil(done::get);
    }
}
