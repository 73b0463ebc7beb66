/*
 * Fetches news for a category through the helper's fetchNewsByCategoryFromCatsList, using the
 * selected feeds, a limit and a date string. The caller's newsId is not part of the query. It is
 * only kept and returned by getRequestedNewsId, so the receiver can locate a particular item in
 * the returned list.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.jetbrains.annotations.Contract;

public class FetchByCatsFromCatsList extends DatabaseTask {
    private final long categoryId;
    private final List<Long> selectedFeeds;
    private final int limit;
    private final String pDate;
    private List<NewsItem> news;
    /**
     * Boxed from the primitive constructor argument, so this field is never null.
     */
    private final Long newsId;

    public FetchByCatsFromCatsList(DatabaseAccessThreadPool threadPool, Integer requestingId, long categoryId, List<Long> selectedFeeds, int limit, long newsId, String pDate) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_BY_CAT_FROM_CAT_LIST_TASK;
        this.categoryId = categoryId;
        this.selectedFeeds = selectedFeeds;
        this.limit = limit;
        this.pDate = pDate;
        this.newsId = newsId;
    }

    @Contract(pure = true)
    public final Long getRequestedNewsId() {
        return newsId;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // If the query throws, news stays null and the error is reported through state and tr.
        this.news = threadPool.getDatabase().fetchNewsByCategoryFromCatsList(categoryId, selectedFeeds, limit, pDate);
    }
}
