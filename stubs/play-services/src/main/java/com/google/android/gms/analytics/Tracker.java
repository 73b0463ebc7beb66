// Stand-in for Google Play services analytics (not rebuilt): a tracker that records and sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {
    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
