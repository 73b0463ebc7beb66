/*
 * Hosts the settings screen by swapping fragments in R.id.container between a general page and
 * extended pages such as theme or language configuration. The static mode records which page is
 * showing, so a back press on an extended page returns to the general one, and on the general page
 * finishes with a result Intent chosen by whether the launch Intent carried the widget's settings
 * action. While resumed, the activity listens for shared preference changes. Text size keys update
 * the global sizes of the custom text views. Theme or language changes set a static flag and
 * recreate the activity, so the new onCreate reopens the matching page without animation.
 */
package net.velneno.uanews.gui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.settings.fragments.GeneralSettingsFragment;
import net.velneno.uanews.gui.activities.settings.fragments.LanguageConfigurationFragment;
import net.velneno.uanews.gui.activities.settings.fragments.ThemeConfigurationFragment;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;
import net.velneno.uanews.widget.NewsReaderWidget;

public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Value of mode while the general fragment is in the container.
     */
    private static final int GENERAL_VIEW = 0;

    /**
     * Value of mode while any other fragment is in the container; onBackPressed treats this as "go
     * back to general".
     */
    private static final int EXTEND_VIEW = 1;

    /**
     * Static, so it outlives recreate(). It starts at 0 (GENERAL_VIEW), so the first
     * displayGeneral does a plain replace with no slide.
     */
    private static int mode;
    /**
     * Static because recreate() builds a new instance; onCreate reads each flag and clears it
     * before using it.
     */
    private static boolean needSwitchToTheme = false;
    private static boolean needSwitchToLanguage = false;

    private SharedPreferences preferences = null;

    private GeneralSettingsFragment generalFragment = null;

    private boolean startFromWidget = false;

    /**
     * Used only when reopening a page after recreate(), where a slide would look like navigation
     * the user did not make.
     */
    private void displayWithOutAnimation(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
        mode = EXTEND_VIEW;
    }

    /**
     * Public so the general fragment can open a sub-page; the page slides in from the right.
     */
    public void displayExtendFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.flipper_in_right, R.anim.flipper_out_left, R.anim.flipper_in_left, R.anim.flipper_out_right)
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
        mode = EXTEND_VIEW;
    }

    /**
     * Reuses one general fragment per instance. Coming back from an extended page it slides in
     * from the left, mirroring displayExtendFragment; otherwise it is a plain replace.
     */
    private void displayGeneral() {
        if (null == generalFragment) {
            generalFragment = new GeneralSettingsFragment();
        }
        if (mode != GENERAL_VIEW) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.flipper_in_left, R.anim.flipper_out_right, R.anim.flipper_in_right, R.anim.flipper_out_left)
                    .replace(R.id.container, generalFragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, generalFragment)
                    .commitAllowingStateLoss();
        }

        mode = GENERAL_VIEW;
    }

    private void initializeActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(getString(R.string.action_settings));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Must run before super.onCreate so the inflated views pick up the theme. It also sets
     * preferences, which onResume and onPause rely on.
     */
    private void initActivityTheme() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The stored value is a style resource id, and AppTheme is the default when nothing is
        // stored.
        int theme = preferences.getInt(getString(R.string.theme_key), R.style.AppTheme);

        boolean isThemeExists = theme == R.style.AppTheme
                || theme == R.style.CustomAppThemeDark
                || theme == R.style.CustomAppThemeDarkGreen
                || theme == R.style.CustomAppThemeDarkRed;

        // Any id outside the four known themes falls back to AppTheme, so the switch below always
        // gets one of its cases.
        if (!isThemeExists) {
            theme = R.style.AppTheme;
        }

        // Each theme maps to its NoActionBar variant because the layout supplies its own toolbar
        // (see initializeActionBar).
        switch (theme) {
            case R.style.AppTheme:
                setTheme(R.style.AppTheme_NoActionBar);
                break;
            case R.style.CustomAppThemeDark:
                setTheme(R.style.CustomAppThemeDark_NoActionBar);
                break;
            case R.style.CustomAppThemeDarkGreen:
                setTheme(R.style.CustomAppThemeDarkGreen_NoActionBar);
                break;
            case R.style.CustomAppThemeDarkRed:
                setTheme(R.style.CustomAppThemeDarkRed_NoActionBar);
                break;
            default:
                setTheme(R.style.AppTheme_NoActionBar);
                break;
        }
    }

    private void handleIntent() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getAction() != null) {
            // True only when the action equals the widget's settings action; any other action, or
            // none, means the activity was not started from the widget.
            this.startFromWidget = intent.getAction().equals(NewsReaderWidget.SETTINGS_EXTEND_ACTION);
        } else {
            this.startFromWidget = false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initActivityTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Runs on each create, so startFromWidget is set before any back press reads it.
        this.handleIntent();
        initializeActionBar();

        // Theme is checked first. If both flags were set, only the theme page opens now, and the
        // language flag stays set for the next create.
        if (needSwitchToTheme) {
            needSwitchToTheme = false;
            displayWithOutAnimation(new ThemeConfigurationFragment());
        } else if (needSwitchToLanguage) {
            needSwitchToLanguage = false;
            displayWithOutAnimation(new LanguageConfigurationFragment());
        } else if (savedInstanceState == null) {
            // A recreated activity keeps the page the fragment manager restored.
            displayGeneral();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so changes saved from other screens are not handled here.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back on a sub-page returns to the general page rather than leaving the activity.
        if (mode == EXTEND_VIEW) {
            displayGeneral();
        } else {
            // The result Intent names the widget's own settings activity when launched from the
            // widget, and the news ticker otherwise.
            setResult(Activity.RESULT_OK,
                    (startFromWidget
                            ? new Intent(this, net.velneno.uanews.widget.settings.SettingsActivity.class)
                            : new Intent(this, NewsTickerActivity.class)
                    ));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys match ignoring case. Both sizes are re-read whichever one changed; each falls back
        // to the current global size, so a missing key leaves that size unchanged.
        if (key.equalsIgnoreCase(getString(R.string.normal_text_size_key)) ||
                key.equalsIgnoreCase(getString(R.string.small_text_size_key))) {
            GeneralTextView.setGlobalSize(preferences.getFloat(getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize()));
            SmallTextView.setGlobalSize(preferences.getFloat(getString(R.string.small_text_size_key), SmallTextView.getGlobalTextSize()));
        }
        if (key.equals(getString(R.string.theme_key))) {
            // recreate() applies the new theme through initActivityTheme, and the flag brings the
            // user back to the theme page.
            needSwitchToTheme = true;
            recreate();
        }
        if (key.equals(getString(R.string.language_key))) {
            // Same pattern as the theme: the flag makes the recreated activity reopen the language
            // page.
            needSwitchToLanguage = true;
            recreate();
        }
    }
}
