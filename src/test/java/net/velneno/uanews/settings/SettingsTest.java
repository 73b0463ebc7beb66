/*
 * Checks that each choice on the settings screen is stored in the default shared preferences and
 * reaches the place the app reads it after returning to the main screen. Each test passes the
 * first run and opens the settings from the main menu, keeping the request intent in
 * settingsRequest. It then clicks rows by their text, and leaveSettings presses back until the
 * settings activity finishes and feeds its result to the main screen. A theme or language change
 * recreates activities, so current re-reads the live instance after such steps. Cleaning tests
 * store old news through ServiceClient and start the clean with a memory trim.
 */
package net.velneno.uanews.settings;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.activities.settings.SettingsActivity;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.host.ServiceClient;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByIndexTask;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static net.velneno.uanews.host.ServiceClient.oldNews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each settings page opened from the main screen's settings list, the choice made there,
 * and where the app reads it after the settings screen returns to the main screen.
 */
public class SettingsTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000, used to date stored news back by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The main screen's request that opened the settings (its result goes back to it). */
    private Intent settingsRequest;

    @Test
    public void languageChangeDownloadsEverythingAgainInTheNewLanguage() {
        Activity nta = passFirstRun();
        Activity settings = openSettings(nta);
        clickText(settings, "Language");
        clickText(settings, "English");
        assertEquals("en", prefs().getString(app.getString(R.string.language_key), null));

        // After a language change the main screen opens the publisher configuration once the
        // settings' result arrives, so the activity after the main screen is that configuration.
        Activity config = next(leaveSettings(nta, settings));
        assertEquals(NewsTickerConfigurationActivity.class, config.getClass());
        waitFor("the publishers in English", () -> screenText(config).contains("Kyiv Daily"));
        // The publisher name in the earlier language must be gone, so the list was downloaded
        // again rather than kept.
        assertFalse(screenText(config).contains("Київський щоденник"));
        clickText(config, "Kyiv Daily");
        config.onBackPressed();
        Activity main = next(config);
        waitFor("the news in English", () -> screenText(main).contains("Parliament approves new budget rules"));
    }

    @Test
    public void fontFaceAndSizeReachTheMainScreensTextViews() {
        Activity nta = passFirstRun();
        // Taken before any change so the end can check that the title got a different typeface
        // object.
        Typeface typefaceBefore = textView(nta, "Парламент ухвалив нові бюджетні правила").getTypeface();
        Activity settings = openSettings(nta);
        clickText(settings, "Font");
        clickText(settings, "SERIF");
        clickText(settings, "Italic");
        SeekBar slider = settings.findViewById(R.id.slider);
        // The font page's sizes start at 14, so progress 8 picks 22, which the list row later
        // shows as SERIF, 22.
        slider.setProgress(8); // 14 + 8
        // setProgress alone does not end a drag. Calling the listener's onStopTrackingTouch lets
        // the page react as when the finger lifts, before the stored font path is checked.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("fonts/serif/Serif-Italic.ttf", prefs().getString(app.getString(R.string.font_path_key), null));

        back(settings);
        assertTrue(screenText(settings).contains("SERIF, 22"));
        Activity main = leaveSettings(nta, settings);

        TextView title = textView(main, "Парламент ухвалив нові бюджетні правила");
        // With text size 22 the title is expected at 23 sp, converted to pixels by sp. The 0.01
        // tolerance allows for float rounding.
        assertEquals("a title is one size above the text size", sp(main, 23), title.getTextSize(), 0.01f);
        assertSame(GeneralTextView.getGlobalTypeface(), title.getTypeface());
        assertNotSame(typefaceBefore, title.getTypeface());
    }

    @Test
    public void themeRecreatesTheSettingsAndTheMainScreen() {
        Activity nta = passFirstRun();
        Activity settings = openSettings(nta);
        clickText(settings, "Theme");
        clickText(settings, "Dark red");
        // Picking a theme recreates the settings activity, so the old reference is stale and
        // current fetches the new one.
        settings = current(settings);
        assertEquals(R.style.CustomAppThemeDarkRed_NoActionBar, (int) shadowOf(settings).callGetThemeResId());
        assertTrue(screenText(settings).contains("Dark red")); // the theme page is shown again

        Activity main = leaveSettings(nta, settings);
        // The main screen was recreated on return, so it is a new instance with the dark red
        // theme.
        assertTrue(main != nta);
        assertEquals(R.style.CustomAppThemeDarkRed_NoActionBar, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    public void singleStreamReplacesTheCategoryOverview() {
        Activity nta = passFirstRun();
        // Before the change the screen starts with the app title, a category header and that
        // category's first title.
        assertTrue(screenText(nta).startsWith("UA News\nПолітика\nПарламент ухвалив нові бюджетні правила\n"));
        Activity settings = openSettings(nta);
        clickText(settings, "Start screen");
        clickText(settings, "Single stream");
        assertEquals("solid", prefs().getString(app.getString(R.string.ticker_key), null));

        Activity main = leaveSettings(nta, settings);
        // the newest news of all categories, without category headers
        assertTrue(screenText(main).startsWith("UA News\nПарламент ухвалив нові бюджетні правила\nКиївський щоденник\n"));
        // No category header remains, and news of another category now appear in the same stream.
        assertFalse(screenText(main).contains("Політика"));
        assertTrue(screenText(main).contains("Львів відкриває новий театральний сезон"));
    }

    @Test
    public void neverLoadingImagesReachesTheArticleViewer() {
        Activity nta = passFirstRun();
        Activity settings = openSettings(nta);
        clickText(settings, "Images");
        clickText(settings, "Never load images");
        assertEquals("never", prefs().getString(app.getString(R.string.prefs_image_loading_value), null));

        Activity main = leaveSettings(nta, settings);
        clickText(main, "Парламент ухвалив нові бюджетні правила");
        // The article viewer is added after the tap, so its WebView is looked up only once waitFor
        // sees it.
        waitFor("the article", () -> main.findViewById(R.id.webview) != null);
        WebView article = main.findViewById(R.id.webview);
        assertFalse(article.getSettings().getLoadsImagesAutomatically());
    }

    @Test
    public void cachingAllStoresTheFullTextsInTheNextDownload() {
        Activity nta = passFirstRun();
        Activity settings = openSettings(nta);
        clickText(settings, "Article caching");
        clickText(settings, "All publishers");
        back(settings);
        // the next download: the one that a new language asks for
        clickText(settings, "Language");
        clickText(settings, "English");
        Activity config = next(leaveSettings(nta, settings));
        waitFor("the publishers in English", () -> screenText(config).contains("Sport Arena"));

        // "none" would have stored the news without their texts
        ServiceClient client = new ServiceClient(app);
        // Waits until the new download has stored news for publisher 1. The first of them is then
        // fetched back by its index.
        waitFor("the news in English", () -> !client.newsOf(1L).isEmpty());
        NewsItem news = client.newsOf(1L).get(0);
        client.binder.databaseNewsByIndex(news);
        // The fetch runs as a task on the service. await returns the finished task, whose result
        // holds the stored article with its full text.
        String stored = client.await(FetchNewsByIndexTask.class).getResult().getContent();
        assertNotNull(stored);
        assertTrue(stored, stored.contains(news.getTitle()));
    }

    @Test
    public void oldNewsAreCleanedOnMemoryTrimAfterThePeriodChosen() {
        Activity nta = passFirstRun();
        ServiceClient client = new ServiceClient(app);
        long now = System.currentTimeMillis();
        // Two news of publisher 1, ids 1 and 2, dated 2 and 5 days back. The period chosen decides
        // which of them a clean removes.
        client.store(oldNews(1L, now - 2 * DAY), oldNews(2L, now - 5 * DAY));

        Activity settings = openSettings(nta);
        clickText(settings, "Delete old news");
        SeekBar slider = settings.findViewById(R.id.slider);
        // The period slider starts at 1 day, so progress 3 means 4 days. News 1 at 2 days stays
        // and news 2 at 5 days goes, leaving [1].
        slider.setProgress(3); // 1 + 3: 4 days
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        leaveSettings(nta, settings);

        trimMemory();
        assertEquals(Arrays.asList(1L), oldIdsOf(client, 1L));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void cleaningRunsOnlyWhenSwitchedOnAndRemovesOnlyNewsOlderThanThePeriod() {
        Activity nta = passFirstRun();
        ServiceClient client = new ServiceClient(app);
        long now = System.currentTimeMillis();
        client.store(oldNews(1L, now - 2 * DAY), oldNews(2L, now - 5 * DAY));

        Activity settings = openSettings(nta);
        // With cleaning unchecked, the trim below must remove nothing, so both ids 1 and 2 remain.
        settings.findViewById(R.id.cleaning_check).performClick(); // off
        nta = leaveSettings(nta, settings);
        trimMemory();
        assertEquals(Arrays.asList(1L, 2L), oldIdsOf(client, 1L));

        settings = openSettings(nta);
        // Checking it again restores the 3-day period. Under it the 5-day-old news 2 is removed
        // and the 2-day-old news 1 is kept.
        settings.findViewById(R.id.cleaning_check).performClick(); // on again, the default 3 days
        leaveSettings(nta, settings);
        trimMemory();
        assertEquals(Arrays.asList(1L), oldIdsOf(client, 1L));
    }

    @Test
    public void aStoredThemeIdThatIsNoneOfTheFourShowsAsTheLightTheme() {
        Activity nta = passFirstRun();
        // Written before the screen opens, so the settings start from a theme id they do not list.
        prefs().edit().putInt(app.getString(R.string.theme_key), R.style.CustomAppThemeDark_NoActionBar).commit();
        Activity settings = openSettings(nta);
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(settings).callGetThemeResId());
        assertTrue(screenText(settings).contains("Theme\nLight\n"));
        clickText(settings, "Theme");
        // The theme then stored is R.style.AppTheme, not the no-action-bar variant that the
        // settings screen itself runs with.
        settings = current(settings); // the light row checked stores the light theme: the page is built again
        assertEquals(R.style.AppTheme, prefs().getInt(app.getString(R.string.theme_key), 0));
        // The radio button sits in the same row as the Light label, so it is found through the
        // label's parent.
        assertTrue(((RadioButton) ((View) textView(settings, "Light").getParent()).findViewById(R.id.check)).isChecked());
    }

    @Test
    public void theSmallTextSizeFollowsTheTextSizeThreeFourOrFiveBelow() {
        Activity settings = openSettings(passFirstRun());
        clickText(settings, "Font");
        String small = app.getString(R.string.small_text_size_key);
        // text size 14 + progress: 22 gives 17, 18 gives 14, 14 gives 11
        int[][] progressAndSmall = {{8, 17}, {4, 14}, {0, 11}};
        for (int[] pair : progressAndSmall) {
            SeekBar slider = settings.findViewById(R.id.slider);
            slider.setProgress(pair[0]);
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            assertEquals(pair[1], prefs().getFloat(small, 0), 0f);
            assertEquals(pair[1], SmallTextView.getGlobalTextSize(), 0f);
        }
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The main screen's menu item Settings: the settings list. */
    private Activity openSettings(Activity nta) {
        shadowOf(nta).clickMenuItem(R.id.action_settings);
        // Peeks without taking the intent, so next can still take it and leaveSettings can later
        // pass it back with the result.
        settingsRequest = shadowOf(nta).peekNextStartedActivity();
        Activity settings = next(nta);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** Back (from a page to the list, then from the list) and the result to the main screen; the main screen then. */
    private Activity leaveSettings(Activity nta, Activity settings) {
        settings = current(settings);
        // Each back leaves one level: a page returns to the list, and the list finishes the
        // activity, so the loop ends after one or two presses. Every pass adds 500 ms of looper
        // time to back's own wait.
        while (!settings.isFinishing()) {
            back(settings);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Delivers the result code and data the settings set while finishing to the main screen,
        // against the request saved in openSettings.
        shadowOf(nta).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The result may have recreated the main screen, so its present instance is returned.
        return current(nta);
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The activity's present instance (recreate() replaces it). */
    private static Activity current(Activity activity) {
        // Reads the shadow's private controller field by reflection. The controller's get gives
        // the instance that is live now.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        return controller.get();
    }

    /** The system trims the app's memory; waits for the clean it starts (which notes the first vacuum time). */
    private void trimMemory() {
        // Removing the vacuum time first ties the wait below to this trim's clean. A time left
        // from an earlier clean would end the wait at once.
        prefs().edit().remove("last_vacuum_time").commit();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor("the clean", () -> prefs().contains("last_vacuum_time"));
    }

    private static float sp(Activity activity, float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, activity.getResources().getDisplayMetrics());
    }

    /** The ids below 1000 (the stand-in's start at 1001) of the publisher's stored news. */
    private static List<Long> oldIdsOf(ServiceClient client, long feedId) {
        // Keeps only ids under 1000, so only the news this test stored, ids 1 and 2, are compared
        // and downloaded news are left out.
        return client.newsOf(feedId).stream().map(NewsItem::getNewsId).filter(id -> id < 1000).collect(Collectors.toList());
    }
}
