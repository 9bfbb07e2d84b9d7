// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (a banner size in dp). No ads are
// served here, so the size is only handed to AdView.setAdSize.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Width and height are dropped; the real AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
