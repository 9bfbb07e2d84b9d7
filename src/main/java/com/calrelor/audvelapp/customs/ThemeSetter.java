/*
 * Applies the dark or light theme to a context according to SettingsHelper's dark-theme setting,
 * with one method for full screens and one for popups.
 */
package com.calrelor.audvelapp.customs;

import android.content.Context;

import com.calrelor.audvelapp.R;

public class ThemeSetter {

    /**
     * Only affects views inflated after this call, so it belongs before the context builds its
     * layout.
     */
    public static void setThemeFull(Context context) {
        SettingsHelper settingsHelper = new SettingsHelper(context);
        if (settingsHelper.isDarkThemeEnabled()) {
            context.setTheme(R.style.AppThemeDark);
        } else {
            context.setTheme(R.style.AppTheme);
        }
    }

    public static void setThemePopup(Context context) {
        SettingsHelper settingsHelper = new SettingsHelper(context);
        if (settingsHelper.isDarkThemeEnabled()) {
            context.setTheme(R.style.PopUpThemeDark);
        } else {
            context.setTheme(R.style.PopUpTheme);
        }
    }

}
