package net.velneno.uanews.service.usage;

import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;

/**
 * Receives the pool results that ServiceBinder gets back from ExchangeService, on the main thread.
 * A database task in state 0 goes to onDatabaseTaskSuccess, any other state to onDatabaseError; a
 * REST task in state 0 goes to onRestTaskSuccess, in state -1 to onNetworkError.
 */
public interface MessageHandler {
    void onDatabaseTaskSuccess(DatabaseTask task);

    void onDatabaseError(DatabaseTask task);

    void onRestTaskSuccess(RESTTask task);

    void onNetworkError(RESTTask task);
}
