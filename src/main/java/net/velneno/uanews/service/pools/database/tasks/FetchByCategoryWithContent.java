/*
 * Fetches the news of one category, filtered by the selected feeds, a limit and a date string. The
 * list is returned paired with the caller's position. The position is not used in the query; it
 * only travels back so the receiver knows which slot the list belongs to.
 */
package net.velneno.uanews.service.pools.database.tasks;

import android.util.Pair;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchByCategoryWithContent extends DatabaseTask {
    private final long categoryId;
    private final List<Long> selectedFeeds;
    private final int limit;
    private final String pDate;
    private List<NewsItem> news;
    private final Integer position;

    public FetchByCategoryWithContent(DatabaseAccessThreadPool threadPool, Integer requestingId, long categoryId, List<Long> selectedFeeds, int limit, String pDate, Integer position) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_BY_CAT_WITH_CONTENT;
        this.categoryId = categoryId;
        this.selectedFeeds = selectedFeeds;
        this.limit = limit;
        this.pDate = pDate;
        this.position = position;
    }

    @Override
    public Pair<Integer, List<NewsItem>> getResult() {
        // A new Pair is built on each call. Its second element is null if doTask threw or never
        // ran.
        return new Pair<>(position, news);
    }

    @Override
    void doTask() {
        // The same helper query as FetchNewsByCategoryTask. This class differs only in its task
        // code and the position it echoes back.
        this.news = threadPool.getDatabase().fetchNewsByCategory(categoryId, selectedFeeds, limit, pDate);
    }
}
