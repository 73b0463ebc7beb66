// Stand-in for Google Play services ads (not rebuilt): initialisation that connects to nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Nothing to set up: the stand-in has no network and no ad server.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
