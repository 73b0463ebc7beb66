/*
 * Fetches up to fifteen news items for one Category, filtered by the selected feeds and a date
 * string. The Category and the widget id are kept and returned unchanged, so the receiver can tell
 * which widget and category the list is for.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchNewsForWidget extends DatabaseTask {

    private final Category category;
    /**
     * Fifteen, whereas the ticker task fetches ten through the same query.
     */
    private static final int LIMIT_COUNT = 15;
    private final List<Long> selectedFeeds;
    private final String pDate;
    private final Long widgetId;
    private List<NewsItem> news;

    public FetchNewsForWidget(DatabaseAccessThreadPool threadPool, Integer requestingId, Category category, List<Long> selectedFeeds, String pDate, Long widgetId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_NEWS_FOR_WIDGET_TASK;
        this.category = category;
        this.selectedFeeds = selectedFeeds;
        this.pDate = pDate;
        this.widgetId = widgetId;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // A null category throws here, and run reports that as ERROR with news left null.
        this.news = threadPool.getDatabase().fetchNewsByCategory(category.getId(), selectedFeeds, LIMIT_COUNT, pDate);
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Only echoed back; the widget id plays no part in the query.
     */
    public Long getWidgetId() {
        return widgetId;
    }
}
