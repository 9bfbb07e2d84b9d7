/*
 * Takes an incoming link, reads the "url" query parameter from the intent's data URI and, when it
 * is non-empty and a Firebase user is signed in, opens EpisodeActivity with it as the "link"
 * extra. In every case the activity finishes at once, so it never stays on the back stack.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * This activity simply handles sync links
 */

public class LinkHandlerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_handler);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The activity expects to be started with a data URI; getQueryParameter is called on it
        // directly.
        Uri data = getIntent().getData();
        String podcastLink = data.getQueryParameter("url");
        if(podcastLink != null && podcastLink.length() > 0) {
            // When no user is signed in, the link is dropped without any message.
            if(user != null) {
                Intent i = new Intent(LinkHandlerActivity.this, EpisodeActivity.class);
                i.putExtra("link", podcastLink);
                startActivity(i);
            }
        }
        finish();
    }
}
