// Stand-in for MoPub's com.mopub.nativeads.MoPubStaticNativeAdRenderer (renders a native ad into the
// views a ViewBinder names). No ads are served here, so it only exists to be registered.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
