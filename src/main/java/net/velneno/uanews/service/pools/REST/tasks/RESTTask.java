/*
 * Base for every queued REST job. It holds the Context, the requesting id and the pool, and
 * records the outcome code before the pool is told. Subclasses set taskCode in their constructor,
 * do their work in run, and finish by calling handleState once from a finally block. Receivers
 * then read getTaskCode, getState and getResult.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;

public abstract class RESTTask implements Runnable {
    final boolean cancelled = false;
    private final Integer requestingId;
    final Context context;

    private static final int UNKNOWN_TASK = 0;
    public static final int TASK_COMPLETE = 0;
    public static final int TASK_GENERAL_ERROR = -1;
    public static final int TASK_INTERRUPTED = -0x000F;

    public static final int DOWNLOAD_FEEDS_TASK         = 0x0001;
    public static final int DOWNLOAD_CATS_TASK          = 0x0002;
    public static final int DOWNLOAD_NEWS_TASK          = 0x0003;
    public static final int DOWNLOAD_NEWS_CONTENT_TASK  = 0x0004;
    public static final int CHECK_VERSION_TASK          = 0x0005;
    public static final int CHECK_STYLE_TIMESTAMP_TASK  = 0x0006;
    public static final int DOWNLOAD_STYLE_TASK         = 0x0007;
    public static final int DOWNLOAD_ADS_BEHAVIOR_TASK  = 0x0008;

    /**
     * Stays TASK_INTERRUPTED until handleState runs; subclasses pass 0, which equals
     * TASK_COMPLETE, when nothing failed.
     */
    private int state = TASK_INTERRUPTED;
    private final RESTDownloaderThreadPool threadPool;
    int taskCode = UNKNOWN_TASK;

    RESTTask(RESTDownloaderThreadPool threadPool, Context context, Integer requestingId) {
        this.threadPool = threadPool;
        this.requestingId = requestingId;
        this.context = context;
    }

    /**
     * Stores the code before notifying the pool, so the receiver sees it when it reads the task.
     */
    void handleState(int state) {
        this.state = state;
        threadPool.handleState(this);
    }

    public int getState() {
        return state;
    }

    public int getTaskCode() {
        return taskCode;
    }

    /**
     * Subclasses narrow the return type; the value is null when nothing was stored.
     */
    public abstract Object getResult();

    public Integer getRequestingId() {
        return requestingId;
    }
}
