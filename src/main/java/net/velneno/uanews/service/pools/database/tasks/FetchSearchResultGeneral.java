/*
 * A database task that searches news across several feeds: the constructor only stores the search
 * text, feed ids, pDate and row limit, and doTask hands them to the database of the pool given to
 * the constructor, keeping the list that getResult returns.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

@SuppressWarnings("WeakerAccess")
public class FetchSearchResultGeneral extends DatabaseTask {

    private final String sequence, pDate;
    /**
     * The caller's list is stored as given, so changes the caller makes to it before doTask runs
     * reach the query.
     */
    private final List<Long> feeds;
    private final int limit;

    private List<NewsItem> news;

    public FetchSearchResultGeneral(DatabaseAccessThreadPool threadPool, Integer requestingId, String findSequence, List<Long> feeds, String pDate, int limit) {
        super(threadPool, requestingId);
        // Shares FETCH_SEARCH_RESULT_TASK with the other searches; the class tells them apart.
        this.taskCode = DatabaseTask.FETCH_SEARCH_RESULT_TASK;
        this.limit = limit;
        this.sequence = findSequence;
        this.pDate = pDate;
        this.feeds = feeds;
    }

    @Override
    public List<NewsItem> getResult() {
        // Null until doTask returns normally.
        return news;
    }

    @Override
    void doTask() {
        this.news = threadPool.getDatabase().fetchSearchResultGeneral(sequence, feeds, pDate, limit);
    }
}
