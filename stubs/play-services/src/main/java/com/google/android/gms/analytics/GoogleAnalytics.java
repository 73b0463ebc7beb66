// Stand-in for Google Play services analytics (not rebuilt): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId tracker configuration (an xml resource); the stand-in does not read it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
