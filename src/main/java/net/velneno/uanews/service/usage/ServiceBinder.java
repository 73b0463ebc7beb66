/*
 * Wraps a Messenger-based connection to ExchangeService for one subscriber. bind() binds through
 * the application context; when the connection arrives, the binder registers itself under
 * subscriberId and waits for the service to echo that registration before it fires
 * onConnectedCallback. Each public request method packs its arguments into a Message, with the
 * what code, subscriberId in arg1, a small int in arg2 and anything larger in obj, and sends it
 * through the shared service Messenger field, which is null before connection and after unbind.
 * Replies are dispatched by serviceCallbackHandler, which routes broadcast updates to the optional
 * listeners and finished pool tasks to the MessageHandler given at construction.
 */
package net.velneno.uanews.service.usage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.ExchangeService;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;
import net.velneno.uanews.service.pools.database.tasks.DatabaseTask;

/**
 * <p>
 * Предоставлени универсальный инструмент для привязки к службе и взаимодействию с ней
 */

@SuppressWarnings("unused")
public class ServiceBinder {
    /**
     * The handler is bound to the main looper, so every listener and poolsHandler callback below
     * runs on the UI thread, whatever thread posts the reply.
     */
    private final Handler serviceCallbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case ExchangeService.SERVICE_REGISTER_CLIENT:
                    // service acknowledged this subscriber's connection
                    if(msg.arg1 == subscriberId && msg.arg2 == ExchangeService.OPERATION_SUCCESS && onConnectedCallback != null){
                        onConnectedCallback.onConnected();
                    }
                    break;
                // The unregister echo is consumed here on purpose, so it does not fall through to
                // the default branch. So is the caching mode the service sends back: clients
                // have no listener for it, as the service itself stores the mode in the shared
                // preferences that the settings screen reads.
                case ExchangeService.SERVICE_UNREGISTER_CLIENT:
                case ExchangeService.NEWS_CACHING_VALUE_UPDATED:
                    break;
                case ExchangeService.DATABASE_TIMESTAMP_UPDATED:
                    // A non-Long obj, including null, is ignored, and so is any timestamp that
                    // arrives while no listener is set; such updates are not kept for a listener
                    // set later.
                    if(msg.obj instanceof Long && onDbTimestampUpdatedListener != null){
                        onDbTimestampUpdatedListener.onDbTimestampUpdated((Long) msg.obj);
                    }
                    break;
                // All four conditions must hold; a malformed payload or a missing listener drops
                // the update without any signal.
                case ExchangeService.CUSTOMER_PREFS_UPDATED:
                    if(onCustomerPrefsUpdatedListener != null &&
                            msg.obj instanceof Pair &&
                            ((Pair<?, ?>) msg.obj).first instanceof LongSparseArray<?> &&
                            ((Pair<?,?>) msg.obj).second instanceof LongSparseArray<?>){

                        // The pair's arrays are untyped, so each entry is copied into a typed
                        // array and values of the wrong type are dropped with their keys. Example:
                        // cats = {5→3, 7→"x"} gives catsInt = {5→3}.
                        LongSparseArray<?> cats = (LongSparseArray<?>) ((Pair<?, ?>) msg.obj).first;
                        LongSparseArray<Integer> catsInt = new LongSparseArray<>();
                        LongSparseArray<?> feeds = (LongSparseArray<?>) ((Pair<?, ?>) msg.obj).second;
                        LongSparseArray<Boolean> feedsBool = new LongSparseArray<>();

                        for (int i = 0; i < cats.size(); i++) {
                            if(cats.valueAt(i) instanceof Integer) {
                                catsInt.put(cats.keyAt(i), (Integer) cats.valueAt(i));
                            }
                        }

                        for (int i = 0; i < feeds.size(); i++) {
                            if(feeds.valueAt(i) instanceof Boolean) {
                                feedsBool.put(feeds.keyAt(i), (Boolean) feeds.valueAt(i));
                            }
                        }

                        // The listener is still called when filtering leaves one or both typed
                        // arrays empty.
                        onCustomerPrefsUpdatedListener.onCustomerPrefsUpdated(catsInt, feedsBool);
                    }
                    break;
                case ExchangeService.LANGUAGE_CHANGED:
                    if(onLanguageChangedListener != null){
                        onLanguageChangedListener.onLanguageChanged();
                    }
                    break;
                case DatabaseAccessThreadPool.DATABASE_ACCESS_TASK_COMPLETE:
                    // database task result: state 0 means success
                    if(msg.obj instanceof DatabaseTask){
                        if(poolsHandler != null){
                            DatabaseTask t = (DatabaseTask) msg.obj;
                            // Any state other than TASK_COMPLETE is reported through
                            // onDatabaseError, so there is no third outcome on the database side.
                            if(t.getState() == DatabaseTask.TASK_COMPLETE){
                                poolsHandler.onDatabaseTaskSuccess(t);
                            }else{
                                poolsHandler.onDatabaseError(t);
                            }
                        }
                    }
                    break;
                case RESTDownloaderThreadPool.REST_TASK_COMPLETE:
                    // REST task result: state -1 means network error, 0 means success
                    if(msg.obj instanceof RESTTask && poolsHandler != null){
                        RESTTask t = (RESTTask)msg.obj;
                        // States other than the two listed fall through this switch, and no
                        // poolsHandler method is called for them.
                        switch (t.getState()) {
                            case RESTTask.TASK_GENERAL_ERROR:
                                poolsHandler.onNetworkError(t);
                                break;
                            case RESTTask.TASK_COMPLETE:
                                poolsHandler.onRestTaskSuccess(t);
                                break;
                        }
                    }
                    break;
                default:
                    // Unknown what codes reach Handler's default handleMessage, which does
                    // nothing.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Used only to build the Intent and to reach the application context; bind and unbind both go
     * through getApplicationContext, so the same Context registers and releases the connection.
     */
    private final Context context;
    private final OnConnectedCallback onConnectedCallback;
    /**
     * Sent as arg1 of every outgoing message, and compared against arg1 of the registration echo
     * before onConnectedCallback fires.
     */
    private final int subscriberId;
    /**
     * May be null; database and REST task results are then discarded in handleMessage.
     */
    private final MessageHandler poolsHandler;
    private OnLanguageChangedListener onLanguageChangedListener = null;
    private OnCustomerPrefsUpdatedListener onCustomerPrefsUpdatedListener = null;
    private OnDbTimestampUpdatedListener onDbTimestampUpdatedListener = null;

    public ServiceBinder(Context context, int subscriberId, OnConnectedCallback onConnectedCallback, MessageHandler messageHandler) {
        this.context = context;
        this.onConnectedCallback = onConnectedCallback;
        this.poolsHandler = messageHandler;
        this.subscriberId = subscriberId;
    }

    /**
     * Set by onServiceConnected and cleared by unbind or onServiceDisconnected; while it is null
     * every request is discarded.
     */
    private Messenger service = null;

    /**
     * Does nothing while service is null, so requests made before the connection completes or
     * after unbind are lost rather than queued. A RemoteException is printed and the message is
     * lost; the caller gets no signal either way.
     */
    private void sendToService(@NonNull Message msg){
        try {
            if(service != null)
                service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void connect(){
        // serviceCallbackHandler is passed as obj, not replyTo, and arg2 is unused for
        // registration.
        this.sendToService(Message.obtain(null, ExchangeService.SERVICE_REGISTER_CLIENT, subscriberId, 0, serviceCallbackHandler));
    }

    private void disconnect(){
        // Carries the same subscriberId and handler as connect, mirroring the registration
        // message.
        this.sendToService(Message.obtain(null, ExchangeService.SERVICE_UNREGISTER_CLIENT, subscriberId, 0, serviceCallbackHandler));
    }

    public interface OnDbTimestampUpdatedListener{
        void onDbTimestampUpdated(Long dbTimestamp);
    }

    /**
     * Passing null stops timestamp delivery; a new listener takes effect from the next message
     * handled.
     */
    public void setOnDbTimestampUpdatedListener(@Nullable OnDbTimestampUpdatedListener onDbTimestampUpdatedListener){
        this.onDbTimestampUpdatedListener = onDbTimestampUpdatedListener;
    }

    public interface OnCustomerPrefsUpdatedListener{
        void onCustomerPrefsUpdated(LongSparseArray<Integer> customerFilters, LongSparseArray<Boolean> customerToggles);
    }

    public void setOnCustomerPrefsUpdatedListener(@Nullable OnCustomerPrefsUpdatedListener onCustomerPrefsUpdatedListener){
        this.onCustomerPrefsUpdatedListener = onCustomerPrefsUpdatedListener;
    }

    public interface OnLanguageChangedListener{
        void onLanguageChanged();
    }

    public interface OnConnectedCallback{
        void onConnected();
    }

    public void setOnLanguageChangedListener(@Nullable OnLanguageChangedListener onLanguageChangedListener){
        this.onLanguageChangedListener = onLanguageChangedListener;
    }

    /**
     * Binding is asynchronous: isBind stays false and requests are dropped until
     * onServiceConnected runs. BIND_AUTO_CREATE starts the service if it is not already running.
     */
    public void bind(){
        this.context.getApplicationContext().bindService(new Intent(this.context, ExchangeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(){
        // The disconnect message must go first, while the Messenger is still usable. Sending it
        // after unbinding may fail or be dropped. The system does not call onServiceDisconnected
        // for an unbind, so the Messenger is cleared here.
        this.disconnect();
        // unbindService throws IllegalArgumentException if this connection is not currently bound,
        // so calling unbind twice, or without a completed bind, fails here.
        this.context.getApplicationContext().unbindService(serviceConnection);
        this.service = null;
    }

    public void requestInitData(){
        // Carries no payload; the service can tell who is asking only from arg1.
        this.sendToService(Message.obtain(null, ExchangeService.SERVICE_REQUEST_INIT_DATA, subscriberId, 0));
    }

    /**
     * True only between onServiceConnected and unbind or a disconnect, not merely after bind()
     * returns.
     */
    public boolean isBind(){
        return service != null;
    }

    public void generalUpdateUserPrefs(LongSparseArray<Integer> customerFilters, LongSparseArray<Boolean> toggles){
        // The Pair holds filters first and toggles second, the same order that the
        // CUSTOMER_PREFS_UPDATED branch unpacks.
        this.sendToService(Message.obtain(null, ExchangeService.CUSTOMER_PREFS_UPDATE, subscriberId, 0, new Pair<>(customerFilters, toggles)));
    }

    public void generalUpdateNewsCachingValue(@NonNull String newsCaching){
        this.sendToService(Message.obtain(null, ExchangeService.NEWS_CACHING_VALUE_UPDATE, subscriberId, 0, newsCaching));
    }

    public void restGetCats(@NonNull Long unitId){
        // The Long unit id is narrowed to int to fit in arg2, so values outside int range wrap.
        // Example: 4294967297L becomes 1. databaseSyncNews sends the Long inside a Pair instead
        // and keeps its full value.
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_CATS, subscriberId, unitId.intValue()));
    }

    public void restGetFeeds(@NonNull Long unitId){
        // Uses the same int narrowing of unitId as restGetCats.
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_FEEDS, subscriberId, unitId.intValue()));
    }

    public void restGetAdsBehavior(){
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_ADS_BEHAVIOR, subscriberId, 0));
    }

    public void restGetNews(@NonNull Long unitId){
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_NEWS, subscriberId, unitId.intValue()));
    }

    public void restGetVersion(){
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_VERSION, subscriberId, 0));
    }

    public void restGetNewsContent(@NonNull Long newsId){
        // The news id stays a Long in obj, so it keeps its full 64-bit value, unlike the unit ids
        // sent in arg2.
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_NEWS_CONTENT, subscriberId, 0, newsId));
    }

    public void restGetStylesTimeStamp(){
        this.sendToService(Message.obtain(null, ExchangeService.REST_GET_STYLES_TIMESTAMP, subscriberId, 0));
    }

    public void restGetStyles(){ this.sendToService(Message.obtain(null, ExchangeService.REST_GET_STYLES, subscriberId, 0)); }

    public void databaseSyncFeeds(@NonNull List<Channel> channelList, @NonNull Long unitId){
        // The channel list travels in obj and the unit id, narrowed to int, in arg2.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SYNC_FEEDS, subscriberId, unitId.intValue(), channelList));
    }

    public void databaseSyncCats(@NonNull List<Category> categoryList, @NonNull Long unitId){
        // Same layout as databaseSyncFeeds, with a category list in obj.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SYNC_CATS, subscriberId, unitId.intValue(), categoryList));
    }

    public void databaseSyncNews(@NonNull List<NewsItem> newsItemList, @NonNull Long downloadedTo){
        // Unlike the unit id of the feed and category sync calls, this bound is packed into the
        // Pair, not sent in arg2.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SYNC_NEWS, subscriberId, 0, new Pair<>(downloadedTo, newsItemList)));
    }

    public void databaseGetCats(@NonNull Long unitId){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_CATS, subscriberId, unitId.intValue()));
    }

    public void databaseGetFeeds(@NonNull Long unitId){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_FEEDS, subscriberId, unitId.intValue()));
    }

    public void databaseVacuum(){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_VACUUM, subscriberId, 0));
    }

    public void databaseUnreadByFeed(){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_UNREAD_BY_FEED, subscriberId, 0));
    }

    public void databaseUnreadByCat(){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_UNREAD_BY_CAT, subscriberId, 0));
    }

    public void databaseNewsByCat(@NonNull Long catId, @NonNull String pDate){
        // The Pair order is category id first, then pDate.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_BY_CAT, subscriberId, 0, new Pair<>(catId, pDate)));
    }

    public void databaseNewsByCatFromCatsList(@NonNull Long catId, @NonNull String pDate, @NonNull Long newsId){
        // Order inside the array is catId, pDate, newsId. The receiver reads it by position, so
        // it must not be reordered.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_BY_CAT_FROM_CAT_LIST, subscriberId, 0, new Object[]{catId, pDate, newsId}));
    }

    public void databaseBatchCatsNews(@NonNull String pDate){
        // Only pDate is sent as obj; no category or feed id goes with this request.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_FETCH_BATCH_CATS_NEWS, subscriberId, 0, pDate));
    }

    public void databaseNewsByFeed(@NonNull Long feedId, @NonNull String pDate){
        // Same Pair layout as databaseNewsByCat, with the feed id in place of the category id.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_BY_FEED, subscriberId, 0, new Pair<>(feedId, pDate)));
    }

    public void databaseFavoriteNews(@NonNull String pDate){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_FAVORITE, subscriberId, 0, pDate));
    }

    public void databaseNewsItemVisited(@NonNull Long newsItemId){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_NEWS_ITEM_VISITED, subscriberId, 0, newsItemId));
    }

    public void databaseNewsItemFavorite(@NonNull Long newsItemId, boolean value){
        // The flag is encoded in arg2: true gives 1 and false gives 0, so the news id alone is the
        // obj.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_NEWS_ITEM_FAVORITE, subscriberId, value ? 1 : 0, newsItemId));
    }

    public void databaseNewsForSolid(@NonNull String pDate){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_FOR_SOLID, subscriberId, 0, pDate));
    }

    public void databaseNewsForWidget(@NonNull Category widgetCat, int widgetId){
        // The widget id travels in arg2 and the category in obj.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_FOR_WIDGET, subscriberId, widgetId, widgetCat));
    }

    public void databaseSearchResultGeneral(@NonNull String searchText, @NonNull String pDate){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SEARCH_GENERAL, subscriberId, 0, new Pair<>(searchText, pDate)));
    }

    public void databaseSearchResultByFavorite(@NonNull String searchText, @NonNull String pDate){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SEARCH_BY_FAVORITE, subscriberId, 0, new Pair<>(searchText, pDate)));
    }

    public void databaseSearchResultByFeed(@NonNull Long feedId, @NonNull String searchText, @NonNull String pDate){
        // Order inside the array is feedId, search text, pDate.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SEARCH_BY_FEED, subscriberId, 0, new Object[]{feedId, searchText, pDate}));
    }

    public void databaseSearchResultByCat(@NonNull Long catId, @NonNull String searchText, @NonNull String pDate){
        // The array layout matches databaseSearchResultByFeed, with the category id in place of
        // the feed id.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_SEARCH_BY_CAT, subscriberId, 0, new Object[]{catId, searchText, pDate}));
    }

    public void databaseNewsByIndex(@NonNull NewsItem newsItem){
        // The whole NewsItem is sent as obj rather than its id.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_GET_NEWS_BY_INDEX, subscriberId, 0, newsItem));
    }

    public void databaseUpdateNewsContent(@NonNull Long newsItemId, @Nullable String fullStory){
        // fullStory may be null, so the second element of the Pair can be null.
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_UPDATE_NEWS_CONTENT, subscriberId, 0, new Pair<>(newsItemId, fullStory)));
    }

    public void databaseCleanByAge(){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_CLEAN_BY_AGE, subscriberId, 0));
    }

    public void poolsClean(){
        // Carries no payload besides the subscriber id in arg1.
        this.sendToService(Message.obtain(null, ExchangeService.POOLS_CLEAN, subscriberId, 0));
    }

    public void databaseLanguageChange(){
        this.sendToService(Message.obtain(null, ExchangeService.DATABASE_LANGUAGE_CHANGE, subscriberId, 0));
    }

    /**
     * Android calls these methods on the main thread, so the service field is written on the same
     * thread that handles replies in serviceCallbackHandler.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw IBinder; every later sendToService call goes through this Messenger.
            ServiceBinder.this.service = new Messenger(service);

            // Registration is sent immediately. onConnected is called later, when the service
            // echoes SERVICE_REGISTER_CLIENT back.
            ServiceBinder.this.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away while still bound, not on unbind.
            // Requests are dropped until the system reconnects, which calls onServiceConnected
            // again and sends the registration once more.
            ServiceBinder.this.service = null;
        }
    };
}
