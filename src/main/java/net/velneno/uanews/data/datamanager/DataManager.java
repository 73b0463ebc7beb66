/*
 * Routes news, category, feed, style and ad data between screens and the service reached through
 * ServiceBinder, from one eagerly created singleton. Callers start work with the do* methods,
 * which forward a request to the binder only once it is bound and otherwise drop it. Results come
 * back through the four MessageHandler callbacks near the end, which switch on the task code and
 * then on the concrete task class. Downloads are cached in DataHolder and then synced to the
 * database, and database fetches fill DataHolder lists before listeners are told. init must run
 * first, and failed network and sync tasks are retried later on a Handler.
 */
package net.velneno.uanews.data.datamanager;

import android.content.Context;
import android.os.Handler;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.ads.ApplicationAds;
import net.velneno.uanews.ads.model.AdBehavior;
import net.velneno.uanews.ads.model.AdPosition;
import net.velneno.uanews.ads.model.AdType;
import net.velneno.uanews.ads.model.AdView;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.data.status.DatabaseStatusHolder;
import net.velneno.uanews.data.status.NetworkStatusHolder;
import net.velneno.uanews.service.pools.REST.tasks.AdsBehaviourDownloadTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadCatsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsContentTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.REST.tasks.StyleDownloadTask;
import net.velneno.uanews.service.pools.REST.tasks.StyleTimestampTask;
import net.velneno.uanews.service.pools.REST.tasks.VersionCheckTask;
import net.velneno.uanews.service.pools.REST.utils.SimpleJsonParser;
import net.velneno.uanews.service.pools.database.tasks.BatchFetchNewsForShortTicker;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllCatsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchByCatsFromCatsList;
import net.velneno.uanews.service.pools.database.tasks.FetchCatsNewsForShortTicker;
import net.velneno.uanews.service.pools.database.tasks.FetchFavoriteNews;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByCategoryTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByFeedTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsByIndexTask;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByCat;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByFavorite;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultByFeed;
import net.velneno.uanews.service.pools.database.tasks.FetchSearchResultGeneral;
import net.velneno.uanews.service.pools.database.tasks.FetchSolidTickerNews;
import net.velneno.uanews.service.pools.database.tasks.FetchUnreadCountByCat;
import net.velneno.uanews.service.pools.database.tasks.FetchUnreadCountByFeed;
import net.velneno.uanews.service.pools.database.tasks.SetNewsItemFavoriteTask;
import net.velneno.uanews.service.pools.database.tasks.SetNewsItemVisitedTask;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;
import net.velneno.uanews.service.usage.MessageHandler;
import net.velneno.uanews.service.usage.ServiceBinder;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Implements MessageHandler so the binder can report every REST and database result here; those
 * four callbacks are the only way results reach the listeners below.
 */
public class DataManager implements MessageHandler {

    /**
     * Identifier handed to ServiceBinder together with this object as its message handler.
     */
    private static final int DATA_MANAGER_ID = 0xABCD;

    /**
     * Returns the instance built when the class loads, so every caller shares the same binder,
     * caches and listener tables without any locking.
     */
    @NotNull
    @Contract(pure = true)
    public static DataManager getInstance() {
        return instance;
    }

    private static final DataManager instance = new DataManager();
    /**
     * Stays null until init creates the binder, and is set back to null by disconnect; isInit
     * reads it together with the bound flag.
     */
    private ServiceBinder binder = null;

    /**
     * Listener tables keyed by the id the registering caller passes, usually a fragment id.
     * Registering again under the same id replaces the earlier listener, because
     * LongSparseArray.append overwrites an existing key. These tables are static while the three
     * at the end of this group are instance fields; with a single instance both behave the same.
     */
    private final static LongSparseArray<OnCatsFetchedListener> onCatsFetchedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnFeedsFetchedListener> onFeedsFetchedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnCatsDownloadedListener> onCatsDownloadedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnFeedsDownloadedListener> onFeedsDownloadedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNetworkStateChangedListener> onNetworkStateChangedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnDatabaseStateChangedListener> onDatabaseStateChangedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsContentDownloadedListener> onNewsContentDownloadedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsContentFetchedListener> onNewsContentFetchedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsSetVisitedListener> onNewsSetVisitedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsSetFavoriteListener> onNewsSetFavoriteListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsDownloadCompleteListener> onNewsDownloadCompleteListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnNewsForCatsListFetchedListener> onNewsForCatsListFetchedListeners = new LongSparseArray<>();
    private final static LongSparseArray<OnDbTimestampUpdatedListener> onDbTimestampUpdatedListeners = new LongSparseArray<>();
    /**
     * Single-slot listeners: each setter replaces the previous listener, and passing null turns
     * the callback off.
     */
    private OnServiceBindListener onServiceBindListener = null;
    private OnBatchFetchCatsNewsSuccessListener onBatchFetchCatsNewsSuccessListener = null;
    private OnDatabaseErrorListener onDatabaseErrorListener = null;

    private OnLanguageChangedListener onLanguageChangedListener = null;
    private OnNewsSyncCompleteListener onNewsSyncCompleteListener = null;
    private OnFeedUnreadFetchedListener onFeedUnreadFetchedListener = null;
    private OnCatUnreadFetchedListener onCatUnreadFetchedListener = null;
    private OnNewsByCatFromCatListFetchedListener onNewsByCatFromCatListFetchedListener = null;
    private OnSearchListUpdatedListener onSearchListUpdatedListener = null;
    private final LongSparseArray<OnCustomerPrefsUpdatedListener> onCustomerPrefsUpdatedListeners = new LongSparseArray<>();
    private final LongSparseArray<OnShortNewsListUpdatedListener> onShortNewsListUpdatedListeners = new LongSparseArray<>();
    private final LongSparseArray<OnFullNewsListUpdatedListener> onFullNewsListUpdatedListeners = new LongSparseArray<>();

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private DataManager() {

    }

    /**
     * Builds and binds the binder only when none exists, so repeated calls are harmless. The
     * second constructor argument is a callback that starts the ads-behavior and style-timestamp
     * downloads and then calls the bind listener. It reads the binder field when it runs, so the
     * field must already hold the new binder at that point.
     */
    public void init(Context context) {
        if (binder == null) {
            binder = new ServiceBinder(context, DATA_MANAGER_ID, () -> {
                binder.restGetAdsBehavior();
                binder.restGetStylesTimeStamp();
                if(onServiceBindListener != null) onServiceBindListener.onServiceBind();
            }, DataManager.this);
            // DataHolder is updated before listeners are told, so a listener that reads the
            // timestamp sees the new value.
            binder.setOnDbTimestampUpdatedListener(timestamp -> {
                DataHolder.getInstance().updateDbUpdateTimestamp(timestamp);
                notifyDbTimestampUpdated();
            });
            // Both selections are stored before a single notification, so listeners never see new
            // categories paired with old feeds.
            binder.setOnCustomerPrefsUpdatedListener((cats, feeds) -> {
                DataHolder.getInstance().setSelectedCats(cats);
                DataHolder.getInstance().setSelectedFeeds(feeds);
                notifyCustomerPreferencesChanged();
            });
            binder.setOnLanguageChangedListener(() -> {
                if(onLanguageChangedListener != null) onLanguageChangedListener.onLanguageChanged();
            });
            // bind is called last, after every binder listener is set, so no callback can arrive
            // before its handler is in place.
            binder.bind();
        }
    }

    /**
     * True only when the binder exists and reports itself bound. Between init and the end of
     * binding this stays false, and every do* call made in that window is silently dropped.
     */
    public boolean isInit() {
        return binder != null && binder.isBind();
    }

    /**
     * Does nothing while binding is still in progress; the binder then stays set, and a later init
     * will not create a second one.
     */
    public void disconnect() {
        if (isInit()) {
            binder.unbind();
            binder = null;
        }
    }

    /**
     * When not bound this falls back to init. If a binder already exists but is not bound yet,
     * init also does nothing, and the request is lost.
     */
    public void requestInitData(Context context) {
        if(isInit()) binder.requestInitData();
        else init(context);
    }

    /**
     * Forwards the new category and feed selections to the service; the stored copies change only
     * when the binder's prefs callback fires.
     */
    public void updateCustomerPrefs (LongSparseArray<Integer> cats, LongSparseArray<Boolean> feeds) {
        if(isInit()) binder.generalUpdateUserPrefs(cats, feeds);
    }

    public void updateNewsCachingValue (String cachingValue) {
        if(isInit()) binder.generalUpdateNewsCachingValue(cachingValue);
    }

    public void setOnDatabaseErrorListener(OnDatabaseErrorListener listener) {
        this.onDatabaseErrorListener = listener;
    }

    /**
     * Shared register or unregister pattern: a non-null listener is stored under the id, and null
     * removes whatever that id held. The id is a boxed Long, so a null id throws when it is
     * unboxed for the array.
     */
    public void addOnDbTimestampUpdatedListener(Long fragmentId, OnDbTimestampUpdatedListener listener) {
        if (listener != null) {
            onDbTimestampUpdatedListeners.append(fragmentId, listener);
        } else {
            onDbTimestampUpdatedListeners.remove(fragmentId);
        }
    }

    public void addOnCustomerPrefsUpdatedListener(Long fragmentId, OnCustomerPrefsUpdatedListener listener) {
        if (listener != null) {
            onCustomerPrefsUpdatedListeners.append(fragmentId, listener);
        } else {
            onCustomerPrefsUpdatedListeners.remove(fragmentId);
        }
    }

    public void setOnServiceBindListener(OnServiceBindListener listener) {
        this.onServiceBindListener = listener;
    }

    public void addOnFeedsDownloadedListener(Long fragmentId, OnFeedsDownloadedListener listener) {
        if (listener != null) {
            onFeedsDownloadedListeners.append(fragmentId, listener);
        } else {
            onFeedsDownloadedListeners.remove(fragmentId);
        }
    }

    public void addOnFeedsFetchedListener(Long fragmentId, OnFeedsFetchedListener listener) {
        if (listener != null) {
            onFeedsFetchedListeners.append(fragmentId, listener);
        } else {
            onFeedsFetchedListeners.remove(fragmentId);
        }
    }

    public void addOnCatsDownloadedListener(Long fragmentId, OnCatsDownloadedListener listener) {
        if (listener != null) {
            onCatsDownloadedListeners.append(fragmentId, listener);
        } else {
            onCatsDownloadedListeners.remove(fragmentId);
        }
    }

    public void addOnCatsFetchedListener(Long fragmentId, OnCatsFetchedListener listener) {
        if (listener != null) {
            onCatsFetchedListeners.append(fragmentId, listener);
        } else {
            onCatsFetchedListeners.remove(fragmentId);
        }
    }

    /**
     * Besides registering, the new listener is called at once with a null task. Implementations
     * must accept null, because only the calls made from the REST callbacks carry the task that
     * changed the status.
     */
    public void addOnNetworkStateChangedListener(Long fragmentId, OnNetworkStateChangedListener listener) {
        if (listener != null) {
            onNetworkStateChangedListeners.append(fragmentId, listener);
            listener.onNetworkStateChanged(null);
        } else {
            onNetworkStateChangedListeners.remove(fragmentId);
        }
    }

    /**
     * The new listener is called at once, so it can read DatabaseStatusHolder before any change is
     * reported.
     */
    public void addOnDatabaseStateChangedListener(Long fragmentId, OnDatabaseStateChangedListener listener) {
        if (listener != null) {
            onDatabaseStateChangedListeners.append(fragmentId, listener);
            listener.onDatabaseStateChanged();
        } else {
            onDatabaseStateChangedListeners.remove(fragmentId);
        }
    }

    public void addOnNewsContentDownloadedListener(Long fragmentId, OnNewsContentDownloadedListener listener) {
        if (listener != null) {
            onNewsContentDownloadedListeners.append(fragmentId, listener);
        } else {
            onNewsContentDownloadedListeners.remove(fragmentId);
        }
    }

    public void addOnNewsContentFetchedListener(long fragmentId, OnNewsContentFetchedListener listener) {
        if (listener != null) {
            onNewsContentFetchedListeners.append(fragmentId, listener);
        } else {
            onNewsContentFetchedListeners.remove(fragmentId);
        }
    }

    public void addOnNewsSetVisitedListener(long fragmentId, OnNewsSetVisitedListener listener) {
        if (listener != null) {
            onNewsSetVisitedListeners.append(fragmentId, listener);
        } else {
            onNewsSetVisitedListeners.remove(fragmentId);
        }
    }

    public void addOnNewsSetFavoriteListener(long fragmentId, OnNewsSetFavoriteListener listener) {
        if (listener != null) {
            onNewsSetFavoriteListeners.append(fragmentId, listener);
        } else {
            onNewsSetFavoriteListeners.remove(fragmentId);
        }
    }

    /**
     * Single-slot listener for the batch category preview fetch; it is called even when that fetch
     * returned no rows.
     */
    public void setOnBatchFetchCatsNewsSuccessListener(OnBatchFetchCatsNewsSuccessListener listener) {
        this.onBatchFetchCatsNewsSuccessListener = listener;
    }

    public void addOnFullNewsListUpdatedListener(Long fragmentId, OnFullNewsListUpdatedListener listener) {
        if (listener != null) {
            onFullNewsListUpdatedListeners.append(fragmentId, listener);
        } else {
            onFullNewsListUpdatedListeners.remove(fragmentId);
        }
    }

    public void addOnShortNewsListUpdatedListener(Long fragmentId, OnShortNewsListUpdatedListener listener) {
        if (listener != null) {
            onShortNewsListUpdatedListeners.append(fragmentId, listener);
        } else {
            onShortNewsListUpdatedListeners.remove(fragmentId);
        }
    }

    /**
     * Single-slot listener for every search variant routed through onNewsFetchForShortenedSuccess.
     */
    public void setOnSearchListUpdatedListener(OnSearchListUpdatedListener listener) {
        this.onSearchListUpdatedListener = listener;
    }

    public void setOnFeedUnreadFetchedListener(OnFeedUnreadFetchedListener listener) {
        this.onFeedUnreadFetchedListener = listener;
    }

    public void setOnCatUnreadFetchedListener(OnCatUnreadFetchedListener listener) {
        this.onCatUnreadFetchedListener = listener;
    }

    public void addOnNewsDownloadCompleteListener(long fragmentId, OnNewsDownloadCompleteListener listener) {
        if (listener != null) {
            onNewsDownloadCompleteListeners.append(fragmentId, listener);
        } else {
            onNewsDownloadCompleteListeners.remove(fragmentId);
        }
    }

    public void addOnNewsForCatsListFetchedListener(long fragmentId, OnNewsForCatsListFetchedListener listener) {
        if (listener != null) {
            onNewsForCatsListFetchedListeners.append(fragmentId, listener);
        } else {
            onNewsForCatsListFetchedListeners.remove(fragmentId);
        }
    }

    public void setOnLanguageChangedListener(OnLanguageChangedListener listener) {
        this.onLanguageChangedListener = listener;
    }

    public void setOnNewsByCatFromCatListFetchedListener(OnNewsByCatFromCatListFetchedListener listener) {
        this.onNewsByCatFromCatListFetchedListener = listener;
    }

    /**
     * Broadcast helpers call every registered listener, in ascending key order, because
     * LongSparseArray keeps its keys sorted.
     */
    private void notifyNetworkStateChanged(RESTTask task) {
        for (int i = 0; i < onNetworkStateChangedListeners.size(); i++) {
            onNetworkStateChangedListeners.valueAt(i).onNetworkStateChanged(task);
        }
    }

    private void notifyDbTimestampUpdated() {
        for (int i = 0; i < onDbTimestampUpdatedListeners.size(); i++) {
            onDbTimestampUpdatedListeners.valueAt(i).onDbTimestampUpdated();
        }
    }

    private void notifyCustomerPreferencesChanged() {
        for (int i = 0; i < onCustomerPrefsUpdatedListeners.size(); i++) {
            onCustomerPrefsUpdatedListeners.valueAt(i).onCustomerPrefsUpdated();
        }
    }

    private void notifyDatabaseStateChanged() {
        for (int i = 0; i < onDatabaseStateChangedListeners.size(); i++) {
            onDatabaseStateChangedListeners.valueAt(i).onDatabaseStateChanged();
        }
    }

    /**
     * Targeted helpers reach only the listener registered under the unit id the finished task
     * carried, which is the id the caller gave to the matching do* method. Listeners registered
     * under other ids are not told.
     */
    private void notifyFeedsDownloaded(Long fragmentId) {
        if (onFeedsDownloadedListeners.containsKey(fragmentId)) {
            OnFeedsDownloadedListener fragmentUnitListener = onFeedsDownloadedListeners.get(fragmentId);
            if (fragmentUnitListener != null) {
                fragmentUnitListener.onFeedsDownloaded();
            }
        }
    }

    private void notifyFeedsFetched(Long fragmentId) {
        if (onFeedsFetchedListeners.containsKey(fragmentId)) {
            OnFeedsFetchedListener fragmentUnitListener = onFeedsFetchedListeners.get(fragmentId);
            if (fragmentUnitListener != null) {
                fragmentUnitListener.onFeedsFetched();
            }
        }
    }

    private void notifyCatsDownloaded(Long fragmentId) {
        if (onCatsDownloadedListeners.containsKey(fragmentId)) {
            OnCatsDownloadedListener fragmentUnitListener = onCatsDownloadedListeners.get(fragmentId);
            if (fragmentUnitListener != null) {
                fragmentUnitListener.onCatsDownloaded();
            }
        }
    }

    private void notifyCatsFetched(Long fragmentId) {
        if (onCatsFetchedListeners.containsKey(fragmentId)) {
            OnCatsFetchedListener fragmentUnitListener = onCatsFetchedListeners.get(fragmentId);
            if (fragmentUnitListener != null) {
                fragmentUnitListener.onCatsFetched();
            }
        }
    }

    private void notifyNewsContentDownloaded(Long newsId, String newsContent) {
        for (int i = 0; i < onNewsContentDownloadedListeners.size(); i++) {
            onNewsContentDownloadedListeners.valueAt(i).onNewsContentDownloaded(newsId, newsContent);
        }
    }

    private void notifyNewsDownloadComplete() {
        for (int i = 0; i < onNewsDownloadCompleteListeners.size(); i++) {
            onNewsDownloadCompleteListeners.valueAt(i).onNewsDownloadComplete();
        }
    }

    private void notifyNewsForCatsListFetched() {
        for (int i = 0; i < onNewsForCatsListFetchedListeners.size(); i++) {
            onNewsForCatsListFetchedListeners.valueAt(i).onNewsForCatsListFetched();
        }
    }

    private void notifyFullNewsListUpdated() {
        for (int i = 0; i < onFullNewsListUpdatedListeners.size(); i++) {
            onFullNewsListUpdatedListeners.valueAt(i).onFullNewsListUpdated();
        }
    }

    private void notifyShortNewsListUpdated() {
        for (int i = 0; i < onShortNewsListUpdatedListeners.size(); i++) {
            onShortNewsListUpdatedListeners.valueAt(i).onShortNewsListUpdated();
        }
    }

    private void notifyNewsContentFetched(Long newsId, String content) {
        for (int i = 0; i < onNewsContentFetchedListeners.size(); i++) {
            onNewsContentFetchedListeners.valueAt(i).onNewsContentFetched(newsId, content);
        }
    }

    private void notifyNewsSetVisited(Long newsId) {
        for (int i = 0; i < onNewsSetVisitedListeners.size(); i++) {
            onNewsSetVisitedListeners.valueAt(i).onNewsSetVisited(newsId);
        }
    }

    private void notifyNewsSetFavorite(Long newsId, Boolean favorite) {
        for (int i = 0; i < onNewsSetFavoriteListeners.size(); i++) {
            onNewsSetFavoriteListeners.valueAt(i).onNewsSetFavorite(newsId, favorite);
        }
    }

    private void notifyBatchFetchCatsNewsSuccess() {
        if (onBatchFetchCatsNewsSuccessListener != null) {
            onBatchFetchCatsNewsSuccessListener.onBatchFetchCatsNewsSuccess();
        }
    }

    /**
     * A non-empty download is cached in DataHolder first and then synced to the database under the
     * same unit id. The caller is told only later, in onCatsSyncSuccess, so a null or empty
     * download produces no notification at all.
     */
    private void onCatsDownloadSuccess (RESTTask task) {
        if (task instanceof DownloadCatsTask) {
            DownloadCatsTask catsTask = (DownloadCatsTask) task;
            List<Category> cats = catsTask.getResult();
            if (cats != null && !cats.isEmpty()) {
                DataHolder.getInstance().updateCats(cats);
                binder.databaseSyncCats(cats, catsTask.getUnitId());
            }
        }
    }

    private void onCatsDownloadError () {

    }

    /**
     * Resetting the counter to zero makes the three-strike limit in onDatabaseError count
     * consecutive failures only. For example, two failures and then a success leave it at 0, and
     * the next failure counts as 1.
     */
    private void onCatsSyncSuccess(DatabaseTask task) {
        if (task instanceof SyncCatsTask) {
            syncCatsErrorCounter = 0;
            notifyCatsDownloaded(task.getUnitId());
        }
    }

    /**
     * Unlike the download path, an empty result leaves the cache untouched but still notifies the
     * requesting id, so the screen can leave its loading state.
     */
    private void onCatsFetchSuccess (DatabaseTask task) {
        if (task instanceof FetchAllCatsTask) {
            FetchAllCatsTask catsTask = (FetchAllCatsTask) task;
            List<Category> cats = catsTask.getResult();
            if (cats != null && !cats.isEmpty()) {
                DataHolder.getInstance().updateCats(cats);
            }
            notifyCatsFetched(task.getUnitId());
        }
    }

    /**
     * Download asks the REST side and ends in onCatsDownloadSuccess, while fetch reads the
     * database and ends in onCatsFetchSuccess. Both carry the id used to route the reply.
     */
    public void doCatsDownload(Long fragmentId) {
        if(isInit()) binder.restGetCats(fragmentId);
    }

    public void doCatsFetch(Long fragmentId) {
        if(isInit()) binder.databaseGetCats(fragmentId);
    }

    /**
     * Same flow as categories: cache, then database sync, then notification from
     * onFeedsSyncSuccess, with empty downloads never reported.
     */
    private void onFeedsDownloadSuccess (RESTTask task) {
        if (task instanceof DownloadFeedsTask) {
            DownloadFeedsTask feedsTask = (DownloadFeedsTask) task;
            List<Channel> feeds = feedsTask.getResult();
            if (feeds != null && !feeds.isEmpty()) {
                DataHolder.getInstance().updateFeeds(feeds);
                binder.databaseSyncFeeds(feeds, feedsTask.getUnitId());
            }
        }
    }

    private void onFeedsDownloadError () {

    }

    /**
     * Resets the feed sync failure count, as for categories, before telling the caller that asked
     * for the download.
     */
    private void onFeedsSyncSuccess(DatabaseTask task) {
        if (task instanceof SyncFeedsTask) {
            syncFeedsErrorCounter = 0;
            notifyFeedsDownloaded(task.getUnitId());
        }
    }

    /**
     * The cache changes only for a non-empty result, but the requesting id is always notified.
     */
    private void onFeedsFetchSuccess (DatabaseTask task) {
        if (task instanceof FetchAllFeedsTask) {
            FetchAllFeedsTask feedsTask = (FetchAllFeedsTask) task;
            List<Channel> feeds = feedsTask.getResult();
            if (feeds != null && !feeds.isEmpty()) {
                DataHolder.getInstance().updateFeeds(feeds);
            }
            notifyFeedsFetched(task.getUnitId());
        }
    }

    public void doFeedsDownload(Long fragmentId) {
        if(isInit()) binder.restGetFeeds(fragmentId);
    }

    public void doFeedsFetch(Long fragmentId) {
        if(isInit()) binder.databaseGetFeeds(fragmentId);
    }

    /**
     * A non-empty list is synced with the task's downloaded-to value. Listeners are told right
     * after the sync is requested, without waiting for onNewsSyncSuccess, and they are told even
     * when nothing was downloaded.
     */
    private void onNewsDownloadSuccess(RESTTask task) {
        if (task instanceof DownloadNewsTask) {
            DownloadNewsTask newsTask = (DownloadNewsTask) task;
            List<NewsItem> newsItemList = newsTask.getResult();
            if (newsItemList != null && !newsItemList.isEmpty()) {
                binder.databaseSyncNews(newsItemList, newsTask.getDownloadedTo());
            }
            notifyNewsDownloadComplete();
        }
    }

    /**
     * Schedules a new download one minute (60000 ms) later on a Handler built for the current
     * thread's Looper, so this must run on a Looper thread. The argument is a fixed constant
     * rather than a value taken from the failed task, and the isInit check skips the retry after
     * disconnect.
     */
    private void onNewsDownloadError () {
        new Handler().postDelayed(() -> {
            if (isInit()) binder.restGetNews(187L);
        }, 60000);
    }

    /**
     * A successful news sync resets its failure count, so the retry limit applies to consecutive
     * failures only.
     */
    private void onNewsSyncSuccess(DatabaseTask task) {
        if (task instanceof SyncNewsTask) {
            syncNewsErrorCounter = 0;
            if (onNewsSyncCompleteListener != null) {
                onNewsSyncCompleteListener.onNewsSyncComplete();
            }
        }
    }

    /**
     * Fills the full news list. DataHolder decides from the task's fetch date whether the list is
     * cleared before the new items go in. Listeners are notified even when the fetch returned
     * nothing, so they can finish loading.
     */
    private void onNewsFetchSuccess (DatabaseTask task) {
        if (task instanceof FetchSolidTickerNews) {
            FetchSolidTickerNews newsTask = (FetchSolidTickerNews) task;
            List<NewsItem> newsItemList = newsTask.getResult();
            if (newsItemList != null && !newsItemList.isEmpty()) {
                if (DataHolder.getInstance().needCleanBeforeUpdate(newsTask.getFetchDate())) {
                    DataHolder.getInstance().clearFullNewsDataSet();
                }
                DataHolder.getInstance().updateFullListDataSet(newsItemList);
            }
            notifyFullNewsListUpdated();
        }
    }

    /**
     * Unread counts are not cached here; they go straight to the single listener, and a null
     * result or a missing listener drops them.
     */
    private void onFeedUnreadCounterFetchSuccess (DatabaseTask task) {
        if (task instanceof FetchUnreadCountByFeed) {
            FetchUnreadCountByFeed fetchUnreadCountByFeed = (FetchUnreadCountByFeed) task;
            LongSparseArray<Integer> unreadCounter = fetchUnreadCountByFeed.getResult();
            if (unreadCounter != null) {
                if (onFeedUnreadFetchedListener != null) {
                    onFeedUnreadFetchedListener.onFeedUnreadFetched(unreadCounter);
                }
            }
        }
    }

    private void onCatUnreadCounterFetchSuccess (DatabaseTask task) {
        if (task instanceof FetchUnreadCountByCat) {
            FetchUnreadCountByCat fetchUnreadCountByCat = (FetchUnreadCountByCat) task;
            LongSparseArray<Integer> unreadCounter = fetchUnreadCountByCat.getResult();
            if (unreadCounter != null) {
                if (onCatUnreadFetchedListener != null) {
                    onCatUnreadFetchedListener.onCatUnreadFetched(unreadCounter);
                }
            }
        }
    }

    /**
     * Database codes 6, 7, 15 and 25 all land here; the concrete task class decides which list is
     * updated. Feed, category and favorite fetches may clear the shortened list first. Favorites
     * and search results are applied whenever non-null, even when empty.
     */
    private void onNewsFetchForShortenedSuccess (DatabaseTask task) {
        // Feed and category fetches change the list only when rows came back, but they notify
        // either way.
        if (task instanceof FetchNewsByFeedTask) {
            FetchNewsByFeedTask newsTask = (FetchNewsByFeedTask) task;
            List<NewsItem> newsItemList = newsTask.getResult();
            if (newsItemList != null && !newsItemList.isEmpty()) {
                if (DataHolder.getInstance().needCleanBeforeUpdate(newsTask.getFetchDate())) {
                    DataHolder.getInstance().clearShortenedNewsDataSet();
                }
                DataHolder.getInstance().updateShortenedListDataSet(newsItemList);
            }
            notifyShortNewsListUpdated();
        } else if (task instanceof FetchNewsByCategoryTask) {
            FetchNewsByCategoryTask newsTask = (FetchNewsByCategoryTask) task;
            List<NewsItem> newsItemList = newsTask.getResult();
            if (newsItemList != null && !newsItemList.isEmpty()) {
                if (DataHolder.getInstance().needCleanBeforeUpdate(newsTask.getFetchDate())) {
                    DataHolder.getInstance().clearShortenedNewsDataSet();
                }
                DataHolder.getInstance().updateShortenedListDataSet(newsItemList);
            }
            notifyShortNewsListUpdated();
        } else if (task instanceof FetchFavoriteNews) {
            FetchFavoriteNews fetchByFavorite = (FetchFavoriteNews) task;
            List<NewsItem> newsItemList = fetchByFavorite.getResult();
            if (newsItemList != null) {
                if (DataHolder.getInstance().needCleanBeforeUpdate(fetchByFavorite.getFetchDate())) {
                    DataHolder.getInstance().clearShortenedNewsDataSet();
                }
                DataHolder.getInstance().updateShortenedListDataSet(newsItemList);
                notifyShortNewsListUpdated();
            }
        } else if (task instanceof FetchSearchResultGeneral) {
            FetchSearchResultGeneral searchResultGeneral = (FetchSearchResultGeneral) task;
            List<NewsItem> list = searchResultGeneral.getResult();
            if (list != null) {
                DataHolder.getInstance().updateSearchListDataSet(list);
                if (onSearchListUpdatedListener != null) {
                    onSearchListUpdatedListener.onSearchListUpdated();
                }
            }
        } else if (task instanceof FetchSearchResultByFavorite) {
            FetchSearchResultByFavorite searchResultByFavorite = (FetchSearchResultByFavorite) task;
            List<NewsItem> list = searchResultByFavorite.getResult();
            if (list != null) {
                DataHolder.getInstance().updateSearchListDataSet(list);
                if (onSearchListUpdatedListener != null) {
                    onSearchListUpdatedListener.onSearchListUpdated();
                }
            }
        } else if (task instanceof FetchSearchResultByCat) {
            FetchSearchResultByCat searchResultByCat = (FetchSearchResultByCat) task;
            List<NewsItem> list = searchResultByCat.getResult();
            if (list != null) {
                DataHolder.getInstance().updateSearchListDataSet(list);
                if (onSearchListUpdatedListener != null) {
                    onSearchListUpdatedListener.onSearchListUpdated();
                }
            }
        } else if (task instanceof FetchSearchResultByFeed) {
            FetchSearchResultByFeed searchResultByFeed = (FetchSearchResultByFeed) task;
            List<NewsItem> list = searchResultByFeed.getResult();
            if (list != null) {
                DataHolder.getInstance().updateSearchListDataSet(list);
                if (onSearchListUpdatedListener != null) {
                    onSearchListUpdatedListener.onSearchListUpdated();
                }
            }
        }
    }

    /**
     * Unlike the other handlers, the result goes to DataHolder without a null or empty check,
     * paired with the category it was fetched for. All per-fragment listeners are then notified.
     */
    private void onNewsFetchForCatsSuccess (DatabaseTask task) {
        if (task instanceof FetchCatsNewsForShortTicker) {
            FetchCatsNewsForShortTicker fetchCatsNewsForShortTicker = (FetchCatsNewsForShortTicker) task;
            List<NewsItem> newsItemList = fetchCatsNewsForShortTicker.getResult();
            Category category = fetchCatsNewsForShortTicker.getCategory();
            DataHolder.getInstance().updateCatsListDataSet(category, newsItemList);
            notifyNewsForCatsListFetched();
        }
    }

    /**
     * Non-empty content is written to the database under the task's news id. Listeners are told in
     * every case, so they may receive null or empty content and must handle it.
     */
    private void onNewsContentDownloadSuccess(RESTTask task) {
        if (task instanceof DownloadNewsContentTask) {
            DownloadNewsContentTask newsContentTask = (DownloadNewsContentTask) task;
            String newsContent = newsContentTask.getResult();
            if (newsContent != null && !newsContent.isEmpty()) {
                binder.databaseUpdateNewsContent(newsContentTask.getNewsId(), newsContent);
            }
            notifyNewsContentDownloaded(newsContentTask.getNewsId(), newsContent);
        }
    }

    /**
     * Reads the content out of the stored NewsItem; if the lookup found no item, no listener is
     * called.
     */
    private void onNewsContentFetchSuccess(DatabaseTask task) {
        if (task instanceof FetchNewsByIndexTask) {
            FetchNewsByIndexTask newsFetchTask = (FetchNewsByIndexTask) task;
            NewsItem newsItem = newsFetchTask.getResult();
            if (newsItem != null) {
                notifyNewsContentFetched(newsItem.getNewsId(), newsItem.getContent());
            }
        }
    }

    /**
     * Unlike the date-checked handlers, this always clears the shortened list before filling it.
     * It then hands back the news id the task was created with, which came from
     * doNewsFetchByCatFromCatList. An empty result leaves the list and the listener untouched.
     */
    private void onNewsByCatFromCatListFetchSuccess(DatabaseTask task) {
        if (task instanceof FetchByCatsFromCatsList) {
            FetchByCatsFromCatsList fetchByCatsFromCatsList = (FetchByCatsFromCatsList) task;
            List<NewsItem> newsItems = fetchByCatsFromCatsList.getResult();
            if (newsItems != null && !newsItems.isEmpty()) {
                DataHolder.getInstance().clearShortenedNewsDataSet();
                DataHolder.getInstance().updateShortenedListDataSet(newsItems);
                if (onNewsByCatFromCatListFetchedListener != null) {
                    onNewsByCatFromCatListFetchedListener.onNewsByCatFromCatListFetched(fetchByCatsFromCatsList.getRequestedNewsId());
                }
            }
        }
    }

    /**
     * A null or non-positive id is treated as a failed update and is not broadcast.
     */
    private void onNewsSetVisitedSuccess (DatabaseTask task) {
        if (task instanceof SetNewsItemVisitedTask) {
            Long id = ((SetNewsItemVisitedTask) task).getResult();
            if (id != null && id > 0) {
                notifyNewsSetVisited(id);
            }
        }
    }

    /**
     * The id comes from the task and the new flag from its result; both must be present and the id
     * positive before listeners hear of it.
     */
    private void onNewsSetFavoriteSuccess (DatabaseTask task) {
        if (task instanceof SetNewsItemFavoriteTask) {
            SetNewsItemFavoriteTask favoriteTask = (SetNewsItemFavoriteTask) task;
            Long id = favoriteTask.getId();
            Boolean newsFavoriteStatus = favoriteTask.getResult();
            if (id != null && id > 0 && newsFavoriteStatus != null) {
                notifyNewsSetFavorite(id, newsFavoriteStatus);
            }
        }
    }

    /**
     * Uses the DataHolder overload that takes preview rows grouped by category. The single
     * listener is called even when the batch came back empty.
     */
    private void onBatchCatsNewsFetchSuccess (DatabaseTask task) {
        if (task instanceof BatchFetchNewsForShortTicker) {
            BatchFetchNewsForShortTicker batchFetchNewsForShortTicker = (BatchFetchNewsForShortTicker) task;
            List<PreviewByCategoryItem> newsItems = batchFetchNewsForShortTicker.getResult();
            if (newsItems != null && !newsItems.isEmpty()) {
                DataHolder.getInstance().updateCatsListDataSet(newsItems);
            }
            notifyBatchFetchCatsNewsSuccess();
        }
    }

    /**
     * Starts a REST news download; the result arrives in onNewsDownloadSuccess, or in
     * onNewsDownloadError, which schedules a retry.
     */
    public void doNewsDownload(Long downloadedTo) {
        if(isInit()) binder.restGetNews(downloadedTo);
    }

    public void doNewsFetchAll(String pDate) {
        if(isInit()) binder.databaseNewsForSolid(pDate);
    }

    /**
     * Argument order differs between the two layers: this method takes the date first, and the
     * binder call takes the id first. The same swap appears in the other fetch methods below.
     */
    public void doNewsFetchByFeed(String pDate, Long feedId) {
        if(isInit()) binder.databaseNewsByFeed(feedId, pDate);
    }

    public void doNewsFetchByCat(String pDate, Long catId) {
        if(isInit()) binder.databaseNewsByCat(catId, pDate);
    }

    /**
     * initNewsId travels with the task and comes back to OnNewsByCatFromCatListFetchedListener
     * once the list is filled.
     */
    public void doNewsFetchByCatFromCatList(String pDate, Long catId, Long initNewsId) {
        if (isInit()) binder.databaseNewsByCatFromCatsList(catId, pDate, initNewsId);
    }

    public void doNewsBatchFetchForCats(String pDate) {
        if(isInit()) binder.databaseBatchCatsNews(pDate);
    }

    public void doNewsFetchByFavorite(String pDate) {
        if(isInit()) binder.databaseFavoriteNews(pDate);
    }

    public void doNewsContentDownload(Long newsId) {
        if(isInit()) binder.restGetNewsContent(newsId);
    }

    /**
     * The favorite flag the listeners later receive is the task's result, not this argument.
     */
    public void doMakeNewsFavorite(Long newsId, boolean isFavorite) {
        if(isInit()) binder.databaseNewsItemFavorite(newsId, isFavorite);
    }

    public void doMakeNewsVisited(Long newsId) {
        if(isInit()) binder.databaseNewsItemVisited(newsId);
    }

    public void doNewsGetUnreadByFeed() {
        if (isInit()) binder.databaseUnreadByFeed();
    }

    public void doNewsGetUnreadByCat() {
        if (isInit()) binder.databaseUnreadByCat();
    }

    /**
     * Passes the whole item; the reply comes through onNewsContentFetchSuccess, which reports the
     * item's id and content.
     */
    public void doNewsFetchContent(NewsItem newsItem) {
        if (isInit()) binder.databaseNewsByIndex(newsItem);
    }

    public void doNewsFetchSearchResultByFeed(Long feedId, String searchText, String pDate) {
        if (isInit()) binder.databaseSearchResultByFeed(feedId, searchText, pDate);
    }

    public void doNewsFetchSearchResultByCat(Long catId, String searchText, String pDate) {
        if (isInit()) binder.databaseSearchResultByCat(catId, searchText, pDate);
    }

    public void doNewsFetchSearchResultByFavorite(String searchText, String pDate) {
        if (isInit()) binder.databaseSearchResultByFavorite(searchText, pDate);
    }

    public void doNewsFetchSearchResultGeneral(String searchText, String pDate) {
        if (isInit()) binder.databaseSearchResultGeneral(searchText, pDate);
    }

    /**
     * Appends two fallback entries to the caller's list, so that list must be mutable: a bottom
     * banner on the main ribbon, and a full-screen ad with no position set. The -1 values are
     * passed through unchanged.
     */
    private void initDefaultAds (@NotNull List<AdBehavior> baseList) {
        Set<AdPosition> set = new HashSet<>();
        set.add(AdPosition.BOTTOM);
        baseList.add(new AdBehavior(AdType.BANNER, AdView.RIBBON_MAIN, set, -1, -1));
        baseList.add(new AdBehavior(AdType.FULL_SCREEN, AdView.RIBBON_MAIN, null, -1, -1));
    }

    /**
     * Parses the downloaded ad configuration and always re-initializes ApplicationAds with the
     * outcome. If parsing throws, the assignment never happens, so the defaults are added to the
     * empty list created here. A parse that succeeds but yields an empty list is applied as it is,
     * with no defaults.
     */
    private void onAdsBehaviorDownloadSuccess (RESTTask task) {
        if (task instanceof AdsBehaviourDownloadTask) {
            AdsBehaviourDownloadTask adsTask = (AdsBehaviourDownloadTask) task;
            String adsJson = adsTask.getResult();
            List<AdBehavior> adsList = new ArrayList<>();
            if(adsJson != null) {
                try {
                    adsList = SimpleJsonParser.parseAdBehaviors(adsJson);
                } catch (Throwable e) {
                    e.printStackTrace();
                    initDefaultAds(adsList);
                }
            } else {
                initDefaultAds(adsList);
            }
            ApplicationAds.getInstance().reInitApplicationAds(adsList);
        }
    }

    /**
     * Applies the defaults at once, so ads keep working, and then retries after one minute. Every
     * failure schedules another retry, so attempts continue each minute for as long as the
     * download keeps failing.
     */
    private void onAdsBehaviorDownloadError () {
        List<AdBehavior> tempList = new ArrayList<>();
        initDefaultAds(tempList);
        ApplicationAds.getInstance().reInitApplicationAds(tempList);
        new Handler().postDelayed(() -> {
            if (isInit()) binder.restGetAdsBehavior();
        }, 60000);
    }

    /**
     * Compares the cached timestamp with the server's and downloads styles only when the server's
     * is newer. For example, cached 100 and fetched 120 stores 120 and requests styles, while
     * fetched 100 does nothing. The cached value is unboxed for the comparison, so
     * getStyleTimestamp must not return null.
     */
    private void onStyleTimeStampDownloadSuccess (RESTTask task) {
        if (task instanceof StyleTimestampTask) {
            Long cachedStyleTimestamp = DataHolder.getInstance().getStyleTimestamp();
            Long fetchedStyleTimestamp = ((StyleTimestampTask) task).getResult();
            if (fetchedStyleTimestamp != null) {
                if (cachedStyleTimestamp < fetchedStyleTimestamp) {
                    // The timestamp is stored before the style download is requested. If that
                    // download later fails, a fresh timestamp check will not request styles again;
                    // only the retry in onStyleDownloadError does.
                    DataHolder.getInstance().updateStyleTimestamp(fetchedStyleTimestamp);
                    binder.restGetStyles();
                }
            }
        }
    }

    private void onStyleTimeStampDownloadError () {
        new Handler().postDelayed(() -> {
            if (isInit()) binder.restGetStylesTimeStamp();
        }, 60000);
    }

    /**
     * Only a non-empty template replaces the cached one; an empty or null result keeps the
     * previous template.
     */
    private void onStyleDownloadSuccess (RESTTask task) {
        if (task instanceof StyleDownloadTask) {
            StyleDownloadTask styleTask = (StyleDownloadTask) task;
            String fetchedStyleTemplate = styleTask.getResult();
            if (fetchedStyleTemplate != null && !fetchedStyleTemplate.isEmpty()) {
                DataHolder.getInstance().updateStyleTemplate(fetchedStyleTemplate);
            }
        }
    }

    /**
     * Retries the style download one minute later, for as long as the binder stays bound.
     */
    private void onStyleDownloadError () {
        new Handler().postDelayed(() -> {
            if (isInit()) binder.restGetStyles();
        }, 60000);
    }

    /**
     * Only the time of a successful check is recorded; the task's result is not read here.
     */
    private void onVersionCheckSuccess (RESTTask task) {
        if (task instanceof VersionCheckTask) {
            DataHolder.getInstance().updateVersionCheckTimestamp();
        }
    }

    /**
     * Retries the version check after one minute; each failure schedules one more attempt.
     */
    private void onVersionCheckError() {
        new Handler().postDelayed(() -> {
            if (isInit()) binder.restGetVersion();
        }, 60000);
    }

    public void doPoolsClean() {
        if(isInit()) binder.poolsClean();
    }

    public void doLanguageChange() {
        if(isInit()) binder.databaseLanguageChange();
    }

    /**
     * Consecutive sync failure counts, reset only by the matching sync success handlers. Being
     * static, they are shared across the whole process.
     */
    private static int syncNewsErrorCounter = 0;
    private static int syncCatsErrorCounter = 0;
    private static int syncFeedsErrorCounter = 0;

    @Override
    public void onDatabaseError(DatabaseTask task) {
        // Only the three sync codes get retries; every other failed database task just falls
        // through to the status update below.
        switch (task.getTaskCode()) {
            // feeds sync
            case DatabaseTask.SYNC_FEEDS_TASK:
                // Trace: the first failure makes the counter 1 and retries after 500 ms, and the
                // second makes it 2 and retries again. The third makes it 3, schedules no retry,
                // and triggers the error listener below.
                syncFeedsErrorCounter++;
                if (syncFeedsErrorCounter < 3) {
                    new Handler().postDelayed(() -> {
                        if (isInit() && task instanceof SyncFeedsTask) {
                            // Resubmits the same data and unit id that the failed task carried;
                            // the guard skips the retry once disconnect() dropped the binder, or
                            // if the code and class do not match.
                            binder.databaseSyncFeeds(((SyncFeedsTask) task).getResult(), task.getUnitId());
                        }
                    }, 500);
                }
                break;

            // cats sync
            case DatabaseTask.SYNC_CATS_TASK:
                syncCatsErrorCounter++;
                if (syncCatsErrorCounter < 3) {
                    new Handler().postDelayed(() -> {
                        if (isInit() && task instanceof SyncCatsTask) {
                            binder.databaseSyncCats(((SyncCatsTask) task).getResult(), task.getUnitId());
                        }
                    }, 500);
                }
                break;

            // news sync
            case DatabaseTask.SYNC_NEWS_TASK:
                syncNewsErrorCounter++;
                if (syncNewsErrorCounter < 3) {
                    new Handler().postDelayed(() -> {
                        if (isInit() && task instanceof SyncNewsTask) {
                            binder.databaseSyncNews(((SyncNewsTask) task).getResult(), task.getUnitId());
                        }
                    }, 500);
                }
                break;
        }

        // The check spans all three counters. Once any of them reaches 3, every later database
        // error of any kind calls the listener again, until a success for that sync type resets
        // its counter.
        if (syncNewsErrorCounter >= 3 || syncCatsErrorCounter >= 3 || syncFeedsErrorCounter >= 3) {
            if (onDatabaseErrorListener != null) {
                onDatabaseErrorListener.onDatabaseError();
            }
        }

        // Runs for every failed database task, whatever its code. Listeners are notified only when
        // updateStatus returns true.
        boolean needAlterStatus = DatabaseStatusHolder.getInstance().updateStatus(DatabaseStatusHolder.ERROR);
        if (needAlterStatus) {
            notifyDatabaseStateChanged();
        }
    }

    @Override
    public void onDatabaseTaskSuccess(DatabaseTask task) {
        // Codes without a case here are ignored, yet they still reset the database status to
        // NO_ERROR below.
        switch (task.getTaskCode()) {
            case DatabaseTask.FETCH_CATS_TASK:
                onCatsFetchSuccess(task);
                break;

            case DatabaseTask.FETCH_FEEDS_TASK:
                onFeedsFetchSuccess(task);
                break;

            case DatabaseTask.SYNC_CATS_TASK:
                onCatsSyncSuccess(task);
                break;

            case DatabaseTask.SYNC_FEEDS_TASK:
                onFeedsSyncSuccess(task);
                break;

            case DatabaseTask.SYNC_NEWS_TASK:
                onNewsSyncSuccess(task);
                break;

            case DatabaseTask.FETCH_SOLID_NEWS_TASK:
                onNewsFetchSuccess(task);
                break;

            case DatabaseTask.FETCH_UNREAD_BY_FEED:
                onFeedUnreadCounterFetchSuccess(task);
                break;

            case DatabaseTask.FETCH_UNREAD_BY_CAT:
                onCatUnreadCounterFetchSuccess(task);
                break;

            case DatabaseTask.FETCH_CAT_NEWS_FOR_SHORT_TICKER:
                onNewsFetchForCatsSuccess(task);
                break;

            // Four task codes share one handler; inside it the concrete task class picks which
            // data set is updated.
            case DatabaseTask.FETCH_NEWS_BY_CAT_TASK:
            case DatabaseTask.FETCH_NEWS_BY_FEED_TASK:
            case DatabaseTask.FETCH_SEARCH_RESULT_TASK:
            case DatabaseTask.FETCH_FAVORITE_TASK:
                onNewsFetchForShortenedSuccess(task);
                break;

            case DatabaseTask.FETCH_NEWS_BY_IDX_TASK:
                onNewsContentFetchSuccess(task);
                break;

            case DatabaseTask.SET_NEWS_VISITED_TASK:
                onNewsSetVisitedSuccess(task);
                break;

            case DatabaseTask.SET_NEWS_ITEM_FAVORITE_TASK:
                onNewsSetFavoriteSuccess(task);
                break;

            case DatabaseTask.FETCH_BATCH_CATS_NEWS:
                onBatchCatsNewsFetchSuccess(task);
                break;

            case DatabaseTask.FETCH_NEWS_BY_CAT_FROM_CAT_LIST_TASK:
                onNewsByCatFromCatListFetchSuccess(task);
                break;
        }

        // Any successful database task, routed or not, clears the error status, and a change
        // reaches the database state listeners.
        boolean needAlterStatus = DatabaseStatusHolder.getInstance().updateStatus(DatabaseStatusHolder.NO_ERROR);
        if (needAlterStatus) {
            notifyDatabaseStateChanged();
        }
    }

    @Override
    public void onRestTaskSuccess(RESTTask task) {
        // A REST code without a case is ignored here but still marks the network status as
        // NO_ERROR.
        switch (task.getTaskCode()) {
            case RESTTask.DOWNLOAD_CATS_TASK:
                onCatsDownloadSuccess(task);
                break;

            case RESTTask.DOWNLOAD_FEEDS_TASK:
                onFeedsDownloadSuccess(task);
                break;

            case RESTTask.DOWNLOAD_NEWS_TASK:
                onNewsDownloadSuccess(task);
                break;

            case RESTTask.DOWNLOAD_NEWS_CONTENT_TASK:
                onNewsContentDownloadSuccess(task);
                break;

            case RESTTask.CHECK_VERSION_TASK:
                onVersionCheckSuccess(task);
                break;

            case RESTTask.CHECK_STYLE_TIMESTAMP_TASK:
                onStyleTimeStampDownloadSuccess(task);
                break;

            case RESTTask.DOWNLOAD_STYLE_TASK:
                onStyleDownloadSuccess(task);
                break;

            case RESTTask.DOWNLOAD_ADS_BEHAVIOR_TASK:
                onAdsBehaviorDownloadSuccess(task);
                break;
        }

        // The task that caused the change goes to the network listeners, unlike the null they
        // receive when they register.
        boolean needAlterStatus = NetworkStatusHolder.getInstance().updateStatus(NetworkStatusHolder.NO_ERROR);
        if (needAlterStatus) {
            notifyNetworkStateChanged(task);
        }
    }

    @Override
    public void onNetworkError(RESTTask task) {
        // Failed news, version, style-timestamp, style and ads tasks each schedule their own
        // one-minute retry. Failed category and feed downloads and failed content downloads only
        // change the network status.
        switch (task.getTaskCode()) {
            case RESTTask.DOWNLOAD_CATS_TASK:
                onCatsDownloadError();
                break;

            case RESTTask.DOWNLOAD_FEEDS_TASK:
                onFeedsDownloadError();
                break;

            case RESTTask.DOWNLOAD_NEWS_TASK:
                onNewsDownloadError();
                break;

            case RESTTask.CHECK_VERSION_TASK:
                onVersionCheckError();
                break;

            case RESTTask.CHECK_STYLE_TIMESTAMP_TASK:
                onStyleTimeStampDownloadError();
                break;

            case RESTTask.DOWNLOAD_STYLE_TASK:
                onStyleDownloadError();
                break;

            case RESTTask.DOWNLOAD_ADS_BEHAVIOR_TASK:
                onAdsBehaviorDownloadError();
                break;
        }

        // Every network failure, including codes without a case above, is reported as ERROR.
        // Listeners hear of it only when the status actually changes.
        boolean needAlterStatus = NetworkStatusHolder.getInstance().updateStatus(NetworkStatusHolder.ERROR);
        if (needAlterStatus) {
            notifyNetworkStateChanged(task);
        }
    }

    public interface OnLanguageChangedListener {
        void onLanguageChanged();
    }

    /**
     * Called from onDatabaseError once any sync counter has reached three failures in a row, and
     * again on every later database error until that counter is reset.
     */
    public interface OnDatabaseErrorListener {
        void onDatabaseError();
    }

    public interface OnCustomerPrefsUpdatedListener {
        void onCustomerPrefsUpdated();
    }

    public interface OnDbTimestampUpdatedListener {
        void onDbTimestampUpdated();
    }

    public interface OnBatchFetchCatsNewsSuccessListener {
        void onBatchFetchCatsNewsSuccess();
    }

    public interface OnSearchListUpdatedListener {
        void onSearchListUpdated();
    }

    public interface OnShortNewsListUpdatedListener {
        void onShortNewsListUpdated();
    }

    public interface OnFullNewsListUpdatedListener {
        void onFullNewsListUpdated();
    }

    public interface OnServiceBindListener {
        void onServiceBind();
    }

    /**
     * newFavoriteValue is the flag the database task returned, paired with the task's own item id.
     */
    public interface OnNewsSetFavoriteListener {
        void onNewsSetFavorite(Long newsId, Boolean newFavoriteValue);
    }

    public interface OnNewsSetVisitedListener {
        void onNewsSetVisited(Long newsId);
    }

    /**
     * Receives the news id that was passed to doNewsByCatFromCatList's request, after the
     * shortened list has been refilled.
     */
    public interface OnNewsByCatFromCatListFetchedListener {
        void onNewsByCatFromCatListFetched(Long newsId);
    }

    public interface OnNewsForCatsListFetchedListener {
        void onNewsForCatsListFetched();
    }

    /**
     * Receives the content stored in the database for the looked-up item; it may be null or empty.
     */
    public interface OnNewsContentFetchedListener {
        void onNewsContentFetched(Long newsId, String newsContent);
    }

    public interface OnCatUnreadFetchedListener {
        void onCatUnreadFetched(LongSparseArray<Integer> unread);
    }

    public interface OnFeedUnreadFetchedListener {
        void onFeedUnreadFetched(LongSparseArray<Integer> unread);
    }

    /**
     * Called after every successful content download, with whatever content came back, even null
     * or empty.
     */
    public interface OnNewsContentDownloadedListener {
        void onNewsContentDownloaded(Long newsId, String newsContent);
    }

    public interface OnNewsSyncCompleteListener {
        void onNewsSyncComplete();
    }

    public interface OnNewsDownloadCompleteListener {
        void onNewsDownloadComplete();
    }

    public interface OnDatabaseStateChangedListener {
        void onDatabaseStateChanged();
    }

    /**
     * The task is null for the first call, made during registration, and otherwise is the REST
     * task whose result changed the network status.
     */
    public interface OnNetworkStateChangedListener {
        void onNetworkStateChanged(RESTTask task);
    }

    public interface OnCatsFetchedListener {
        void onCatsFetched();
    }

    public interface OnCatsDownloadedListener {
        void onCatsDownloaded();
    }

    public interface OnFeedsFetchedListener {
        void onFeedsFetched();
    }

    public interface OnFeedsDownloadedListener {
        void onFeedsDownloaded();
    }
}
