/*
 * Starts the settings, about and news ticker configuration screens from a BaseActivity, each with
 * a fade-in and fade-out transition.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import android.content.Intent;

import androidx.annotation.NonNull;

import net.velneno.uanews.gui.activities.about.AboutActivity;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.activities.settings.SettingsActivity;

public class StartActivityHelper {
    /**
     * Request codes for startActivityForResult, so the calling activity can tell which screen
     * returned a result; the about screen is started without one.
     */
    public static final int SETTINGS = 11;
    public static final int NEWS_TICKER_CONFIGURATION = 10;

    public static void startSettingsActivity(@NonNull BaseActivity context) {
        context.startActivityForResult(new Intent(context, SettingsActivity.class), SETTINGS);
        // This must follow the start call, because overridePendingTransition applies to the
        // transition just requested.
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void startAboutActivity(@NonNull BaseActivity context) {
        context.startActivity(new Intent(context, AboutActivity.class));
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * startMode is passed to the configuration screen as a boolean extra, and its result comes
     * back under NEWS_TICKER_CONFIGURATION.
     */
    public static void startTickerConfigurationActivity(@NonNull BaseActivity context, boolean startMode) {
        Intent intent = new Intent(context, NewsTickerConfigurationActivity.class);
        // The flag is stored under this key, and a reader must use exactly the same
        // string.
        intent.putExtra(NewsTickerConfigurationActivity.START_MODE_KEY, startMode);
        context.startActivityForResult(intent, NEWS_TICKER_CONFIGURATION);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
