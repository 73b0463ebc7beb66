package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Adds downloaded news to the database. unitId is the upper time bound of the download chunk the
 * news came from; the service moves its database timestamp up to it once the sync succeeds.
 */
public class SyncNewsTask extends DatabaseTask {
    private final List<NewsItem> news;

    public SyncNewsTask(DatabaseAccessThreadPool threadPool, Integer requestingId, List<NewsItem> news, Long downloadedTo) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.SYNC_NEWS_TASK;
        this.news = news;
        this.unitId = downloadedTo;
    }

    /**
     * A missing bound counts as -1, which never moves the stored timestamp.
     */
    public long getDownloadedTo() {
        return unitId != null ? unitId : -1L;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().syncNews(news);
    }
}
