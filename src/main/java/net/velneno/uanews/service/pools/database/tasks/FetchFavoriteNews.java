/*
 * Fetches favourite news on a pool thread using a limit and a date string, and returns the list
 * through getResult. getFetchDate gives the same date back as a number for the receiver.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.jetbrains.annotations.NotNull;

public class FetchFavoriteNews extends DatabaseTask {
    private final int limit;
    private final String pDate;
    private List<NewsItem> news;

    public FetchFavoriteNews(DatabaseAccessThreadPool threadPool, Integer requestingId, String pDate, int limit) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_FAVORITE_TASK;
        this.limit = limit;
        this.pDate = pDate;
    }

    @NotNull
    public final Long getFetchDate() {
        // Parses pDate as a decimal long, so "12345" gives 12345. This runs on the caller's
        // thread, outside run. A null or non-numeric pDate throws NumberFormatException there.
        return Long.valueOf(pDate);
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        this.news = threadPool.getDatabase().fetchFavoriteNews(limit, pDate);
    }
}
