/*
 * Builds the general settings screen from the default shared preferences. It fills the caption and
 * current-value rows for language, font, theme, ticker, cleaning, caching and image loading. Each
 * row is wired to open a detail fragment through SettingsActivity. onViewCreated must run
 * initPreferences before initTheme and the init blocks, since they all read the preferences field.
 * Detail fragments are created on first click and reused afterwards. Toggling the cleaning switch
 * saves the new state and rebuilds the data block so the value row follows it.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.SettingsActivity;
import net.velneno.uanews.gui.activities.settings.thesaurus.CachingThesaurus;
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;
import net.velneno.uanews.gui.activities.settings.thesaurus.TickerThesaurus;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.utils.TextViewUpdater;

import org.jetbrains.annotations.NotNull;

public class GeneralSettingsFragment extends Fragment {

    /**
     * Stays null until initPreferences runs; every read in this class goes through it.
     */
    private SharedPreferences preferences = null;
    /**
     * The thesauri map a stored preference string to a display item. They are built in
     * initThesaurus before initGui, so the null checks below only matter if that order changes.
     */
    private CachingThesaurus cachingThesaurus = null;
    private ImageLoadingConfigThesaurus imageThesaurus = null;
    private TickerThesaurus tickerThesaurus = null;

    /**
     * Style resource id of the saved theme, narrowed by initTheme to one of the four known styles.
     */
    private int currentTheme;

    /**
     * Detail fragments are kept after first use, so repeated clicks on a row display the same
     * instance.
     */
    private CachingConfigurationFragment cachingConfigurationFragment = null;
    private FontConfigurationFragment fontConfigurationFragment = null;
    private CleaningConfigurationFragment cleaningConfigurationFragment = null;
    private ImageLoadingConfigurationFragment imageLoadingConfigurationFragment = null;
    private LanguageConfigurationFragment languageConfigurationFragment = null;
    private ThemeConfigurationFragment themeConfigurationFragment = null;
    private TickerConfigurationFragment tickerConfigurationFragment = null;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_general_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initTheme and both GUI blocks dereference preferences, which
        // initPreferences sets.
        initPreferences(view);
        initTheme();
        initThesaurus(view);

        initGui(view);
    }

    private void initGui(@NotNull View view) {
        initializeGuiBlock(view);
        initializeDataBlock(view);
    }

    private void initializeGuiBlock(@NotNull View view) {
        // Falls back to the default language value again if the stored string comes back null, so
        // lang.equals below cannot throw.
        String lang = preferences.getString(getString(R.string.language_key), getString(R.string.default_lang_value));
        if (lang == null) lang = getString(R.string.default_lang_value);

        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.gui_group), getString(R.string.gui));

        //language section beg
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.language_caption), getString(R.string.settings_language));

        String[] languages = getResources().getStringArray(R.array.languages);
        // Array order is assumed: the default language value shows languages[1], and any other
        // value shows languages[0]. For example, if lang equals default_lang_value, the row reads
        // languages[1].
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.language_value),
                lang.equals(getString(R.string.default_lang_value)) ? languages[1] : languages[0]);
        //language section end

        //font section start
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.font_caption), getString(R.string.settings_font_typeface));

        final String font = preferences.getString(getString(R.string.font_key), getString(R.string.font_default));
        // The size falls back to the global text size when nothing is stored. It is rounded for
        // display, so a font "serif" at 15.6 shows as "SERIF, 16".
        final float fontSize = preferences.getFloat(getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize());

        TextViewUpdater.updateGeneralTextView(
                view.findViewById(R.id.font_value),
                (font == null ? getString(R.string.font_default) : font).toUpperCase() +
                        ", " + Math.round(fontSize));
        //font section end

        //theme section start
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.theme_caption), getString(R.string.settings_theme));

        String[] themesNames = getResources().getStringArray(R.array.themes);
        TypedArray themes = getResources().obtainTypedArray(R.array.theme_values);

        // Runs only when the names and values arrays have equal length; otherwise the theme value
        // row is left unset. The loop labels the row with the first entry whose style id equals
        // currentTheme.
        if (themesNames.length == themes.length())
            for (int i = 0; i < themesNames.length; i++)
                if (currentTheme == themes.getResourceId(i, R.style.AppTheme)) {
                    TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.theme_value), themesNames[i]);
                    break;
                }

        // A TypedArray must be recycled after use and not read afterwards; recycling here is safe
        // because the matching loop has finished.
        themes.recycle();
        //theme section end


        //ticker section start
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.ticker_caption), getString(R.string.settings_ticker));

        String preference = preferences.getString(
                getString(R.string.ticker_key),
                getString(R.string.ticker_default_value));

        if (tickerThesaurus != null) {
            // A null item leaves the ticker value row unchanged.
            TickerThesaurus.Item item = tickerThesaurus.getTickerValues(preference);
            if (item != null)
                TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.ticker_value), item.fullName);
        }
        //ticker section end

        //clicks to items
        view.
                findViewById(R.id.language).
                setOnClickListener(v -> switchToLanguage());

        // Each row click opens its detail fragment through the matching switchTo method.
        view.
                findViewById(R.id.font).
                setOnClickListener(v -> switchToFont());

        view.
                findViewById(R.id.theme).
                setOnClickListener(v -> switchToTheme());

        view.
                findViewById(R.id.ticker).
                setOnClickListener(v -> switchToTicker());
    }

    /**
     * Runs once from initGui and again on each cleaning switch change. Each run rewrites the texts
     * and re-registers every listener on the same views.
     */
    private void initializeDataBlock(@NotNull View view) {
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.data_group), getString(R.string.data));

        //cleaning section start
        boolean isByMonthTypeSelected = preferences.getBoolean(getString(R.string.by_time_period_selected_key), true);
        ((SwitchCompat) view.findViewById(R.id.cleaning_check)).setChecked(isByMonthTypeSelected);

        // Only the by-time-period mode has a value to show. When it is off, the row is made
        // INVISIBLE rather than GONE, so it keeps its layout space.
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.cleaning_caption), getString(R.string.settings_delete_oldest));

        if (isByMonthTypeSelected) {
            view.findViewById(R.id.cleaning_value).setVisibility(View.VISIBLE);

            // The period count defaults to the by_time_period_default integer resource when
            // nothing is stored.
            int pts = preferences.getInt(
                    getString(R.string.by_time_period_key),
                    getResources().getInteger(R.integer.by_time_period_default));

            // by_time_period_pts is a format string filled with the count. For example, with pts 3
            // the count 3 is substituted into it.
            TextViewUpdater.updateGeneralTextView(
                    view.findViewById(R.id.cleaning_value),
                    String.format(
                            getString(R.string.by_time_period_pts),
                            pts));

        } else view.findViewById(R.id.cleaning_value).setVisibility(View.INVISIBLE);
        //cleaning section end

        //caching section start
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.caching_caption), getString(R.string.caching_caption));

        if (cachingThesaurus != null) {
            // Resolves the stored caching value, or its default, to an item and shows its short
            // name.
            CachingThesaurus.Item item = cachingThesaurus.getCachingValues(
                    preferences.getString(getString(R.string.prefs_caching_value), getString(R.string.prefs_caching_default_value)));

            TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.caching_value), item.shortName);
        }
        //caching section end

        //loading images section start
        TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.load_images), getString(R.string.load_images));

        if (imageThesaurus != null) {
            // Resolves the stored image loading value, or its default, to an item and shows its
            // short name.
            ImageLoadingConfigThesaurus.Item item = imageThesaurus.getImageLoadingValues(
                    preferences.getString(getString(R.string.prefs_image_loading_value), getString(R.string.prefs_image_loading_def_value)));

            TextViewUpdater.updateGeneralTextView(view.findViewById(R.id.load_images_value), item.shortName);
        }
        //loading images section end

        ((SwitchCompat) view.findViewById(R.id.cleaning_check)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // rebuild below already reads the new flag.
            preferences.edit().putBoolean(getString(R.string.by_time_period_selected_key), isChecked).apply();

            initPreferences(view);
            // Shows or hides the cleaning value row for the new state.
            initializeDataBlock(view);
        });

        // These listeners are set again each time the data block is rebuilt, replacing the earlier
        // ones.
        view.
                findViewById(R.id.cleaning).
                setOnClickListener(v -> switchToCleaning());

        view.
                findViewById(R.id.load_images_view).
                setOnClickListener(v -> switchToImageLoading());

        view.
                findViewById(R.id.caching).
                setOnClickListener(v -> switchToCaching());
    }

    private void initPreferences(@NotNull View view) {
        // Uses the default shared preferences file for the view's context, the same store the
        // detail fragments write to.
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
    }

    private void initThesaurus(@NotNull View view) {
        // Each thesaurus is built from the view's context, so it is created per view rather than
        // shared.
        cachingThesaurus = new CachingThesaurus(view.getContext());
        imageThesaurus = new ImageLoadingConfigThesaurus(view.getContext());
        tickerThesaurus = new TickerThesaurus(view.getContext());
    }

    private void initTheme() {
        // Reads the saved style id, with AppTheme as the default when none is stored.
        currentTheme = preferences.getInt(getString(R.string.theme_key), R.style.AppTheme);

        // Any stored int that is not one of the four supported styles is treated as AppTheme, so
        // the theme row matching only ever looks for a known id.
        if (currentTheme != R.style.AppTheme &&
                currentTheme != R.style.CustomAppThemeDark &&
                currentTheme != R.style.CustomAppThemeDarkGreen &&
                currentTheme != R.style.CustomAppThemeDarkRed) currentTheme = R.style.AppTheme;
    }

    /**
     * Every switchTo method follows the same pattern: create its fragment on first use, then hand
     * it to displayFragment.
     */
    private void switchToLanguage() {
        if (languageConfigurationFragment == null)
            languageConfigurationFragment = new LanguageConfigurationFragment();

        displayFragment(languageConfigurationFragment);
    }

    private void switchToFont() {
        if (fontConfigurationFragment == null)
            fontConfigurationFragment = new FontConfigurationFragment();

        displayFragment(fontConfigurationFragment);
    }

    private void switchToTheme() {
        if (themeConfigurationFragment == null)
            themeConfigurationFragment = new ThemeConfigurationFragment();

        displayFragment(themeConfigurationFragment);
    }

    private void switchToCleaning() {
        if (cleaningConfigurationFragment == null)
            cleaningConfigurationFragment = new CleaningConfigurationFragment();

        displayFragment(cleaningConfigurationFragment);
    }

    private void switchToTicker() {
        if (tickerConfigurationFragment == null)
            tickerConfigurationFragment = new TickerConfigurationFragment();

        displayFragment(tickerConfigurationFragment);
    }

    private void switchToCaching() {
        if (cachingConfigurationFragment == null)
            cachingConfigurationFragment = new CachingConfigurationFragment();

        displayFragment(cachingConfigurationFragment);
    }

    private void switchToImageLoading() {
        if (imageLoadingConfigurationFragment == null)
            imageLoadingConfigurationFragment = new ImageLoadingConfigurationFragment();

        displayFragment(imageLoadingConfigurationFragment);
    }

    private void displayFragment(Fragment fragment) {
        // Does nothing while the fragment is detached. The cast requires the host activity to be a
        // SettingsActivity; any other host would throw ClassCastException.
        if (isAdded() && getActivity() != null)
            ((SettingsActivity) getActivity()).displayExtendFragment(fragment);
    }
}
