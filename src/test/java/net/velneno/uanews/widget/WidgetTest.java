package net.velneno.uanews.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.host.ServiceClient;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.widget.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, placed after the app's first run (publishers 1 and 3, all categories). */
public class WidgetTest extends AppTest {
    private static final String POLITICS_1 = "Парламент ухвалив нові бюджетні правила / Київський щоденник";
    private static final String POLITICS_2 = "Львівська рада голосує за трамвайні маршрути / Львівський вісник";

    @Test
    public void widgetShowsTheNewsOfOneCategoryAndSwitchesCategories() {
        passFirstRun();
        Launcher home = new Launcher();
        assertEquals("Політика", home.category());
        home.waitForRows(POLITICS_1, POLITICS_2);

        home.switchTo(R.id.next, "Економіка");
        home.waitForRows("Аграрії очікують рекордний врожай / Київський щоденник", "Кав'ярні Львова підвищують ціни / Львівський вісник");
        home.switchTo(R.id.prev, "Політика");
        home.waitForRows(POLITICS_1, POLITICS_2);
    }

    @Test
    public void refreshAsksTheBackendForTheNewsOfThePickedPublishers() {
        passFirstRun();
        Launcher home = new Launcher();
        long before = newsRequests();

        // the stand-in has nothing newer than the first run's download, so the request is what shows
        home.click(R.id.refresh);
        waitFor("a news download", () -> newsRequests() > before);
        assertTrue(lastNewsRequest().contains("fidcsv=1,3,&"));
    }

    @Test
    public void tappedNewsOpensInTheNewsTicker() {
        Activity main = passFirstRun();
        Launcher home = new Launcher();
        home.waitForRows(POLITICS_1, POLITICS_2);

        home.clickRow(1);
        Activity ticker = next(main);
        assertEquals(NewsTickerActivity.class, ticker.getClass());
        waitFor("the tapped news", () -> screenText(ticker).startsWith("Львівський вісник\n")
                && pageShows(ticker.getWindow().getDecorView(), "<h1>Львівська рада голосує за трамвайні маршрути</h1>"));
    }

    @Test
    public void settingsAndSourcesButtonsOpenTheirScreens() {
        Activity main = passFirstRun();
        Launcher home = new Launcher();

        home.click(R.id.settings);
        Activity settings = next(main);
        assertEquals(SettingsActivity.class, settings.getClass());
        assertTrue(screenText(settings).contains("Background transparency\n0%\n"));

        home.click(R.id.ticker);
        Activity sources = next(main);
        assertEquals(NewsTickerConfigurationActivity.class, sources.getClass());
        waitFor("the publishers", () -> screenText(sources).contains("Київський щоденник"));
    }

    @Test
    public void nextAndPreviousWrapAroundTheCategories() {
        passFirstRun();
        Launcher home = new Launcher();

        home.switchTo(R.id.prev, "Культура");
        home.waitForRows("Львів відкриває новий театральний сезон / Львівський вісник",
                "Національний музей показує рідкісні ікони / Київський щоденник");
        home.switchTo(R.id.prev, "Технології");
        home.waitForRows();
        home.switchTo(R.id.next, "Культура");
        home.switchTo(R.id.next, "Політика");
        home.waitForRows(POLITICS_1, POLITICS_2);
    }

    @Test
    public void aCategoryGoneFromTheRefreshedListLeavesTheOthersInTurn() {
        // placed before the app's first run: all five categories, in the list's order
        Launcher home = new Launcher();
        assertEquals("Політика", home.category());

        // the category list comes back without Економіка, the second of the five
        ServiceClient client = new ServiceClient(app);
        client.binder.databaseSyncCats(Arrays.asList(new Category(1L, "Політика"), new Category(3L, "Спорт"),
                new Category(4L, "Технології"), new Category(5L, "Культура")), 224L);
        client.await(SyncCatsTask.class);
        home.switchTo(R.id.next, "Спорт");
        home.switchTo(R.id.next, "Технології");
        home.switchTo(R.id.next, "Культура");
        home.switchTo(R.id.next, "Політика");
    }

    @Test
    public void tappedNewsOpensInTheAppOrInTheBrowserBySetting() {
        Activity main = passFirstRun();
        Launcher home = new Launcher();
        home.waitForRows(POLITICS_1, POLITICS_2);

        // nothing chosen yet: in the app, at the tapped item of the shown category
        home.clickRow(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsTickerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1011, open.getLongExtra(NewsReaderWidget.LIST_ITEM_CLICK_ITEM_ID, -1));
        assertEquals(1, open.getLongExtra(NewsReaderWidget.LIST_ITEM_CLICK_CATEGORY_ID, -1));

        setting(R.string.widget_open_news_key, "browser");
        home.clickRow(1);
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://lviv-herald.example/news/1011", open.getDataString());

        setting(R.string.widget_open_news_key, "app");
        home.clickRow(0);
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsTickerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1001, open.getLongExtra(NewsReaderWidget.LIST_ITEM_CLICK_ITEM_ID, -1));
    }

    @Test
    public void themeAndAlphaChooseTheWidgetsLayoutAndColours() {
        passFirstRun();
        Launcher home = new Launcher();
        home.waitForRows(POLITICS_1, POLITICS_2);
        assertEquals(R.layout.widget_layout, home.remoteViews().getLayoutId());
        assertEquals(Color.rgb(234, 234, 234), background(home.view()));
        assertEquals(Color.WHITE, background(home.view().findViewById(R.id.news_data)));
        assertEquals(Color.parseColor("#212121"), titleColour(home.rows().get(0)));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.widget_theme_key), R.style.CustomAppThemeDark)
                .putFloat(app.getString(R.string.widget_alpha_key), 0.5f).commit();
        app.sendBroadcast(new Intent(app, NewsReaderWidget.class).setAction(SettingsActivity.SETTINGS_UPDATED_ACTION));
        waitFor("the dark widget", () -> home.remoteViews().getLayoutId() == R.layout.widget_layout_dk);
        assertEquals(Color.argb(128, 27, 37, 41), background(home.view()));
        assertEquals(Color.argb(89, 48, 53, 54), background(home.view().findViewById(R.id.news_data)));
        assertEquals(Color.parseColor("#EEEEEE"), titleColour(home.rows().get(0)));
    }

    @Test
    public void imagesShowAlwaysNeverOrOnWifiOnly() {
        passFirstRun();
        Launcher home = new Launcher();
        home.waitForRows(POLITICS_1, POLITICS_2);
        assertEquals(View.VISIBLE, home.rows().get(0).findViewById(R.id.enclosure).getVisibility());

        setting(R.string.widget_image_loading_key, "never");
        assertEquals(View.GONE, home.rows().get(0).findViewById(R.id.enclosure).getVisibility());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        setting(R.string.widget_image_loading_key, "wifi_only");
        wifi.setWifiEnabled(false);
        assertEquals(View.GONE, home.rows().get(0).findViewById(R.id.enclosure).getVisibility());
        wifi.setWifiEnabled(true);
        assertEquals("on but joined to no network", View.GONE, home.rows().get(0).findViewById(R.id.enclosure).getVisibility());
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(7);
        shadowOf(wifi).setConnectionInfo(joined);
        assertEquals(View.VISIBLE, home.rows().get(0).findViewById(R.id.enclosure).getVisibility());
    }

    private void setting(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static int titleColour(View row) {
        return ((TextView) row.findViewById(R.id.title)).getCurrentTextColor();
    }

    /** The app's log of its requests to the news backend's byfeeds. */
    private static long newsRequests() {
        return ShadowLog.getLogsForTag("DownloadNewsTask").stream().filter(item -> item.msg.contains("byfeeds")).count();
    }

    private static String lastNewsRequest() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DownloadNewsTask");
        return logs.get(logs.size() - 1).msg;
    }

    private static boolean pageShows(View view, String html) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains(html);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (pageShows(((android.view.ViewGroup) view).getChildAt(i), html)) return true;
            }
        }
        return false;
    }
}
