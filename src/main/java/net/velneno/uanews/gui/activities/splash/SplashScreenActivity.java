package net.velneno.uanews.gui.activities.splash;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;
import net.velneno.uanews.service.pools.database.NewsDatabaseHelper;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

/**
 * Splash screen activity of the app. It runs on start and does several prepare
 *
 * @see android.app.Activity
 * @see net.velneno.uanews.gui.activities.base.BaseActivity
 */
public class SplashScreenActivity extends BaseActivity {

    //NOTE: define request code, which we will send to system
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 8;


    /**
     * Checks if old key from app settings contains in prefs. If so, creates and fill new key with appropriate value
     */
    private void checkImageLoad() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // This migrates the old boolean setting to the string one. It runs only while the new key
        // is absent, so a choice already stored under the new key is never overwritten.
        if (preferences.contains(getString(R.string.load_images_key))) {
            if (!preferences.contains(getString(R.string.prefs_image_loading_value))) {

                // If the old key cannot supply a value, the default of true maps to "always".
                final boolean image_load_was_enabled = preferences.getBoolean(getString(R.string.load_images_key), true);
                String key_val = image_load_was_enabled ? "always" : "never";

                preferences.edit().putString(getString(R.string.prefs_image_loading_value), key_val).apply();
            }
        }
    }

    private void applyApplicationFonts() {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final String fontFile = preferences.getString(getString(R.string.font_path_key), null);

        Typeface typeface = null;


        // Any RuntimeException from loading the saved font falls back to bundled Roboto. The
        // Roboto path is then stored so later starts load it directly.
        try {
            typeface = Typeface.createFromAsset(getAssets(), fontFile);
        } catch (RuntimeException re) {

            //NOTE: if font not loaded, set default one
            try {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/roboto/Roboto-Regular.ttf");
                getDefaultSharedPreferences(getApplicationContext()).edit().putString(getString(R.string.font_path_key), "fonts/roboto/Roboto-Regular.ttf").apply();
            } catch (RuntimeException re2) {
                //NOTE: fall back to the system sans-serif font
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }


        //NOTE: set Typeface and textSize through global methods
        SmallTextView.setGlobalTypeface(typeface);
        GeneralTextView.setGlobalTypeface(typeface);

        // A stored size wins. With no stored size, the current global size is passed back, so
        // nothing changes.
        SmallTextView.setGlobalSize(preferences.getFloat(getString(R.string.small_text_size_key), SmallTextView.getGlobalTextSize()));
        GeneralTextView.setGlobalSize(preferences.getFloat(getResources().getString(R.string.normal_text_size_key), GeneralTextView.getGlobalTextSize()));


    }

    /**
     * Checks permission to write to external storage
     */
    private void checkPermissions() {
        // If the permission is already granted, startup continues at once. Otherwise the answer
        // arrives in onRequestPermissionsResult under RC_PERMISSION_WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RC_PERMISSION_WRITE_EXTERNAL_STORAGE);

        } else {
            startApplicationWithCheck();
        }
    }

    /**
     * Checks external storage access
     */
    private void prepareApplicationStart() {
        final SharedPreferences prefs = getDefaultSharedPreferences(getApplicationContext());
        // The directory is chosen only once. Any non-empty stored value, including "none", skips
        // the probe below.
        String dbDirectory = prefs.getString(getString(R.string.db_dir_key), "");

        if (dbDirectory == null || dbDirectory.isEmpty()) {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            // Only storage that is mounted read-write qualifies; read-only media also ends as
            // "none".
            if (mExternalStorageAvailable && mExternalStorageWriteable) {
                dbDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "db" + File.separator + getPackageName();
            } else {
                dbDirectory = "none";
            }

            if (!dbDirectory.equals("none")) {
                try {
                    // This opens or creates the database once as a probe of the path. If it fails
                    // with SQLException, the stored value becomes "none".
                    SQLiteDatabase myDb = getApplicationContext().openOrCreateDatabase(dbDirectory + File.separator + NewsDatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);

                    if (myDb != null) {
                        myDb.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    dbDirectory = "none";

                }
            }

            // The value is saved so later launches skip the probe.
            getDefaultSharedPreferences(getApplicationContext()).edit().putString(getString(R.string.db_dir_key),
                    dbDirectory).apply();
        }
    }

    /**
     * Checks access and runs application with check if permission was given by user
     */
    private void startApplicationWithCheck() {
        prepareApplicationStart();
        continueRunning();
    }

    /**
     * Runs application without checking access
     */
    private void startApplicationWithOutCheck() {
        continueRunning();
    }

    /**
     * Initialise startups settings and run application
     */
    private void continueRunning() {
        // DataHolder must be initialised before isDbTimestampNegative is asked.
        DataHolder.getInstance().init(this);

        Intent intent;
        if (DataHolder.getInstance().isDbTimestampNegative()) {

            //NOTE: first start of app

            intent = new Intent(SplashScreenActivity.this, NewsTickerConfigurationActivity.class);
            // The action string marks this intent as the first start for the configuration
            // activity.
            intent.setAction(NewsTickerConfigurationActivity.FIRST_START_ACTION);

        } else {
            //NOTE: second or more launch of app
            intent = new Intent(SplashScreenActivity.this, NewsTickerActivity.class);
        }

        startActivity(intent);
        // This must follow startActivity directly for the fade transition to apply.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    /**
     * Starts animation of logo at launch
     */
    private void animateLogo() {
        View placeholder = findViewById(R.id.placeholder);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(700).playTogether(
                ObjectAnimator.ofFloat(placeholder, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(placeholder, View.SCALE_X, 0.1f, 1f),
                ObjectAnimator.ofFloat(placeholder, View.SCALE_Y, 0.1f, 1f));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                placeholder.setVisibility(View.VISIBLE);
                // The placeholder is drawn through a hardware layer while its alpha and scale
                // animate.
                placeholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The permission check, and so startup, runs only after the logo animation ends
                // plus a 200 ms pause. Because animateLogo is called from onResume, every resume
                // replays it; once the splash is finishing (the next screen started, or Back
                // pressed) the check no longer runs.
                new Handler().postDelayed(() -> {
                    if (!isFinishing()) checkPermissions();
                }, 200);
            }
        });
        set.start();
    }


    /**
     * Performs setting up of app on response of user about permission granting
     * @param requestCode request code
     * @param permissions given permissions
     * @param grantResults result of operation
     * @see ActivityCompat.OnRequestPermissionsResultCallback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE) {

            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startApplicationWithCheck();

            } else {
                // Once "none" is stored, prepareApplicationStart skips probing on later launches,
                // even if the permission is granted later.
                getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(getString(R.string.db_dir_key), "none").apply();

                startApplicationWithOutCheck();
            }

        }
    }


    /**
     * Checks theme choosed by user and sets it as base theme for app components. In case of error sets default theme.
     */
    private void initColorTheme() {
        // The stored id is accepted only if it is one of the four known themes. Any other value
        // falls back to AppTheme.
        int themeId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.theme_key), R.style.AppTheme);
        if (!(
                (themeId == R.style.AppTheme) ||
                        (themeId == R.style.CustomAppThemeDark) ||
                        (themeId == R.style.CustomAppThemeDarkGreen) ||
                        (themeId == R.style.CustomAppThemeDarkRed)
        )) {
            themeId = R.style.AppTheme;
        }


        // Each stored theme maps to its NoActionBar variant for the splash window.
        switch (themeId) {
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

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initColorTheme(); //NOTE: set theme before on create

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The fonts and the image-loading migration are reapplied on every resume, before the
        // animation starts the permission flow.
        applyApplicationFonts();
        checkImageLoad();

        animateLogo();
    }

    //NOTE: back press just closes the splash screen
    @Override
    public void onBackPressed() {
        finish();
    }
}
