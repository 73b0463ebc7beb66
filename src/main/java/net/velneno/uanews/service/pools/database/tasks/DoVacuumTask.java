/*
 * Rebuilds the news database into a fresh temporary database and swaps the files. doTask opens a
 * temporary helper in the preferred folder, then copies categories, feeds, and news in pages of
 * 100 from the live helper. It closes both helpers and renames the temporary file over the
 * original. If the copy throws, the temporary file is closed and deleted and the exception is
 * rethrown to run. The pool's database is always re-initialised at the end, because the live
 * helper may have been closed.
 */
package net.velneno.uanews.service.pools.database.tasks;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;
import net.velneno.uanews.service.pools.database.NewsDatabaseHelper;

import org.jetbrains.annotations.NotNull;

public class DoVacuumTask extends DatabaseTask {

    private final Context context;
    private Integer taskCompleteCode = 0;

    public DoVacuumTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Context context) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.VACUUM_TASK;
        this.context = context;
    }

    /**
     * Copies in this order: categories, then feeds, then news.
     */
    private void doSyncDatabases(
            @NotNull final NewsDatabaseHelper sourceDb,
            @NotNull final NewsDatabaseHelper targetDb
    ) {
        List<Category> catsList = sourceDb.fetchAllCats();
        targetDb.syncCategories(catsList);
        List<Channel> feedsList = sourceDb.fetchAllFeeds();
        targetDb.syncFeeds(feedsList);
        int limit = 100;
        int offset = 0;
        // Copy news in batches until the source returns an empty page

        List<NewsItem> newsItemsList;
        // The offset advances by the actual page size. For example, 250 news rows give pages of
        // 100, 100, 50 and then 0, at offsets 0, 100, 200 and 250. syncNews is still called once
        // with the empty last page.
        do {
            newsItemsList = sourceDb.fetchNewsForSwap(offset, limit);
            targetDb.syncNews(newsItemsList);
            offset += newsItemsList.size();
        } while (!newsItemsList.isEmpty());

    }

    private void closeTempDatabase(NewsDatabaseHelper tempDatabase) {
        // The helper's name holds the db_dir folder (an absolute path) unless that is "none".
        File dbFile = context.getDatabasePath(tempDatabase.getDatabaseName());

        if (tempDatabase != null) {
            tempDatabase.close();
        }
        // taskCompleteCode stays 0 unless this runs: 0 if the temp file was deleted, -1 if not
        // (and -1 whenever the rename over the original failed).
        taskCompleteCode = dbFile.delete() ? 0 : -1;
    }

    @Override
    public Integer getResult() {
        return taskCompleteCode;
    }

    @Override
    void doTask() {
        try {
            String dir = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString(
                            context.getString(R.string.db_dir_key),
                            "none"
                    );
            if (dir == null) dir = "none";
            // The string "none" is passed on when no folder has been chosen or the stored value is
            // null.
            NewsDatabaseHelper tempDatabase = new NewsDatabaseHelper(context, dir, NewsDatabaseHelper.TEMP_DATABASE_NAME);

            // The live database helper is shared through the pool.
            NewsDatabaseHelper databaseHelper = threadPool.getDatabase();

            try {
                doSyncDatabases(databaseHelper, tempDatabase);

            } catch (Throwable e) {
                // On a copy failure, the partial temporary file is removed before the exception
                // goes on to run, which turns it into a state code.
                closeTempDatabase(tempDatabase);
                throw e;
            }

            // Both files lie in the folder the helpers were opened in (db_dir, or the default
            // database folder for "none").
            final File originalDb = context.getDatabasePath(databaseHelper.getDatabaseName());
            final File newDb = context.getDatabasePath(tempDatabase.getDatabaseName());

            // Both helpers are closed before the rename, so neither holds its file open.
            databaseHelper.close();
            tempDatabase.close();

            // File.renameTo returns false instead of throwing. On failure the original file is
            // left in place and only the temporary file is removed.
            boolean success = newDb.renameTo(originalDb);
            if (!success) {
                closeTempDatabase(tempDatabase);
                taskCompleteCode = -1;
            }
        } finally {
            // Runs on success, on rename failure and on exception alike, because the live helper
            // may already have been closed. The application context is used for the new helper.
            threadPool.reInitDatabase(context.getApplicationContext());
        }
    }
}
