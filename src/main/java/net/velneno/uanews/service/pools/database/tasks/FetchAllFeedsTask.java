/*
 * Loads every feed from the database on a pool thread and returns the list through getResult. The
 * unitId given by the caller is stored unchanged for the receiver to match against.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchAllFeedsTask extends DatabaseTask {
    private List<Channel> channels;

    public FetchAllFeedsTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Long unitId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_FEEDS_TASK;
        this.unitId = unitId;
    }

    @Override
    public List<Channel> getResult() {
        return channels;
    }

    @Override
    void doTask() {
        // If the fetch throws, channels stays null and run records the error in state and tr.
        channels = threadPool.getDatabase().fetchAllFeeds();
    }
}
