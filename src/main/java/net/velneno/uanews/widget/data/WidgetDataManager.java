/*
 * Connects the widget side to the background service through a single ServiceBinder and routes the
 * service's results back to the widget. The public do methods queue REST downloads or database
 * reads and do nothing until init has bound the service. A REST download result is handed on to a
 * database sync, and the sync result fires the matching downloaded or sync-complete listener. A
 * database read result is stored in WidgetDataHolder and then fires the matching fetched listener.
 * Successful REST calls and network errors update NetworkStatusHolder and notify the network
 * listener when updateStatus returns true.
 */
package net.velneno.uanews.widget.data;

import android.content.Context;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.status.NetworkStatusHolder;
import net.velneno.uanews.service.pools.REST.tasks.DownloadCatsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllCatsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchAllFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.FetchNewsForWidget;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;
import net.velneno.uanews.service.usage.MessageHandler;
import net.velneno.uanews.service.usage.ServiceBinder;

import org.jetbrains.annotations.Contract;

public class WidgetDataManager implements MessageHandler {
	private static final WidgetDataManager instance = new WidgetDataManager();
	
	private static final int DATA_MANAGER_ID = 43996;
	/**
	 * Passed as the unit id of every download and read request this class makes.
	 */
	private static final long NEWS_READER_WIDGET_ID = 224;
	
	private ServiceBinder binder = null;
	
	
	private WidgetDataManager() {}
	
	@Contract(pure = true)
	public static WidgetDataManager getInstance() {
		return instance;
	}
	
	public boolean isInit() {
		return (binder != null) && binder.isBind();
	}
	
	
	/**
	 * Builds a new binder on each call, with this class as its message handler, then binds. The
	 * lambda given to the binder forwards to whatever bind listener is set when it runs, so a
	 * listener set after init still receives it.
	 */
	public void init(Context context) {
		binder = new ServiceBinder(context, DATA_MANAGER_ID, () -> {
			if (onServiceBindListener != null) {
				onServiceBindListener.onServiceBind();
			}
		}, this);
		
		// Timestamps from the service are what WidgetDataHolder.isUpdateTime compares against.
		binder.setOnDbTimestampUpdatedListener(timestamp -> WidgetDataHolder.getInstance().setDbTimestamp(timestamp));
		
		// Only the category selection is stored in the holder; the feeds value is not used here,
		// and the prefs-changed listener fires after the selection is stored.
		binder.setOnCustomerPrefsUpdatedListener((cats, feeds) -> {
			WidgetDataHolder.getInstance().setSelectedCats(cats);
			
			if (onCustomerPrefsChangedListener != null) {
				onCustomerPrefsChangedListener.onCustomerPrefsChanged();
			}
		});
		
		binder.bind();
	}
	
	
	public interface OnServiceBindListener {
		void onServiceBind();
	}
	
	/**
	 * Each event has one listener slot; setting a listener replaces the previous one, and null
	 * silences the event.
	 */
	private OnNetworkStateChangedListener onNetworkStateChangedListener = null;
	private OnCatsFetchedListener onCatsFetchedListener = null;
	private OnFeedsFetchedListener onFeedsFetchedListener = null;
	private OnCatsDownloadedListener onCatsDownloadedListener = null;
	private OnFeedsDownloadedListener onFeedsDownloadedListener = null;
	private OnNewsForWidgetFetchedListener onNewsForWidgetFetchedListener = null;
	private OnNewsSyncCompleteListener onNewsSyncCompleteListener = null;
	private OnServiceBindListener onServiceBindListener = null;
	private OnCustomerPrefsChangedListener onCustomerPrefsChangedListener = null;
	
	
	public void setOnCustomerPrefsChangedListener(OnCustomerPrefsChangedListener listener) {
		this.onCustomerPrefsChangedListener = listener;
	}
	
	public void setOnServiceBindListener(OnServiceBindListener listener) {
		this.onServiceBindListener = listener;
	}
	
	public void setOnFeedsDownloadedListener(OnFeedsDownloadedListener listener) {
		this.onFeedsDownloadedListener = listener;
	}
	
	public void setOnFeedsFetchedListener(OnFeedsFetchedListener listener) {
		this.onFeedsFetchedListener = listener;
	}
	
	public void setOnCatsDownloadedListener(OnCatsDownloadedListener listener) {
		this.onCatsDownloadedListener = listener;
	}
	
	public void setOnCatsFetchedListener(OnCatsFetchedListener listener) {
		this.onCatsFetchedListener = listener;
	}
	
	public void setOnNewsForWidgetFetchedListener(OnNewsForWidgetFetchedListener listener) {
		this.onNewsForWidgetFetchedListener = listener;
	}
	
	public void setOnNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
		onNetworkStateChangedListener = listener;
		// The new listener is called at once with a null task, before any REST result arrives, so
		// it must not be null.
		onNetworkStateChangedListener.onNetworkStateChanged(null);
	}
	
	public void setOnNewsSyncCompleteListener(OnNewsSyncCompleteListener listener) {
		this.onNewsSyncCompleteListener = listener;
	}
	
	
	/**
	 * Database failures produce no callback to any listener.
	 */
	@Override
	public void onDatabaseError(DatabaseTask task) {}
	
	private void notifyNetworkStateChanged(RESTTask task) {
		if (onNetworkStateChangedListener != null) {
			onNetworkStateChangedListener.onNetworkStateChanged(task);
		}
	}
	
	private void notifyFeedsDownloaded() {
		if (onFeedsDownloadedListener != null) {
			onFeedsDownloadedListener.onFeedsDownloaded();
		}
	}
	
	private void notifyFeedsFetched() {
		if (onFeedsFetchedListener != null) {
			onFeedsFetchedListener.onFeedsFetched();
		}
	}
	
	private void notifyCatsDownloaded() {
		if (onCatsDownloadedListener != null) {
			onCatsDownloadedListener.onCatsDownloaded();
		}
	}
	
	private void notifyCatsFetched() {
		if (onCatsFetchedListener != null) {
			onCatsFetchedListener.onCatsFetched();
		}
	}
	
	private void notifyNewsForWidgetFetched() {
		if (onNewsForWidgetFetchedListener != null) {
			onNewsForWidgetFetchedListener.onNewsForWidgetFetched();
		}
	}
	
	private void onFeedsSyncSuccess(DatabaseTask task) {
		if (task instanceof SyncFeedsTask) {
			notifyFeedsDownloaded();
		}
	}
	
	/**
	 * Like every do method here, the request is silently dropped when the binder is missing or not
	 * bound.
	 */
	public void doFeedsDownload() {
		if (isInit()) {
			binder.restGetFeeds(NEWS_READER_WIDGET_ID);
		}
	}
	
	private void onFeedsFetchSuccess(DatabaseTask task) {
		if (task instanceof FetchAllFeedsTask) {
			List<Channel> result = ((FetchAllFeedsTask) task).getResult();
			
			WidgetDataHolder.getInstance().updateFeeds(result);
			
			// Notifies even when the result was null or empty, in which case updateFeeds keeps the
			// previous channels.
			notifyFeedsFetched();
		}
	}
	
	public void doFeedsFetch() {
		if (isInit()) {
			binder.databaseGetFeeds(NEWS_READER_WIDGET_ID);
		}
	}
	
	
	private void onCatsSyncSuccess(DatabaseTask task) {
		if (task instanceof SyncCatsTask) {
			notifyCatsDownloaded();
		}
	}
	
	private void onCatsFetchSuccess(DatabaseTask task) {
		if (task instanceof FetchAllCatsTask) {
			List<Category> result = ((FetchAllCatsTask) task).getResult();
			
			// An empty or missing result leaves the cached categories as they were, but the
			// fetched listener still fires.
			if ((result != null) && !result.isEmpty()) {
				WidgetDataHolder.getInstance().updateCats(result);
			}
			
			notifyCatsFetched();
		}
	}
	
	public void doCatsDownload() {
		if (isInit()) {
			binder.restGetCats(NEWS_READER_WIDGET_ID);
		}
	}
	
	public void doCatsFetch() {
		if (isInit()) {
			binder.databaseGetCats(NEWS_READER_WIDGET_ID);
		}
	}
	
	private void onNewsSyncSuccess(DatabaseTask task) {
		if (task instanceof SyncNewsTask) {
			if (onNewsSyncCompleteListener != null) {
				onNewsSyncCompleteListener.onNewsSyncComplete();
			}
		}
	}
	
	private void onNewsForWidgetFetchedSuccess(DatabaseTask task) {
		if (task instanceof FetchNewsForWidget) {
			final FetchNewsForWidget fetchTask = (FetchNewsForWidget) task;
			final List<NewsItem> result = fetchTask.getResult();
			final Category cat = fetchTask.getCategory();
			final Long widgetId = fetchTask.getWidgetId();
			
			// Stored under the widget id and category carried by the task, replacing that widget's
			// previous list.
			WidgetDataHolder.getInstance().updateWidgetList(widgetId, cat, result);
			
			notifyNewsForWidgetFetched();
		}
	}
	
	public void doNewsDownload() {
		if (isInit()) {
			binder.restGetNews(NEWS_READER_WIDGET_ID);
		}
	}
	
	public void doNewsFetchForWidget(Category category, int widgetId) {
		if (isInit()) {
			binder.databaseNewsForWidget(category, widgetId);
		}
	}
	
	
	/**
	 * Unbinds the current binder only when it is bound, then calls init to build and bind a new
	 * one.
	 */
	public void reInit(Context context) {
		if (isInit()) {
			binder.unbind();
			binder = null;
		}
		
		init(context);
	}
	
	private void onFeedsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadFeedsTask) {
			final DownloadFeedsTask downloadTask = (DownloadFeedsTask) task;
			final List<Channel> channels = downloadTask.getResult();
			
			if ((channels != null) && !channels.isEmpty()) {
				// An empty or failed download starts no sync, so the downloaded listener does not
				// fire for it; the download's unit id is passed on to the sync.
				binder.databaseSyncFeeds(channels, downloadTask.getUnitId());
			}
		}
	}
	
	private void onCatsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadCatsTask) {
			final DownloadCatsTask downloadTask = (DownloadCatsTask) task;
			final List<Category> cats = downloadTask.getResult();
			
			if ((cats != null) && !cats.isEmpty()) {
				binder.databaseSyncCats(cats, downloadTask.getUnitId());
			}
		}
	}
	
	private void onNewsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadNewsTask) {
			final DownloadNewsTask downloadTask = (DownloadNewsTask) task;
			final List<NewsItem> news = downloadTask.getResult();
			
			if ((news != null) && !news.isEmpty()) {
				// The sync receives the point the download reached, taken from getDownloadedTo.
				binder.databaseSyncNews(news, downloadTask.getDownloadedTo());
			}
		}
	}
	
	@Override
	public void onDatabaseTaskSuccess(DatabaseTask task) {
		// Each handler also checks the task type, so a mismatched or unknown code does nothing.
		switch (task.getTaskCode()) {
			case DatabaseTask.FETCH_CATS_TASK:
				onCatsFetchSuccess(task);
				break;
			
			case DatabaseTask.FETCH_FEEDS_TASK:
				onFeedsFetchSuccess(task);
				break;
			
			case DatabaseTask.SYNC_NEWS_TASK:
				onNewsSyncSuccess(task);
				break;
			
			case DatabaseTask.FETCH_NEWS_FOR_WIDGET_TASK:
				onNewsForWidgetFetchedSuccess(task);
				break;
			
			case DatabaseTask.SYNC_CATS_TASK:
				onCatsSyncSuccess(task);
				break;
			
			case DatabaseTask.SYNC_FEEDS_TASK:
				onFeedsSyncSuccess(task);
				break;
		}
	}
	
	@Override
	public void onRestTaskSuccess(RESTTask task) {
		// REST task codes are separate from the database codes, even though the numbers overlap.
		switch (task.getTaskCode()) {
			case RESTTask.DOWNLOAD_FEEDS_TASK:
				onFeedsDownloadSuccess(task);
				break;
			
			case RESTTask.DOWNLOAD_CATS_TASK:
				onCatsDownloadSuccess(task);
				break;
			
			case RESTTask.DOWNLOAD_NEWS_TASK:
				onNewsDownloadSuccess(task);
				break;
		}
		
		// Runs for every successful REST task whatever its code, after the result has been handed
		// to its sync request.
		if (NetworkStatusHolder.getInstance().updateStatus(NetworkStatusHolder.NO_ERROR)) {
			notifyNetworkStateChanged(task);
		}
	}
	
	@Override
	public void onNetworkError(RESTTask task) {
		if (NetworkStatusHolder.getInstance().updateStatus(NetworkStatusHolder.ERROR)) {
			notifyNetworkStateChanged(task);
		}
	}
	
	
	public interface OnCatsDownloadedListener {
		void onCatsDownloaded();
	}
	
	public interface OnCatsFetchedListener {
		void onCatsFetched();
	}
	
	public interface OnFeedsDownloadedListener {
		void onFeedsDownloaded();
	}
	
	public interface OnFeedsFetchedListener {
		void onFeedsFetched();
	}
	
	public interface OnNewsForWidgetFetchedListener {
		void onNewsForWidgetFetched();
	}
	
	/**
	 * The task is null for the immediate call made when the listener is set.
	 */
	public interface OnNetworkStateChangedListener {
		void onNetworkStateChanged(RESTTask task);
	}
	
	/**
	 * Fired once a downloaded news batch has been written by a SyncNewsTask.
	 */
	public interface OnNewsSyncCompleteListener {
		void onNewsSyncComplete();
	}
	
	public interface OnCustomerPrefsChangedListener {
		void onCustomerPrefsChanged();
	}
}
