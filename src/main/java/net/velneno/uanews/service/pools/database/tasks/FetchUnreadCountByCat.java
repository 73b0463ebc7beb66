package net.velneno.uanews.service.pools.database.tasks;

import androidx.collection.LongSparseArray;

import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Unread news per selected category, counted over the selected feeds and up to the service's
 * database timestamp, like the widget fetch.
 */
public class FetchUnreadCountByCat extends DatabaseTask {
    private LongSparseArray<Integer> unread;

    public FetchUnreadCountByCat(DatabaseAccessThreadPool threadPool, Integer requestingId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_UNREAD_BY_CAT;
    }

    @Override
    public LongSparseArray<Integer> getResult() {
        // Null until doTask returns normally.
        return unread;
    }

    @Override
    void doTask() {
        unread = threadPool.getDatabase().fetchBatchUnreadByCats(String.valueOf(ServiceDataHolder.getDbTimestamp()));
    }
}
