/*
 * Process-wide holder of the ad behavior list, with one full-screen rule for the main ribbon until
 * reInitApplicationAds replaces the list. Both methods are synchronized on the single instance.
 */
package net.velneno.uanews.ads;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.ads.model.AdBehavior;
import net.velneno.uanews.ads.model.AdType;
import net.velneno.uanews.ads.model.AdView;

public class ApplicationAds {
    private static final ApplicationAds instance = new ApplicationAds();

    private List<AdBehavior> behaviors = new ArrayList<>();

    private ApplicationAds() {
        // Both values are −1, which AdmobAds treats as "do not show".
        behaviors.add(new AdBehavior(AdType.FULL_SCREEN, AdView.RIBBON_MAIN, null, -1, -1));
    }

    public static ApplicationAds getInstance() {
        return instance;
    }

    public synchronized void reInitApplicationAds(List<AdBehavior> behaviors) {
        // Stores the given list itself; a null or empty list makes every lookup return null.
        this.behaviors = behaviors;
    }

    /**
     * Returns the first behavior whose view and type both match, or null if none does.
     */
    synchronized AdBehavior getAdBehavior(AdView view, AdType type) {
        if (behaviors == null || behaviors.isEmpty()) return null;

        AdBehavior result = null;
        for (AdBehavior item : behaviors) {
            if (item.getView() == view && item.getType() == type) {
                result = item;
                break;
            }
        }

        return result;
    }
}
