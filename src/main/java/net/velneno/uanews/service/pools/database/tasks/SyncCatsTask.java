package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

/**
 * Replaces the stored categories with the given list. The result is the list that was written, so a
 * failed sync can be sent again.
 */
public class SyncCatsTask extends DatabaseTask {
    private final List<Category> cats;

    /**
     * unitId plays no part in the sync; it is only handed back through getUnitId.
     */
    public SyncCatsTask(DatabaseAccessThreadPool threadPool, Integer requestingId, List<Category> cats, Long unitId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.SYNC_CATS_TASK;
        this.cats = cats;
        this.unitId = unitId;
    }

    @Override
    public List<Category> getResult() {
        return cats;
    }

    @Override
    void doTask() {
        threadPool.getDatabase().syncCategories(cats);
    }
}
