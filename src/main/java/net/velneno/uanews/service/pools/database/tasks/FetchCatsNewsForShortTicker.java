/*
 * Fetches up to ten news items for one Category, filtered by the selected feeds and a date string.
 * The Category object itself is kept and returned by getCategory, so the receiver knows which
 * category the list belongs to.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchCatsNewsForShortTicker extends DatabaseTask {

    private final Category category;
    private static final int LIMIT_COUNT = 10;
    private final List<Long> selectedFeeds;
    private final String pDate;
    private List<NewsItem> news;

    public FetchCatsNewsForShortTicker(DatabaseAccessThreadPool threadPool, Integer requestingId, Category category, List<Long> selectedFeeds, String pDate) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_CAT_NEWS_FOR_SHORT_TICKER;
        this.category = category;
        this.selectedFeeds = selectedFeeds;
        this.pDate = pDate;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // Needs a non-null category. A null category makes getId throw here, and run then reports
        // that as ERROR.
        this.news = threadPool.getDatabase().fetchNewsByCategory(category.getId(), selectedFeeds, LIMIT_COUNT, pDate);
    }

    /**
     * Returns the same object the caller passed in.
     */
    public Category getCategory() {
        return category;
    }
}
