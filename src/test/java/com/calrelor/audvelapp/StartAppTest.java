/*
 * Runs the app from its launch intent through the intro and the sign-in form to a home screen with
 * a filled timeline. It then renders that screen to a PNG and writes its visible texts to a text
 * file under target. Each screen is reached by taking the activity the previous one started
 * through Host.next, and waits go through Host.idleUntil with a Callable. The final checks cover
 * the two subscriptions, the ten timeline rows, loaded artwork and a Timeline label in the
 * rendered text.
 */
package com.calrelor.audvelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.calrelor.audvelapp.fragments.SubscriptionsFragment;
import com.calrelor.audvelapp.fragments.TimelineFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher opens, the intro is skipped, the demo account signs in and the home
 * screen fills from the stub server. The screen goes to target/start-screen.png and .txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherSignsInToAFilledTimeline() throws Exception {
        Host.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launch intent must name LoginActivity, so the flow starts from sign-in.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, launch).setup();

        IntroActivity intro = Host.next(IntroActivity.class);
        // The skip button's id comes from the AppIntro library's R class, not the app's.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();

        LoginActivity login = Host.next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.emailField)).setText("demo@audvel.example");
        ((EditText) login.findViewById(R.id.passwordField)).setText("demo1234");
        login.findViewById(R.id.signInButton).performClick();
        // The wait ends when the login screen finishes, after which MainActivity is expected as
        // the next started activity.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });

        final MainActivity main = Host.next(MainActivity.class);
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any non-zero timeline count ends this wait; the exact count of 10 is asserted
                // afterwards.
                return main.viewPagerAdapter != null && !main.isRefreshing
                        && ((TimelineFragment) main.viewPagerAdapter.getItem(0)).timelineRecyclerAdapter.getItemCount() > 0;
            }
        });
        final TimelineFragment timeline = (TimelineFragment) main.viewPagerAdapter.getItem(0);
        SubscriptionsFragment subscriptions = (SubscriptionsFragment) main.viewPagerAdapter.getItem(1);
        assertEquals(2, subscriptions.podcastsRecyclerAdapter.getItemCount());
        assertEquals(10, timeline.timelineRecyclerAdapter.getItemCount());

        View decor = main.getWindow().getDecorView();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the artwork has come from the stub server
                Drawable artwork = ((ImageView) timeline.recyclerView.getChildAt(0).findViewById(R.id.podcastImage)).getDrawable();
                // Glide's cross-fade shows images through a TransitionDrawable, and layer 1 being
                // a GlideDrawable shows the loaded image is in place.
                return artwork instanceof TransitionDrawable && ((TransitionDrawable) artwork).getDrawable(1) instanceof GlideDrawable;
            }
        });
        // 1080 × 1920 pixels is the 360 × 640 dp screen from the test's qualifiers at xxhdpi's 3×
        // density.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap)); // starts the artwork's cross-fade, which ends a second later
        // Advancing the main looper's clock by one second lets the fade finish before the second
        // draw captures the final frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            // compress returns false if the PNG cannot be written, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        String texts = Host.texts(decor);
        Files.write(new File("target/start-screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        RecyclerView list = timeline.recyclerView;
        assertTrue(list.getChildCount() > 0);
        // The collected texts serve as the failure message, so a failure shows what the screen did
        // contain.
        assertTrue(texts, texts.contains("Timeline"));
    }
}
