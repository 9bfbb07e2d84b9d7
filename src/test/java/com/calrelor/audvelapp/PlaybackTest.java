/*
 * Drives the app's playback screens end to end under Robolectric: each test signs in, builds the
 * main screen, taps an episode and then steers the player, its notification, the mini player, the
 * timer and the menus as a user would. The framework does not start the audio service here; Host
 * delivers its start intents and keeps the one instance that service() and at() read, so every
 * check on playing state or position goes through that instance's MediaPlayer. Waits go through
 * Host.idleUntil, which moves the main looper clock on in 200 ms steps, so the asserted positions
 * are looper time, and every file is 120 s long as Host.start sets it.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.customs.PlayerEvent;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.fragments.SubscriptionsFragment;
import com.calrelor.audvelapp.fragments.TimelineFragment;
import com.calrelor.audvelapp.services.AlarmReceiver;
import com.calrelor.audvelapp.services.AudioPlayerService;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Playback: the player, its service and notification, resume, the picker, the timer, the mini player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlaybackTest {

    @Before
    public void setUp() throws Exception {
        // Host.start must come before any screen is built: it also clears the event bus, the
        // recorded media sessions and the service's static context that an earlier test left
        // behind.
        Host.start();
    }

    /**
     * Signs in against the stub server, then waits until the main screen has its pager adapter,
     * has finished refreshing and shows at least one timeline row; the tests index rows 0 and 1 of
     * that list, so returning earlier would leave them without views.
     */
    private static MainActivity signedInMain() throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@audvel.example", "demo1234");
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> main.viewPagerAdapter != null && !main.isRefreshing
                && timeline(main).getChildCount() > 0);
        return main;
    }

    private static RecyclerView timeline(MainActivity main) {
        // Page 0 of the main pager is the timeline, and its recycler view holds the episode rows
        // that the tests click.
        return ((TimelineFragment) main.viewPagerAdapter.getItem(0)).recyclerView;
    }

    private static PlayerActivity playFirst(MainActivity main) throws Exception {
        // Clicking the first row must start PlayerActivity; opened then builds it and waits for
        // playback.
        timeline(main).getChildAt(0).performClick();
        return opened();
    }

    private static PlayerActivity opened() throws Exception {
        // Host.next builds the last started PlayerActivity, and the wait that follows also
        // delivers the pending service starts, so the service instance exists only once this wait
        // has ended, not right after the click.
        PlayerActivity player = Host.next(PlayerActivity.class);
        Host.idleUntil(() -> AudioPlayerService.getContext() != null && service().isPlaying());
        return player;
    }

    private static AudioPlayerService service() {
        return Host.service(AudioPlayerService.class);
    }

    private static int at() {
        // Position in milliseconds of the service's MediaPlayer; under ShadowMediaPlayer it grows
        // with the looper clock that Host.idleUntil moves on, not with real time.
        return service().getMediaPlayer().getCurrentPosition();
    }

    private static Notification notification() {
        // The notification posted under id 1, or null when none is; the timer and mini player
        // tests assert that null after playback ends.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Picks this item in the popup menu just shown. */
    private static void choose(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The index comes from menuTitles, so an absent title yields -1 rather than a match; the
        // listener is called directly, as a tap on that item would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(menuTitles().indexOf(title)));
    }

    private static List<String> menuTitles() {
        // Titles of the latest popup menu in menu order, so a test can check both which options
        // are offered and in what order.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            titles.add(menu.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** A finger on the seek bar's left end moved to this fraction of it. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // x is the track's left edge plus the fraction of the padded track width: for a 1000 px
        // bar with 20 px padding on each side, 0.5 gives 20 + 960 × 0.5 = 500; y is the bar's
        // vertical middle.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        // Down on the track's left end, then move and up on x at 50 ms and 100 ms, so the bar sees
        // a drag to x rather than a tap on it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<String> episodes(LocalSearchActivity screen) throws Exception {
        // The wrapped adapter's episode list stays null until the screen has loaded, so an empty
        // result afterwards means it loaded and found nothing.
        Host.idleUntil(() -> screen.bookends.getWrappedAdapter().episodes != null);
        List<String> titles = new ArrayList<>();
        for (EpisodeObject episode : screen.bookends.getWrappedAdapter().episodes) {
            titles.add(episode.getTitle());
        }
        return titles;
    }

    private static List<NumberPicker> pickers(View view, List<NumberPicker> out) {
        // Depth-first walk in layout order that does not descend into a NumberPicker; the tests
        // read index 0 as minutes and index 1 as seconds.
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void tappingAnEpisodePlaysItInThePlayer() throws Exception {
        MainActivity main = signedInMain();
        // The row's texts are read before the click, because the playing title must appear among
        // them.
        String row = Host.texts(timeline(main).getChildAt(0));
        PlayerActivity player = playFirst(main);
        String title = service().getTitle();
        assertTrue(row, row.contains(title));
        // The player pages through 4 episodes and opens on page 0, the tapped one.
        assertEquals(4, player.customPagerAdapter.getCount());
        assertEquals(0, player.infiniteCycleViewPager.getCurrentItem());
        // Waits for 3 s of looper time so the seek bar has been updated; its max is the 120 s that
        // Host.start gives every file, shown as 2:00.
        Host.idleUntil(() -> player.seekBar.getProgress() >= 3000);
        assertEquals(120000, player.seekBar.getMax());
        assertEquals("2:00", player.secondTime.getText().toString());
        assertEquals(TheHelper.convertMillisecondsToHMmSs(player.seekBar.getProgress()), player.firstTime.getText().toString());
        Notification shown = notification();
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(player.episodes.get(0).getPodcastAuthor(), shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("stop", shown.actions[0].title);
        assertEquals("pause", shown.actions[1].title);
        // Sending the second action's pending intent pauses playback, after which that same action
        // must read play.
        shown.actions[1].actionIntent.send();
        Host.idleUntil(() -> !service().isPlaying());
        assertEquals("play", notification().actions[1].title);

        // a notification of a new episode
        EpisodeObject fourth = player.episodes.get(3);
        // A new-episode notification for the fourth episode in the list; opened from the
        // notifications screen, its player holds that one episode only.
        TheHelper.registerNotification(main, TheHelper.EPISODE, fourth.getEnclosureUrl(), fourth.getTitle());
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        NotificationsActivity notifications = Host.next(NotificationsActivity.class);
        RecyclerView rows = (RecyclerView) notifications.findViewById(R.id.recyclerView);
        Host.idleUntil(() -> rows.getChildCount() > 0);
        assertTrue(Host.texts(rows.getChildAt(0)).contains(fourth.getTitle()));
        rows.getChildAt(0).performClick();
        PlayerActivity fromNotification = opened();
        Host.idleUntil(() -> fourth.getTitle().equals(service().getTitle()) && service().isPlaying());
        assertEquals(1, fromNotification.customPagerAdapter.getCount());

        // a podcast's list
        main.viewPager.setCurrentItem(1);
        // Page 1 of the main pager is the subscriptions grid; its first podcast opens an
        // EpisodeActivity.
        SubscriptionsFragment subscriptions = (SubscriptionsFragment) main.viewPagerAdapter.getItem(1);
        Host.idleUntil(() -> subscriptions.gridView.getChildCount() > 0);
        subscriptions.gridView.getChildAt(0).performClick();
        EpisodeActivity podcast = Host.next(EpisodeActivity.class);
        // Child views run one ahead of the adapter's episode list here: child 2 must play
        // episodes.get(1), and the player's list then continues with episodes.get(2).
        Host.idleUntil(() -> podcast.recyclerView.getChildCount() > 3);
        String second = podcast.episodesRecyclerAdapter.episodes.get(1).getTitle();
        podcast.recyclerView.getChildAt(2).performClick();
        PlayerActivity fromList = opened();
        Host.idleUntil(() -> second.equals(service().getTitle()) && service().isPlaying());
        assertEquals(second, fromList.episodes.get(0).getTitle());
        assertEquals(podcast.episodesRecyclerAdapter.episodes.get(2).getTitle(), fromList.episodes.get(1).getTitle());
    }

    @Test
    public void controlsDriveThePlayback() throws Exception {
        PlayerActivity player = playFirst(signedInMain());
        // playPause is checked while paused and unchecked while playing.
        player.playPause.performClick();
        Host.idleUntil(() -> !service().isPlaying());
        assertTrue(player.playPause.isChecked());
        player.playPause.performClick();
        Host.idleUntil(() -> service().isPlaying());
        assertFalse(player.playPause.isChecked());

        // Half of the 120 s track is 60000 ms, asserted within 1 s; waiting for more than 30 s
        // first lets the seek reach the player.
        drag(player.seekBar, 0.5f);
        Host.idleUntil(() -> at() > 30000);
        assertEquals(60000, at(), 1000);
        int before = at();
        // replay moves back 10 s and forward on 30 s; each wait only checks the direction, and the
        // assertion after it pins the step within 1 s.
        player.replay.performClick();
        Host.idleUntil(() -> at() < before);
        assertEquals(before - 10000, at(), 1000);
        int back = at();
        player.forward.performClick();
        Host.idleUntil(() -> at() > back + 5000);
        assertEquals(back + 30000, at(), 1000);

        player.speed.performClick();
        assertEquals(List.of("1.0x", "1.2x", "1.5x", "2.0x"), menuTitles());
        choose("1.5x");
        // The speed is read back through Host.PlayerWithSpeed, the MediaPlayer shadow that keeps
        // the speed of the last PlaybackParams set.
        assertEquals(1.5f, service().getMediaPlayer().getPlaybackParams().getSpeed(), 0.001f);

        // A fake drag of 70 % of the pager's width to the left swipes to the next page, and the
        // service must switch to index 1 and play it.
        player.infiniteCycleViewPager.beginFakeDrag();
        player.infiniteCycleViewPager.fakeDragBy(-player.infiniteCycleViewPager.getWidth() * 0.7f);
        player.infiniteCycleViewPager.endFakeDrag();
        Host.idleUntil(() -> service().getPosition() == 1 && service().isPlaying());
        assertEquals(player.episodes.get(1).getTitle(), service().getTitle());
        assertEquals(1, player.infiniteCycleViewPager.getCurrentItem());

        // A drag to 99 % leaves 1 % of 120 s, about 1.2 s, so the service reaches the end and
        // moves on to index 2 by itself.
        drag(player.seekBar, 0.99f);
        Host.idleUntil(() -> service().getPosition() == 2);
        // the service moved on by itself: the player follows it and neither stops nor restarts it
        MediaPlayer next = service().getMediaPlayer();
        // The MediaPlayer taken right after the switch must still be the service's one after 2 s
        // of playback; assertSame on that instance is what shows the player screen left it alone.
        Host.idleUntil(() -> service().isPlaying() && at() > 2000);
        assertSame(next, service().getMediaPlayer());
        assertEquals(player.episodes.get(2).getTitle(), service().getTitle());
        assertEquals(2, player.infiniteCycleViewPager.getCurrentItem());
    }

    @Test
    public void playbackResumesWhereItStoppedUntilFinished() throws Exception {
        MainActivity main = signedInMain();
        PlayerActivity player = playFirst(main);
        String title = service().getTitle();
        // Forward 30 s and the wait past 37 s, then the first action, stop, releases the player,
        // which isMpNull reports.
        player.forward.performClick();
        Host.idleUntil(() -> at() > 37000);
        notification().actions[0].actionIntent.send();
        Host.idleUntil(() -> service().isMpNull());
        player.finish();

        // Drawer item 7 opens the unfinished list, which must hold only the stopped episode.
        main.drawer.setSelection(7, true);
        LocalSearchActivity unfinished = Host.next(LocalSearchActivity.class);
        assertEquals(List.of(title), episodes(unfinished));
        Host.idleUntil(() -> unfinished.recyclerView.getChildCount() > 1);
        // Child 1 is the episode's row; the resumed position is accepted anywhere from 31 s to 38
        // s around the stopped point above 37 s.
        unfinished.recyclerView.getChildAt(1).performClick();
        PlayerActivity resumed = opened();
        assertTrue(String.valueOf(at()), at() > 31000 && at() < 38000);

        // played into its last 10 s: finished, so no longer listed and started over next time
        drag(resumed.seekBar, 0.95f);
        // 95 % of 120 s is 114 s, inside the last 10 s, so playback runs out and stops.
        Host.idleUntil(() -> !service().isPlaying());
        // Another 6 s of looper time passes before the list is read again, so that work pending on
        // the looper has run.
        long saved = SystemClock.uptimeMillis() + 6000;
        Host.idleUntil(() -> SystemClock.uptimeMillis() > saved);
        main.drawer.setSelection(7, true);
        assertEquals(List.of(), episodes(Host.next(LocalSearchActivity.class)));
        // The row of the earlier unfinished screen is clicked again; started over, the episode
        // must then be below 5 s.
        unfinished.recyclerView.getChildAt(1).performClick();
        opened();
        assertTrue(String.valueOf(at()), at() < 5000);
    }

    @Test
    public void anEpisodeStartedWhileAnotherPreparesReplacesIt() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the states can be counted at the end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = signedInMain();
        // back from the first episode's player at once, then the second episode
        timeline(main).getChildAt(0).performClick();
        // The first player screen is finished and the second row clicked with no looper time
        // passed, so the second start reaches the service while the first episode's 100 ms
        // preparation has not yet run.
        Host.next(PlayerActivity.class).finish();
        timeline(main).getChildAt(1).performClick();
        PlayerActivity player = opened();
        String title = player.episodes.get(player.position).getTitle();
        Host.idleUntil(() -> title.equals(service().getTitle()) && service().isPlaying());
        // A condition already true still runs one 200 ms looper step and the pending service
        // starts, so late callbacks of the first player run before the counting.
        Host.idleUntil(() -> true);
        // one player plays, and it and its media session are the only ones not released
        assertEquals(1, players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED).count());
        // END is ShadowMediaPlayer's state after release(), so this counts the players not
        // released; the sessions are counted by a callback still being set.
        assertEquals(1, players.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count());
        assertEquals(1, Host.RoutedSession.sessions.stream().filter(s -> ReflectionHelpers.getField(s, "mCallback") != null).count());
    }

    @Test
    public void aSlowStartStillSavesTheProgressAndAStopEndsTheUpdates() throws Exception {
        // Preparation takes 7000 ms of looper time here instead of 100, so playback starts late;
        // the 120 s length is unchanged.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 7000));
        MainActivity main = signedInMain();
        PlayerActivity player = playFirst(main);
        String title = service().getTitle();
        // Forward and the wait pass 25 s, then 6 s more of looper time; the unfinished list must
        // then show the episode, so its progress was saved despite the late start.
        player.forward.performClick();
        Host.idleUntil(() -> at() > 25000);
        long saved = SystemClock.uptimeMillis() + 6000;
        Host.idleUntil(() -> SystemClock.uptimeMillis() > saved);
        main.drawer.setSelection(7, true);
        assertEquals(List.of(title), episodes(Host.next(LocalSearchActivity.class)));

        notification().actions[0].actionIntent.send();
        Host.idleUntil(() -> service().isMpNull());
        // After the stop, sticky events are removed and 3 s of looper time pass; a sticky
        // PlayerEvent found afterwards would mean updates went on after the stop.
        EventBus.getDefault().removeAllStickyEvents();
        long later = SystemClock.uptimeMillis() + 3000;
        Host.idleUntil(() -> SystemClock.uptimeMillis() > later);
        assertNull(EventBus.getDefault().getStickyEvent(PlayerEvent.class));
    }

    @Test
    public void longPressOnForwardJumpsToAChosenTime() throws Exception {
        PlayerActivity player = playFirst(signedInMain());
        Host.idleUntil(() -> at() > 5000);
        // A long press on forward pauses playback and shows a dialog with two pickers; 1 and 30
        // give 60000 + 30000 = 90000 ms, asserted within 1 s, and the elapsed label then starts
        // with 1:3.
        player.forward.performLongClick();
        Host.idleUntil(() -> !service().isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> picked = pickers(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(2, picked.size());
        picked.get(0).setValue(1);
        picked.get(1).setValue(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> service().isPlaying());
        assertEquals(90000, at(), 1000);
        assertTrue(player.firstTime.getText().toString().startsWith("1:3"));

        // Cancel, 0 and a time past the end keep the position, and all resume
        for (int minutes : new int[] {-1, 0, 3}) {
            // -1 means pressing Cancel; 0:00 and 3:00, past the 2:00 end, are set through the
            // pickers and confirmed, and in each case the position from before the long press must
            // come back within 1 s once playback resumes.
            int kept = at();
            player.forward.performLongClick();
            Host.idleUntil(() -> !service().isPlaying());
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            picked = pickers(dialog.getWindow().getDecorView(), new ArrayList<>());
            if (minutes < 0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                picked.get(0).setValue(minutes);
                picked.get(1).setValue(0);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Host.idleUntil(() -> service().isPlaying());
            assertEquals(kept, at(), 1000);
        }
    }

    @Test
    public void timePickerCancelledAfterARotation() throws Exception {
        timeline(signedInMain()).getChildAt(0).performClick();
        // Built from the started intent rather than through Host.next so that its controller is
        // kept for recreate below.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Host.idleUntil(() -> AudioPlayerService.getContext() != null && service().isPlaying());
        player.get().forward.performLongClick();
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // After recreate the latest dialog must be a new one that is showing, and cancelling it
        // must close it.
        player.recreate();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        PlayerActivity player = playFirst(signedInMain());
        player.timer.performClick();
        TimerActivity timer = Host.next(TimerActivity.class);
        // The ten-minute button sets an alarm for AlarmReceiver; its trigger time is asserted
        // within 5 s of wall-clock now plus TheHelper.TEN_MINUTES.
        timer.findViewById(R.id.tenMinutes).performClick();
        AlarmManager alarms = (AlarmManager) timer.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> AlarmReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        assertEquals(System.currentTimeMillis() + TheHelper.TEN_MINUTES, alarm.triggerAtTime, 5000);
        assertTrue(Host.texts(timer.getWindow().getDecorView()).contains("Stops at"));

        // Firing it must release the player, remove notification 1 and set the timer preference to
        // 0; the default of -1 tells a missing key apart from that reset.
        Host.fireAlarm(AlarmReceiver.class);
        Host.idleUntil(() -> service().isMpNull());
        assertEquals(null, notification());
        assertEquals(0, timer.getSharedPreferences("timer", Context.MODE_PRIVATE).getLong("timer", -1));
    }

    @Test
    public void miniPlayerShowsAndControlsThePlayingEpisode() throws Exception {
        MainActivity main = signedInMain();
        PlayerActivity player = playFirst(main);
        String title = service().getTitle();
        player.finish();
        // The mini player is the fragment tagged player on the main screen; once the player screen
        // finishes, its main view must turn visible and name the episode.
        View mini = main.getSupportFragmentManager().findFragmentByTag("player").getView();
        Host.idleUntil(() -> mini.findViewById(R.id.mainView).getVisibility() == View.VISIBLE);
        assertTrue(Host.texts(mini).contains(title));

        mini.findViewById(R.id.playPause).performClick();
        Host.idleUntil(() -> !service().isPlaying());
        mini.findViewById(R.id.playPause).performClick();
        Host.idleUntil(() -> service().isPlaying());

        int before = at();
        // Tapping the mini player reopens PlayerActivity at the playing episode; one looper step
        // then shows the position still moving.
        mini.findViewById(R.id.mainView).performClick();
        PlayerActivity reopened = Host.next(PlayerActivity.class);
        assertEquals(title, reopened.episodes.get(reopened.position).getTitle());
        Host.idleUntil(() -> true);
        assertTrue(service().isPlaying() && at() > before);

        // opened again just as the episode ends and the service moves on by itself
        drag(reopened.seekBar, 0.99f);
        // runOneTask stops at the first task after the service moves to index 1, with nothing
        // later run; the bound of 1000 turns a service that never moves on into a failure.
        for (int i = 0; service().getPosition() == 0; i++) {
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        reopened.finish();
        mini.findViewById(R.id.mainView).performClick();
        PlayerActivity atNext = Host.next(PlayerActivity.class);
        // The reopened pager must show page 1, the episode the service moved to, and a swipe from
        // there must play index 2.
        assertEquals(1, atNext.infiniteCycleViewPager.getCurrentItem());
        // and a swipe from there plays the episode swiped to
        atNext.infiniteCycleViewPager.beginFakeDrag();
        atNext.infiniteCycleViewPager.fakeDragBy(-atNext.infiniteCycleViewPager.getWidth() * 0.7f);
        atNext.infiniteCycleViewPager.endFakeDrag();
        Host.idleUntil(() -> service().isPlaying() && at() > 2000);
        assertEquals(atNext.episodes.get(2).getTitle(), service().getTitle());
        atNext.finish();

        // Closing the mini player must release the player, hide the mini player's main view and
        // remove the notification.
        mini.findViewById(R.id.closePlayer).performClick();
        Host.idleUntil(() -> service().isMpNull() && mini.findViewById(R.id.mainView).getVisibility() == View.GONE);
        assertEquals(null, notification());
    }

    @Test
    public void moreOptionsBookmarkShareDownloadAndDelete() throws Exception {
        MainActivity main = signedInMain();
        PlayerActivity player = playFirst(main);
        EpisodeObject episode = player.episodes.get(0);
        player.moreOptions.performClick();
        // The order is checked too; once bookmarked, the Bookmark item reads Remove bookmark, and
        // drawer item 6 opens the bookmarks list.
        assertEquals(List.of("Download episode", "Bookmark", "Share podcast"), menuTitles());
        choose("Bookmark");
        main.drawer.setSelection(6, true);
        assertEquals(List.of(episode.getTitle()), episodes(Host.next(LocalSearchActivity.class)));
        player.moreOptions.performClick();
        choose("Remove bookmark");
        main.drawer.setSelection(6, true);
        assertEquals(List.of(), episodes(Host.next(LocalSearchActivity.class)));

        player.moreOptions.performClick();
        choose("Share podcast");
        // Share starts a chooser; the intent inside its EXTRA_INTENT is the ACTION_SEND whose text
        // holds the episode's enclosure URL.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(episode.getEnclosureUrl()));

        player.episodeDescription.performClick();
        DescriptionPopActivity details = Host.next(DescriptionPopActivity.class);
        assertTrue(Host.texts(details.getWindow().getDecorView()).contains(episode.getTitle()));

        player.moreOptions.performClick();
        // Download finishes the player and opens the download screen; the wait ends once TheHelper
        // has a local file path for the enclosure URL.
        choose("Download episode");
        assertTrue(player.isFinishing());
        DownloadManagerActivity downloads = Host.next(DownloadManagerActivity.class);
        Host.idleUntil(() -> TheHelper.getFileLocal(main, episode.getEnclosureUrl()) != null);
        File file = new File(TheHelper.getFileLocal(main, episode.getEnclosureUrl()));
        View mini = downloads.getSupportFragmentManager().findFragmentByTag("player").getView();
        mini.findViewById(R.id.mainView).performClick();
        PlayerActivity again = Host.next(PlayerActivity.class);
        again.moreOptions.performClick();
        // With the file local, Delete takes Download's place and must remove the file from disk.
        assertEquals(List.of("Bookmark", "Delete", "Share podcast"), menuTitles());
        choose("Delete");
        assertFalse(file.exists());
    }

    @Test
    public void noDownloadOfferedForAPodcastNotSubscribed() throws Exception {
        MainActivity main = signedInMain();
        playFirst(main).moreOptions.performClick();
        choose("Bookmark");
        // A podcast opened straight from its feed link rather than from the subscriptions grid;
        // its episode's menu must offer no Download item.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class).putExtra("link", "http://feeds.example/history-pod.xml");
        EpisodeActivity podcast = Robolectric.buildActivity(EpisodeActivity.class, open).setup().get();
        Host.idleUntil(() -> podcast.recyclerView.getChildCount() > 2);
        podcast.recyclerView.getChildAt(1).performClick();
        PlayerActivity player = opened();
        player.moreOptions.performClick();
        assertEquals(List.of("Bookmark", "Share podcast"), menuTitles());

        // no podcast header for it, and the header back on the next page, a subscribed podcast's
        assertEquals(View.GONE, player.podcastLayout.getVisibility());
        choose("Bookmark");
        main.drawer.setSelection(6, true);
        LocalSearchActivity bookmarks = Host.next(LocalSearchActivity.class);
        // Two bookmarks now; child 1 opens the one from the feed link, whose header is gone, and a
        // swipe to page 1 must show the other's podcast header with its podcast title.
        assertEquals(2, episodes(bookmarks).size());
        Host.idleUntil(() -> bookmarks.recyclerView.getChildCount() > 2);
        bookmarks.recyclerView.getChildAt(1).performClick();
        PlayerActivity both = opened();
        assertEquals(View.GONE, both.podcastLayout.getVisibility());
        both.infiniteCycleViewPager.beginFakeDrag();
        both.infiniteCycleViewPager.fakeDragBy(-both.infiniteCycleViewPager.getWidth() * 0.7f);
        both.infiniteCycleViewPager.endFakeDrag();
        Host.idleUntil(() -> service().getPosition() == 1 && service().isPlaying());
        assertTrue(Host.texts(both.podcastLayout).contains(both.episodes.get(1).getPodcastTitle()));
        both.episodeDescription.performClick();
        // Host.next asserts that tapping the description still started DescriptionPopActivity from
        // this player.
        Host.next(DescriptionPopActivity.class);
    }
}
