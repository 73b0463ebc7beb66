/*
 * Shows and edits the home-screen widget's settings on two pages held by a ViewFlipper: a summary
 * page listing the current values, and a detail page whose container hosts one configuration
 * fragment at a time. onCreate applies the stored theme before super.onCreate, inflates both pages
 * and wires each summary row to open its fragment. It then fills the summary from the default
 * shared preferences and starts listening for preference changes. A change to font size, alpha,
 * opening mode or image loading refreshes the matching summary block, while a theme change sets a
 * static flag and recreates the activity, which then reopens the theme fragment. Pressing back on
 * the summary page broadcasts SETTINGS_UPDATED_ACTION to the widget provider.
 */
package net.velneno.uanews.widget.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.utils.TextViewUpdater;
import net.velneno.uanews.widget.NewsReaderWidget;
import net.velneno.uanews.widget.data.WidgetDataHolder;
import net.velneno.uanews.widget.settings.fragments.WidgetAlphaConfigurationFragment;
import net.velneno.uanews.widget.settings.fragments.WidgetFontSizeConfigurationFragment;
import net.velneno.uanews.widget.settings.fragments.WidgetImagesConfigurationFragment;
import net.velneno.uanews.widget.settings.fragments.WidgetOpenNewsConfigurationFragment;
import net.velneno.uanews.widget.settings.fragments.WidgetThemeConfigurationFragment;
import net.velneno.uanews.widget.settings.thesaurus.OpenNewsThesaurus;

public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Action of the explicit broadcast that updateAppWidgets sends to NewsReaderWidget when the
     * user leaves the summary page.
     */
    public static final String SETTINGS_UPDATED_ACTION = "net.velneno.uanews.widget.SETTINGS_UPDATED";

    private SharedPreferences m_Prefs = null;
    /**
     * Child indices in m_Flipper; initFlipper adds the pages in this order, so these values must
     * match its addView calls.
     */
    private static final int GENERAL_VIEW = 0;
    private static final int EXTEND_VIEW = 1;

    private ViewFlipper m_Flipper;
    private View m_GeneralView;
    private View m_ExtendConfigView;
    /**
     * Static so it survives recreate(): onSharedPreferenceChanged sets it when the theme changes,
     * and the next onCreate reads and clears it to reopen the theme fragment.
     */
    private static boolean needSwitchToTheme = false;
    /**
     * Style resource id of the stored widget theme, which initActivityTheme limits to AppTheme or
     * CustomAppThemeDark.
     */
    private int currentTheme;

    private OpenNewsThesaurus openNewsThesaurus = null;
    private ImageLoadingConfigThesaurus imageThesaurus = null;

    /**
     * Request code for the app-wide settings activity; onActivityResult checks it to detect a
     * language change made there.
     */
    private static int GENERAL_SETTINGS = 17;
    /**
     * Language read when the activity is created; onActivityResult compares it with the stored
     * value after the app settings return.
     */
    private static String language;

    /**
     * Builds the lookup tables that map stored preference values to display names, and records the
     * current language, falling back to default_lang_value when none is stored.
     */
    private void initializeLanguage() {
        openNewsThesaurus = new OpenNewsThesaurus(this);
        imageThesaurus = new ImageLoadingConfigThesaurus(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String def = getString(R.string.default_lang_value);
        language = preferences.getString(getString(R.string.language_key), def);
    }

    private void initializeActionBar() {
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle(R.string.widget_settings_caption);
            ab.setSubtitle(getString(R.string.action_settings));
        }
    }

    private void initializeGuiBlock() {
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.gui_group), getString(R.string.gui));

        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.font_caption), getString(R.string.widget_font_size));
        // Falls back to the global text size when no widget font size is stored; the value is
        // shown rounded, so 14.6 displays as 15.
        float fontSize = m_Prefs.getFloat(getString(R.string.widget_normal_font_size_key), GeneralTextView.getGlobalTextSize());
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.font_value), String.valueOf(Math.round(fontSize)));

        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.theme_caption), getString(R.string.settings_theme));

        // Theme names and style ids are parallel arrays. The label is set only when both arrays
        // have the same length and a style id equals currentTheme; otherwise the theme value keeps
        // its previous text.
        String[] themes = getResources().getStringArray(R.array.widget_themes);
        TypedArray resourceIds = getResources().obtainTypedArray(R.array.widget_theme_values);

        if (themes.length == resourceIds.length()) {
            for (int i = 0; i < themes.length; i++) {
                if (currentTheme == resourceIds.getResourceId(i, R.style.AppTheme)) {
                    TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.theme_value), themes[i]);
                    break;
                }
            }
        }

        // A TypedArray must be recycled after use; this runs whether or not a matching theme was
        // found.
        resourceIds.recycle();

        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.alpha_caption), getString(R.string.widget_alpha));
        // Alpha is stored as a fraction with a default of 0, so a stored 0.35 is shown as 35%.
        float alpha = m_Prefs.getFloat(getString(R.string.widget_alpha_key), .0f);
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.alpha_value), "" + Math.round(alpha * 100) + "%");

    }

    private void initializeDataBlock() {
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.data_group), getString(R.string.data));

        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.opening_caption), getString(R.string.widget_open_news));

        // The stored opening mode is mapped to its short name; if the table has no item for it,
        // the value text is left unchanged.
        String storedValue = m_Prefs.getString(
                getString(R.string.widget_open_news_key),
                getString(R.string.widget_open_news_default_value));

        if (openNewsThesaurus != null) {
            OpenNewsThesaurus.Item item = openNewsThesaurus.getOpenNewsValues(storedValue);
            if (item != null)
                TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.opening_value), item.shortName);
        }

        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.load_images), getString(R.string.load_images));

        // The stored image-loading mode is shown by its short name from the image thesaurus,
        // looked up the same way.
        if (imageThesaurus != null) {
            storedValue = m_Prefs.getString(
                    getString(R.string.widget_image_loading_key),
                    getString(R.string.widget_image_loading_def_value));

            ImageLoadingConfigThesaurus.Item item = imageThesaurus.getImageLoadingValues(storedValue);

            TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.load_images_value), item.shortName);
        }
    }

    private void initializeGeneralBlock() {
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.general_group), getString(R.string.widget_general));
        TextViewUpdater.updateGeneralTextView(m_GeneralView.findViewById(R.id.app_caption), getString(R.string.widget_general_caption));
    }

    /**
     * Needs m_GeneralView from initFlipper and m_Prefs from initActivityTheme, so it can run only
     * after both.
     */
    private void initPreferences() {
        initializeActionBar();
        initializeGuiBlock();
        initializeDataBlock();
        initializeGeneralBlock();
    }

    /**
     * Reads the stored widget theme. Any value other than the two known styles, including the -1
     * default, becomes AppTheme. The NoActionBar variant is applied because onCreate installs its
     * own Toolbar as the action bar.
     */
    private void initActivityTheme() {
        Context context = getApplicationContext();

        m_Prefs = PreferenceManager.getDefaultSharedPreferences(context);
        currentTheme = m_Prefs.getInt(getString(R.string.widget_theme_key), -1);

        if (currentTheme != R.style.AppTheme && currentTheme != R.style.CustomAppThemeDark)
            currentTheme = R.style.AppTheme;

        if (currentTheme != R.style.CustomAppThemeDark)
            setTheme(R.style.AppTheme_NoActionBar);
        else
            setTheme(R.style.CustomAppThemeDark_NoActionBar);
    }

    /**
     * Pops only the top back-stack entry, synchronously, so the previously opened fragment is gone
     * before the next one is added to the same container.
     */
    private void clearFragmentManager() {
        final int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (entryCount > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Slides the detail page in from the right; onBackPressed uses the mirrored animations to
     * return.
     */
    private void displayExtend() {
        m_Flipper.setInAnimation(this, R.anim.flipper_in_right);
        m_Flipper.setOutAnimation(this, R.anim.flipper_out_left);

        m_Flipper.setDisplayedChild(EXTEND_VIEW);
    }

    private void setupGuiBlock() {
        // Each row handler follows the same order: show the container, drop the previous fragment,
        // add the new one on the back stack, then flip to the detail page.
        m_GeneralView.findViewById(R.id.font).setOnClickListener(v -> {
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("FontConfigurationFragment")
                    .add(R.id.container, new WidgetFontSizeConfigurationFragment())
                    .commit();

            displayExtend();
        });

        m_GeneralView.findViewById(R.id.theme).setOnClickListener(v -> {
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("ThemeConfigurationFragment")
                    .add(R.id.container, new WidgetThemeConfigurationFragment())
                    .commit();

            displayExtend();
        });

        m_GeneralView.findViewById(R.id.alpha).setOnClickListener(v -> {
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("ThemeConfigurationFragment")
                    .add(R.id.container, new WidgetAlphaConfigurationFragment())
                    .commit();

            displayExtend();
        });
    }

    private void setupDataBlock() {
        m_GeneralView.findViewById(R.id.opening).setOnClickListener(v -> {
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("CachingConfigurationFragment")
                    .add(R.id.container, new WidgetOpenNewsConfigurationFragment())
                    .commit();

            displayExtend();
        });

        m_GeneralView.findViewById(R.id.images).setOnClickListener(v -> {
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("ImageLoadFragment")
                    .add(R.id.container, new WidgetImagesConfigurationFragment())
                    .commit();

            displayExtend();
        });
    }

    private void setupGeneralBlock() {
        m_GeneralView.findViewById(R.id.app).setOnClickListener(v -> {
            // Opens the app-wide settings activity with SETTINGS_EXTEND_ACTION; its result comes
            // back to onActivityResult under GENERAL_SETTINGS.
            final Intent intent = new Intent(SettingsActivity.this, net.velneno.uanews.gui.activities.settings.SettingsActivity.class);
            intent.setAction(NewsReaderWidget.SETTINGS_EXTEND_ACTION);

            startActivityForResult(intent, GENERAL_SETTINGS);
        });
    }

    private void initFlipper() {
        m_Flipper = findViewById(R.id.flipper);

        // Both pages are inflated without being attached to the decor view, so the flipper becomes
        // their parent and the root only supplies layout parameters.
        m_GeneralView = LayoutInflater
                .from(SettingsActivity.this)
                .inflate(
                        R.layout.activity_widget_settings_general_fragment,
                        (ViewGroup) getWindow().getDecorView().getRootView(),
                        false);
        m_ExtendConfigView = LayoutInflater
                .from(SettingsActivity.this)
                .inflate(
                        R.layout.activity_settings_extend_layout,
                        (ViewGroup) getWindow().getDecorView().getRootView(),
                        false);

        m_Flipper.addView(m_GeneralView, GENERAL_VIEW);
        m_Flipper.addView(m_ExtendConfigView, EXTEND_VIEW);

        m_Flipper.setDisplayedChild(GENERAL_VIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or it does not apply
        // to this activity's views.
        initActivityTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        initializeLanguage();
        // Removes a fragment that saved state may have restored onto the back stack, before any
        // row can add a new one.
        clearFragmentManager();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        initFlipper();

        setupGuiBlock();
        setupDataBlock();
        setupGeneralBlock();

        // Runs after initFlipper, which creates the views that the summary fills.
        initPreferences();

        // Registered only after the summary is filled, so change callbacks always find the page
        // views built.
        m_Prefs.registerOnSharedPreferenceChangeListener(this);

        // After a theme-triggered recreate, the new instance reopens the theme fragment so the
        // user stays on the page where the theme was chosen; here the flip happens without
        // animation.
        if (needSwitchToTheme)
        {
            needSwitchToTheme = false;
            m_ExtendConfigView.findViewById(R.id.container).setVisibility(View.VISIBLE);

            clearFragmentManager();

            getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("ThemeConfigurationFragment")
                    .add(R.id.container, new WidgetThemeConfigurationFragment())
                    .commit();

            m_Flipper.setDisplayedChild(EXTEND_VIEW);
        }

    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate. A destroyed instance, such as one replaced by recreate(), must
        // get no more callbacks.
        m_Prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Sends an explicit broadcast to NewsReaderWidget. Its data is set to the intent's own URI
     * form, which is built from its component and action.
     */
    private void updateAppWidgets() {
        Intent intent = new Intent(this, NewsReaderWidget.class);
        intent.setAction(SETTINGS_UPDATED_ACTION);

        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        sendBroadcast(intent);
    }

    /**
     * Clears the cached widget data, then starts the news ticker configuration with
     * LANG_CHANGE_FROM_WIDGET under request code 18; onActivityResult here acts only on
     * GENERAL_SETTINGS.
     */
    private void onLanguageChanged() {
        WidgetDataHolder.getInstance().clear();

        Intent intent = new Intent(this, NewsTickerConfigurationActivity.class);
        intent.setAction(NewsTickerConfigurationActivity.LANG_CHANGE_FROM_WIDGET);
        intent.setFlags(0);

        startActivityForResult(intent, 18);
    }

    @Override
    public void onBackPressed() {
        // From the detail page, back only flips to the summary with left-to-right animations; the
        // fragment stays until the next row click pops it.
        if (m_Flipper.getDisplayedChild() == EXTEND_VIEW) {
            m_Flipper.setInAnimation(this, R.anim.flipper_in_left);
            m_Flipper.setOutAnimation(this, R.anim.flipper_out_right);

            m_Flipper.setDisplayedChild(GENERAL_VIEW);
        } else {
            // notify the widget about the updated settings
            updateAppWidgets();
            System.exit(0);

            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch rebuilds only its own summary block; font size and alpha keys are matched
        // ignoring case, the data keys exactly.
        if (key.equalsIgnoreCase(getString(R.string.widget_normal_font_size_key))
                || key.equalsIgnoreCase(getString(R.string.widget_alpha_key))) {
            initializeGuiBlock();
        }

        if (key.equals(getString(R.string.widget_open_news_key))
                || key.equals(getString(R.string.widget_image_loading_key))) {
            initializeDataBlock();
        }

        if (key.equals(getString(R.string.widget_theme_key))) {
            needSwitchToTheme = true;
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        // Only a successful return from the app settings is checked. If the stored language now
        // differs from the one recorded at creation, cached widget data is cleared, the ticker
        // configuration is started, and the activity is recreated, which reads the new language
        // again.
        if (requestCode == GENERAL_SETTINGS && resultCode == RESULT_OK)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String def = getString(R.string.default_lang_value);
            String lang = preferences.getString(getString(R.string.language_key), def);

            if (!language.equals(lang))
            {
                onLanguageChanged();
                recreate();
            }
        }
    }
}
