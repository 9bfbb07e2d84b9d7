/*
 * Reads and writes three preference values through typed getters and setters, each tied to one of
 * the key constants below. It also checks, at call time, whether external storage writing is
 * granted. Setters save with apply, which updates the in-memory values at once and writes to disk
 * in the background, so a getter called right after already sees the new value.
 */
package com.calrelor.audvelapp.customs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

/**
 * The user's settings, kept in the default shared preferences.
 */
public class SettingsHelper {

    /**
     * Renaming a key leaves the old saved value behind under the old name, so existing users fall
     * back to the default.
     */
    private static final String DARK_THEME = "dark_theme";
    private static final String GRID_SIZE = "subscriptions_grid_size";
    private static final String FIRST_TIME = "first_time_sync";

    private Context context;
    private SharedPreferences preferences;

    public SettingsHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDarkThemeEnabled() {
        return preferences.getBoolean(DARK_THEME, false);
    }

    public void setDarkThemeEnabled(boolean enabled) {
        preferences.edit().putBoolean(DARK_THEME, enabled).apply();
    }

    /**
     * Columns of the subscriptions grid.
     */
    public int getSubscriptionsGridSize() {
        // Returns 3 columns until a size has been saved. The stored value is not range-checked
        // here.
        return preferences.getInt(GRID_SIZE, 3);
    }

    public void setSubscriptionsGridSize(int size) {
        preferences.edit().putInt(GRID_SIZE, size).apply();
    }

    /**
     * True until the first successful sync to the web player has been explained to the user.
     */
    public boolean isFirstTime() {
        // Defaults to true, so a fresh install reports the first time until setFirstTime(false) is
        // saved.
        return preferences.getBoolean(FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(FIRST_TIME, firstTime).apply();
    }

    public boolean isStoragePermissionEnabled() {
        // Checked live on each call rather than stored, so it reflects a grant or a revocation
        // made in system settings.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
