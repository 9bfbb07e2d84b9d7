/*
 * Writes each setting through SettingsHelper as soon as it changes; there is no save step. The
 * dark theme switch stores its value and then recreates the screen. The seek bar maps its 0-to-3
 * progress onto a grid size from 2 to 5. Two buttons open the licences and premium screens.
 */
package com.calrelor.audvelapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calrelor.audvelapp.customs.SettingsHelper;
import com.calrelor.audvelapp.customs.ThemeSetter;

/**
 * Dark theme, the subscriptions grid size, and the way to the licences and premium screens.
 */
public class SettingsActivity extends AppCompatActivity {

    /** The grid size runs from MIN_GRID_SIZE to MIN_GRID_SIZE + the seek bar's max. */
    private static final int MIN_GRID_SIZE = 2;

    /**
     * Kept as a field so the anonymous listeners in onCreate can reach the same instance.
     */
    SettingsHelper settingsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSetter.setThemeFull(this);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");

        settingsHelper = new SettingsHelper(this);

        Switch darkTheme = (Switch) findViewById(R.id.darkTheme);
        // Set before the listener, so showing the stored value does not count as a change.
        darkTheme.setChecked(settingsHelper.isDarkThemeEnabled());
        darkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsHelper.setDarkThemeEnabled(isChecked);
                // recreate runs onCreate again, so ThemeSetter.setThemeFull at its top runs after
                // the new value is stored.
                recreate();
            }
        });

        final TextView gridSizeText = (TextView) findViewById(R.id.gridSizeText);
        SeekBar gridSize = (SeekBar) findViewById(R.id.gridSize);
        // The max is set before setProgress, which clamps to the current max. A stored size of 4
        // gives progress 4 - 2 = 2; dragging to 3 stores and shows 3 + 2 = 5.
        gridSize.setMax(3);
        gridSize.setProgress(settingsHelper.getSubscriptionsGridSize() - MIN_GRID_SIZE);
        gridSizeText.setText("Subscriptions per row: " + settingsHelper.getSubscriptionsGridSize());
        gridSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips changes the code makes, such as setProgress above or a
                // restore after recreate. Only real drags write a new size.
                if (fromUser) {
                    settingsHelper.setSubscriptionsGridSize(progress + MIN_GRID_SIZE);
                    gridSizeText.setText("Subscriptions per row: " + (progress + MIN_GRID_SIZE));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button licenses = (Button) findViewById(R.id.licenses);
        licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, LicensesActivity.class));
            }
        });

        Button goPremium = (Button) findViewById(R.id.goPremium);
        goPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, GoPremiumActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
