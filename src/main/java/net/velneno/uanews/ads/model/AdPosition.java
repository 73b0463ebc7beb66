/*
 * Lists placement options that an AdBehavior can hold in its positions set.
 */
package net.velneno.uanews.ads.model;

public enum AdPosition {
    TOP,
    BOTTOM,
    CUSTOM
}
