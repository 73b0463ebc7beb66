package net.velneno.uanews.service.pools.database.tasks;

import androidx.collection.LongSparseArray;

import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Unread news per selected feed, up to the service's database timestamp, like the widget fetch.
 */
public class FetchUnreadCountByFeed extends DatabaseTask {
    private LongSparseArray<Integer> unread;

    public FetchUnreadCountByFeed(DatabaseAccessThreadPool threadPool, Integer requestingId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_UNREAD_BY_FEED;
    }

    @Override
    public LongSparseArray<Integer> getResult() {
        // Null until doTask returns normally.
        return unread;
    }

    @Override
    void doTask() {
        unread = threadPool.getDatabase().fetchBatchUnreadByFeeds(String.valueOf(ServiceDataHolder.getDbTimestamp()));
    }
}
