// Stand-in for Google Play services ads (not rebuilt): the listener the app's ads code overrides.
package com.google.android.gms.ads;

/**
 * Ad events. Every callback does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
