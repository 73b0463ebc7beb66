package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Replaces the stored feeds with the given list. The result is the list that was written, so a
 * failed sync can be sent again.
 */
public class SyncFeedsTask extends DatabaseTask {
    private final List<Channel> feeds;

    /**
     * unitId plays no part in the sync; it is only handed back through getUnitId.
     */
    public SyncFeedsTask(DatabaseAccessThreadPool threadPool, Integer requestingId, List<Channel> feeds, Long unitId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.SYNC_FEEDS_TASK;
        this.feeds = feeds;
        this.unitId = unitId;
    }

    @Override
    public List<Channel> getResult() {
        return feeds;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().syncFeeds(feeds);
    }
}
