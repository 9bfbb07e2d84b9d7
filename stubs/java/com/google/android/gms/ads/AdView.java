// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (a banner ad view). No ads are
// served here: it is an empty FrameLayout and loading an ad does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Nothing is checked; the real AdView throws unless size and unit ID were set.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
