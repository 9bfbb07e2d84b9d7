package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.calrelor.audvelapp.services.AudioPlayerService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part under Robolectric, and no more: the stub server of stubs/server as the app's
 * remote hosts, starting what the app asked to start, firing alarms, letting the loopers and the
 * background loaders run, a media decoder for ShadowMediaPlayer and the system's media session routing
 * (the shadows below, set for every test in robolectric.properties).
 */
public final class Host {

    /**
     * One controller per service class, so a second start intent reaches the same instance, as on
     * the phone; start() empties it for each test.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Counts up across the whole JVM and is never reset, so every delivered command gets a new id,
     * the first being 1.
     */
    private static int startId;

    private Host() {
    }

    /** Starts the stub server once for the test JVM (unless one is up), sets the player's decoder, clears leftovers. */
    public static void start() throws Exception {
        // Without this, service() would hand a test the instance that an earlier test created.
        services.clear();
        // a new process: no snackbar of an earlier test left queued in the design library
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // app statics outlive a test in the sandbox: a fresh bus (no old screens, no sticky event) and no old service
        RoutedSession.sessions.clear();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // opened() waits for getContext() to turn non-null, so clearing it makes that wait see
        // this test's service rather than an earlier one.
        AudioPlayerService.context = null;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source lasts 120000 ms, which the player shows as "2:00", and is
                // prepared after a 100 ms delay; a test may set its own provider after start().
                return new ShadowMediaPlayer.MediaInfo(120000, 100);
            }
        });
        // The settings above are redone for every test, but the server is started at most once per
        // JVM; a listener already on port 443 is used as it is, without a shutdown hook.
        if (serverUp()) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // The launcher runs the single source file directly; the keystore path can be overridden
        // with the stub.keystore property, and all output, errors included, goes to the log.
        final Process server = new ProcessBuilder(java, "stubs/server/StubServer.java", "stubs/server/data",
                System.getProperty("stub.keystore", "target/stub-keystore.p12"), "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // Ends only the server that this JVM started, when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
        // Polls every 200 ms for up to 60 s, and gives up at once if the server process has
        // exited.
        long end = System.currentTimeMillis() + 60000;
        while (!serverUp()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stub server did not start, see target/stub-server.log");
            }
            Thread.sleep(200);
        }
    }

    /**
     * Up means anything accepting a TCP connection on localhost:443 within 300 ms; any exception
     * counts as down.
     */
    private static boolean serverUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The phone's media session service, missing under Robolectric: records each session. */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        /**
         * Grows with every session constructed and is emptied only by start(), so it holds all
         * sessions of the current test, released ones included.
         */
        static final List<MediaSession> sessions = new ArrayList<>();
        @RealObject MediaSession real;

        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Added after the real constructor, so the session's token and callback stub already
            // exist when route() looks at it.
            sessions.add(real);
        }
    }

    /** ... and hands a controller's transport controls to its session's callback stub, as the system would. */
    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        @RealObject MediaController.TransportControls real;

        @Implementation protected void play() throws Exception { route("onPlay"); }
        @Implementation protected void pause() throws Exception { route("onPause"); }
        @Implementation protected void stop() throws Exception { route("onStop"); }
        @Implementation protected void rewind() throws Exception { route("onRewind"); }
        @Implementation protected void fastForward() throws Exception { route("onFastForward"); }

        private void route(String call) throws Exception {
            // this$0 is the outer MediaController that the inner TransportControls instance
            // belongs to.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            for (MediaSession session : RoutedSession.sessions) {
                // Identity, not equals: the controller has to hold the very token object that its
                // session returned, and every session matching it receives the call.
                if (session.getSessionToken() == controller.getSessionToken()) {
                    Object stub = ReflectionHelpers.getField(session, "mCbStub");
                    // The call goes to the stub as if from this app's package, pid and uid; if the
                    // stub has no method with these three parameters, getMethod throws.
                    stub.getClass().getMethod(call, String.class, int.class, int.class)
                            .invoke(stub, RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), android.os.Process.myUid());
                }
            }
        }
    }

    /** The phone's player keeps its playback speed; ShadowMediaPlayer has none. */
    @Implements(MediaPlayer.class)
    public static class PlayerWithSpeed extends ShadowMediaPlayer {
        /**
         * Kept per shadow instance, so every new player starts at normal speed.
         */
        float speed = 1f;

        @Implementation protected PlaybackParams getPlaybackParams() { return new PlaybackParams().setSpeed(speed); }
        /**
         * Only the speed is kept; any other parameter in params is dropped.
         */
        @Implementation protected void setPlaybackParams(PlaybackParams params) { speed = params.getSpeed(); }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (60 s of real time at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Each round moves the looper clock 200 ms, however little real time passes, so waits
            // measured with SystemClock advance by about 200 ms per round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            runStartedServices();
            // Checked only after a round has run, so idleUntil(() -> true) runs exactly one 200 ms
            // round.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Real time lets the background loaders' threads make progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the app started last, as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents without a component are skipped until an explicit one is found, or until the
        // queue is empty.
        while (intent != null && intent.getComponent() == null) {
            // the system's own screens (the permission request) are not the app's
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the intent the app sent, so its extras reach the activity, and brought up to
        // resumed and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Delivers each intent that the app sent to a service, one instance per service as on the phone. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every started service intent has to name its component; the class is loaded from
            // that name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                // The first intent only creates the service; it is delivered through startCommand
                // below like every later one.
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        // Null until the app has started that service during this test.
        return controller == null ? null : type.cast(controller.get());
    }

    /** Fires the alarm that the app set for that receiver. */
    public static void fireAlarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the component of the intent saved in their PendingIntent; only
            // the first match fires.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                // Runs what the receiver queued on the main looper before the caller checks the
                // outcome.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm set for " + receiver.getSimpleName());
    }

    /** The texts of the shown views below root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too; empty texts add no line, and the order
        // is depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
