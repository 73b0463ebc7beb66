package net.velneno.uanews.service.pools.database.tasks;

import android.content.Context;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Wipes feeds, categories and news, which all belong to the old language, and recreates the empty
 * tables. The service then drops its cached data and tells every client the language changed.
 */
public class LanguageChangeTask extends DatabaseTask {

    /**
     * The database is cleared in place, so the Context the pool passes is not needed here.
     */
    public LanguageChangeTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Context context) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.LANGUAGE_CHANGE_TASK;
    }

    @Override
    public Integer getResult() {
        // Always NO_ERROR; a failure shows only through getState() and tr.
        return NO_ERROR;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().clearDatabase();
    }
}
