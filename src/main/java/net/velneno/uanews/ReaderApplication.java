/*
 * Application entry point that sets up preferences, billing, analytics and the locale, and keeps
 * the local database trimmed. When the app goes to the background it asks a bound service to clean
 * old rows. Results return through the MessageHandler callbacks: a successful clean may trigger a
 * vacuum at most once per period, and a successful vacuum records its time in shared preferences.
 * Billing calls go to the IAPHelper only when it was created.
 */
package net.velneno.uanews;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.velneno.uanews.billing.IAPHelper;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.language.LanguageManager;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.usage.MessageHandler;
import net.velneno.uanews.service.usage.ServiceBinder;

public class ReaderApplication extends MultiDexApplication implements MessageHandler {
    private static final int APPLICATION_ID = 160;
    /**
     * 86,400,000 ms is 24 hours, the least gap between two vacuums.
     */
    private static final int VACUUM_PERIOD = 86400000;

    private ServiceBinder binder;
    private IAPHelper iapHelper;
    private Tracker tracker;

    @SuppressWarnings("unused")
    public void buyAdsDisabling(Activity activity) {
        if (this.iapHelper != null) {
            this.iapHelper.buy(activity);
        }
    }

    @SuppressWarnings("SameReturnValue")
    public boolean handleBuyResponse(int requestCode, int resultCode, Intent data) {
        return iapHelper != null && iapHelper.handleResponse(requestCode, resultCode, data);
    }

    private void initPreferences() {
        DataHolder.getInstance().init(this);
    }

    private void initGoogleAnalytics() {
        // The null check stops a second call from creating another tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            tracker = analytics.newTracker(R.xml.analitics);
            tracker.enableAutoActivityTracking(true);
        }
    }

    private final BackgroundChecker backgroundChecker = new BackgroundChecker();

    private class BackgroundChecker implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration configuration) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onTrimMemory(int level) {
            // Cleaning runs only at these two levels, when the UI is hidden or the process is in
            // the background.
            if (level == TRIM_MEMORY_UI_HIDDEN || level == TRIM_MEMORY_BACKGROUND) {
                doClean();
            }
        }
    }

    private void doClean() {
        // Reuses a bound binder; otherwise it builds a new one with a callback that calls
        // databaseCleanByAge, and passes this object as the handler so results reach
        // onDatabaseTaskSuccess.
        if (this.binder != null && this.binder.isBind()) {
            this.binder.databaseCleanByAge();
        } else {
            this.binder = new ServiceBinder(this, APPLICATION_ID, () -> binder.databaseCleanByAge(), this);
            this.binder.bind();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerComponentCallbacks(backgroundChecker);
        initPreferences();
        // IAPHelper and analytics share one try, so an exception from the IAPHelper constructor
        // also skips analytics setup.
        try {
            this.iapHelper = new IAPHelper(this);
            initGoogleAnalytics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        if (iapHelper != null) this.iapHelper.destroyBilling();
        if (binder != null) {
            this.binder.unbind();
        }

        unregisterComponentCallbacks(backgroundChecker);
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is swapped for the one returned by LanguageManager.setLocale before the
        // framework attaches it.
        super.attachBaseContext(LanguageManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageManager.setLocale(this);
    }

    @Override
    public void onNetworkError(RESTTask task) {

    }

    @Override
    public void onDatabaseError(DatabaseTask task) {

    }

    @Override
    public void onDatabaseTaskSuccess(DatabaseTask task) {
        switch (task.getTaskCode()) {
            // After a vacuum succeeds, the current time is stored as the last vacuum time.
            case DatabaseTask.VACUUM_TASK:
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("last_vacuum_time", System.currentTimeMillis()).apply();
                break;
            case DatabaseTask.CLEAN_TASK:
                int result = (int) task.getResult();
                // A vacuum is considered only when the clean task returned 0.
                if (result != 0) break;

                long lastVacuumTime = PreferenceManager.getDefaultSharedPreferences(this)
                        .getLong("last_vacuum_time", -1);

                // With no stored time, the first successful clean only records the current time
                // and does not vacuum.
                if (lastVacuumTime < 0) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putLong("last_vacuum_time", System.currentTimeMillis()).apply();
                }

                // Example: last vacuum at T and now T + 25 h gives now − 24 h = T + 1 h, which is
                // after T, so a vacuum runs; it is skipped when the binder is not bound.
                if (lastVacuumTime > 0 && (System.currentTimeMillis() - VACUUM_PERIOD) > lastVacuumTime) {
                    if (binder != null && this.binder.isBind()) {
                        this.binder.databaseVacuum();
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onRestTaskSuccess(RESTTask task) {

    }

}
