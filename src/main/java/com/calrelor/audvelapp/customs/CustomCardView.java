/*
 * Card view that, in each of its three constructors, checks the dark theme setting and, when it is
 * on, replaces the card background with the dark card colour; otherwise it keeps whatever
 * background the superclass and attributes set.
 */
package com.calrelor.audvelapp.customs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.calrelor.audvelapp.R;

public class CustomCardView extends CardView{

    Context context;

    public CustomCardView(Context context) {
        super(context);
        this.context = context;
        setDarkColor();
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDarkColor();
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setDarkColor();
    }

    /**
     * Runs after super() has applied the XML attributes, so the dark colour overrides them; the
     * context field must already be assigned, since SettingsHelper is built from it.
     */
    private void setDarkColor() {
        SettingsHelper settingsHelper = new SettingsHelper(context);
        if (settingsHelper.isDarkThemeEnabled()) {
            this.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardDarkBackground));
        }
    }

}
