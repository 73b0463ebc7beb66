package net.velneno.uanews.service.pools.database.tasks;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Stores the downloaded full text of one news item and marks it cached. The result tells whether a
 * row was updated; an empty text changes nothing.
 */
public class UpdateNewsContentTask extends DatabaseTask {
    private final Long newsId;
    private final String content;
    private Boolean updated = false;

    public UpdateNewsContentTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Long newsId, String content) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.UPDATE_NEWS_CONTENT_TASK;
        this.newsId = newsId;
        this.content = content;
    }

    @Override
    public Boolean getResult() {
        return updated;
    }

    @Override
    void doTask() {
        updated = threadPool.getDatabase().updateNewsContent(newsId, content);
    }
}
