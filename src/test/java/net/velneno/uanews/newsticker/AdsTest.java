package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static org.junit.Assert.assertEquals;

/**
 * Job 16: banners where the stand-in's ads rules (/ads) have one - the main list and the article -
 * none on the other lists, and none at all once ads are removed.
 */
public class AdsTest extends AppTest {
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
}
