// Stand-in for Google Play services analytics (not rebuilt): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * @param configResId tracker configuration (an xml resource); the stand-in does not read it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
