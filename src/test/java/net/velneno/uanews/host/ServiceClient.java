package net.velneno.uanews.host;

import android.content.Context;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByFeedTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;
import net.velneno.uanews.service.usage.MessageHandler;
import net.velneno.uanews.service.usage.ServiceBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static net.velneno.uanews.host.AppTest.waitFor;

/**
 * A client of the service of the test's own: a ServiceBinder whose MessageHandler keeps the results,
 * to send requests and store and list news as the app's queries do. The service answers a request
 * to the client that sent it only.
 */
public class ServiceClient implements MessageHandler {
    public final List<Object> received = new ArrayList<>();
    public final ServiceBinder binder;

    public ServiceClient(Context context) {
        AtomicBoolean connected = new AtomicBoolean();
        binder = new ServiceBinder(context, 33, () -> connected.set(true), this);
        binder.bind();
        waitFor("the service to take the client", connected::get);
    }

    /** A news item of publisher 1 and category 1 published at the given time. */
    public static NewsItem oldNews(long id, long time) {
        return new NewsItem(id, "Old news " + id, "https://kyiv-daily.example/news/" + id, "Old text",
                null, String.valueOf(time), null, 1L, 1L);
    }

    public void store(NewsItem... news) {
        binder.databaseSyncNews(Arrays.asList(news), 0L);
        await(SyncNewsTask.class);
    }

    /** The publisher's stored news up to now, as the app's query returns them. */
    public List<NewsItem> newsOf(long feedId) {
        binder.databaseNewsByFeed(feedId, String.valueOf(System.currentTimeMillis()));
        return await(FetchNewsByFeedTask.class).getResult();
    }

    /** Takes the first result of this type, waiting for it. */
    public <T> T await(Class<T> type) {
        waitFor(type.getSimpleName(), () -> received.stream().anyMatch(type::isInstance));
        Object first = received.stream().filter(type::isInstance).findFirst().get();
        received.remove(first);
        return type.cast(first);
    }

    @Override
    public void onDatabaseTaskSuccess(DatabaseTask task) {
        received.add(task);
    }

    @Override
    public void onDatabaseError(DatabaseTask task) {
        throw new AssertionError("database error " + task.getState(), task.tr);
    }

    @Override
    public void onRestTaskSuccess(RESTTask task) {
        received.add(task);
    }

    @Override
    public void onNetworkError(RESTTask task) {
        throw new AssertionError("network error in " + task.getClass().getSimpleName());
    }
}
