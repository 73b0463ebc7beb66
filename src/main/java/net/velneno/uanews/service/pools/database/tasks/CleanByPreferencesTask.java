/*
 * Deletes old news by age, driven by user preferences. doTask reads the auto-delete switch and the
 * period in days from the default shared preferences, then passes that period to the database
 * helper's cleanByAge.
 */
package net.velneno.uanews.service.pools.database.tasks;

import android.content.Context;
import android.preference.PreferenceManager;

import net.velneno.uanews.R;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class CleanByPreferencesTask extends DatabaseTask {

    public static final int NO_ERROR = 0;
    private final Context context;
    // No result for this task
    public CleanByPreferencesTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Context context) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.CLEAN_TASK;
        this.context = context;
    }

    /**
     * The result carries no information. It is NO_ERROR even when cleaning was skipped or threw,
     * so callers must look at getState and tr instead.
     */
    @Override
    public Integer getResult() {
        return NO_ERROR;
    }

    @Override
    void doTask() {
        // The auto-delete switch (on by default) decides whether old news are cleaned at all.
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.by_time_period_selected_key), true)) return;

        // If the period key has never been stored, the integer resource default is used. The value
        // is handed to cleanByAge unchanged, with no range check here.
        int byTimeCleanPeriodDays = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(
                        context.getString(R.string.by_time_period_key),
                        context.getResources().getInteger(R.integer.by_time_period_default)
                );

        threadPool.getDatabase().cleanByAge(byTimeCleanPeriodDays);
    }
}
