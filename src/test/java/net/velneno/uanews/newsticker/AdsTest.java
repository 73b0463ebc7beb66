package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.pickInDrawer;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banners where the stand-in's ads rules (/ads) have one - the main list and the article -
 * none on the other lists, and none at all once ads are removed; the full-screen ad on opening
 * articles at the positions its rule gives; the app's own ad in a list's third row.
 */
public class AdsTest extends AppTest {
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001: Київський щоденник
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011: Політика
    private static final String FARMERS = "Аграрії очікують рекордний врожай";             // 1013: Економіка

    @Test
    public void bannersFollowTheBackendsRulesAndStayOffOnceAdsAreRemoved() {
        Activity nta = passFirstRun();
        View banner = nta.findViewById(R.id.adView);
        waitFor("the main list's banner", () -> banner.getVisibility() == View.VISIBLE);

        clickText(nta, "Політика");
        waitFor("the category", () -> screenText(nta).contains(LVIV_TRAMS) && !screenText(nta).contains(FARMERS));
        assertEquals(View.GONE, banner.getVisibility());

        clickText(nta, LVIV_TRAMS);
        waitFor("the article's banner", () -> screenText(nta).contains("Browser") && banner.getVisibility() == View.VISIBLE);

        // ads bought off: the main list comes back without its banner
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads_key", true).commit();
        nta.onBackPressed();
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains(FARMERS));
        idle(500);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * The app's own ad covers the third row of a publisher's list; once ads are removed, the list
     * drawn again (a star tapped) shows that row's news.
     */
    @Test
    public void theListsOwnAdGivesItsRowBackOnceAdsAreRemoved() {
        Activity nta = passFirstRun();
        pickInDrawer(nta, R.id.navigation_channels_list, "Київський щоденник");
        waitFor("the publisher's list", () -> screenText(nta).contains(BUDGET));
        assertFalse("the ad covers the third row", screenText(nta).contains(FARMERS));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads_key", true).commit();
        row(nta, BUDGET).findViewById(R.id.favorite).performClick();
        idle(1000);
        assertTrue("the third row's news shown again", screenText(nta).contains(FARMERS));
    }

    /**
     * The stand-in's rule: position 3, step 5, so the 4th and the 9th article opened show the ad;
     * opens while ads are removed or full-screen ads are off (About's six taps on the logo) neither
     * show it nor count.
     */
    @Test
    public void fullScreenAdShowsOnTheArticlesTheRuleGivesAndNotOnceTurnedOffOrRemoved() {
        Activity nta = passFirstRun();
        InterstitialAd interstitial = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(nta, "adsHelper"), "admobAds"), "interstitialAd");
        AdListener appsListener = ReflectionHelpers.getField(interstitial, "adListener");
        List<Integer> shownOnOpen = new ArrayList<>();
        int[] opened = {0};
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shownOnOpen.add(opened[0]);
                appsListener.onAdClosed();
            }
        });

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads_key", true).commit();
        for (int i = 0; i < 3; i++) openAndLeave(nta, opened);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remove_ads_key", false).commit();
        for (int i = 0; i < 9; i++) openAndLeave(nta, opened);
        assertEquals(Arrays.asList(7, 12), shownOnOpen);

        shadowOf(nta).clickMenuItem(R.id.action_about);
        Activity about = next(nta);
        for (int i = 0; i < 6; i++) about.findViewById(R.id.logo).performClick();
        for (int i = 0; i < 5; i++) openAndLeave(nta, opened);
        assertEquals(Arrays.asList(7, 12), shownOnOpen);
    }

    /** Opens the article from the overview (counted in opened) and goes back to the overview. */
    private static void openAndLeave(Activity nta, int[] opened) {
        opened[0]++;
        clickText(nta, FARMERS);
        waitFor("the article", () -> screenText(nta).contains("Browser"));
        nta.onBackPressed();
        waitFor("the overview", () -> !screenText(nta).contains("Browser") && screenText(nta).contains(FARMERS));
    }
}
