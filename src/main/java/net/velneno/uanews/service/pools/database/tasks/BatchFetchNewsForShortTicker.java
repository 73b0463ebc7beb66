/*
 * Queries the pool's database for news previews and keeps the result until the pool calls
 * getResult. doTask passes a fixed limit of ten and the caller's date string to
 * batchFetchNewsByCats and stores the returned list in a field.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class BatchFetchNewsForShortTicker extends DatabaseTask {

    private static final int LIMIT_COUNT = 10;
    private final String pDate;
    private List<PreviewByCategoryItem> news;

    public BatchFetchNewsForShortTicker(DatabaseAccessThreadPool threadPool, Integer requestingId, String pDate) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_BATCH_CATS_NEWS;
        this.pDate = pDate;
    }

    @Override
    public List<PreviewByCategoryItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // Runs on a pool thread inside DatabaseTask.run. If the query throws, news stays null and
        // the failure is reported through state and tr.
        this.news = threadPool.getDatabase().batchFetchNewsByCats(LIMIT_COUNT, pDate);
    }
}
