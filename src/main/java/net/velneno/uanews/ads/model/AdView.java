/*
 * Lists the screens and screen transitions an ad behavior belongs to.
 */
package net.velneno.uanews.ads.model;

public enum AdView {
    RIBBON_MAIN,
    RIBBON_EXTENDED,
    NEWS_DETAILS,
    RIBBON_TO_DETAILS,
    SPLASH_TO_RIBBON
}
