/*
 * Runs a bound Android service that takes request messages from registered clients, hands them to
 * a REST download pool or a database pool, and sends each finished task back to the client that
 * asked for it. A client registers a Handler under an integer id, then puts that id in arg1 of
 * every request. The pools keep it as the task's requesting id, and poolsHandler uses it to find
 * the client's Handler again. Some database results also update the shared ServiceDataHolder
 * singleton (categories, feeds, database timestamp) and send change messages to every registered
 * client. Preference and caching-mode updates are written to the holder, saved, and pushed to
 * clients the same way. onCreate registers poolsHandler with both pools, and onDestroy removes it
 * again.
 */
package net.velneno.uanews.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllCatsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;

import org.jetbrains.annotations.NotNull;

/**
 * Bound service whose only public surface is the Messenger binder. All work is driven by message
 * codes declared here.
 */
public class ExchangeService extends Service {
    /**
     * Id under which this service registers poolsHandler with both thread pools in onCreate and
     * unregisters it in onDestroy.
     */
    public static final int EXCHANGE_SERVICE_ID = 1;

    /**
     * Wraps IncomingHandler. onBind hands out its binder, so every incoming request is dispatched
     * by IncomingHandler.handleMessage.
     */
    private final Messenger messenger;
    /**
     * Receives completion messages from both pools on the main looper. It forwards each task to
     * its requesting client and, for database tasks, applies the holder side effects.
     */
    private final Handler poolsHandler;
    /**
     * Maps client id to the Handler that receives replies. Entries are added only for a non-null
     * Handler, removed on unregister, and read by callback and the notify loops.
     */
    private final SparseArray<Handler> clients;

    /**
     * Result codes travel in arg2 of replies: 0 for success and 0 - 1 = -1 for error.
     */
    public static final int OPERATION_SUCCESS = 0;
    private static final int OPERATION_ERROR = OPERATION_SUCCESS - 1;

    /**
     * Count passed to the news-list and search fetches. The short-ticker, batch, widget and
     * by-index fetches do not take it.
     */
    private static final int TICKER_LIMIT_COUNT = 50;

    // Requests and Responses.
    public static final int SERVICE_REQUEST_INIT_DATA = 253;
    /**
     * All request codes share one switch in IncomingHandler, so they must stay distinct. Service
     * codes are 253 to 255, REST codes chain by +1 from 0 to 7, and database codes start at 30.
     */
    public static final int SERVICE_REGISTER_CLIENT = 254;   // Incoming request.
    public static final int SERVICE_UNREGISTER_CLIENT = 255; // Incoming request.
    public static final int REST_GET_ADS_BEHAVIOR = 0;       // Incoming request.
    public static final int REST_GET_CATS = REST_GET_ADS_BEHAVIOR + 1;      // Incoming request.
    public static final int REST_GET_FEEDS = REST_GET_CATS + 1;    // Incoming request.
    public static final int REST_GET_NEWS = REST_GET_FEEDS + 1;    // Incoming request.
    public static final int REST_GET_NEWS_CONTENT = REST_GET_NEWS + 1;      // Incoming request.
    public static final int REST_GET_VERSION = REST_GET_NEWS_CONTENT + 1;   // Incoming request.
    public static final int REST_GET_STYLES_TIMESTAMP = REST_GET_VERSION + 1;       // Incoming request.
    public static final int REST_GET_STYLES = REST_GET_STYLES_TIMESTAMP + 1;        // Incoming request.

    /**
     * The chain has deliberate gaps, for example 30 + 3 = 33 for DATABASE_GET_CATS and 44 + 4 = 48
     * for DATABASE_NEWS_ITEM_FAVORITE. When inserting a code, recompute every later value so none
     * collides.
     */
    private static final int DATABASE_ROWS_NUMBER = 30;                                 // Incoming request.
    public static final int DATABASE_GET_CATS = DATABASE_ROWS_NUMBER + 3;               // Incoming request.
    public static final int DATABASE_GET_FEEDS = DATABASE_GET_CATS + 2;                 // Incoming request.
    public static final int DATABASE_GET_NEWS_BY_CAT = DATABASE_GET_FEEDS + 1;          // Incoming request.
    public static final int DATABASE_GET_NEWS_BY_FEED = DATABASE_GET_NEWS_BY_CAT + 1;   // Incoming request.
    public static final int DATABASE_GET_NEWS_FOR_WIDGET = DATABASE_GET_NEWS_BY_FEED + 1;   // Incoming request.
    public static final int DATABASE_GET_UNREAD_BY_FEED = DATABASE_GET_NEWS_FOR_WIDGET + 1; // Incoming request.
    public static final int DATABASE_GET_UNREAD_BY_CAT = DATABASE_GET_UNREAD_BY_FEED + 1;   // Incoming request.
    public static final int DATABASE_NEWS_ITEM_VISITED = DATABASE_GET_UNREAD_BY_CAT + 1;    // Incoming request.
    private static final int DATABASE_NEWS_WITH_CONTENT = DATABASE_NEWS_ITEM_VISITED + 1;   // Incoming request.
    public static final int DATABASE_GET_NEWS_FOR_SOLID = DATABASE_NEWS_WITH_CONTENT + 1;   // Incoming request.
    public static final int DATABASE_GET_NEWS_FOR_SHORT = DATABASE_GET_NEWS_FOR_SOLID + 1;  // Incoming request.
    public static final int DATABASE_NEWS_ITEM_FAVORITE = DATABASE_GET_NEWS_FOR_SHORT + 4;  // Incoming request.
    public static final int DATABASE_GET_FAVORITE = DATABASE_NEWS_ITEM_FAVORITE + 1;        // Incoming request.
    public static final int DATABASE_GET_NEWS_BY_INDEX = DATABASE_GET_FAVORITE + 1;         // Incoming request.
    public static final int DATABASE_UPDATE_NEWS_CONTENT = DATABASE_GET_NEWS_BY_INDEX + 1;  // Incoming request.
    public static final int DATABASE_SEARCH_GENERAL = DATABASE_UPDATE_NEWS_CONTENT + 1;      // Incoming request.
    public static final int DATABASE_SEARCH_BY_FEED = DATABASE_SEARCH_GENERAL + 1;          // Incoming request.
    public static final int DATABASE_SEARCH_BY_CAT = DATABASE_SEARCH_BY_FEED + 1;           // Incoming request.
    public static final int DATABASE_SEARCH_BY_FAVORITE = DATABASE_SEARCH_BY_CAT + 1;       // Incoming request.
    public static final int DATABASE_FETCH_BATCH_CATS_NEWS = DATABASE_SEARCH_BY_FAVORITE + 1;       // Incoming request.
    /**
     * 56 + 15 = 71. The codes from here through DATABASE_GET_NEWS_BY_CAT_FROM_CAT_LIST are 71 to
     * 78.
     */
    private static final int DATABASE_RE_INIT = DATABASE_FETCH_BATCH_CATS_NEWS + 15;        // Incoming request.
    public static final int DATABASE_LANGUAGE_CHANGE = DATABASE_RE_INIT + 1;                // Incoming request.
    public static final int DATABASE_VACUUM = DATABASE_LANGUAGE_CHANGE + 1;                 // Incoming request.
    public static final int DATABASE_CLEAN_BY_AGE = DATABASE_VACUUM + 1;                 // Incoming request.
    public static final int DATABASE_SYNC_CATS = DATABASE_CLEAN_BY_AGE + 1;                 // Incoming request.
    public static final int DATABASE_SYNC_FEEDS = DATABASE_SYNC_CATS + 1;                      // Incoming request.
    public static final int DATABASE_SYNC_NEWS = DATABASE_SYNC_FEEDS + 1;                      // Incoming request.
    public static final int DATABASE_GET_NEWS_BY_CAT_FROM_CAT_LIST = DATABASE_SYNC_NEWS + 1;      // Incoming request.
    /**
     * 78 + 22 = 100, clear of both the database range and the 253 to 255 service codes.
     */
    public static final int POOLS_CLEAN = DATABASE_GET_NEWS_BY_CAT_FROM_CAT_LIST + 22;              // Incoming request.

    /**
     * Outgoing codes (300, 401, 411, 415) are sent with the client id in arg1, OPERATION_SUCCESS
     * in arg2 and the current value in obj.
     */
    public static final int DATABASE_TIMESTAMP_UPDATED = 300;       // Outgoing response.
    public static final int CUSTOMER_PREFS_UPDATE = 400;            // Incoming request.
    public static final int CUSTOMER_PREFS_UPDATED = 401;           // Outgoing response.
    /**
     * The only caching modes updateNewsCachingValue accepts. restGetNews compares the stored value
     * against these in lower case.
     */
    private static final String CACHE_MODE_NONE = "none";
    private static final String CACHE_MODE_SELECTED = "selected";
    private static final String CACHE_MODE_ALL = "all";
    public static final int NEWS_CACHING_VALUE_UPDATE = 410;        // Incoming request.
    public static final int NEWS_CACHING_VALUE_UPDATED = 411;       // Outgoing response.
    /**
     * Sent to every client after a LANGUAGE_CHANGE_TASK result has been handled. It has no case in
     * IncomingHandler.
     */
    public static final int LANGUAGE_CHANGED = 415;

    /**
     * Both handlers and the Messenger are built here because the fields are final. poolsHandler
     * reads clients only when a message arrives, which is after this constructor has assigned it.
     */
    public ExchangeService() {
        messenger = new Messenger(new IncomingHandler(this));
        // Bound to the main looper, so pool results are handled on the same thread as
        // IncomingHandler. The clients array and the holder updates are therefore touched from one
        // thread.
        poolsHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NotNull Message msg) {
                // Task result messages posted by the thread pools.
                if (msg.what == DatabaseAccessThreadPool.DATABASE_ACCESS_TASK_COMPLETE
                        || msg.what == RESTDownloaderThreadPool.REST_TASK_COMPLETE) {
                    // The task object itself is forwarded with the pool's completion code as what.
                    // The side effects below run even when the requesting id is null or no longer
                    // registered, so holder state stays current without a listener.
                    if (msg.obj instanceof DatabaseTask) {
                        Integer requestingId = ((DatabaseTask) msg.obj).getRequestingId();
                        if (requestingId != null) {
                            Handler client = clients.get(requestingId);
                            if (client != null)
                                client.obtainMessage(msg.what, msg.obj).sendToTarget();
                        }
                        // Each handler below also checks the task's class, so a code routed here
                        // for a task of another class does nothing. A language change drops all
                        // cached holder data before telling clients the language changed.
                        switch (((DatabaseTask) msg.obj).getTaskCode()) {
                            case DatabaseTask.SYNC_CATS_TASK:
                            case DatabaseTask.FETCH_CATS_TASK:
                                onDatabaseSyncCatsSuccess((DatabaseTask) msg.obj);
                                break;
                            case DatabaseTask.SYNC_FEEDS_TASK:
                            case DatabaseTask.FETCH_FEEDS_TASK:
                                onDatabaseSyncFeedsSuccess((DatabaseTask) msg.obj);
                                break;
                            case DatabaseTask.SYNC_NEWS_TASK:
                                onDatabaseSyncNewsSuccess((DatabaseTask) msg.obj);
                                break;
                            case DatabaseTask.LANGUAGE_CHANGE_TASK:
                                ServiceDataHolder.getInstance().clear();
                                notifyLanguageChanged();
                                break;
                            default:
                                break;
                        }
                    } else if (msg.obj instanceof RESTTask) {
                        // REST results are only forwarded; none of them change holder state or
                        // trigger a broadcast.
                        Integer requestingId = ((RESTTask) msg.obj).getRequestingId();
                        if (requestingId != null) {
                            Handler client = clients.get(requestingId);
                            if (client != null)
                                client.obtainMessage(msg.what, msg.obj).sendToTarget();
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };
        clients = new SparseArray<>();
    }

    /**
     * Pools learn about poolsHandler before any request can arrive, and the holder singleton is
     * initialised with this context so later checkInit calls find it set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        RESTDownloaderThreadPool.getInstance().registerRequesting(EXCHANGE_SERVICE_ID, poolsHandler);
        DatabaseAccessThreadPool.getInstance(this).registerRequesting(EXCHANGE_SERVICE_ID, poolsHandler);
        ServiceDataHolder.getInstance().init(this);
    }

    /**
     * Unregistering first stops pool results from reaching poolsHandler while the holder is being
     * saved.
     */
    @Override
    public void onDestroy() {
        RESTDownloaderThreadPool.getInstance().unregisterRequesting(EXCHANGE_SERVICE_ID);
        DatabaseAccessThreadPool.getInstance(this).unregisterRequesting(EXCHANGE_SERVICE_ID);
        ServiceDataHolder.getInstance().save(this);
        super.onDestroy();
    }

    /**
     * Clients talk to the service only through this Messenger; replies go back through the Handler
     * each client registers, not through a reply Messenger.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Static nested class holding an explicit service reference, so it does not capture the outer
     * instance implicitly. For every request, arg1 is the client id. A payload whose obj has the
     * wrong type is dropped with no reply to the client.
     */
    private static class IncomingHandler extends Handler {
        final ExchangeService service;

        IncomingHandler(ExchangeService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks the shape of obj before casting. Unknown codes fall through to
            // Handler's default handling, which does nothing.
            switch (msg.what) {
                case POOLS_CLEAN:
                    service.poolsClean();
                    break;
                case DATABASE_ROWS_NUMBER:
                    service.databaseRowsNumber(msg.arg1);
                    break;
                case DATABASE_GET_CATS:
                    // arg2 is an int, so the unit id sent this way is limited to the 32-bit range
                    // and is widened to long, not read from obj.
                    service.databaseGetCats(msg.arg1, (long) msg.arg2);
                    break;
                case DATABASE_GET_FEEDS:
                    service.databaseGetFeeds(msg.arg1, (long) msg.arg2);
                    break;
                case DATABASE_NEWS_ITEM_VISITED:
                    // obj must be the news id as a Long. Any other type skips the visit mark.
                    if (msg.obj instanceof Long) {
                        service.databaseNewsItemVisited(msg.arg1, (Long) msg.obj);
                    }
                    break;
                case DATABASE_NEWS_WITH_CONTENT:
                    // obj is Pair(catId, pDate) and arg2 is a position passed straight through to
                    // the with-content fetch.
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Long
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseNewsWithContent(msg.arg1, (Long) (((Pair<?, ?>) msg.obj)).first, msg.arg2, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                case DATABASE_GET_NEWS_BY_FEED:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Long
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseGetNewsByFeed(msg.arg1, (Long) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                case DATABASE_GET_NEWS_BY_CAT:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Long
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseGetNewsByCat(msg.arg1, (Long) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                // obj must be exactly {catId, pDate, newsId} in that order. An array of another
                // length or element type is ignored.
                case DATABASE_GET_NEWS_BY_CAT_FROM_CAT_LIST:
                    // The third element is the news id, carried in obj rather than arg2, so it
                    // keeps the full long range.
                    if (msg.obj instanceof Object[]
                            && ((Object[]) msg.obj).length == 3
                            && ((Object[]) msg.obj)[0] instanceof Long
                            && ((Object[]) msg.obj)[1] instanceof String
                            && ((Object[]) msg.obj)[2] instanceof Long)
                        service.databaseGetNewsByCatFromCatList(msg.arg1, (Long) ((Object[]) msg.obj)[0], (String) ((Object[]) msg.obj)[1], (Long) ((Object[]) msg.obj)[2]);
                    break;
                // obj is Pair(Category, pDate). The Category object itself, not an id, goes to the
                // short-ticker fetch.
                case DATABASE_GET_NEWS_FOR_SHORT:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Category
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseNewsForShort(msg.arg1, (Category) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                // obj is the Category, and arg2 is the widget id widened to long.
                case DATABASE_GET_NEWS_FOR_WIDGET:
                    if (msg.obj instanceof Category)
                        service.databaseNewsForWidget(msg.arg1, (Category) msg.obj, (long) msg.arg2);
                    break;
                case DATABASE_GET_NEWS_FOR_SOLID:
                    if (msg.obj instanceof String)
                        service.databaseNewsForSolid(msg.arg1, (String) msg.obj);
                    break;
                // The whole NewsItem is sent; only its url, pdate and feed id are used for the
                // lookup.
                case DATABASE_GET_NEWS_BY_INDEX:
                    if (msg.obj instanceof NewsItem)
                        service.databaseNewsByIndex(msg.arg1, (NewsItem) msg.obj);
                    break;
                case DATABASE_UPDATE_NEWS_CONTENT:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Long
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseUpdateNewsContent(msg.arg1, (Long) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                case DATABASE_GET_UNREAD_BY_FEED:
                    service.databaseUnreadByFeed(msg.arg1);
                    break;
                case DATABASE_GET_UNREAD_BY_CAT:
                    service.databaseUnreadByCat(msg.arg1);
                    // A news id passed along is also marked as visited.
                    if (msg.obj instanceof Long)
                        service.databaseNewsItemVisited(msg.arg1, (Long) msg.obj);
                    break;
                // arg2 > 0 marks the item as favourite; 0 or any negative value clears it. For
                // example, 1 gives true and 0 or -1 gives false.
                case DATABASE_NEWS_ITEM_FAVORITE:
                    if (msg.obj instanceof Long)
                        service.databaseNewsItemFavorite(msg.arg1, (Long) msg.obj, msg.arg2 > 0);
                    break;
                case DATABASE_GET_FAVORITE:
                    if (msg.obj instanceof String)
                        service.databaseGetFavoriteNews(msg.arg1, (String) msg.obj);
                    break;
                // obj must be {feedId, query, pDate}. The same layout with a category id is used
                // for DATABASE_SEARCH_BY_CAT.
                case DATABASE_SEARCH_BY_FEED:
                    if (msg.obj instanceof Object[]
                            && ((Object[]) msg.obj).length == 3
                            && ((Object[]) msg.obj)[0] instanceof Long
                            && ((Object[]) msg.obj)[1] instanceof String
                            && ((Object[]) msg.obj)[2] instanceof String)
                        service.databaseSearchResultByFeed(msg.arg1, (Long) ((Object[]) msg.obj)[0], (String) ((Object[]) msg.obj)[1], (String) ((Object[]) msg.obj)[2]);
                    break;
                case DATABASE_SEARCH_BY_CAT:
                    if (msg.obj instanceof Object[]
                            && ((Object[]) msg.obj).length == 3
                            && ((Object[]) msg.obj)[0] instanceof Long
                            && ((Object[]) msg.obj)[1] instanceof String
                            && ((Object[]) msg.obj)[2] instanceof String)
                        service.databaseSearchResultByCat(msg.arg1, (Long) ((Object[]) msg.obj)[0], (String) ((Object[]) msg.obj)[1], (String) ((Object[]) msg.obj)[2]);
                    break;
                case DATABASE_SEARCH_GENERAL:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof String
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseSearchResultGeneral(msg.arg1, (String) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                case DATABASE_SEARCH_BY_FAVORITE:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof String
                            && (((Pair<?, ?>) msg.obj)).second instanceof String)
                        service.databaseSearchResultByFavorite(msg.arg1, (String) (((Pair<?, ?>) msg.obj)).first, (String) (((Pair<?, ?>) msg.obj)).second);
                    break;
                // arg1 is not read, so no client id reaches the re-init call.
                case DATABASE_RE_INIT:
                    service.databaseReInit();
                    break;
                case DATABASE_LANGUAGE_CHANGE:
                    service.databaseLanguageChange(msg.arg1);
                    break;
                case DATABASE_VACUUM:
                    service.databaseVacuum(msg.arg1);
                    break;
                case DATABASE_CLEAN_BY_AGE:
                    service.databaseCleanByAge(msg.arg1);
                    break;
                // An empty or non-List obj is ignored. Otherwise non-Category elements are
                // dropped, so [cat, "x"] becomes [cat], and a list of only foreign elements still
                // syncs an empty list. arg2 is the unit id.
                case DATABASE_SYNC_CATS :
                    if (msg.obj instanceof List && !((List<?>) msg.obj).isEmpty()) {
                        List<Category> cats = new ArrayList<>();
                        for (Object cat : (List<?>) msg.obj) {
                            if (cat instanceof Category)
                                cats.add((Category) cat);
                        }
                        service.databaseSyncCats(msg.arg1, cats, (long) msg.arg2);
                    }
                    break;
                case DATABASE_SYNC_FEEDS:
                    if (msg.obj instanceof List && !((List<?>) msg.obj).isEmpty()) {
                        List<Channel> feeds = new ArrayList<>();
                        for (Object feed : (List<?>) msg.obj) {
                            if (feed instanceof Channel)
                                feeds.add((Channel) feed);
                        }
                        service.databaseSyncFeeds(msg.arg1, feeds, (long) msg.arg2);
                    }
                    break;
                // obj is Pair(downloadedTo, list). Unlike the category and feed syncs there is no
                // emptiness check, so an empty news list is still passed on with its downloadedTo
                // value.
                case DATABASE_SYNC_NEWS:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof Long
                            && (((Pair<?, ?>) msg.obj)).second instanceof List) {
                        List<NewsItem> news = new ArrayList<>();
                        for (Object item : (List<?>) (((Pair<?, ?>) msg.obj)).second) {
                            if (item instanceof NewsItem)
                                news.add((NewsItem) item);
                        }
                        service.databaseSyncNews(msg.arg1, news, (Long) (((Pair<?, ?>) msg.obj)).first);
                    }
                    break;
                // obj is only the pDate string; the batch fetch gets no category or feed filter
                // from here.
                case DATABASE_FETCH_BATCH_CATS_NEWS:
                    if (msg.obj instanceof String)
                        service.databaseBatchNewsForShort(msg.arg1, (String) msg.obj);
                    break;
                // For the cats, feeds and news REST codes, arg2 carries the unit id, so it is
                // limited to the int range.
                case REST_GET_ADS_BEHAVIOR:
                    service.restGetAdsBehavior(msg.arg1);
                    break;
                case REST_GET_CATS:
                    service.restGetCats(msg.arg1, (long) msg.arg2);
                    break;
                case REST_GET_FEEDS:
                    service.restGetFeeds(msg.arg1, (long) msg.arg2);
                    break;
                case REST_GET_NEWS_CONTENT:
                    if (msg.obj instanceof Long)
                        service.restGetNewsContent(msg.arg1, (Long) msg.obj);
                    break;
                case REST_GET_NEWS:
                    service.restGetNews(msg.arg1, (long) msg.arg2);
                    break;
                case REST_GET_STYLES_TIMESTAMP:
                    service.restDownloadStyleTimestamp(msg.arg1);
                    break;
                case REST_GET_STYLES:
                    service.restDownloadStyle(msg.arg1);
                    break;
                case REST_GET_VERSION:
                    service.restCheckVersion(msg.arg1);
                    break;
                // obj must be a Handler or null; any other type throws ClassCastException in the
                // cast.
                case SERVICE_REGISTER_CLIENT:
                    service.registerClient(msg.arg1, (Handler) msg.obj);
                    break;
                case SERVICE_UNREGISTER_CLIENT:
                    service.unregisterClient(msg.arg1);
                    break;
                case SERVICE_REQUEST_INIT_DATA:
                    service.requestInitData(msg.arg1);
                    break;
                // obj is Pair(category prefs, feed prefs). Entries whose values are not Integer or
                // Boolean are dropped, so categories {5→2, 6→"x"} become {5→2}.
                case CUSTOMER_PREFS_UPDATE:
                    if (msg.obj instanceof Pair
                            && (((Pair<?, ?>) msg.obj)).first instanceof LongSparseArray
                            && (((Pair<?, ?>) msg.obj)).second instanceof LongSparseArray) {
                        LongSparseArray<?> cats = (LongSparseArray<?>) (((Pair<?, ?>) msg.obj)).first;
                        LongSparseArray<Integer> catsInt = new LongSparseArray<>();
                        LongSparseArray<?> feeds = (LongSparseArray<?>) (((Pair<?, ?>) msg.obj)).second;
                        LongSparseArray<Boolean> feedsBool = new LongSparseArray<>();
                        for (int i =0; i < cats.size(); i++) {
                            if (cats.valueAt(i) instanceof Integer)
                                catsInt.put(cats.keyAt(i), (Integer)cats.valueAt(i));
                        }
                        for (int i =0; i < feeds.size(); i++) {
                            if (feeds.valueAt(i) instanceof Boolean)
                                feedsBool.put(feeds.keyAt(i), (Boolean)feeds.valueAt(i));
                        }
                        service.updateCustomerPrefs(catsInt, feedsBool);
                    }
                    break;
                // Non-String payloads are ignored, and then no notification is sent either.
                case NEWS_CACHING_VALUE_UPDATE:
                    if (msg.obj instanceof String)
                        service.updateNewsCachingValue((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends the current timestamp to every registered client in index order of the sparse array.
     */
    private void notifyDbTimestampUpdated() {
        for (int i =0; i < clients.size(); i++)
            generalDbTimestampUpdated(clients.keyAt(i));
    }

    /**
     * run() on a new Thread executes the loop on the calling thread before returning, like a
     * direct loop, so clients is read on the current thread.
     */
    private void notifyCustomerPrefsUpdated() {
        new Thread(() -> {
            for (int i = 0; i < clients.size(); i++)
                generalCustomerPrefsUpdated(clients.keyAt(i));
        }).run();
    }

    private void notifyNewsCachingValueUpdated() {
        for (int i =0; i < clients.size(); i++)
            generalNewsCachingValueUpdated(clients.keyAt(i));
    }

    /**
     * Called after a LANGUAGE_CHANGE_TASK completes and the holder has been cleared.
     */
    private void notifyLanguageChanged() {
        for (int i = 0; i < clients.size(); i++)
            generalLanguageChanged(clients.keyAt(i));
    }

    /**
     * The timestamp only moves forward and only for a completed SyncNewsTask. With a stored 1000,
     * downloadedTo 1200 sets 1200, saves and notifies everyone, while 900 or 1000 changes nothing.
     */
    private void onDatabaseSyncNewsSuccess(DatabaseTask task) {
        long dbTimestamp = ServiceDataHolder.getDbTimestamp();
        if (task instanceof SyncNewsTask && task.getState() == DatabaseTask.TASK_COMPLETE && dbTimestamp < ((SyncNewsTask) task).getDownloadedTo()) {
            ServiceDataHolder.setDbTimestamp(((SyncNewsTask) task).getDownloadedTo());
            ServiceDataHolder.getInstance().save(this);
            notifyDbTimestampUpdated();
        }
    }

    /**
     * A SyncFeedsTask result replaces the holder's feeds whenever it is non-empty. A
     * FetchAllFeedsTask result is used only to fill an empty holder. Unlike categories, feeds are
     * not saved here and no broadcast is sent.
     */
    private void onDatabaseSyncFeedsSuccess(DatabaseTask task) {
        if (task instanceof SyncFeedsTask) {
            List<Channel> result = ((SyncFeedsTask) task).getResult();
            if (result != null && !result.isEmpty()) {
                ServiceDataHolder.getInstance().updateFeeds(result);
            }
        } else if (task instanceof FetchAllFeedsTask && ServiceDataHolder.getInstance().getFeeds().isEmpty()) {
            List<Channel> result = ((FetchAllFeedsTask) task).getResult();
            if (result != null && !result.isEmpty()) {
                ServiceDataHolder.getInstance().updateFeeds(result);
            }
        }
    }

    /**
     * Persists the holder before notifying, so clients are told only about state already written.
     */
    private void prefsSaveAndNotify() {
        ServiceDataHolder.getInstance().save(this);
        notifyCustomerPrefsUpdated();
    }

    /**
     * Same rules as for feeds: a sync result always replaces a non-empty set, and a fetch result
     * only seeds an empty holder. Each update is saved and sent to clients as new customer prefs.
     */
    private void onDatabaseSyncCatsSuccess(DatabaseTask task) {
        if (task instanceof SyncCatsTask) {
            List<Category> result = ((SyncCatsTask) task).getResult();
            if (result != null && !result.isEmpty()) {
                ServiceDataHolder.getInstance().updateCats(result);
                prefsSaveAndNotify();
            }
        } else if (task instanceof FetchAllCatsTask && ServiceDataHolder.getInstance().getCats().isEmpty()) {
            List<Category> result = ((FetchAllCatsTask) task).getResult();
            if (result != null && !result.isEmpty()) {
                ServiceDataHolder.getInstance().updateCats(result);
                prefsSaveAndNotify();
            }
        }
    }


    /**
     * callback looks the id up in clients, so a null Handler gets OPERATION_ERROR only if the id
     * was already registered, and then the old Handler receives it. The initial state push happens
     * only once the database timestamp is above 0.
     */
    private void registerClient(int clientId, Handler client) {
        if (client != null)
            clients.put(clientId, client);
        callback(clientId, SERVICE_REGISTER_CLIENT, client != null ? OPERATION_SUCCESS : OPERATION_ERROR, null);
        if (ServiceDataHolder.getDbTimestamp() > 0) {
            generalCustomerPrefsUpdated(clientId);
            generalNewsCachingValueUpdated(clientId);
            generalDbTimestampUpdated(clientId);
        }
    }

    /**
     * The reply is sent before removal, because callback needs the entry to find the Handler.
     */
    private void unregisterClient(int clientId) {
        callback(clientId, SERVICE_UNREGISTER_CLIENT, OPERATION_SUCCESS, null);
        clients.remove(clientId);
    }

    /**
     * Unlike registerClient, this sends all three values unconditionally, even when the timestamp
     * is still 0, and sends the timestamp first.
     */
    private void requestInitData(int clientId) {
        generalDbTimestampUpdated(clientId);
        generalCustomerPrefsUpdated(clientId);
        generalNewsCachingValueUpdated(clientId);
    }

    /**
     * Builds the reply as what, arg1 = client id, arg2 = result code and obj = payload. An unknown
     * client id is silently skipped.
     */
    private void callback(int clientId, int what, int dataProcessingResult, Object obj) {
        Handler client = clients.get(clientId, null);
        if (client != null)
            client.obtainMessage(what, clientId, dataProcessingResult, obj).sendToTarget();
    }

    /**
     * obj carries the holder's database timestamp value.
     */
    private void generalDbTimestampUpdated(int clientId) {
        callback(clientId, DATABASE_TIMESTAMP_UPDATED, OPERATION_SUCCESS, ServiceDataHolder.getDbTimestamp());
    }

    private void generalLanguageChanged(int clientId) {
        callback(clientId, LANGUAGE_CHANGED, OPERATION_SUCCESS, null);
    }

    /**
     * Both arrays go into the Pair exactly as the holder returns them.
     */
    private void generalCustomerPrefsUpdated(int clientId) {
        LongSparseArray<Integer> cats = ServiceDataHolder.getInstance().getUserCategories();
        LongSparseArray<Boolean> feeds = ServiceDataHolder.getInstance().getUserChannels();
        callback(clientId, CUSTOMER_PREFS_UPDATED, OPERATION_SUCCESS, new Pair<>(cats, feeds));
    }

    private void generalNewsCachingValueUpdated(int clientId) {
        callback(clientId, NEWS_CACHING_VALUE_UPDATED, OPERATION_SUCCESS, ServiceDataHolder.getNewsCaching());
    }

    /**
     * A null or empty array leaves that side unchanged, but the holder is saved and every client
     * is notified in all cases.
     */
    private void updateCustomerPrefs(LongSparseArray<Integer> cats, LongSparseArray<Boolean> feeds) {
        if (cats != null && !cats.isEmpty())
            ServiceDataHolder.getInstance().updateUserCats(cats);
        if (feeds != null && !feeds.isEmpty())
            ServiceDataHolder.getInstance().updateUserFeeds(feeds);
        ServiceDataHolder.getInstance().save(this);
        notifyCustomerPrefsUpdated();
    }

    /**
     * For example, "ALL" is stored as "all", while "sometimes" leaves the setting as it was and
     * clients just receive the current value.
     */
    private void updateNewsCachingValue(@NonNull String value) {
        // The value is accepted case-insensitively and stored in lower case, as restGetNews
        // compares with equals. Clients are notified even when the value is rejected, so they
        // get back the current setting.
        if (value.equalsIgnoreCase(CACHE_MODE_NONE) || value.equalsIgnoreCase(CACHE_MODE_SELECTED) || value.equalsIgnoreCase(CACHE_MODE_ALL)) {
            ServiceDataHolder.setNewsCaching(value.toLowerCase(Locale.ROOT));
            ServiceDataHolder.getInstance().save(this);
        }
        notifyNewsCachingValueUpdated();
    }

    /**
     * Re-initialises the holder when it has no selected feed ids, for example after a language
     * change cleared it. Callers run this before reading holder data.
     */
    private void checkInit() {
        if (ServiceDataHolder.getInstance().getSelectedFeedsIds().isEmpty())
            ServiceDataHolder.getInstance().init(this);
    }

    /**
     * Client id and unit id pass through unchanged; the result returns through poolsHandler as a
     * RESTTask.
     */
    private void restGetFeeds(int clientId, Long unitId) {
        RESTDownloaderThreadPool.getInstance().downloadFeeds(getApplicationContext(), clientId, unitId);
    }

    private void restGetCats(int clientId, Long unitId) {
        RESTDownloaderThreadPool.getInstance().downloadCats(getApplicationContext(), clientId, unitId);
    }

    /**
     * Mode mapping: "all" uses every known feed and ignoreUserPrefs true, "selected" uses selected
     * feeds and true, and any other value uses selected feeds and false.
     */
    private void restGetNews(int clientId, Long unitId) {
        checkInit();
        List<Long> feedsIds;
        boolean ignoreUserPrefs;
        String cachingMode = ServiceDataHolder.getNewsCaching();
        if (cachingMode.equals(CACHE_MODE_ALL)) {
            feedsIds = ServiceDataHolder.getInstance().getFeedsIds();
            ignoreUserPrefs = true;
        } else {
            feedsIds = ServiceDataHolder.getInstance().getSelectedFeedsIds();
            ignoreUserPrefs = cachingMode.equals(CACHE_MODE_SELECTED);
        }
        // With no feed ids, feeds are downloaded with the same unit id instead, and no news
        // request is made in that call.
        if (feedsIds.isEmpty())
            RESTDownloaderThreadPool.getInstance().downloadFeeds(this, clientId, unitId);
        else
            RESTDownloaderThreadPool.getInstance().downloadNews(getApplicationContext(), clientId, feedsIds, ignoreUserPrefs);
    }

    /**
     * checkInit runs first, so the holder is set up before the ads-behaviour download.
     */
    private void restGetAdsBehavior(int clientId) {
        checkInit();
        RESTDownloaderThreadPool.getInstance().downloadAdsBehaviour(getApplicationContext(), clientId);
    }

    private void restCheckVersion(int clientId) {
        RESTDownloaderThreadPool.getInstance().checkVersion(this, clientId);
    }

    private void restGetNewsContent(int clientId, Long guid) {
        RESTDownloaderThreadPool.getInstance().downloadNewsContent(this, clientId, guid);
    }

    private void restDownloadStyleTimestamp(int clientId) {
        RESTDownloaderThreadPool.getInstance().checkStyleTimestamp(this, clientId);
    }

    private void restDownloadStyle(int clientId) {
        RESTDownloaderThreadPool.getInstance().downloadStyle(this, clientId);
    }

    /**
     * The row count comes back to the client as a DatabaseTask through poolsHandler.
     */
    private void databaseRowsNumber(int clientId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).queryNewsRows(clientId);
    }

    private void databaseSyncFeeds(int clientId, List<Channel> feeds, Long unitId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).syncFeeds(clientId, feeds, unitId);
    }

    private void databaseSyncCats(int clientId, List<Category> cats, Long unitId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).syncCategories(clientId, cats, unitId);
    }

    /**
     * downloadedTo travels in the SyncNewsTask and is compared with the stored timestamp when the
     * task completes.
     */
    private void databaseSyncNews(int clientId, List<NewsItem> news, Long downloadedTo) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).syncNews(clientId, news, downloadedTo);
    }

    /**
     * Completes as FETCH_FEEDS_TASK, which also seeds the holder's feeds if it has none.
     */
    private void databaseGetFeeds(int clientId, Long unitId) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchAllFeeds(clientId, unitId);
    }

    /**
     * Completes as FETCH_CATS_TASK, which also seeds the holder's categories if it has none and
     * then saves and notifies.
     */
    private void databaseGetCats(int clientId, Long unitId) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchAllCats(clientId, unitId);
    }

    private void databaseUnreadByFeed(int clientId) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchUnreadByFeed(clientId);
    }

    private void databaseUnreadByCat(int clientId) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchUnreadByCat(clientId);
    }

    private void databaseGetNewsByFeed(int clientId, Long feedId, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsByFeed(clientId, feedId, pDate, TICKER_LIMIT_COUNT);
    }

    private void databaseGetFavoriteNews(int clientId, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchFavoriteNews(clientId, pDate, TICKER_LIMIT_COUNT);
    }

    /**
     * The category query is restricted to the holder's currently selected feed ids, read when the
     * request arrives.
     */
    private void databaseGetNewsByCat(int clientId, Long catId, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsByCategory(clientId, catId, ServiceDataHolder.getInstance().getSelectedFeedsIds(), TICKER_LIMIT_COUNT, pDate);
    }

    /**
     * Same as databaseGetNewsByCat, plus the news id the client passed in the object array.
     */
    private void databaseGetNewsByCatFromCatList(int clientId, Long catId, String pDate, Long newsId) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsByCategoryFromCatsList(clientId, catId, ServiceDataHolder.getInstance().getSelectedFeedsIds(), TICKER_LIMIT_COUNT, newsId, pDate);
    }

    private void databaseNewsItemVisited(int clientId, Long guid) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).setNewsItemVisited(clientId, guid);
    }

    private void databaseNewsItemFavorite(int clientId, Long guid, boolean favorite) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).setNewsItemFavorite(clientId, guid, favorite);
    }

    /**
     * position (arg2 of the request) is forwarded unchanged as the last argument of the fetch.
     */
    private void databaseNewsWithContent(int clientId, Long catId, int position, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsByCategoryWithContent(clientId, catId, ServiceDataHolder.getInstance().getSelectedFeedsIds(), TICKER_LIMIT_COUNT, pDate, position);
    }

    private void databaseNewsForSolid(int clientId, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchSolidTickerNews(clientId, ServiceDataHolder.getInstance().getSelectedFeedsIds(), TICKER_LIMIT_COUNT, pDate);
    }

    /**
     * No count is passed here, unlike the other category fetches.
     */
    private void databaseNewsForShort(int clientId, Category category, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchCatsNewsForShortTicker(clientId, category, ServiceDataHolder.getInstance().getSelectedFeedsIds(), pDate);
    }

    private void databaseBatchNewsForShort(int clientId, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchBatchCatsNews(clientId, pDate);
    }

    private void databaseNewsForWidget(int clientId, Category category, Long widgetId) {
        checkInit();
        // The stored database timestamp goes as a string, next to the widget id the client sent.
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsForWidget(clientId, category, ServiceDataHolder.getInstance().getSelectedFeedsIds(), String.valueOf(ServiceDataHolder.getDbTimestamp()), widgetId);
    }

    private void databaseSearchResultGeneral(int clientId, String query, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchSearchResultGeneral(clientId, query, pDate, TICKER_LIMIT_COUNT);
    }

    private void databaseSearchResultByFavorite(int clientId, String query, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchSearchResultByFavorite(clientId, query, pDate, TICKER_LIMIT_COUNT);
    }

    /**
     * The pool method takes the query before the feed id, the reverse of this method's parameters.
     */
    private void databaseSearchResultByFeed(int clientId, Long feedId, String query, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchSearchResultByFeed(clientId, query, feedId, pDate, TICKER_LIMIT_COUNT);
    }

    /**
     * As with the feed search, the query comes before the category id in the pool call.
     */
    private void databaseSearchResultByCat(int clientId, Long catId, String query, String pDate) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchSearchResultByCat(clientId, query, catId, pDate, TICKER_LIMIT_COUNT);
    }

    /**
     * The item must not be null; its url, pdate and feed id are passed as the lookup values.
     */
    private void databaseNewsByIndex(int clientId, @NotNull NewsItem newsItem) {
        checkInit();
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).fetchNewsByIndex(clientId, newsItem.getUrl(), newsItem.getPdate(), newsItem.getFeedId());
    }


    private void databaseUpdateNewsContent(int clientId, Long guid, String content) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).updateNewsContent(clientId, guid, content);
    }

    /**
     * Uses the application context both to obtain the pool and as the re-init argument.
     */
    private void databaseReInit() {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).reInitDatabase(getApplicationContext());
    }

    /**
     * On completion poolsHandler clears the holder and sends LANGUAGE_CHANGED to every client, and
     * later checkInit calls rebuild the holder.
     */
    private void databaseLanguageChange(int clientId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).doLanguageChange(clientId, getApplicationContext());
    }

    private void databaseVacuum(int clientId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).doVacuum(clientId, getApplicationContext());
    }

    private void databaseCleanByAge(int clientId) {
        DatabaseAccessThreadPool.getInstance(getApplicationContext()).doCleanByAge(clientId, getApplicationContext());
    }

    /**
     * Calls clean on the REST pool first, then on the database pool.
     */
    private void poolsClean() {
        RESTDownloaderThreadPool.getInstance().clean();
        DatabaseAccessThreadPool.getInstance(this).clean();
    }
}
