package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches the news of one category, filtered by the selected feeds, a limit and a date string. The
 * list is returned through getResult. getFetchDate returns the date as a number, so the receiver
 * can tell which request a result answers.
 */
public class FetchNewsByCategoryTask extends DatabaseTask {
    private final long categoryId;
    private final List<Long> selectedFeeds;
    private final int limit;
    private final String pDate;
    private List<NewsItem> news;

    public FetchNewsByCategoryTask(DatabaseAccessThreadPool threadPool, Integer requestingId, long categoryId, List<Long> selectedFeeds, int limit, String pDate) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_BY_CAT_TASK;
        this.categoryId = categoryId;
        this.selectedFeeds = selectedFeeds;
        this.limit = limit;
        this.pDate = pDate;
    }

    @NotNull
    public final Long getFetchDate() {
        // Long.valueOf parses decimal text, so "12345" gives 12345. Null or non-numeric text
        // throws NumberFormatException on the caller's thread.
        return Long.valueOf(pDate);
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // If the query throws, news stays null and the failure is reported through state and tr.
        this.news = threadPool.getDatabase().fetchNewsByCategory(categoryId, selectedFeeds, limit, pDate);
    }
}
