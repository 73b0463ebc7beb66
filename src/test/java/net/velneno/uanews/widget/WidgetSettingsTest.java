/*
 * Tests the widget's settings screen, reached by tapping the settings button of a widget that
 * Launcher places on the home screen. openSettings builds the settings activity from the intent
 * that tap starts, openPage opens one page, and slide sets a slider page as a finished drag would.
 * Choices land in the default shared preferences at once, and a theme change recreates the screen
 * at the theme page. The widget is redrawn only after leave, which presses back on the first page
 * and stops the process exit that follows.
 */
package net.velneno.uanews.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.widget.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The widget's settings screen, opened from the widget's settings button. */
public class WidgetSettingsTest extends AppTest {

    @Test
    public void choicesAreStoredAndReachTheWidgetWhenLeaving() {
        Activity main = passFirstRun();
        Launcher home = new Launcher();
        ActivityController<SettingsActivity> screen = openSettings(main, home);
        Activity settings = screen.get();
        assertTrue(screenText(settings).contains("Text size\n16\nTheme\nLight\nBackground transparency\n0%\n"));
        assertTrue(screenText(settings).contains("Open news\nIn the app\nImages\nAlways\n"));

        openPage(settings, R.id.alpha);
        // The transparency page counts progress in percent, so 40 shows as 40% and is stored as
        // 0.4.
        slide(settings, 40);
        settings.onBackPressed();
        openPage(settings, R.id.font);
        // Text size progress counts from 14, so 4 selects 18, which the list then shows.
        slide(settings, 4);
        settings.onBackPressed();
        openPage(settings, R.id.opening);
        clickText(settings, "In the browser");
        settings.onBackPressed();
        openPage(settings, R.id.images);
        clickText(settings, "Never load images");
        settings.onBackPressed();
        assertTrue(screenText(settings).contains("Text size\n18\nTheme\nLight\nBackground transparency\n40%\n"));
        assertTrue(screenText(settings).contains("Open news\nIn the browser\nImages\nNever\n"));

        // the app's own settings are one tap away
        clickText(settings, "App settings");
        // The app's settings activity shares its simple name with the widget's, so the fully
        // qualified name is used.
        assertEquals(net.velneno.uanews.gui.activities.settings.SettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // a theme takes effect at once: the screen comes back dark, at the theme page
        openPage(settings, R.id.theme);
        clickText(settings, "Dark");
        // The theme change recreated the activity. The controller's get returns the new instance,
        // already showing the theme page.
        Activity dark = screen.get();
        assertTrue(screenText(dark).contains("Light\nDark\n"));
        dark.onBackPressed();
        assertTrue(screenText(dark).contains("Theme\nDark\n"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(0.4f, prefs.getFloat(app.getString(R.string.widget_alpha_key), 0), 0.001f);
        assertEquals(18f, prefs.getFloat(app.getString(R.string.widget_normal_font_size_key), 0), 0.001f);
        assertEquals(R.style.CustomAppThemeDark, prefs.getInt(app.getString(R.string.widget_theme_key), 0));
        assertEquals("browser", prefs.getString(app.getString(R.string.widget_open_news_key), null));
        assertEquals("never", prefs.getString(app.getString(R.string.widget_image_loading_key), null));
        // The preferences already hold every choice, yet the widget keeps its light layout: it is
        // redrawn only after leaving.
        assertEquals(R.layout.widget_layout, home.remoteViews().getLayoutId());

        leave(dark);
        waitFor("the widget redrawn dark", () -> home.remoteViews().getLayoutId() == R.layout.widget_layout_dk);
        // Alpha 153 is 60% of 255, the opacity left by 40% transparency.
        assertEquals(Color.argb(153, 27, 37, 41), ((ColorDrawable) home.view().getBackground()).getColor());
        // Row 1 must use the chosen size 18 for its title and 14 for its publisher line, with the
        // image view gone since images are never loaded.
        View row = home.rows().get(1);
        assertEquals(sp(18), ((TextView) row.findViewById(R.id.title)).getTextSize(), 0.01f);
        assertEquals(sp(14), ((TextView) row.findViewById(R.id.feed)).getTextSize(), 0.01f);
        assertEquals(View.GONE, row.findViewById(R.id.enclosure).getVisibility());
        home.clickRow(1);
        // With news set to open in the browser, a row tap starts a view intent for the article's
        // address rather than an app screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://lviv-herald.example/news/1011", open.getDataString());
    }

    @Test
    public void theSmallTextFollowsTheChosenSize() {
        Activity settings = openSettings(passFirstRun(), new Launcher()).get();
        openPage(settings, R.id.font);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Pairs of text size and small size. Slider progress is size minus 14, and the small size
        // sits 3 to 5 below: 22 gives 17 and 16 gives 13.
        int[][] normalAndSmall = {{22, 17}, {21, 16}, {20, 16}, {17, 13}, {16, 13}, {14, 11}};
        for (int[] sizes : normalAndSmall) {
            slide(settings, sizes[0] - 14);
            assertEquals(sizes[0], prefs.getFloat(app.getString(R.string.widget_normal_font_size_key), 0), 0.001f);
            assertEquals("small text for " + sizes[0], sizes[1], prefs.getFloat(app.getString(R.string.widget_small_font_size_key), 0), 0.001f);
        }
    }

    @Test
    public void aSecondThemeChangeComesBackAtTheThemePage() {
        ActivityController<SettingsActivity> screen = openSettings(passFirstRun(), new Launcher());
        openPage(screen.get(), R.id.theme);
        clickText(screen.get(), "Dark");
        // Dark recreates the screen at the theme page. Light, clicked on that new instance,
        // recreates it again, and it must still open at the theme page, not the list.
        clickText(screen.get(), "Light");
        Activity light = screen.get();
        assertTrue(screenText(light).contains("Light\nDark\n"));
        light.onBackPressed();
        assertTrue(screenText(light).contains("Theme\nLight\n"));
    }

    private ActivityController<SettingsActivity> openSettings(Activity main, Launcher home) {
        home.click(R.id.settings);
        // The tap goes through the widget's intent, so the test waits until the main activity's
        // shadow records the settings start.
        waitFor("the settings to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        // setup runs create, start and resume with the recorded intent. The controller is returned
        // so tests can reach instances that a recreate makes.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static void openPage(Activity settings, int row) {
        settings.findViewById(row).performClick();
        // Idles the main looper so any work the click queued has run before the page's views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the page's slider to the value and lets go. */
    private static void slide(Activity settings, int progress) {
        // Searched inside the container, the slider found belongs to the page now shown.
        SeekBar slider = settings.findViewById(R.id.container).findViewById(R.id.slider);
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    /**
     * Back from the settings' first page: it tells the widget and ends the process (System.exit),
     * which the test JVM refuses here; the broadcast then reaches the widget as in a new process.
     */
    private static void leave(Activity settings) {
        SecurityManager before = System.getSecurityManager();
        // checkExit throws, while both checkPermission overrides allow everything, so the rest of
        // back's work runs normally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }
        });
        try {
            // Back on the first page tells the widget and then exits. The exit throws
            // SecurityException, which is caught below.
            settings.onBackPressed();
            // Reached only when back returns without trying to exit.
            fail("the settings did not end the process");
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            // The earlier security manager comes back even when fail throws, so later tests run
            // without the exit block.
            System.setSecurityManager(before);
        }
    }
}
