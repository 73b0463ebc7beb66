/*
 * Lists the ad formats that an AdBehavior rule can refer to.
 */
package net.velneno.uanews.ads.model;

public enum AdType {
    FULL_SCREEN,
    BANNER,
    BANNER_300x250,
    VIDEO_SKIP,
    VIDEO_NO_SKIP,
    VIDEO_REWARD,
    NATIVE,
    OWN
}
