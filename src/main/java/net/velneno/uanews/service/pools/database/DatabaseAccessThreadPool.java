/*
 * Runs the service's database work as queued tasks on a single worker thread, so operations
 * execute one at a time in submission order against one shared NewsDatabaseHelper. A process-wide
 * singleton opens that helper lazily from a folder stored in default shared preferences. Each
 * public fetch, sync or maintenance method wraps its arguments and this pool in a task object and
 * hands it to the executor. handleState forwards a finished task as a Message to the Handler
 * registered under the exchange service id. clean discards pending work and rebuilds the executor.
 */
package net.velneno.uanews.service.pools.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.ExchangeService;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.database.tasks.BatchFetchNewsForShortTicker;
import net.velneno.uanews.service.pools.database.tasks.CleanByPreferencesTask;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.pools.database.tasks.DoVacuumTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllCatsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchByCategoryWithContent;
import net.velneno.uanews.service.pools.database.tasks.FetchByCatsFromCatsList;
import net.velneno.uanews.service.pools.database.tasks.FetchCatsNewsForShortTicker;
import net.velneno.uanews.service.pools.database.tasks.FetchFavoriteNews;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByCategoryTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByFeedTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByIndexTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsForWidget;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByCat;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByFavorite;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByFeed;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultGeneral;
import net.velneno.uanews.service.pools.database.tasks.FetchSolidTickerNews;
import net.velneno.uanews.service.pools.database.tasks.FetchUnreadCountByCat;
import net.velneno.uanews.service.pools.database.tasks.FetchUnreadCountByFeed;
import net.velneno.uanews.service.pools.database.tasks.LanguageChangeTask;
import net.velneno.uanews.service.pools.database.tasks.QueryNewsCountTask;
import net.velneno.uanews.service.pools.database.tasks.SetNewsItemFavoriteTask;
import net.velneno.uanews.service.pools.database.tasks.SetNewsItemVisitedTask;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;
import net.velneno.uanews.service.pools.database.tasks.UpdateNewsContentTask;

@SuppressWarnings("unused")
public class DatabaseAccessThreadPool {
    /**
     * With a single thread no two queued tasks ever run at the same time, which serializes all
     * access through the executor.
     */
    private static final int THREADS = 1;

    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Once 128 tasks are waiting, the empty rejection handler below drops further submissions
     * without any error or callback.
     */
    private static final int POOL_QUEUE_CAPACITY = 128;

    private static final DatabaseAccessThreadPool instance = new DatabaseAccessThreadPool();

    /**
     * Message what code under which handleState posts completed tasks.
     */
    public static final int DATABASE_ACCESS_TASK_COMPLETE = 0xAAAA;

    /**
     * Handlers keyed by request id; handleState reads only the one stored under
     * ExchangeService.EXCHANGE_SERVICE_ID.
     */
    private final SparseArray<Handler> requesting = new SparseArray<>();

    private NewsDatabaseHelper database;
    private ThreadPoolExecutor poolExecutor;

    private void createPool() {
        // Core and maximum size are equal and core timeout stays off, so the keep-alive time never
        // retires the worker.
        poolExecutor = new ThreadPoolExecutor(THREADS, THREADS,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingDeque<>(POOL_QUEUE_CAPACITY), (r, executor) -> {
        });
    }

    private DatabaseAccessThreadPool() {
        createPool();
    }

    /**
     * Creates the helper only on the first call; later calls keep the existing one even if the
     * stored folder changed, which reInitDatabase handles. A missing or null preference becomes
     * the folder name none.
     */
    private void initDatabase(Context context) {
        if (database == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String DB_DIR_KEY = context.getString(R.string.db_dir_key);
            String dbFolder = preferences.getString(DB_DIR_KEY, "none");
            if (dbFolder == null) {
                dbFolder = "none";
            }
            database = new NewsDatabaseHelper(context, dbFolder, NewsDatabaseHelper.DATABASE_NAME);
        }
    }

    /**
     * Every lookup goes through initDatabase, so the first caller's context and preference decide
     * which folder is opened.
     */
    public static DatabaseAccessThreadPool getInstance(Context context) {
        instance.initDatabase(context);
        return instance;
    }

    public void reInitDatabase(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String DB_DIR_KEY = context.getString(R.string.db_dir_key);
        String dbFolder = preferences.getString(DB_DIR_KEY, "none");
        if(dbFolder == null) {
            dbFolder = "none";
        }
        // The old helper is closed before the replacement is built, so two helpers are never left
        // open at once.
        if(database != null) {
            database.close();
        }
        database = new NewsDatabaseHelper(context, dbFolder, NewsDatabaseHelper.DATABASE_NAME);
    }

    public NewsDatabaseHelper getDatabase() {
        return database;
    }

    /**
     * Registers the request client in database pool manager
     */
    public void registerRequesting(Integer requestId, Handler handler) {
        // The Integer id is unboxed for SparseArray, so a null id throws NullPointerException;
        // registering again under the same id replaces the earlier handler.
        requesting.put(requestId, handler);
    }

    /**
     * Unregisters the request client in database pool manager
     */
    public void unregisterRequesting(Integer requestId) {
        // Removing an id that was never registered does nothing.
        requesting.remove(requestId);
    }

    public void clean() {
        // shutdownNow interrupts the running task and discards every queued one; the wait gives
        // the interrupted task up to five seconds to stop.
        poolExecutor.shutdownNow();
        try {
            poolExecutor.awaitTermination(5, KEEP_ALIVE_TIME_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A shut-down executor would pass every new task to the empty rejection handler, so a
        // fresh one is needed for later submissions to run.
        createPool();
    }

    public void syncCategories(Integer requestId, List<Category> categories, Long unitId) {
        // Each task receives this pool, giving it getDatabase for the shared helper and
        // handleState for reporting its result.
        poolExecutor.execute(new SyncCatsTask(this, requestId, categories, unitId));
    }

    public void fetchAllCats(Integer requestId, Long unitId) {
        poolExecutor.execute(new FetchAllCatsTask(this, requestId, unitId));
    }

    public void syncFeeds(Integer requestId, List<Channel> feeds, Long unitId) {
        poolExecutor.execute(new SyncFeedsTask(this, requestId, feeds, unitId));
    }

    public void fetchAllFeeds(Integer requestId, Long unitId) {
        poolExecutor.execute(new FetchAllFeedsTask(this, requestId, unitId));
    }

    public void syncNews(Integer requestId, List<NewsItem> news, Long downloadedTo) {
        poolExecutor.execute(new SyncNewsTask(this, requestId, news, downloadedTo));
    }

    public void updateNewsContent(Integer requestId, Long newsId, String content) {
        poolExecutor.execute(new UpdateNewsContentTask(this, requestId, newsId, content));
    }

    public void fetchBatchCatsNews(Integer requestId, String pDate) {
        poolExecutor.execute(new BatchFetchNewsForShortTicker(this, requestId, pDate));
    }

    public void fetchCatsNewsForShortTicker(Integer requestId, Category cat, List<Long> feedsIds,
                                            String pDate) {
        poolExecutor.execute(new FetchCatsNewsForShortTicker(this, requestId, cat,
                feedsIds, pDate));
    }

    public void fetchNewsForWidget(Integer requestId, Category cat, List<Long> feedsIds, String pDate,
                                   Long widgetId) {
        poolExecutor.execute(new FetchNewsForWidget(this, requestId, cat, feedsIds, pDate, widgetId));
    }

    public void fetchSolidTickerNews(Integer requestId, List<Long> feedsIds, int limit,
                                     String pDate) {
        // pDate is passed before limit here, the reverse of this method's own parameter order.
        poolExecutor.execute(new FetchSolidTickerNews(this, requestId, feedsIds, pDate, limit));
    }

    public void fetchNewsByCategory(Integer requestId, long catId, List<Long> feedsIds, int limit,
                                    String pDate) {
        poolExecutor.execute(new FetchNewsByCategoryTask(this, requestId, catId, feedsIds, limit, pDate));
    }

    public void fetchNewsByCategoryFromCatsList(Integer requestId, long catId, List<Long> feedsIds,
                                                int limit, Long newsId, String pDate) {
        poolExecutor.execute(new FetchByCatsFromCatsList(this, requestId, catId, feedsIds, limit, newsId, pDate));
    }

    public void fetchNewsByCategoryWithContent(Integer requestId, long catId, List<Long> feedsIds,
                                               int limit, String pDate, Integer position) {
        poolExecutor.execute(new FetchByCategoryWithContent(this, requestId, catId, feedsIds,
                limit, pDate, position));
    }

    public void fetchNewsByFeed(Integer requestId, long feedId, String pDate, int limit) {
        poolExecutor.execute(new FetchNewsByFeedTask(this, requestId, feedId, pDate, limit));
    }

    public void fetchFavoriteNews(Integer requestId, String pDate, int limit) {
        poolExecutor.execute(new FetchFavoriteNews(this, requestId, pDate, limit));
    }

    public void fetchNewsByIndex(Integer requestId, String url, String pDate, Long feedId) {
        poolExecutor.execute(new FetchNewsByIndexTask(this, requestId, url, pDate, feedId));
    }

    public void setNewsItemVisited(Integer requestId, Long id) {
        poolExecutor.execute(new SetNewsItemVisitedTask(this, requestId, id));
    }

    public void setNewsItemFavorite(Integer requestId, Long id, boolean state) {
        poolExecutor.execute(new SetNewsItemFavoriteTask(this, requestId, id, state));
    }

    public void queryNewsRows(Integer requestId) {
        poolExecutor.execute(new QueryNewsCountTask(this, requestId));
    }

    public void fetchUnreadByFeed(Integer requestId) {
        poolExecutor.execute(new FetchUnreadCountByFeed(this, requestId));
    }

    public void fetchUnreadByCat(Integer requestId) {
        poolExecutor.execute(new FetchUnreadCountByCat(this, requestId));
    }

    public void fetchSearchResultByFeed(Integer requestId, String search, Long selectedFeed,
                                        String pDate, int limit) {
        poolExecutor.execute(new FetchSearchResultByFeed(this, requestId, search, selectedFeed,
                pDate, limit));
    }

    public void fetchSearchResultByCat(Integer requestId, String search, Long selectedCat, String pDate, int limit) {
        // The selected feed ids are read from ServiceDataHolder on the calling thread when the
        // task is submitted, not when it later runs on the worker.
        poolExecutor.execute(new FetchSearchResultByCat(this, requestId, search,
                ServiceDataHolder.getInstance().getSelectedFeedsIds(), selectedCat, pDate, limit));
    }

    public void fetchSearchResultByFavorite(Integer requestId, String search, String pDate, int limit) {
        poolExecutor.execute(new FetchSearchResultByFavorite(this, requestId, search,
                ServiceDataHolder.getInstance().getSelectedFeedsIds(), pDate, limit));
    }

    public void fetchSearchResultGeneral(Integer requestId, String search, String pDate, int limit) {
        poolExecutor.execute(new FetchSearchResultGeneral(this, requestId, search,
                ServiceDataHolder.getInstance().getSelectedFeedsIds(), pDate, limit));
    }

    public void doCleanByAge(Integer requestId, Context context) {
        poolExecutor.execute(new CleanByPreferencesTask(this, requestId, context));
    }

    public void doVacuum(Integer requestId, Context context) {
        poolExecutor.execute(new DoVacuumTask(this, requestId, context));
    }

    public void doLanguageChange(Integer requestId, Context context) {
        poolExecutor.execute(new LanguageChangeTask(this, requestId, context));
    }

    public void handleState(DatabaseTask databaseTask) {
        // A task in the TASK_INTERRUPTED state sends no message at all.
        if(databaseTask.getState() == DatabaseTask.TASK_INTERRUPTED) {
            return;
        }
        try {
            // A requesting id of -1 means no reply. Any other id routes the result to the exchange
            // service's handler, not to a handler registered under the task's own id.
            if (databaseTask.getRequestingId() != -1) {
                Handler handler = requesting.get(ExchangeService.EXCHANGE_SERVICE_ID);
                if (handler != null) {
                    // The message carries the task itself as obj and is handled on the handler's
                    // looper thread, where the receiver reads the results from the task.
                    handler.obtainMessage(DATABASE_ACCESS_TASK_COMPLETE, databaseTask).sendToTarget();
                }
            }
        } catch (Exception e) {
            // Failures while dispatching are printed and swallowed, so they never propagate to
            // whoever called handleState.
            e.printStackTrace();
        }
    }
}
