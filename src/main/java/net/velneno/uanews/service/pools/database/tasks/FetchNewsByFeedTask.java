/*
 * Fetches up to the given limit of news items from one feed for a date string, and returns the
 * list through getResult. getFetchDate returns the date as a number for the receiver.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.jetbrains.annotations.NotNull;

public class FetchNewsByFeedTask extends DatabaseTask {
    private final long channelId;
    private final int limit;
    private final String pDate;
    private List<NewsItem> news;

    public FetchNewsByFeedTask(DatabaseAccessThreadPool threadPool, Integer requestingId, long channelId, String pDate, int limit) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_BY_FEED_TASK;
        this.channelId = channelId;
        this.limit = limit;
        this.pDate = pDate;
    }

    @NotNull
    public final Long getFetchDate() {
        // Parses pDate as decimal, so "12345" gives 12345. Null or non-numeric text throws
        // NumberFormatException on the caller's thread.
        return Long.valueOf(pDate);
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // Note the argument order here: the date comes before the limit.
        this.news = threadPool.getDatabase().fetchNewsByFeed(channelId, pDate, limit);
    }
}
