/*
 * Congratulation screen with a share button and falling confetti. onCreate wires the button to
 * send a plain-text message through the system chooser and schedules the confetti on a Handler.
 * onDestroy clears that pending post and stops any confetti already running.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.jinatonic.confetti.CommonConfetti;
import com.github.jinatonic.confetti.ConfettiManager;

public class PremiumCongratsActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onDestroy can cancel the delayed confetti post.
     */
    Handler handler;
    /**
     * Stays null until the delayed post runs, which is why onDestroy checks it.
     */
    ConfettiManager confettiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_congrats);
        final ViewGroup mainView = (ViewGroup) findViewById(R.id.mainLayout);
        Button shareButton = (Button) findViewById(R.id.shareButton);

        shareButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The subject is empty; the message goes in the text extra.
                String shareSubject = "";
                String shareBody = "Just upgrade my Audvel account to Premium! Check it out: https://app.example/premium";

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });

        handler = new Handler();

        // The confetti starts one second after onCreate, and infinite() keeps it running until
        // the activity is destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confettiManager = CommonConfetti.rainingConfetti(mainView,
                        new int[]{
                                ContextCompat.getColor(PremiumCongratsActivity.this, R.color.colorAccent),
                                ContextCompat.getColor(PremiumCongratsActivity.this, R.color.colorPrimaryDarkDarker),
                        }).infinite().animate();
            }
        }, 1000);




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, so a screen
        // closed within the first second never starts confetti.
        handler.removeCallbacksAndMessages(null);
        if (confettiManager != null) {
            confettiManager.terminate();
        }
    }
}
