package net.velneno.uanews.gui.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

import net.velneno.uanews.R;

/**
 * Applies the language stored under language_key (default default_lang_value) to contexts.
 */
public final class LanguageManager {

    /**
     * Returns a context whose resources use the stored language.
     */
    public static Context setLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.language_key), context.getString(R.string.default_lang_value));
        return updateResources(context, language);
    }

    /**
     * Stores the chosen language and applies it to the application and the given context.
     */
    public static Context setNewLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.language_key), language).apply();
        updateResources(context.getApplicationContext(), language);
        return updateResources(context, language);
    }

    /**
     * The locale the context's resources use.
     */
    public static Locale get(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Also updated in place, for callers that keep using the context they passed.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
