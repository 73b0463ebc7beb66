/*
 * Loads one page of news for the single stream as a database task: the constructor fixes the
 * selected feeds, the date bound and the page size, doTask queries the pool's database with them,
 * and getResult hands back the list.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.jetbrains.annotations.NotNull;

/**
 * One page of the single stream: news of the selected feeds older than pDate, newest first.
 */
public class FetchSolidTickerNews extends DatabaseTask {
    private final List<Long> selectedFeeds;
    private final String pDate;
    private final int limit;
    private List<NewsItem> news;

    public FetchSolidTickerNews(DatabaseAccessThreadPool threadPool, Integer requestingId, List<Long> selectedFeeds, String pDate, int limit) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_SOLID_NEWS_TASK;
        this.selectedFeeds = selectedFeeds;
        this.pDate = pDate;
        this.limit = limit;
    }

    @NotNull
    public final Long getFetchDate() {
        // Parses the stored date string on each call, so pDate must hold a decimal number of the
        // long range.
        return Long.valueOf(pDate);
    }

    @Override
    public List<NewsItem> getResult() {
        // Null until doTask returns normally.
        return news;
    }

    @Override
    void doTask() {
        // The database method takes the limit before the date, the reverse of the constructor's
        // order.
        this.news = threadPool.getDatabase().fetchNewsForSolidTicker(selectedFeeds, limit, pDate);
    }
}
