package net.velneno.uanews.service.pools.database.tasks;

import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Marks or unmarks one news item as favourite. getId gives the item, the result its new state.
 */
public class SetNewsItemFavoriteTask extends DatabaseTask {
    private final Long newsId;
    private final boolean favorite;

    public SetNewsItemFavoriteTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Long newsId, boolean favorite) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.SET_NEWS_ITEM_FAVORITE_TASK;
        this.newsId = newsId;
        this.favorite = favorite;
    }

    public Long getId() {
        return newsId;
    }

    @Override
    public Boolean getResult() {
        return favorite;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().setNewsItemFavorite(newsId, favorite);
    }
}
