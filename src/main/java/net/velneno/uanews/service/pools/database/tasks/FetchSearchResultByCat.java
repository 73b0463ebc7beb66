/*
 * Searches the news of one category for a text sequence, filtered by feeds, a date string and a
 * limit, and returns the matches through getResult. This task shares its code with the favourite
 * search, so the task code alone does not tell the two apart.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

@SuppressWarnings("WeakerAccess")
public class FetchSearchResultByCat extends DatabaseTask {

    private final String sequence, pDate;
    private final List<Long> feeds;
    private final Long catId;
    private final int limit;

    private List<NewsItem> news;

    public FetchSearchResultByCat(DatabaseAccessThreadPool threadPool, Integer requestingId, String findSequence, List<Long> feeds, Long catId, String pDate, int limit) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_SEARCH_RESULT_TASK;
        this.limit = limit;
        this.sequence = findSequence;
        this.pDate = pDate;
        this.feeds = feeds;
        // catId is kept boxed and passed on as given, including null.
        this.catId = catId;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        // If the search throws, news stays null and the error is reported through state and tr.
        this.news = threadPool.getDatabase().fetchSearchResultByCat(sequence, feeds, catId, pDate, limit);
    }
}
