/*
 * Drives a home-screen news widget in which each instance shows one of the user's selected
 * categories. The category index for an instance is kept in the default SharedPreferences under
 * the widget id written as a string. Loading runs as a chain of WidgetDataManager callbacks
 * registered in initCallbacks: after the service binds, feeds and categories are downloaded or
 * fetched, then updateData requests news for each widget, and updateViews builds the RemoteViews
 * once news is present. Button and list clicks come back to this class as broadcasts and are
 * routed in onReceive.
 */
package net.velneno.uanews.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.status.NetworkStatusHolder;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.service.pools.REST.tasks.DownloadCatsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.widget.adapter.WidgetListAdapter;
import net.velneno.uanews.widget.data.WidgetDataHolder;
import net.velneno.uanews.widget.data.WidgetDataManager;
import net.velneno.uanews.widget.services.NewsReaderListAdapterService;
import net.velneno.uanews.widget.settings.SettingsActivity;

/**
 * \class NewsReaderWidget
 * \brief Implementation of news list widget.
 * \ingroup widget
 */
public class NewsReaderWidget extends AppWidgetProvider {

    /** \brief Next button click action. */
    private static final String NEXT_ACTION = "net.velneno.uanews.widget.ACTION_NEXT";
    /** \brief Previous button click action. */
    private static final String PREV_ACTION = "net.velneno.uanews.widget.ACTION_PREV";
    /** \brief Settings click action. */
    private static final String SETTINGS_ACTION = "net.velneno.uanews.widget.SETTINGS_ACTION";
    /** \brief Settings expand action. */
    public static final String SETTINGS_EXTEND_ACTION = "net.velneno.uanews.widget.SETTINGS_EXTEND_ACTION";
    /** \brief News item click action. */
    public static final String LIST_ITEM_CLICK_ACTION = "net.velneno.uanews.widget.LIST_ITEM_CLICK_ACTION";
    /** \brief Ticker configuration button click action. */
    public static final String TICKER_CONFIGURATION_ACTION = "net.velneno.uanews.widget.TICKER_CONFIGURATION_ACTION";
    /** \brief Force refresh button click action. */
    private static final String REFRESH_ACTION = "net.velneno.uanews.widget.REFRESH_ACTION";
    /** \brief News item click intent item id key. */
    public static final String LIST_ITEM_CLICK_ITEM_ID = "net.velneno.uanews.widget.LIST_ITEM_CLICK_ITEM_ID";
    /** \brief News item click intent category id key. */
    public static final String LIST_ITEM_CLICK_CATEGORY_ID = "net.velneno.uanews.widget.LIST_ITEM_CLICK_CATEGORY_ID";
    /** \brief News item click intent start date key. */
    public static final String LIST_ITEM_CLICK_START_DATE = "net.velneno.uanews.widget.LIST_ITEM_CLICK_START_DATE";
    /** \brief News item click intent url key. */
    public static final String LIST_ITEM_CLICK_URL = "net.velneno.uanews.widget.LIST_ITEM_CLICK_URL";

    /**
     * \brief Initialize data holder, configure data manager and callbacks.
     * \arg context {@link Context}
     */
    private void initDataManager(Context context) {
        // Callbacks are registered before init is called, so they are already in place for any
        // event that init raises.
        initCallbacks(context);
        WidgetDataManager.getInstance().init(context);
    }

    /**
     * \brief Configure data manager callbacks.
     * \arg context {@link Context}
     */
    private void initCallbacks(Context context) {
        WidgetDataManager
                .getInstance()
                .setOnServiceBindListener(
                        () -> {
                            // With no category selected yet, both feeds and categories are
                            // downloaded; otherwise both downloads are skipped and the chain goes
                            // straight to the feeds fetch step.
                            if (WidgetDataHolder.getInstance().getSelectedCats()
                                    .isEmpty()) {
                                WidgetDataManager.getInstance()
                                        .doFeedsDownload();
                                WidgetDataManager.getInstance()
                                        .doCatsDownload();
                            } else {
                                WidgetDataManager.getInstance().doFeedsFetch();
                            }

                        });

        WidgetDataManager
                .getInstance()
                .setOnCustomerPrefsChangedListener(
                        () -> {
                            // A preference change reruns both fetch steps; their listeners below
                            // then end in updateData.
                            WidgetDataManager.getInstance()
                                    .doCatsFetch();
                            WidgetDataManager.getInstance()
                                    .doFeedsFetch();
                        });

        // Each download step is followed by its matching fetch step, so the widget never reads
        // data straight from a download.
        WidgetDataManager
                .getInstance()
                .setOnFeedsDownloadedListener(
                        () -> WidgetDataManager.getInstance()
                                .doFeedsFetch());

        WidgetDataManager.getInstance().setOnFeedsFetchedListener(() -> {
            // When no category is selected yet, the chain first fetches categories; the
            // categories-fetched listener then calls updateData. Otherwise updateData runs at
            // once.
            if (WidgetDataHolder.getInstance().getSelectedCats().isEmpty())
                WidgetDataManager.getInstance()
                        .doCatsFetch();
            else {
                updateData(context);
            }
        });

        WidgetDataManager.getInstance().setOnNewsSyncCompleteListener(
                () -> updateData(context));

        // This listener is where the per-widget news requested in updateData arrives and gets
        // drawn.
        WidgetDataManager.getInstance().setOnNewsForWidgetFetchedListener(() -> {
            // Views are only refreshed when there are news to show.
            if (WidgetDataHolder.getInstance()
                    .isWidgetNewsPresent()) updateViews(context);
        });

        WidgetDataManager.getInstance()
                .setOnCatsDownloadedListener(
                        () -> {
                            // Categories are always fetched after a download. A news download also
                            // starts, but only when the holder reports it is time to update and
                            // the network is up.
                            WidgetDataManager.getInstance().doCatsFetch();
                            if (WidgetDataHolder.getInstance()
                                    .isUpdateTime() &&
                                    NetworkStatusHolder.getInstance()
                                            .isNetworkAvailable()) {
                                WidgetDataManager.getInstance()
                                        .doNewsDownload();
                            }
                        });

        // The callback receives the task affected by the network change and reruns the follow-up
        // step for that task's type. Task types other than these three are ignored.
        WidgetDataManager.getInstance().setOnNetworkStateChangedListener(
                task -> {
                    if (task instanceof DownloadFeedsTask) {
                        WidgetDataManager.getInstance().doFeedsFetch();
                    } else if (task instanceof DownloadCatsTask) {
                        WidgetDataManager.getInstance().doCatsFetch();
                    } else if (task instanceof DownloadNewsTask) {
                        updateData(context);
                    }
                });

        WidgetDataManager.getInstance().setOnCatsFetchedListener(
                () -> {
                    // If the fetched selection is empty, updateData falls through to reInit
                    // instead of requesting news.
                    updateData(context);
                });
    }

    /**
     * \brief Normalize widget index.
     *
     * \arg cats              {@link List<Category>}
     * \arg widgetId          \c int.
     *
     * \ret                   \c int.
     */
    private int fixPosition(@NonNull List<Category> cats,
                                    int widgetId,
                                    @NonNull SharedPreferences preferences) {
        // Wraps the stored index by one step and saves the corrected value. For example, with 3
        // categories, Next from index 2 stores 3, which becomes 0; Prev from 0 stores -1, which
        // becomes 2. Only one wrap is made, so a stored 5 with 3 categories also resets to 0.
        int index = preferences.getInt(String.valueOf(widgetId), 0);
        if (index >= cats.size()) {
            preferences.edit()
                    .putInt(String.valueOf(widgetId), 0)
                    .apply();
            index = 0;
        } else if (index < 0) {
            preferences.edit()
                    .putInt(String.valueOf(widgetId),
                            cats.size() -
                                    1)
                    .apply();
            index = cats.size() - 1;
        }

        return index;
    }

    /**
     * \brief Update all the news data for all instances of the widget.
     * \arg context {@link Context}
     */
    private void updateData(Context context) {
        // For every widget instance, the wrapped index picks its category and news is requested
        // per widget id. Drawing happens later, in the news-for-widget listener.
        List<Category> cats =
                WidgetDataHolder
                        .getInstance()
                        .getSelectedCats();
        if (!cats.isEmpty()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsReaderWidget.class));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (int id : ids) {
                Category category = cats.get(fixPosition(cats, id, preferences));
                WidgetDataManager.getInstance()
                        .doNewsFetchForWidget(category, id);
            }
        } else {
            reInit(context);
        }
    }

    /**
     * \brief Called from {@see onUpdate} method.
     *        Used for initialization call from other methods.
     * \arg context {@link Context}
     */
    private void update(Context context) {
        // When the manager is already initialized, a news download starts only if the holder says
        // it is update time. When it is not, this call only initializes, and no download is
        // requested here.
        if (WidgetDataManager.getInstance()
                .isInit()) {
            if (WidgetDataHolder.getInstance()
                    .isUpdateTime()) {
                WidgetDataManager.getInstance()
                        .doNewsDownload();
            }
        } else {
            initDataManager(context);
        }
    }

    /**
     * \brief Re-init widget.
     * \arg context {@link Context}
     */
    private void reInit(Context context) {
        // Reinitializes an existing manager, or builds it with callbacks on first use.
        if (WidgetDataManager.getInstance()
                .isInit()) {
            WidgetDataManager.getInstance()
                    .reInit(context);
        } else {
            initDataManager(context);
        }
    }

    /**
     * \brief <b>Mandatory</b> method to override. Called on system events.
     *
     * \arg context {@link Context}
     * \arg appWidgetManager {@link AppWidgetManager}
     * \arg appWidgetIds \c ArrayOfIntegers.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget's own update logic runs before the base class handles the standard update.
        update(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * \brief Setup news {@see ListView}.
     *
     * \arg context    {@link Context}
     * \arg widgetId   \c integer.
     * \arg categoryId \c long.
     * \arg views      {@link RemoteViews}
     */
    private void setupList(Context context,
                                  int widgetId,
                                  Long categoryId,
                                  @NonNull RemoteViews views) {
        // Intent equality ignores extras, so the intent is turned into a URI and set as its data,
        // with a fresh timestamp. This makes every call's intent distinct, which keeps the system
        // from reusing a list adapter built for another widget or category.
        Intent svcIntent = new Intent(context, NewsReaderListAdapterService.class);
        svcIntent.putExtra(WidgetListAdapter.WIDGET_EXTRA_CATEGORY_ID, categoryId);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        svcIntent.putExtra("timestamp", System.currentTimeMillis());
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.news_data, svcIntent);
        // A single template is shared by every list item and every widget (request code 0, no
        // extras). The LIST_ITEM_CLICK_* extras that startApp and startBrowser read are not set
        // here; they have to come with each item's fill-in intent.
        Intent clickIntent = new Intent(context, NewsReaderWidget.class);
        clickIntent.setAction(NewsReaderWidget.LIST_ITEM_CLICK_ACTION);
        PendingIntent pickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
        views.setPendingIntentTemplate(R.id.news_data, pickPendingIntent);
    }

    /**
     * \brief Setup widget buttons.
     *
     * \arg context  {@link Context}
     * \arg widgetId \c int.
     * \arg views    {@link RemoteViews}
     */
    private void setupButtons(Context context, int widgetId, @NonNull RemoteViews views) {
        // Next and Prev intents for different widgets differ only in their extras, which
        // PendingIntent matching ignores. Using the widget id as the request code gives each
        // instance its own PendingIntent carrying its own id.
        Intent nextIntent = new Intent(context, NewsReaderWidget.class);
        nextIntent.setAction(NEXT_ACTION);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, widgetId, nextIntent, 0);
        views.setOnClickPendingIntent(R.id.next, nextPendingIntent);

        Intent prevIntent = new Intent(context, NewsReaderWidget.class);
        prevIntent.setAction(PREV_ACTION);
        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, widgetId, prevIntent, 0);
        views.setOnClickPendingIntent(R.id.prev, prevPendingIntent);

        Intent settingsIntent = new Intent(context, NewsReaderWidget.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingsIntent.setAction(SETTINGS_ACTION);
        // The data URI encodes the widget id extra, so this intent stays distinct per widget even
        // apart from the request code.
        settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent settingsPendingIntent = PendingIntent.getBroadcast(context,
                widgetId,
                settingsIntent,
                0);
        views.setOnClickPendingIntent(R.id.settings, settingsPendingIntent);

        // Ticker and Refresh use request code 0. They still differ per widget because their data
        // URI includes the widget id extra.
        Intent newsTickerIntent = new Intent(context, NewsReaderWidget.class);
        newsTickerIntent.setAction(TICKER_CONFIGURATION_ACTION);
        newsTickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        newsTickerIntent.setData(Uri.parse(newsTickerIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent newsTickerPendingIntent = PendingIntent.getBroadcast(context,
                0,
                newsTickerIntent,
                0);
        views.setOnClickPendingIntent(R.id.ticker, newsTickerPendingIntent);

        Intent refreshIntent = new Intent(context, NewsReaderWidget.class);
        refreshIntent.setAction(REFRESH_ACTION);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context,
                0,
                refreshIntent,
                0);
        views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);
    }

    /**
     * \brief Create remote views from current configuration.
     *
     * \arg context {@link Context}
     *
     * \ret         {@link RemoteViews}
     */
    private RemoteViews createRemoteViews(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The light theme is the default. Any other stored theme value selects the dark layout.
        int theme = preferences.getInt(context.getString(R.string.widget_theme_key), R.style.AppTheme);
        float alpha = preferences.getFloat(context.getString(R.string.widget_alpha_key), 0f);
        RemoteViews views;
        int mainTransparency;
        int newsTransparency;
        if (theme == R.style.AppTheme) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Opacity falls as alpha grows, and the list falls 1.3 times faster. For example,
            // alpha 0.5 gives the frame round(127.5)=128 and the list round(255*0.35)=89. The
            // default alpha 0 gives 255 (opaque) for both.
            mainTransparency = Color.argb(Math.round(255 * (1 - alpha)), 234, 234, 234);
            newsTransparency = Color.argb(Math.round(255 * (1 - alpha * 1.3f)), 255, 255, 255);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_dk);
            mainTransparency = Color.argb(Math.round(255 * (1 - alpha)), 27, 37, 41);
            newsTransparency = Color.argb(Math.round(255 * (1 - alpha * 1.3f)), 48, 53, 54);
        }

        views.setInt(R.id.main,
                "setBackgroundColor",
                mainTransparency);

        views.setInt(R.id.news_data,
                "setBackgroundColor",
                newsTransparency);
        return views;
    }

    /**
     * \brief Update all the widget views for all widget instances.
     * \arg context {@link Context}
     */
    private void updateViews(Context context) {
        // Wraps the index the same way fixPosition does, but only locally, without saving it back
        // to preferences.
        List<Category> cats = WidgetDataHolder.getInstance().getSelectedCats();
        if (!cats.isEmpty()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                    NewsReaderWidget.class));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (int id : ids) {
                int pos = preferences.getInt(String.valueOf(id),
                        0);
                if (pos >= cats.size()) {
                    pos = 0;
                } else if (pos < 0) {
                    pos = cats.size() - 1;
                }

                // A fresh RemoteViews is built for each instance, because list, buttons and title
                // all depend on that widget's id and category.
                RemoteViews views = createRemoteViews(context);

                Category displayedCategory = cats.get(pos);

                if (displayedCategory != null
                        && displayedCategory.getId() != null) {
                    // A category without an id gets no list adapter. The buttons and title are
                    // still set up.
                    setupList(context,
                            id,
                            displayedCategory.getId(),
                            views);
                }

                setupButtons(context,
                        id,
                        views);

                if (displayedCategory != null
                        && displayedCategory.getName() != null) {
                    views.setTextViewText(R.id.category,
                            displayedCategory.getName());
                }

                // The layout is pushed first; the list data is then marked stale so its adapter
                // reloads with the new category.
                appWidgetManager.updateAppWidget(id,
                        views);
                appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.news_data);
            }
        }
    }

    /**
     * \brief Force news download, or initialize the data manager first.
     * \arg context {@link Context}
     */
    private void refresh(Context context) {
        if (WidgetDataManager.getInstance()
                .isInit()) {
            // An initialized manager downloads news at once, whatever the update time; otherwise
            // this click only initializes it.
            WidgetDataManager.getInstance()
                    .doNewsDownload();
        } else {
            initDataManager(context);
        }
    }

    /**
     * \brief Increment category index for instance and update widget.
     * \arg context  {@link Context}
     * \arg widgetId \c int.
     */
    private void onNextClicked(Context context, int widgetId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The raw index is stored without bounds checks. updateData then wraps it through
        // fixPosition: with 3 categories, 2+1=3 becomes 0.
        int index = preferences.getInt(String.valueOf(widgetId), 0) + 1;
        preferences.edit().putInt(String.valueOf(widgetId), index).apply();
        updateData(context);
    }

    /**
     * \brief Decrement category index for instance and update widget.
     * \arg context  {@link Context}
     * \arg widgetId \c int.
     */
    private void onPrevClicked(Context context, int widgetId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A decrement from 0 stores -1, which fixPosition turns into the last index.
        int index = preferences.getInt(String.valueOf(widgetId), 0) - 1;
        preferences.edit().putInt(String.valueOf(widgetId), index).apply();
        updateData(context);
    }

    /**
     * \brief Notify widgets that news list data changed.
     * \arg context {@link Context}
     */
    private void onNewsUpdated(Context context) {
        // Marks the list data changed for every instance at once, without rebuilding layouts.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsReaderWidget.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(ids,
                R.id.news_data);
    }

    /**
     * \brief Extract widget identifier from intent extras.
     * \arg intent {@link Intent}
     *
     * \ret        \c integer.
     */
    private int extractWidgetId(@NonNull Intent intent) {
        // Returns INVALID_APPWIDGET_ID when the intent has no extras or lacks the key. Callers in
        // onReceive drop the click in that case.
        int id = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        return id;
    }

    /**
     * \brief Extract news parameters from intent and start {@see NewsTickerActivity}.
     *
     * \arg context {@link Context}
     * \arg bundle  {@link Bundle}
     */
    private void startApp(Context context, @NonNull Bundle bundle) {
        // The app opens only for a positive category id, a non-empty date and a non-negative item
        // id; otherwise the click does nothing.
        Long catId = bundle.getLong(LIST_ITEM_CLICK_CATEGORY_ID,
                -1);
        String date = bundle.getString(LIST_ITEM_CLICK_START_DATE);
        long itemId = bundle.getLong(LIST_ITEM_CLICK_ITEM_ID,
                -1);
        if (catId > 0 && date != null && !date.isEmpty() && itemId > -1) {
            Intent intent = new Intent(context, NewsTickerActivity.class);
            intent.setAction(NewsReaderWidget.LIST_ITEM_CLICK_ACTION);
            intent.putExtra(LIST_ITEM_CLICK_CATEGORY_ID,
                    catId);
            // The date is parsed as a long and passed on one higher, so "1000" becomes "1001". A
            // non-numeric string makes Long.valueOf throw NumberFormatException.
            intent.putExtra(LIST_ITEM_CLICK_START_DATE,
                    String.valueOf(Long.valueOf(date) + 1));
            intent.putExtra(LIST_ITEM_CLICK_ITEM_ID,
                    itemId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent's own URI is set as data so that successive launches differ as intents.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            context.startActivity(intent);
        }
    }

    /**
     * \brief Start web browser to navigate to clicked news' source.
     *
     * \arg context {@link Context}
     * \arg bundle  {@link Bundle}
     */
    private void startBrowser(Context context, @NonNull Bundle bundle) {
        String url = bundle.getString(LIST_ITEM_CLICK_URL);
        // A null or empty URL does nothing. The new-task flag is required when starting an
        // activity from a receiver context.
        if (url != null && !url.isEmpty()) {
            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            openLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws ActivityNotFoundException when no app handles the URL. That
            // exception is caught here, so a missing browser does not reach the receiver.
            try {
                context.startActivity(openLinkIntent);
            } catch (Exception ex) {
                // Nothing to do here.
            }
        }
    }

    /**
     * \brief Start {@see SettingsActivity}.
     *
     * \arg context  {@link Context}
     * \arg widgetId \c int.
     */
    private void startSettings(Context context, int widgetId) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The new-task flag is needed because the context here is a broadcast receiver's, not an
        // activity's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * \brief Start {@link NewsTickerConfigurationActivity}.
     *
     * \arg context {@link Context}
     */
    private void startTickerConfiguration(Context context) {
        Intent intent = new Intent(context, NewsTickerConfigurationActivity.class);
        intent.setAction(TICKER_CONFIGURATION_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        context.startActivity(intent);
    }

    /**
     * \brief Handles widget broadcasts such as button and list item clicks.
     * \arg context {@link Context}
     * \arg intent  {@link Intent}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are matched case-insensitively. An intent with no action, or an unknown action,
        // skips all branches but still reaches the base class.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase(SettingsActivity.SETTINGS_UPDATED_ACTION)) {
                reInit(context);
            } else if (intent.getAction().equalsIgnoreCase(NewsReaderListAdapterService.LIST_DATA_UPDATED)) {
                onNewsUpdated(context);
            } else if (intent.getAction().equalsIgnoreCase(NEXT_ACTION)) {
                int id = extractWidgetId(intent);
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onNextClicked(context, id);
                }
            } else if (intent.getAction().equalsIgnoreCase(PREV_ACTION)) {
                int id = extractWidgetId(intent);
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onPrevClicked(context, id);
                }
            } else if (intent.getAction().equalsIgnoreCase(LIST_ITEM_CLICK_ACTION)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                    // If the stored value equals the default, the news opens in the app; any other
                    // value opens its URL in a browser.
                    String openNewsPreference = preferences.getString(context.getString(R.string.widget_open_news_key),
                            context.getString(R.string.widget_open_news_default_value));

                    // This guards against a null value stored under the key, so equalsIgnoreCase
                    // below always has an object to call.
                    if (openNewsPreference == null) {
                        openNewsPreference = context.getString(R.string.widget_open_news_default_value);
                    }

                    if (openNewsPreference.equalsIgnoreCase(context.getString(R.string.widget_open_news_default_value))) {
                        startApp(context, extras);
                    } else {
                        startBrowser(context, extras);
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase(SETTINGS_ACTION)) {
                int id = extractWidgetId(intent);
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    startSettings(context, id);
                }
            } else if (intent.getAction().equalsIgnoreCase(TICKER_CONFIGURATION_ACTION)) {
                // The ticker screen is opened without the widget id, which this branch does not
                // read.
                startTickerConfiguration(context);
            } else if (intent.getAction().equalsIgnoreCase(REFRESH_ACTION)) {
                refresh(context);
            }
        }

        // The base class is always called last, which is how standard widget broadcasts reach
        // onUpdate.
        super.onReceive(context, intent);
    }

}
