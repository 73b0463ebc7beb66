/*
 * Drives the About screen through the app's main screen. Each test passes the first run, opens
 * About from the menu, and then checks one of three things: the version shown and the intents its
 * four links start, the ad-removal purchase answered by the store activity, or the logo taps that
 * switch full-screen ads off. The store's answer depends on a static paid flag of BillingService.
 * Tests set that flag by reflection, and the after-method puts it back to false.
 */
package net.velneno.uanews.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import net.velneno.uanews.R;
import net.velneno.uanews.billing.IAPHelper;
import net.velneno.uanews.gui.activities.about.AboutActivity;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.stubs.billing.BillingService;
import net.velneno.uanews.stubs.billing.StoreActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen from the main screen's menu, its links and the purchase of ad removal. */
public class AboutTest extends AppTest {

    /**
     * Runs after every test, so a test that sets the paid flag to true cannot make the next test's
     * purchase come back paid.
     */
    @After
    public void unpaid() {
        ReflectionHelpers.setStaticField(BillingService.class, "paid", false);
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinks() {
        Activity about = openAbout();
        assertTrue(screenText(about).contains(app.getString(R.string.version_value)));

        clickText(about, "Share the app");
        // Share and mail are read through chosen, while rate and privacy are read straight from
        // getNextStartedActivity as plain view intents.
        Intent share = chosen(about);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Read the news with UA News", share.getStringExtra(Intent.EXTRA_TEXT));

        clickText(about, "Rate the app");
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=net.velneno.uanews"), rate.getData());

        clickText(about, "Write to us");
        Intent mail = chosen(about);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"uanews@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        clickText(about, "Privacy policy");
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://uanews.example/privacy"), privacy.getData());
    }

    @Test
    public void buyingAdRemovalGoesToTheStoreWhichAnswersUnpaidAndTheAdsStay() {
        Activity about = openAbout();
        buy(about);
        // Reads with default false, so the check holds whether the key was never written or was
        // written false.
        assertFalse(prefs().getBoolean(app.getString(R.string.remove_ads_key), false));
        assertEquals(View.VISIBLE, about.findViewById(R.id.buy_layout).getVisibility());
        assertTrue(screenText(about).contains("Remove ads"));
    }

    @Test
    public void aPaidAnswerRemovesTheAdsAndHidesTheBuyBlock() {
        Activity about = openAbout();
        // Set after About is open and before the buy tap, so the store answer produced in buy sees
        // true.
        ReflectionHelpers.setStaticField(BillingService.class, "paid", true); // an account that has paid
        buy(about);
        assertTrue(prefs().getBoolean(app.getString(R.string.remove_ads_key), false));
        assertEquals(View.GONE, about.findViewById(R.id.buy_layout).getVisibility());
    }

    @Test
    public void sixTapsOnTheLogoTurnFullScreenAdsOff() {
        Activity about = openAbout();
        String key = app.getString(R.string.fullscreen_ads_show_key);
        // Five taps leave the preference unset or true, read with default true. Only the sixth tap
        // must write false.
        for (int i = 0; i < 5; i++) about.findViewById(R.id.logo).performClick();
        assertTrue(prefs().getBoolean(key, true));
        about.findViewById(R.id.logo).performClick();
        assertFalse(prefs().getBoolean(key, true));
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Activity openAbout() {
        Activity nta = passFirstRun();
        shadowOf(nta).clickMenuItem(R.id.action_about);
        Activity about = next(nta);
        assertEquals(AboutActivity.class, about.getClass());
        return about;
    }

    /** The buy button: the store screen opens for the result, answers and its answer goes back to About. */
    private static void buy(Activity about) {
        clickText(about, "Remove ads");
        // The buy tap must start the store for a result with the billing request code. The test
        // builds that store from the same intent, checks that it finishes at once, and hands its
        // result code and data back to About as the system would.
        ShadowActivity.IntentForResult request = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(IAPHelper.BUY_REQUEST_CODE, request.requestCode);
        Activity store = Robolectric.buildActivity(StoreActivity.class, request.intent).setup().get();
        assertTrue(store.isFinishing());
        shadowOf(about).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        waitFor("the answer", () -> true);
    }
}
