/*
 * Shows the about screen: it applies the saved theme, wires the share, buy, feedback, email,
 * privacy and logo controls, and hides the buy block once the remove-ads preference is true.
 * Purchases go through ReaderApplication. The buy button starts one, onActivityResult passes
 * results to handleBuyResponse, and the preference listener refreshes the buy block when the
 * remove-ads key changes. Tapping the logo more than five times turns off the full-screen ads
 * preference.
 */
package net.velneno.uanews.gui.activities.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.velneno.uanews.R;
import net.velneno.uanews.ReaderApplication;
import net.velneno.uanews.gui.activities.base.BaseActivity;

/**
  * Activity to show app information, share buttons, feedback button, etc.
  */
public class AboutActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Counts logo taps only while full-screen ads are on. The count lives only in this activity
     * instance, so it restarts at zero each time the screen is created.
     */
    private int logoClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the layout is inflated, or the views would use the manifest
        // theme.
        initTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupView();

        setupActionBar();

        // Registered for the activity's whole life: the purchase answer arrives while the store
        // screen covers this one.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so preference callbacks stop once the activity is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void initTheme() {
        // With no saved value, AppTheme is used.
        int theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(getString(R.string.theme_key), R.style.AppTheme);

        // Any stored value other than the four known theme ids falls back to AppTheme.
        if (theme != R.style.AppTheme && theme != R.style.CustomAppThemeDark && theme != R.style.CustomAppThemeDarkGreen && theme != R.style.CustomAppThemeDarkRed) {
            theme = R.style.AppTheme;
        }

        // Each theme maps to its NoActionBar variant, because the layout supplies its own Toolbar,
        // which becomes the action bar.
        if (theme == R.style.CustomAppThemeDark) {
            setTheme(R.style.CustomAppThemeDark_NoActionBar);
        } else if (theme == R.style.CustomAppThemeDarkGreen) {
            setTheme(R.style.CustomAppThemeDarkGreen_NoActionBar);
        } else if (theme == R.style.CustomAppThemeDarkRed) {
            setTheme(R.style.CustomAppThemeDarkRed_NoActionBar);
        } else {
            setTheme(R.style.AppTheme_NoActionBar);
        }
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle(getString(R.string.action_about));
        }
    }

    private void setupView(){
        Button shareButton = (Button) findViewById(R.id.share);
        Button buyButton = (Button) findViewById(R.id.buy);
        Button feedbackButton = (Button) findViewById(R.id.feedback);
        Button connectButton = (Button) findViewById(R.id.connect);

        shareButton.setOnClickListener(v -> onShareClick());

        buyButton.setOnClickListener(v -> onBuyClick());

        feedbackButton.setOnClickListener(v -> onFeedbackClick());

        connectButton.setOnClickListener(v -> onConnectClick());

        // Sets the initial visibility. Later changes arrive through onSharedPreferenceChanged.
        updateBuyBlock();

        findViewById(R.id.logo).setOnClickListener(v -> {

            // if full screen ad show active
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.fullscreen_ads_show_key), true)){

                logoClickCount++;

                // For example, the sixth tap makes the count 6, which is greater than 5, so the
                // preference is switched off. After that the check above fails and further taps do
                // nothing.
                if (logoClickCount > 5) { // if click more 5 time stop full screen ad

                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.fullscreen_ads_show_key), false).apply();

                    Toast.makeText(this, "Полноэкранная реклама отключена", Toast.LENGTH_LONG).show();
                }
            }

        });

        findViewById(R.id.privacy).setOnClickListener(v -> {
            try {
                // Failures such as no app being able to open the privacy URL are ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                startActivity(intent);
            } catch (Exception ignored) {
            }
        });
    }

    private void onShareClick(){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // share_app_content is used as a format string with the app name as its argument.
        share.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_content),
                getString(R.string.app_name)));
        try {
            startActivity(Intent.createChooser(share, getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onFeedbackClick(){
        final String appPackageName = getPackageName();
        // The market URI opens the store page for this app's own package. Failures, for example
        // when no store app is installed, are only printed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onConnectClick(){
        Intent in = new Intent(Intent.ACTION_SEND);
        in.setType("message/rfc822");
        // EXTRA_EMAIL expects an array of addresses, even for a single one.
        in.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
        // The subject becomes "NewsUA <version_value> Feedback".
        in.putExtra(Intent.EXTRA_SUBJECT, "NewsUA" + " " +
                getString(R.string.version_value) + " " + "Feedback");
        try {
            startActivity(Intent.createChooser(in, getString(R.string.email_action)));
        } catch ( ActivityNotFoundException ignore) {
            Toast.makeText(this, getString(R.string.email_action_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBuyClick(){
        ReaderApplication application = (ReaderApplication) getApplication();
        // The application starts the purchase flow. Its outcome returns through onActivityResult
        // and the remove-ads preference.
        application.buyAdsDisabling(this);
    }

    // Updates view (block) accordingly purchase process
    private void updateBuyBlock() {
        // Defaults to false, so the buy block is shown until the remove-ads key is set to true.
        boolean isHide = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getString(R.string.remove_ads_key), false);
        findViewById(R.id.buy_layout).setVisibility(isHide ? View.GONE : View.VISIBLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves the same as the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Processes data back from responded activities. It is being processed in Application,
     * so if result has been processed there will be no calls to super.
     * @param requestCode action request code
     * @param resultCode result from action
     * @param data resulting data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReaderApplication application = (ReaderApplication) getApplication();
        //Sends data to application class - it will determine if that data corresponds to buy request
        if (!application.handleBuyResponse(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates UI in case app was bought to hide buy-related views.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the remove-ads key refreshes the block. Other writes, such as the full-screen ads
        // key set by the logo taps, are ignored.
        if (key.equalsIgnoreCase(getString(R.string.remove_ads_key)))
            updateBuyBlock();
    }

}
