package net.velneno.uanews.service.pools.database.tasks;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Marks one news item as read. The result is the id of that item.
 */
public class SetNewsItemVisitedTask extends DatabaseTask {
    private final Long newsId;

    public SetNewsItemVisitedTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Long newsId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.SET_NEWS_VISITED_TASK;
        this.newsId = newsId;
    }

    @Override
    public Long getResult() {
        return newsId;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().setNewsItemVisited(newsId);
    }
}
