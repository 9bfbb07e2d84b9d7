/*
 * Robolectric tests that walk the app's download flow from the user's side: asking in an episode's
 * menu, the confirmation pop-up, the DownloadService working through the queue, the download
 * manager list and deletion from several screens. Each test signs in the demo user, grants storage
 * permissions and queues episodes, either through the menu and DownloadPopActivity or straight
 * through TheHelper.downloadEpisode. It then runs the started services and polls with
 * Host.idleUntil until TheHelper's stored status, files, notifications or lists reach the state it
 * asserts. Two tests use a local socket server whose second response is cut to half, to hold a
 * download at 50% or make it fail. Helpers lay out RecyclerViews at a fixed size so their rows
 * exist, and fire popup menu items by title.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calrelor.audvelapp.PodcastLib.EpisodeObject;
import com.calrelor.audvelapp.customs.TheHelper;
import com.calrelor.audvelapp.realms.NotificationsRealm;
import com.calrelor.audvelapp.services.DownloadService;
import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** Downloads: asking, the download service, the download manager, playing and deleting a download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Feed of the podcast used by the menu-driven tests; its five episodes have enclosures under
     * AUDIO, row 0 being science-hour-5.wav and row 1 science-hour-4.wav.
     */
    private static final String SCIENCE = "http://feeds.example/science-hour.xml";
    private static final String AUDIO = "http://media.example/audio/";

    /**
     * Set in setUp before every test; used for TheHelper calls, permissions and the notification
     * manager.
     */
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void askToDownloadFromTheEpisodeMenu() throws Exception {
        // Signs in, opens the feed and subscribes, so the episode rows are in place.
        EpisodeActivity episodes = subscribedTo(SCIENCE);
        // Storage is not granted yet, so the download is refused instead of opening the pop-up.
        pick(row(episodes, 0), "Download episode");
        // Runs the main looper so the refusal text is on screen before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(episodes.getWindow().getDecorView()).contains("Need storage permission"));
        // Without permission no activity may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        grantStorage();
        pick(row(episodes, 0), "Download episode");
        // Host.next takes the activity started by the menu pick.
        DownloadPopActivity pop = Host.next(DownloadPopActivity.class);
        // the feed gives length="0": the size is asked from the server (8044 bytes)
        Host.idleUntil(() -> text(pop, R.id.size).equals("7.9 kB"));
        // Host.texts ends each text with a newline, which is why the expected string ends in one.
        String shown = Host.texts(pop.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Download episode from Science Hour?\nBlack Holes for Beginners\n"));
        // Cancel closes the pop-up without queuing anything.
        pop.findViewById(R.id.cancel).performClick();
        assertTrue(pop.isFinishing());

        pick(row(episodes, 1), "Download episode");
        DownloadPopActivity pop2 = Host.next(DownloadPopActivity.class);
        // This size is read at once, without waiting for an answer from the server.
        assertEquals("15.7 kB", text(pop2, R.id.size));
        // Tapping the outer layout also dismisses the pop-up, and the episode must stay not
        // queued.
        pop2.findViewById(R.id.mainLayout).performClick();
        assertTrue(pop2.isFinishing());
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, AUDIO + "science-hour-4.wav"));

        pick(row(episodes, 1), "Download episode");
        DownloadPopActivity pop3 = Host.next(DownloadPopActivity.class);
        // Only the download button queues the episode, and it then opens the download manager.
        pop3.findViewById(R.id.download).performClick();
        assertTrue(pop3.isFinishing());
        assertEquals(TheHelper.STATUS_QUEUED, TheHelper.getFileStatus(app, AUDIO + "science-hour-4.wav"));
        Host.next(DownloadManagerActivity.class);
    }

    @Test
    public void downloadServiceFetchesTheQueueInTurn() throws Exception {
        EpisodeActivity episodes = subscribedTo(SCIENCE);
        grantStorage();
        askAndDownload(episodes, 0);
        askAndDownload(episodes, 1);
        // Hands the start commands queued by the two downloads to the service.
        Host.runStartedServices();
        Host.idleUntil(() -> TheHelper.getDownloadQueue(app).isEmpty());

        // The order matches rows 0 and 1 of the feed.
        for (String name : new String[]{"science-hour-5.wav", "science-hour-4.wav"}) {
            String local = TheHelper.getFileLocal(app, AUDIO + name);
            assertEquals(TheHelper.STATUS_COMPLETED, TheHelper.getFileStatus(app, AUDIO + name));
            // Each finished file is stored directly in the podcasts directory, not in a subfolder.
            assertEquals(new File(TheHelper.getPodcastsDirectory()), new File(local).getParentFile());
            // The stored bytes must equal the source file on disk under the stubs folder, byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/media.example/audio/" + name).toPath()),
                    Files.readAllBytes(new File(local).toPath()));
        }
        // Renders each stored notification record to its display text for the check below.
        List<String> stored = new ArrayList<>();
        for (NotificationsRealm n : TheHelper.listAllNotifications(app)) {
            stored.add(TheHelper.notificationTranslator(app, n.getType(), n.getLink(), n.getTitle()));
        }
        assertTrue(stored.toString(), stored.contains("Downloaded Black Holes for Beginners")
                && stored.contains("Downloaded The Speed of Sound"));
        // the progress notification goes when the queue is done
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99));
    }

    @Test
    public void downloadManagerShowsProgressAndCancels() throws Exception {
        signIn();
        grantStorage();
        // Holds back the second half of the slow file until the test releases it.
        CountDownLatch rest = new CountDownLatch(1);
        // The server's second response stops after 5000 of the 10000 bytes, so progress stalls at
        // 5000 / 10000 = 50%.
        String slow = slowServer(new byte[10000], rest);
        TheHelper.downloadEpisode(app, episode(slow, "Slow Episode"));
        Host.runStartedServices();
        DownloadService service = Host.service(DownloadService.class);
        // Only once the service is stuck at 50 are the next two episodes queued behind it.
        Host.idleUntil(() -> service.getProgress() == 50);
        TheHelper.downloadEpisode(app, episode(AUDIO + "tech-talk-1.wav", "Hello, World"));
        TheHelper.downloadEpisode(app, episode(AUDIO + "tech-talk-2.wav", "Open Source Licences"));
        // Delivers the two new start commands to the service that is already running.
        Host.runStartedServices();
        // Notification id 99 carries the current download's title and percentage.
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Slow Episode", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        DownloadManagerActivity manager = openDownloadManager();
        // With entries queued, the empty-list view is hidden.
        assertEquals(View.GONE, manager.noDownloads.getVisibility());
        // Each row's texts are joined with bars and the row ends in two bars; the running entry
        // shows its percentage and the others wait.
        Host.idleUntil(() -> lay(manager.recyclerView).getChildCount() == 3
                && texts(manager.recyclerView).equals("Slow Episode|50% downloaded||Hello, World|waiting...||Open Source Licences|waiting...||"));

        // cancel a waiting entry: it goes, the current download goes on
        lay(manager.recyclerView).getChildAt(2).findViewById(R.id.cancelButton).performClick();
        // The cancelled entry leaves the queue entirely.
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, AUDIO + "tech-talk-2.wav"));
        assertEquals(2, lay(manager.recyclerView).getChildCount());
        // Cancelling a waiting entry must not touch the running one.
        assertTrue(service.isDownloadingUrl(slow));

        // cancel the current download: it stops, its file and record go, the next one is fetched
        lay(manager.recyclerView).getChildAt(0).findViewById(R.id.cancelButton).performClick();
        // Lets the server send the held half and end its connection; the cancelled download must
        // still leave no file or record.
        rest.countDown();
        // Polls until the remaining queued episode is completed and the manager list has emptied.
        Host.idleUntil(() -> TheHelper.getFileStatus(app, AUDIO + "tech-talk-1.wav") == TheHelper.STATUS_COMPLETED
                && manager.downloadRecyclerAdapter.getItemCount() == 0);
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, slow));
        // Only the finished episode's file remains; nothing from the cancelled one.
        assertEquals(1, new File(TheHelper.getPodcastsDirectory()).list().length);
        // the downloads are over: the list is no longer reloaded and redrawn
        int[] redraws = {0};
        manager.downloadRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Three seconds of main looper time pass; any reload of the list would show as an
        // onChanged call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, redraws[0]);

        DownloadManagerActivity empty = openDownloadManager();
        // A fresh manager with nothing queued shows the empty-list view instead.
        assertEquals(View.VISIBLE, empty.noDownloads.getVisibility());
        // The empty view leads to the list of downloaded episodes.
        empty.noDownloads.performClick();
        LocalSearchActivity downloaded = Host.next(LocalSearchActivity.class);
        // Waits for two items: the entry at index 0 and the one downloaded episode.
        Host.idleUntil(() -> downloaded.bookends.getItemCount() == 2);
        assertTrue(texts(lay(downloaded.recyclerView)).contains("Hello, World"));
    }

    @Test
    public void aFailedDownloadIsDroppedAndTheNextOneFetched() throws Exception {
        // Three downloads queued straight through TheHelper: a cut-off one, gone.wav, then one
        // that completes.
        signIn();
        grantStorage();
        // No latch, so the second response closes after half its stated length.
        String cut = slowServer(new byte[10000], null);
        TheHelper.downloadEpisode(app, episode(cut, "Cut Off"));
        TheHelper.downloadEpisode(app, episode(AUDIO + "gone.wav", "Gone"));
        TheHelper.downloadEpisode(app, episode(AUDIO + "tech-talk-1.wav", "Hello, World"));
        Host.runStartedServices();
        // The queue must drain even though two of its entries fail.
        Host.idleUntil(() -> TheHelper.getDownloadQueue(app).isEmpty());
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, cut));
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, AUDIO + "gone.wav"));
        assertEquals(TheHelper.STATUS_COMPLETED, TheHelper.getFileStatus(app, AUDIO + "tech-talk-1.wav"));
        // Neither failed download leaves a file behind.
        assertEquals(1, new File(TheHelper.getPodcastsDirectory()).list().length);
    }

    @Test
    public void playerUsesTheDownloadedFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each source the media player is given; each is reported as 120000 ms long with a
        // 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(120000, 100);
        });
        EpisodeActivity episodes = subscribedTo(SCIENCE);
        grantStorage();
        askAndDownload(episodes, 1);
        Host.runStartedServices();
        String url = AUDIO + "science-hour-4.wav";
        // Polls until the download has a local path recorded.
        Host.idleUntil(() -> TheHelper.getFileLocal(app, url) != null);
        String local = TheHelper.getFileLocal(app, url);

        // Tapping the row opens the player for that episode.
        row(episodes, 1).performClick();
        PlayerActivity player = Host.next(PlayerActivity.class);
        Host.idleUntil(() -> !played.isEmpty());
        // The first play must use the local file, not the URL.
        assertEquals(DataSource.toDataSource(local), played.get(0));

        // deleted from the player's menu: the next play streams the URL
        player.moreOptions.performClick();
        // The player's menu is the latest popup after moreOptions is clicked, so it is picked
        // directly.
        pickLatest("Delete");
        assertFalse(new File(local).exists());
        row(episodes, 1).performClick();
        Host.next(PlayerActivity.class);
        // Waits for the second play's source to be recorded.
        Host.idleUntil(() -> played.size() == 2);
        assertEquals(DataSource.toDataSource(url), played.get(1));
    }

    @Test
    public void deleteFromTheEpisodeListsAndTheDownloadedList() throws Exception {
        EpisodeActivity first = subscribedTo(SCIENCE);
        grantStorage();
        askAndDownload(first, 0);
        askAndDownload(first, 1);
        Host.runStartedServices();
        Host.idleUntil(() -> TheHelper.getDownloadQueue(app).isEmpty());
        // The local path of row 0, checked after deletion below.
        String local = TheHelper.getFileLocal(app, AUDIO + "science-hour-5.wav");

        // a podcast's episode list (the Bookends of EpisodeActivity, not LocalSearchActivity's)
        EpisodeActivity episodes = open(SCIENCE);
        // The row's status icon reports the download through its content description.
        assertEquals("Status: Downloaded", row(episodes, 0).findViewById(R.id.statusIcon).getContentDescription());
        pick(row(episodes, 0), "Delete");
        assertFalse(new File(local).exists());
        // Deleting also drops the file's record, not only the file.
        assertEquals(TheHelper.STATUS_NOT_QUEUED, TheHelper.getFileStatus(app, AUDIO + "science-hour-5.wav"));
        assertEquals("Status: Not downloaded", row(episodes, 0).findViewById(R.id.statusIcon).getContentDescription());
        // Index 0 is taken as the newest notification record.
        NotificationsRealm last = TheHelper.listAllNotifications(app).get(0);
        assertEquals("Deleted Black Holes for Beginners", TheHelper.notificationTranslator(app, last.getType(), last.getLink(), last.getTitle()));

        // the drawer's "Downloaded" list
        Intent intent = new Intent(app, LocalSearchActivity.class).putExtra("term", "status:downloaded");
        // The "status:downloaded" term makes this list show downloaded episodes only.
        LocalSearchActivity downloaded = Robolectric.buildActivity(LocalSearchActivity.class, intent).setup().get();
        Host.idleUntil(() -> downloaded.bookends.getItemCount() == 2);
        // Index 1 is the only episode left, the one at index 0 being the leading entry.
        View row = lay(downloaded.recyclerView).getChildAt(1);
        pick(row, "Delete");
        // The podcasts directory is empty once both downloads are deleted.
        assertEquals(0, new File(TheHelper.getPodcastsDirectory()).list().length);
        assertEquals("Status: Not downloaded", lay(downloaded.recyclerView).getChildAt(1).findViewById(R.id.statusIcon).getContentDescription());
        last = TheHelper.listAllNotifications(app).get(0);
        // This deletion is checked by its record's type and title rather than its rendered text.
        assertEquals(TheHelper.DELETE, last.getType());
        assertEquals("The Speed of Sound", last.getTitle());
    }

    /** The demo user signed in, on the podcast's screen, after tapping "subscribe". */
    private EpisodeActivity subscribedTo(String feed) throws Exception {
        // Each call signs in again with the demo account.
        signIn();
        EpisodeActivity episodes = open(feed);
        // Subscribe is only tapped after the podcast's link has loaded.
        Host.idleUntil(() -> episodes.podcastObject != null && episodes.podcastObject.getLink() != null);
        episodes.cvSubscribe.performClick();
        // Waits until TheHelper records the subscription.
        Host.idleUntil(() -> TheHelper.isSubscribed(app, feed));
        return episodes;
    }

    private static void signIn() throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("demo@audvel.example", "demo1234");
        // Sign-in is asynchronous, so this polls for a current user.
        Host.idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    private EpisodeActivity open(String feed) throws Exception {
        // The feed URL is passed under the "link" extra.
        EpisodeActivity episodes = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(app, EpisodeActivity.class).putExtra("link", feed)).setup().get();
        // Waits for all five of the feed's episodes.
        Host.idleUntil(() -> episodes.episodesRecyclerAdapter.getItemCount() == 5);
        return episodes;
    }

    /** The menu, the pop-up and its "download" button. */
    private void askAndDownload(EpisodeActivity episodes, int index) throws Exception {
        pick(row(episodes, index), "Download episode");
        // The pop-up's download button queues the episode.
        Host.next(DownloadPopActivity.class).findViewById(R.id.download).performClick();
        // Clears the download manager that the button starts, so the next Host.next gets the right
        // activity.
        Host.next(DownloadManagerActivity.class);
    }

    private DownloadManagerActivity openDownloadManager() throws Exception {
        // Builds the main screen and opens the drawer entry at index 3, which starts the download
        // manager.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.drawer.setSelection(3, true);
        return Host.next(DownloadManagerActivity.class);
    }

    /** Grants the storage permissions that a download asks for. */
    private static void grantStorage() {
        // Both read and write are granted, for the app's storage checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Only the enclosure URL and title are set; the tests need no other field to queue a download.
     */
    private static EpisodeObject episode(String url, String title) {
        EpisodeObject episode = new EpisodeObject();
        episode.setEnclosureUrl(url);
        episode.setTitle(title);
        return episode;
    }

    /** Episode row i of the podcast's screen (row 0 of the list is the sort header). */
    private static View row(EpisodeActivity episodes, int i) {
        // Skips the list's row 0 so that index 0 is the first episode.
        return lay(episodes.recyclerView).getChildAt(i + 1);
    }

    private static void pick(View episodeRow, String title) {
        // The loadMore view opens the row's popup menu.
        episodeRow.findViewById(R.id.loadMore).performClick();
        pickLatest(title);
    }

    private static void pickLatest(String title) {
        // Searches the most recently shown popup for an item with the exact title.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().equals(title)) {
                // Calls the menu's click listener directly rather than touching the item on
                // screen.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                return;
            }
        }
        // A missing item fails the test with its title.
        throw new AssertionError("no menu item " + title);
    }

    private static RecyclerView lay(RecyclerView list) {
        // Measures and lays the list out at 1080 by 4000 pixels, so its children exist before a
        // test reads rows by index.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String texts(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // Each child's newlines become bars and one more bar ends the child, giving the strings
        // compared in the tests.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(Host.texts(list.getChildAt(i)).replace('\n', '|')).append('|');
        }
        return out.toString();
    }

    private static String text(android.app.Activity activity, int id) {
        // The view must be a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A server on this machine for one slow file: the first GET gets it all, the second half, the rest on release (none without a latch). */
    private static String slowServer(byte[] body, CountDownLatch rest) throws Exception {
        // Port 0 takes any free port; it listens only on localhost with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            // Serves two connections and then stops accepting.
            for (int n = 0; n < 2; n++) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips the request line and headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                        // request headers
                    }
                    OutputStream out = socket.getOutputStream();
                    // Both responses promise the full length, so a half-sent second body falls
                    // short of its Content-Length.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\nContent-Length: "
                            + body.length + "\r\n\r\n").getBytes());
                    // The first response gets all 10000 bytes, the second 5000.
                    int first = n == 0 ? body.length : body.length / 2;
                    out.write(body, 0, first);
                    out.flush();
                    // With a latch the rest is sent once it is released, or after 30 seconds;
                    // without one the connection closes after half.
                    if (n == 1 && rest != null) {
                        rest.await(30, TimeUnit.SECONDS);
                        out.write(body, first, body.length - first);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
        });
        // A daemon thread, so a server still waiting does not keep the test process alive.
        thread.setDaemon(true);
        thread.start();
        // The download URL is built from the port actually bound.
        return "http://localhost:" + server.getLocalPort() + "/slow.wav";
    }
}
