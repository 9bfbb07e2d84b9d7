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

/**
 * Shown after an upgrade to Premium. It offers a share button and plays a confetti effect.
 */
public class PremiumCongratsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium_congrats);
        final ViewGroup mainView = (ViewGroup) findViewById(R.id.mainLayout);
        Button shareButton = (Button) findViewById(R.id.shareButton);

        mainView.getMeasuredHeight();
        mainView.getMeasuredWidth();

        shareButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareSubject = "";
                String shareBody = "Just upgrade my Audvel account to Premium! Check it out: https://app.example/premium";

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });

        Handler handler = new Handler();

        // The confetti starts one second after onCreate, and infinite() keeps it running for as
        // long as the activity is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonConfetti.rainingConfetti(mainView,
                        new int[]{
                                ContextCompat.getColor(PremiumCongratsActivity.this, R.color.colorAccent),
                                ContextCompat.getColor(PremiumCongratsActivity.this, R.color.colorPrimaryDarkDarker),
                        }).infinite().animate();
            }
        }, 1000);




    }
}
