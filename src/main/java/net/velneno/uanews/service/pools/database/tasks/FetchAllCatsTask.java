/*
 * Loads every category from the database on a pool thread and returns the list through getResult.
 * The unitId given by the caller is stored unchanged for the receiver to match against.
 */
package net.velneno.uanews.service.pools.database.tasks;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

public class FetchAllCatsTask extends DatabaseTask {
    private List<Category> cats;

    public FetchAllCatsTask(DatabaseAccessThreadPool threadPool, Integer requestingId, Long unitId) {
        super(threadPool, requestingId);
        this.taskCode = DatabaseTask.FETCH_CATS_TASK;
        this.unitId = unitId;
    }

    @Override
    public List<Category> getResult() {
        return cats;
    }

    @Override
    void doTask() {
        // If the fetch throws, cats stays null and run records the error in state and tr.
        cats = threadPool.getDatabase().fetchAllCats();
    }
}
