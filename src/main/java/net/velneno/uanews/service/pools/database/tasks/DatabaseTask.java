/*
 * Base class for each unit of work run on the database thread pool. A subclass sets taskCode in
 * its constructor and implements doTask to call the pool's database helper and keep the outcome in
 * a field. It implements getResult to hand that outcome back. run wraps doTask: it checks for
 * interruption before and after the call and maps each caught SQLite exception to a negative state
 * while storing the throwable in tr. Its finally block then passes the task to the pool's
 * handleState, so the pool can read state, code, requestingId and result.
 */
package net.velneno.uanews.service.pools.database.tasks;

import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDatatypeMismatchException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.database.sqlite.SQLiteTableLockedException;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public abstract class DatabaseTask implements Runnable {
    /**
     * UNKNOWN_TASK, TASK_COMPLETE and NO_ERROR all equal 0. A task whose constructor forgets to
     * set taskCode therefore reports code 0.
     */
    private final static int UNKNOWN_TASK = 0;
    public final static int TASK_COMPLETE = 0;

    /**
     * The pool's handler uses these codes to tell task kinds apart. They are not contiguous, and a
     * code is not unique to one class: both search tasks use FETCH_SEARCH_RESULT_TASK.
     */
    public static final int SYNC_FEEDS_TASK = 1;
    public static final int SYNC_CATS_TASK = 2;
    public static final int SYNC_NEWS_TASK = 3;
    public static final int FETCH_CATS_TASK = 4;
    public static final int FETCH_FEEDS_TASK = 5;
    public static final int FETCH_NEWS_BY_CAT_TASK = 6;
    public static final int FETCH_NEWS_BY_FEED_TASK = 7;
    public static final int FETCH_NEWS_BY_IDX_TASK = 8;
    public static final int SET_NEWS_VISITED_TASK = 9;
    public static final int VACUUM_TASK = 10;
    public static final int CLEAN_TASK = 12;
    public static final int FETCH_CAT_NEWS_FOR_SHORT_TICKER = 14;
    public static final int FETCH_SEARCH_RESULT_TASK = 15;
    public static final int LANGUAGE_CHANGE_TASK = 16;
    public static final int FETCH_BATCH_CATS_NEWS = 29;

    public static final int FETCH_UNREAD_BY_FEED = 21;

    public static final int FETCH_UNREAD_BY_CAT = 22;
    public static final int FETCH_SOLID_NEWS_TASK = 23;

    public static final int FETCH_NEWS_FOR_WIDGET_TASK = 27;

    public static final int FETCH_FAVORITE_TASK = 25;

    public static final int FETCH_NEWS_BY_CAT_FROM_CAT_LIST_TASK = 26;
    public static final int SET_NEWS_ITEM_FAVORITE_TASK = 24;
    static final int UPDATE_NEWS_CONTENT_TASK = 20;
    static final int NO_ERROR = 0;
    /**
     * ERROR (-1) is the state for any throwable outside the listed SQLite exceptions. The more
     * specific SQLite failures use -2 to -13, and interruption uses -15.
     */
    static final int ERROR = -1;
    static final int QUERY_NEWS_COUNT_TASK = 18;
    static final int FETCH_NEWS_BY_CAT_WITH_CONTENT = 19;
    public static final int TASK_INTERRUPTED = -15;
    private static final int TASK_ERROR_DATABASE_CORRUPTED = -3;
    private static final int TASK_ERROR_DATABASE_FULL = -2;
    private static final int TASK_ERROR_DATABASE_ABORT = -4;
    private static final int TASK_ERROR_DATABASE_PERM = -5;
    private static final int TASK_ERROR_DATABASE_CANT_OPEN = -6;
    private static final int TASK_ERROR_DATABASE_CONSTRAINT = -7;
    private static final int TASK_ERROR_DATABASE_LOCKED = -8;
    private static final int TASK_ERROR_DATABASE_IO = -9;
    private static final int TASK_ERROR_DATABASE_OOM = -10;
    private static final int TASK_ERROR_DATABASE_TABLE_LOCKED = -11;
    private static final int TASK_ERROR_DATABASE_READ_ONLY = -12;
    private static final int TASK_ERROR_DATABASE_UNBELIEVABLE = -13;

    /**
     * The pool is shared by all tasks. It supplies the database helper through getDatabase and
     * receives each finished task through handleState.
     */
    final DatabaseAccessThreadPool threadPool;
    int taskCode = UNKNOWN_TASK;
    /**
     * State starts at TASK_COMPLETE. A run that neither throws nor sees an interrupt leaves it at
     * 0 without ever assigning it.
     */
    int state = TASK_COMPLETE;
    /**
     * Holds the throwable caught in run, or null if none was caught.
     */
    public Throwable tr = null;
    /**
     * Only the tasks that receive a unitId in their constructor set this field; otherwise it stays
     * null. The value is passed back untouched for the receiver to match.
     */
    Long unitId;
    private final Integer requestingId;

    DatabaseTask(DatabaseAccessThreadPool threadPool, Integer requestingId) {
        this.threadPool = threadPool;
        this.requestingId = requestingId;
    }

    public Long getUnitId() {
        return unitId;
    }

    private void handleState() {
        threadPool.handleState(this);
    }

    public int getState() {
        return this.state;
    }

    public int getTaskCode() {
        return this.taskCode;
    }

    public Integer getRequestingId() {
        return this.requestingId;
    }

    @Override
    public void run() {
        try {
            if (!Thread.interrupted()) {
                doTask();
                if (Thread.interrupted()) {
                    state = DatabaseTask.TASK_INTERRUPTED;
                }
            } else {
                state = DatabaseTask.TASK_INTERRUPTED;
            }
        } catch (SQLiteDatabaseCorruptException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_CORRUPTED;
        } catch (SQLiteFullException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_FULL;
        } catch (SQLiteAbortException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_ABORT;
        } catch (SQLiteAccessPermException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_PERM;
        } catch (SQLiteCantOpenDatabaseException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_CANT_OPEN;
        } catch (SQLiteConstraintException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_CONSTRAINT;
        } catch (SQLiteDatabaseLockedException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_LOCKED;
        } catch (SQLiteDiskIOException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_IO;
        } catch (SQLiteOutOfMemoryException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_OOM;
        } catch (SQLiteReadOnlyDatabaseException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_READ_ONLY;
        } catch (SQLiteTableLockedException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_TABLE_LOCKED;
        } catch (SQLiteMisuseException | SQLiteDoneException | SQLiteDatatypeMismatchException | SQLiteBlobTooBigException | SQLiteBindOrColumnIndexOutOfRangeException e) {
            tr = e;
            state = DatabaseTask.TASK_ERROR_DATABASE_UNBELIEVABLE;
        } catch (Throwable e) {
            tr = e;
            state = DatabaseTask.ERROR;
        } finally {
            // Runs exactly once per run call, whether doTask succeeded, threw or was skipped, so
            // the pool always learns the outcome.
            handleState();
        }
    }

    /**
     * Called on a pool thread; subclasses store their outcome in a field for getResult.
     */
    abstract void doTask();

    /**
     * Read this only after handleState. If doTask threw or was skipped, most subclasses return
     * null here.
     */
    public abstract Object getResult();
}
