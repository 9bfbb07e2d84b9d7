package com.calrelor.audvelapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;

/**
 * Shown after the first successful sync: tells where the web player is. Later syncs only show a
 * snackbar, so opening this screen ends the first-time flag.
 */
public class SyncInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_sync_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Podcast synced");

        // The flag is cleared as soon as the screen is created, not on OK, so leaving by Back also
        // counts as shown. Clearing it again on recreation changes nothing.
        new SettingsHelper(this).setFirstTime(false);

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
