/*
 * Caches display preferences from the default SharedPreferences in static fields and pushes text
 * sizes and a typeface into the GeneralTextView and SmallTextView globals. getInstance loads
 * everything through init only while isInit still sees an unset sentinel, and that first load also
 * initializes DataHolder. After that, languageChanged and needRecreate reread the stored values
 * and each reports a change once, updating the cache as it does. The category-list flag is derived
 * from the start list and can be toggled by switchMainMode and returnMainMode.
 */
package net.velneno.uanews.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;

import org.jetbrains.annotations.Contract;

public class PreferencesHolder {
    /**
     * All state is static, so this single eager instance only gives callers a handle returned by
     * init.
     */
    private final static PreferencesHolder instance = new PreferencesHolder();

    /**
     * The -1 and null values are the sentinels isInit checks to tell that nothing has been loaded
     * yet.
     */
    private static int currentTheme = -1;
    private static String currentFont;
    private static float normalTextSize = -1f;
    private static float smallTextSize = -1f;
    private static String showImages;
    private static boolean showCatsList = true;
    private static String startList;
    private static String language = "by";

    private PreferencesHolder() {
    }

    @Contract(pure = true)
    public static PreferencesHolder getInstance(@NonNull Context context) {
        // The context is only read when init still has to load. Once loaded, later calls return
        // the instance without touching preferences.
        return instance.init(context);
    }

    @Contract("_ -> this")
    private PreferencesHolder init(@NonNull Context context) {
        if (!isInit()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            currentTheme = storedTheme(context, prefs);
            // With no stored path the empty default goes to createFromAsset, which throws a
            // RuntimeException for an asset it can't open, so the catch handles it.
            currentFont = prefs.getString(context.getString(R.string.font_path_key), "");
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), currentFont);
            } catch (RuntimeException ignore) {
                // The bundled Roboto path is written back so later loads find it. currentFont
                // keeps the earlier value, so the next needRecreate sees the rewritten path as a
                // change.
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");
                    prefs.edit().putString(context.getString(R.string.font_path_key), "fonts/roboto/Roboto-Regular.ttf").apply();
                } catch (RuntimeException ignore1) {
                    // Last resort: the system sans-serif, with the stored path left unchanged.
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                }
            }
            // The defaults are the view classes' current globals, so a missing preference leaves
            // those sizes as they are.
            normalTextSize = prefs.getFloat(context.getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize());
            smallTextSize = prefs.getFloat(context.getString(R.string.small_text_size_key), SmallTextView.getGlobalTextSize());
            GeneralTextView.setGlobalSize(normalTextSize);
            SmallTextView.setGlobalSize(smallTextSize);
            SmallTextView.setGlobalTypeface(typeface);
            GeneralTextView.setGlobalTypeface(typeface);
            showImages = prefs.getString(context.getString(R.string.prefs_image_loading_value), context.getString(R.string.prefs_image_loading_def_value));
            startList = prefs.getString(context.getString(R.string.ticker_key), context.getString(R.string.ticker_default_value));
            // Guards a null read so the equals below can't throw.
            if (startList == null) {
                startList = context.getString(R.string.ticker_default_value);
            }
            // The category list shows only when the start list equals the default ticker value.
            showCatsList = startList.equals(context.getString(R.string.ticker_default_value));
            // Language is not part of isInit; languageChanged compares later reads against this
            // value.
            language = prefs.getString(context.getString(R.string.language_key), context.getString(R.string.default_lang_value));

            DataHolder.getInstance().init(context);
        }
        return this;
    }

    /**
     * The stored theme. Any stored theme other than the four known styles falls back to AppTheme.
     */
    private static int storedTheme(@NonNull Context context, @NonNull SharedPreferences prefs) {
        int theme = prefs.getInt(context.getString(R.string.theme_key), R.style.AppTheme);
        if (theme != R.style.AppTheme && theme != R.style.CustomAppThemeDark
                && theme != R.style.CustomAppThemeDarkGreen && theme != R.style.CustomAppThemeDarkRed) {
            return R.style.AppTheme;
        }
        return theme;
    }

    @Contract(pure = true)
    private static boolean isInit() {
        // startList and language are not checked. A stored size of exactly -1f would keep this
        // false, so init would rerun on every getInstance.
        return currentTheme != -1 && currentFont != null && normalTextSize != -1f
                && smallTextSize != -1f && showImages != null;
    }

    /**
     * Returns false before init. Because the new value is cached, one change to the stored
     * language reports true only once.
     */
    public static boolean languageChanged(@NonNull Context context) {
        if (isInit()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String newLang = prefs.getString(context.getString(R.string.language_key), context.getString(R.string.default_lang_value));
            if (newLang != null && !language.equals(newLang)) {
                language = newLang;
                return true;
            }
        }
        return false;
    }

    /**
     * Always refreshes showImages and showCatsList after init, even when it returns false. Text
     * sizes are compared with the view classes' current globals, not with preferences. As in
     * init, a stored theme other than the four known styles counts as AppTheme.
     */
    public static boolean needRecreate(@NonNull Context context) {
        if (isInit()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int newTheme = storedTheme(context, prefs);
            String newFont = prefs.getString(context.getString(R.string.font_path_key), "");
            showImages = prefs.getString(context.getString(R.string.prefs_image_loading_value), context.getString(R.string.prefs_image_loading_def_value));
            String start = prefs.getString(context.getString(R.string.ticker_key), context.getString(R.string.ticker_default_value));
            if (start == null) {
                start = context.getString(R.string.ticker_default_value);
            }
            showCatsList = start.equals(context.getString(R.string.ticker_default_value));
            // Example: init cached 16f and the GeneralTextView global was later set to 18f, so
            // this returns true. The cache becomes 18f, and the next call returns false. Language
            // is not compared here.
            if (currentTheme != newTheme || !currentFont.equals(newFont)
                    || normalTextSize != GeneralTextView.getGlobalTextSize()
                    || smallTextSize != SmallTextView.getGlobalTextSize()) {
                currentTheme = newTheme;
                currentFont = newFont;
                normalTextSize = GeneralTextView.getGlobalTextSize();
                smallTextSize = SmallTextView.getGlobalTextSize();
                return true;
            }
        }
        return false;
    }

    public int getCurrentTheme() {
        return currentTheme;
    }

    @Contract(pure = true)
    public static boolean needShowImages() {
        // A null value, meaning not loaded, counts as showing images; only the exact string
        // "never" hides them.
        return showImages == null || !showImages.equals("never");
    }

    public static void switchMainMode() {
        showCatsList = false;
    }

    public static void returnMainMode(Context ctx) {
        // Before init startList is null, which counts as the default, so the category list is
        // shown.
        showCatsList = startList == null || startList.equals(ctx.getString(R.string.ticker_default_value));
    }

    @Contract(pure = true)
    public static boolean showCatsList() {
        return showCatsList;
    }
}
