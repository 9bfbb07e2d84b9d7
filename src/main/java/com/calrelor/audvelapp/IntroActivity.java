/*
 * Onboarding carousel built on the AppIntro library. It adds five slides in this order: a welcome
 * slide, two custom-layout slides, a sync-feature slide and a closing slide. The three stock
 * slides use colorPrimary as their background. Skip and Done both open LoginActivity, after the
 * library's own handling in super. This code does not finish the intro itself.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.calrelor.audvelapp.customs.CustomLayoutIntro;

public class IntroActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title1 = "Welcome to Audvel!";
        String description1 = "This quick intro will show you some features.";
        int image1 = R.drawable.icon;
        @ColorInt int backgroundColor1 = ContextCompat.getColor(this, R.color.colorPrimary);

        String title6 = "Sync a podcast";
        String description6 = "This feature allows you to play a podcast with your web browser by visiting podsync.example/play";
        int image6 = R.drawable.intro_sync;
        @ColorInt int backgroundColor6 = ContextCompat.getColor(this, R.color.colorPrimary);

        String title7 = "Thats it";
        String description7 = "Now you can register your account and enjoy the app.";
        int image7 = R.drawable.icon;
        @ColorInt int backgroundColor7 = ContextCompat.getColor(this, R.color.colorPrimary);

        AppIntroFragment fragment1 = AppIntroFragment.newInstance(title1, description1, image1, backgroundColor1);
        addSlide(fragment1);
        // CustomLayoutIntro slides show a whole layout resource. Note that intro_layout2 is added
        // before intro_layout1, and the order of addSlide calls is the order the slides appear.
        CustomLayoutIntro fragment2 = CustomLayoutIntro.newInstance(R.layout.intro_layout2);
        addSlide(fragment2);
        CustomLayoutIntro fragment3 = CustomLayoutIntro.newInstance(R.layout.intro_layout1);
        addSlide(fragment3);

        addSlide(AppIntroFragment.newInstance(title6, description6, image6, backgroundColor6));
        addSlide(AppIntroFragment.newInstance(title7, description7, image7, backgroundColor7));


        // OPTIONAL METHODS
        showStatusBar(true);
        // Skip lets the user leave from any slide. The progress button, fade transition and a
        // vibration of intensity 30 apply to every slide.
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setFadeAnimation();
        setVibrate(true);
        setVibrateIntensity(30);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip and Done lead to the same login screen.
        Intent i = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(i);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Intent i = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(i);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        // Only forwards to super; no per-slide behaviour is added.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
