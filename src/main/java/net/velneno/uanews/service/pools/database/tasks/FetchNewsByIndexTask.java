/*
 * Looks up a single news item by its URL, date string and channel, and returns that item or null
 * through getResult.
 */
package net.velneno.uanews.service.pools.database.tasks;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchNewsByIndexTask extends DatabaseTask {

    private final long channelId;
    private final String pDate, url;
    private NewsItem item = null;

    public FetchNewsByIndexTask(DatabaseAccessThreadPool threadPool, Integer requestingId, String url, String pDate, Long channelId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_BY_IDX_TASK;
        // The Long argument is unboxed into a long, so passing null throws NullPointerException
        // when the task is constructed.
        this.channelId = channelId;
        this.pDate = pDate;
        this.url = url;
    }

    @Override
    public NewsItem getResult() {
        return item;
    }

    @Override
    void doTask() {
        // The item stays null if the lookup throws.
        this.item = threadPool.getDatabase().fetchNewsByIndex(url, pDate, channelId);
    }
}
