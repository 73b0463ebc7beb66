/*
 * Counts the news rows as a database task: doTask stores the count and getResult returns it.
 */
package net.velneno.uanews.service.pools.database.tasks;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Counts the rows of the news table.
 */
public class QueryNewsCountTask extends DatabaseTask {
    private Long count;

    public QueryNewsCountTask(DatabaseAccessThreadPool threadPool, Integer requestingId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.QUERY_NEWS_COUNT_TASK;
    }

    @Override
    public Long getResult() {
        // Null until doTask returns normally.
        return count;
    }

    @Override
    void doTask() {
        // Any exception here leaves count null for getResult.
        count = threadPool.getDatabase().newsEntryCount();
    }
}
