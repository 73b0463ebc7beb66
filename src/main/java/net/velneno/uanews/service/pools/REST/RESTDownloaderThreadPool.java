/*
 * Runs every REST download on one shared background worker and routes each finished task back to a
 * Handler. Callers get the singleton, register a Handler, and then call one of the download
 * methods. Each download method wraps its arguments in a RESTTask subclass and queues it. Tasks
 * run one at a time in submission order. When a task ends it calls handleState, which posts a
 * REST_TASK_COMPLETE message carrying the task to the Handler registered under the exchange
 * service id. clean stops the current worker and builds a fresh executor.
 */
package net.velneno.uanews.service.pools.REST;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.service.ExchangeService;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.REST.tasks.AdsBehaviourDownloadTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadCatsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsContentTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.REST.tasks.StyleDownloadTask;
import net.velneno.uanews.service.pools.REST.tasks.StyleTimestampTask;
import net.velneno.uanews.service.pools.REST.tasks.VersionCheckTask;

/**
 * Thread pool for tasks, load information from rest services
 */
public class RESTDownloaderThreadPool {

    /**
     * Message what code for completion messages; the message obj is the finished RESTTask, and the
     * receiver reads its getState and getResult.
     */
    public static final int REST_TASK_COMPLETE = 0xBBBB;

    /**
     * With one core thread and one maximum thread, tasks never overlap, so the windows queued by
     * downloadNews run in the order they were queued.
     */
    private static final int THREADS = 1;
    /**
     * Up to 30 tasks can wait besides the one that is running; further submissions go to the
     * rejection handler in createPool.
     */
    private static final int POOL_QUEUE_CAPACITY = 30;
    private static final int KEEP_ALIVE_TIME = 30;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final RESTDownloaderThreadPool instance = new RESTDownloaderThreadPool();
    private static final int AWAIT_TERMINATION_TIMEOUT = 3;

    /**
     * downloadNews never requests news that starts earlier than this long before now.
     */
    private static final long NEWS_DOWNLOAD_PERIOD_LIMIT = 24 * 60 * 60 * 1000L; // one day
    /**
     * Width of the first, most recent window that downloadNews queues.
     */
    private static final long NEWS_DOWNLOAD_STEP_PERIOD = 3 * 60 * 60 * 1000L; // three hours

    private ThreadPoolExecutor poolExecutor;

    /**
     * Handlers keyed by requesting id; handleState reads only the entry under the exchange service
     * id.
     */
    private final SparseArray<Handler> requesting = new SparseArray<>();

    private RESTDownloaderThreadPool() {
        createPool();
    }

    private void createPool() {
        // When the queue is full, execute calls the empty rejection handler, so the task is
        // discarded without an exception: it never runs and never reports through handleState.
        poolExecutor = new ThreadPoolExecutor(THREADS, THREADS, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, new LinkedBlockingDeque<Runnable>(POOL_QUEUE_CAPACITY),
                (r, executor) -> {
                });
    }

    public static RESTDownloaderThreadPool getInstance() {
        return instance;
    }

    /**
     * shutdownNow interrupts the running task, which then reports TASK_INTERRUPTED if it checks in
     * time. It also removes queued tasks without running them, so those never report. After
     * waiting, the pool is rebuilt, so later download calls work on the same singleton.
     */
    public void clean() {
        poolExecutor.shutdownNow();
        try {
            // KEEP_ALIVE_TIME_UNIT is seconds, so the wait is at most three seconds.
            poolExecutor.awaitTermination(AWAIT_TERMINATION_TIMEOUT, KEEP_ALIVE_TIME_UNIT);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        createPool();
    }

    /**
     * Registering again with the same id replaces the earlier Handler.
     */
    public void registerRequesting(Integer requestingId, Handler handler) {
        requesting.put(requestingId, handler);
    }

    public void unregisterRequesting(Integer requestingId) {
        requesting.remove(requestingId);
    }

    public void downloadFeeds(Context context, Integer requestingId, Long unitId) {

        poolExecutor.execute(
                new DownloadFeedsTask(this, context, requestingId, unitId)
        );
    }

    public void downloadCats(Context context, Integer requestingId, Long unitId) {

        poolExecutor.execute(
                new DownloadCatsTask(this, context, requestingId, unitId)
        );
    }

    /**
     * Splits the time since the last stored news into at most two DownloadNewsTask windows. The
     * start is the stored timestamp, clamped to one day ago when it is negative or older than
     * that. Example, last news 10 hours ago: [now-3h, now] is queued first, then [now-10h,
     * now-3h]. Last news 2 hours ago: only [now-2h, now]. Stale timestamp: [now-3h, now] and
     * [now-24h, now-3h].
     */
    public void downloadNews(Context context, Integer requestingId,
                             List<Long> channels, boolean cacheNews) {

        long lastNewsTs = ServiceDataHolder.getDbTimestamp();
        final long timeNow = System.currentTimeMillis();
        if (lastNewsTs < 0 || (timeNow - NEWS_DOWNLOAD_PERIOD_LIMIT) > lastNewsTs)
            lastNewsTs = timeNow - NEWS_DOWNLOAD_PERIOD_LIMIT;
        if (DataHolder.getInstance().isWatchTimestampNegative())
            DataHolder.getInstance().initWatchTimestamp();
        // first the most recent step up to now, then the rest back to the last stored news
        long dTo = -1L;
        while (true) {
            long dFrom;
            if (dTo < 0) {
                if (timeNow - lastNewsTs > NEWS_DOWNLOAD_STEP_PERIOD) {
                    dFrom = timeNow - NEWS_DOWNLOAD_STEP_PERIOD;
                } else {
                    dFrom = lastNewsTs;
                }
                dTo = timeNow;
            } else {
                // Every pass after the first starts at lastNewsTs, so the check below always ends
                // the loop on the second pass.
                dFrom = lastNewsTs;
            }
            poolExecutor.execute(
                    new DownloadNewsTask(this, context, requestingId,
                            channels, dFrom, dTo, cacheNews)
            );
            // Stops once a window reaches back to the start; otherwise the next window ends where
            // this one begins.
            if (dFrom <= lastNewsTs)
                break;
            dTo = dFrom;
        }
    }

    public void downloadNewsContent(Context context, Integer requestingId, Long newsId) {

        poolExecutor.execute(
                new DownloadNewsContentTask(this, context, requestingId, newsId)
        );
    }

    public void downloadAdsBehaviour(Context context, Integer requestingId) {
        poolExecutor.execute(
                new AdsBehaviourDownloadTask(this, context, requestingId)
        );
    }

    public void checkVersion(Context context, Integer requestingId) {
        poolExecutor.execute(
                new VersionCheckTask(this, context, requestingId)
        );
    }

    public void checkStyleTimestamp(Context context, Integer requestingId) {
        poolExecutor.execute(
                new StyleTimestampTask(this, context, requestingId)
        );
    }

    public void downloadStyle(Context context, Integer requestingId) {
        poolExecutor.execute(
                new StyleDownloadTask(this, context, requestingId)
        );
    }

    /**
     * Runs on the worker thread from RESTTask.handleState. The lookup uses the exchange service
     * id, not the task's own requesting id. With no Handler registered there, the result is
     * dropped. The message is delivered on the Handler's own thread.
     */
    public void handleState(RESTTask task) {
        Handler handler = requesting.get(ExchangeService.EXCHANGE_SERVICE_ID);
        if (handler != null)
            handler.obtainMessage(REST_TASK_COMPLETE, task).sendToTarget();
    }
}
