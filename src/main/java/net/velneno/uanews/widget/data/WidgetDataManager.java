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

/**
 * Singleton that routes service callbacks. A REST download starts a database sync. A database
 * fetch updates WidgetDataHolder and then notifies the matching listener.
 */
public class WidgetDataManager implements MessageHandler {
	private static final WidgetDataManager instance = new WidgetDataManager();
	
	private static final int DATA_MANAGER_ID = 43996;
	/**
	 * Unit id sent with every feeds, categories and news request.
	 */
	private static final long NEWS_READER_WIDGET_ID = 224;
	
	private ServiceBinder binder = null;
	
	
	private WidgetDataManager() {}
	
	@Contract(pure = true)
	public static WidgetDataManager getInstance() {
		return instance;
	}
	
	public boolean isInit() {
		// Every do... request is silently dropped until the binder is bound.
		return (binder != null) && binder.isBind();
	}
	
	
	public void init(Context context) {
		binder = new ServiceBinder(context, DATA_MANAGER_ID, () -> {
			// The listener is read when the bind happens, so one set after init is still called.
			if (onServiceBindListener != null) {
				onServiceBindListener.onServiceBind();
			}
		}, this);
		
		binder.setOnDbTimestampUpdatedListener(timestamp -> WidgetDataHolder.getInstance().setDbTimestamp(timestamp));
		
		binder.setOnCustomerPrefsUpdatedListener((cats, feeds) -> {
			// Only the categories are stored. The listener is called after the holder is updated.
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
		// The new listener is invoked once right away with a null task, so implementations must
		// accept null.
		onNetworkStateChangedListener.onNetworkStateChanged(null);
	}
	
	public void setOnNewsSyncCompleteListener(OnNewsSyncCompleteListener listener) {
		this.onNewsSyncCompleteListener = listener;
	}
	
	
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
	
	public void doFeedsDownload() {
		if (isInit()) {
			binder.restGetFeeds(NEWS_READER_WIDGET_ID);
		}
	}
	
	private void onFeedsFetchSuccess(DatabaseTask task) {
		if (task instanceof FetchAllFeedsTask) {
			List<Channel> result = ((FetchAllFeedsTask) task).getResult();
			
			WidgetDataHolder.getInstance().updateFeeds(result);
			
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
			
			// An empty result leaves the cached categories as they were, but the listener is still
			// notified.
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
			final FetchNewsForWidget tt = (FetchNewsForWidget) task;
			final List<NewsItem> result = tt.getResult();
			final Category cat = tt.getCategory();
			final Long widgetId = tt.getWidgetId();
			
			// Overwrites any earlier entry for this widget, even with a null result.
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
	
	
	public void reInit(Context context) {
		// A binder that is not bound is replaced without calling unbind.
		if (isInit()) {
			binder.unbind();
			binder = null;
		}
		
		init(context);
	}
	
	private void onFeedsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadFeedsTask) {
			final DownloadFeedsTask tt = (DownloadFeedsTask) task;
			final List<Channel> channels = tt.getResult();
			
			// An empty or null download starts no sync, so onFeedsDownloaded never fires for it.
			if ((channels != null) && !channels.isEmpty()) {
				binder.databaseSyncFeeds(channels, tt.getUnitId());
			}
		}
	}
	
	private void onCatsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadCatsTask) {
			final DownloadCatsTask tt = (DownloadCatsTask) task;
			final List<Category> cats = tt.getResult();
			
			if ((cats != null) && !cats.isEmpty()) {
				binder.databaseSyncCats(cats, tt.getUnitId());
			}
		}
	}
	
	private void onNewsDownloadSuccess(RESTTask task) {
		if (task instanceof DownloadNewsTask) {
			final DownloadNewsTask tt = (DownloadNewsTask) task;
			final List<NewsItem> news = tt.getResult();
			
			if ((news != null) && !news.isEmpty()) {
				// News sync takes the downloaded-to value instead of the unit id.
				binder.databaseSyncNews(news, tt.getDownloadedTo());
			}
		}
	}
	
	@Override
	public void onDatabaseTaskSuccess(DatabaseTask task) {
		// Database task codes: 1 feeds sync, 2 categories sync, 3 news sync, 4 categories fetch, 5
		// feeds fetch, 27 widget news. Each handler also checks the task type, so a mismatched or
		// unknown code does nothing.
		switch (task.getTaskCode()) {
			case 4:
				onCatsFetchSuccess(task);
				break;
			
			case 5:
				onFeedsFetchSuccess(task);
				break;
			
			case 3:
				onNewsSyncSuccess(task);
				break;
			
			case 27:
				onNewsForWidgetFetchedSuccess(task);
				break;
			
			case 2:
				onCatsSyncSuccess(task);
				break;
			
			case 1:
				onFeedsSyncSuccess(task);
				break;
		}
	}
	
	@Override
	public void onRestTaskSuccess(RESTTask task) {
		// REST task codes: 1 feeds, 2 categories, 3 news. They are separate from the database
		// codes, even though the numbers overlap.
		switch (task.getTaskCode()) {
			case 1:
				onFeedsDownloadSuccess(task);
				break;
			
			case 2:
				onCatsDownloadSuccess(task);
				break;
			
			case 3:
				onNewsDownloadSuccess(task);
				break;
		}
		
		// The network listener is notified only when updateStatus returns true, after the result
		// has been handled.
		if (NetworkStatusHolder.getInstance().updateStatus(0)) {
			notifyNetworkStateChanged(task);
		}
	}
	
	@Override
	public void onNetworkError(RESTTask task) {
		if (NetworkStatusHolder.getInstance().updateStatus(1)) {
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
	
	public interface OnNetworkStateChangedListener {
		void onNetworkStateChanged(RESTTask task);
	}
	
	public interface OnNewsSyncCompleteListener {
		void onNewsSyncComplete();
	}
	
	public interface OnCustomerPrefsChangedListener {
		void onCustomerPrefsChanged();
	}
}
