// Stand-in for Google Play services ads (not rebuilt): a full-screen ad with nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A load makes the ad ready at once; show() closes it straight away (there is no ad screen), so
 * the listener hears onAdClosed and the ad must be loaded again.
 */
public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * No ad server to ask, so the unit id is not kept.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
