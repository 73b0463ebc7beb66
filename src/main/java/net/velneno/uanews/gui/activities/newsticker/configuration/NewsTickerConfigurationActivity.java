/*
 * Runs a two-tab wizard in which the user picks news channels (tab 0) and categories (tab 1), then
 * hands the choice to DataHolder and DataManager. handleIntent reads the launch action, registers
 * listeners keyed by NEWS_TICKER_CONFIGURATION_ID and starts a download chain: feeds, then
 * categories (onFeedsDownloaded), then news (onCatsDownloaded). Each step is retried after a
 * second while the network is down. Downloaded or stored data goes into four static lists that
 * both fragments are refreshed from, so the lists outlive the activity instance and are cleared in
 * onCreate. Leaving by back or home goes through processResult and done, which save the choice,
 * push it to DataManager and, depending on the launch mode, open the ticker and refresh widgets.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.LinkedList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.data.status.NetworkStatusHolder;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.ConfigPagerAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.fragments.CatsConfigurationFragment;
import net.velneno.uanews.gui.activities.newsticker.configuration.fragments.FeedsConfigurationFragment;
import net.velneno.uanews.gui.alert.AlertFragment;
import net.velneno.uanews.service.pools.REST.tasks.DownloadCatsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.widget.NewsReaderWidget;

public class NewsTickerConfigurationActivity extends BaseActivity
{
    // идентификатор активити, под которым регистрируются её слушатели
    private static final long NEWS_TICKER_CONFIGURATION_ID = 4387L;

    // ключ экстры интента с режимом запуска
    public static final String START_MODE_KEY =
    "net.velneno.uanews.gui.activities.newsticker.configuration.START_MODE_KEY";

    // ViewPager с вкладками
    private static final int CATS_PAGE = 1;
    /**
     * Page indexes must match the order of adapter.add in setupViewPager: publishers first (0),
     * headings second (1).
     */
    private static final int CHANNELS_PAGE = 0;
    private ViewPager pager;


    // Фрагмент выбора главных категорий
    private CatsConfigurationFragment catsConfigurationFragment = null;

    // и любимых источников новостей
    private FeedsConfigurationFragment feedsConfigurationFragment = null;

    // таки первый запуск?
    private boolean firstStart = false;

    // переключение языка?
    private boolean langChange = false;

    // из виджета вызвана активити?
    private boolean callFromWidget = false;

    // действие интента первого запуска
    public static final String FIRST_START_ACTION = "net.velneno.uanews.FIRST_START";

    // действия интента переключения языка
    public static final String LANG_CHANGE_ACTION = "net.velneno.uanews.LANG_CHANGE";
    /**
     * Unlike LANG_CHANGE_ACTION this sets callFromWidget, not langChange, so done() refreshes
     * widgets without opening the ticker activity.
     */
    public static final String LANG_CHANGE_FROM_WIDGET = "net.velneno.uanews.LANG_CHANGE_FROM_WIDGET";

    // активные категории
    private static final LinkedList<Category> activeCats = new LinkedList<>();

    // список общих категорий
    private static final LinkedList<Category> generalCats = new LinkedList<>();

    // просто все новостные каналы
    private static final LinkedList<Channel> generalFeeds = new LinkedList<>();

    // выбранные пользователем каналы
    private static final LinkedList<Channel> activeFeeds = new LinkedList<>();

    // для хранения мест в пейджере - запомненное сохранённое
    private static int savedPagerItem = 0;

    /**
     * True only while this class has installed the DataManager service-bind listener; it tells
     * clearCallbacks whether that listener must be removed.
     */
    private static boolean serviceInited = false;

    private void reset()
    {
        // сбрасываем все параметры, чтобы заного начать
        activeCats.clear();

        generalCats.clear();

        activeFeeds.clear();

        generalFeeds.clear();
    }

    /**
     * Fills the lists from DataHolder only when the active list is still empty and DataHolder has
     * data, so repeated resumes do not overwrite the user's in-progress edits; onUserPrefsUpdated
     * calls reset() first to force a reload.
     */
    private void init()
    {
        if(activeFeeds.isEmpty() && !DataHolder.getInstance()
            .getFeeds().isEmpty())
            populateChannels(DataHolder.getInstance()
                .getFeeds());

        if(activeCats.isEmpty() && !DataHolder.getInstance()
            .getCats().isEmpty())
            populateCats(DataHolder.getInstance()
                .getCats());

    }

    private void update()
    {
        // The feeds fragment refreshes when either list has entries. The cats fragment needs
        // active categories: with generalCats filled but activeCats empty it is not refreshed.
        if(!activeFeeds.isEmpty() || !generalFeeds.isEmpty())
        {
            if(feedsConfigurationFragment != null)
                feedsConfigurationFragment.updateData(generalFeeds,
                    activeFeeds);
        }

        if(!activeCats.isEmpty())
        {
            if(catsConfigurationFragment != null)
                catsConfigurationFragment.updateData(generalCats,
                    activeCats);
        }
    }

    private void start()
    {
        // A value of -1 skips restoring the tab. handleIntent, called next, may still switch the
        // page again.
        if (savedPagerItem != -1)
            pager.setCurrentItem(savedPagerItem);

        handleIntent(getIntent());
    }

    private void expandActionBar()
    {
        AppBarLayout appBar = findViewById(R.id.app_bar);
        if(appBar != null)
            appBar.setExpanded(true);
    }

    private void collapseActionBar()
    {
        AppBarLayout appBar = findViewById(R.id.app_bar);
        if(appBar != null)
            appBar.setExpanded(false);
    }

    private void showHelp()
    {
        collapseActionBar();
        final View helpFrame = findViewById(R.id.config_help);

        // Cast assumes the help frame sits inside a RelativeLayout; it is stretched to the full
        // display size so it covers the toolbar and tabs.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) helpFrame.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        params.width = dm.widthPixels;
        params.height = dm.heightPixels;

        helpFrame.setLayoutParams(params);
        helpFrame.setVisibility(View.VISIBLE);
        helpFrame.bringToFront();

        final View feedsHelpFrame = findViewById(R.id.config_feeds_help_frame);
        final View catsHelpFrame  = findViewById(R.id.config_cats_help_frame);

        // One listener for both help overlays hides all three views, then re-expands the app bar
        // after 200 ms that showHelp collapsed.
        View.OnClickListener listener = v ->
        {
            feedsHelpFrame.setVisibility(View.GONE);
            catsHelpFrame.setVisibility(View.GONE);
            helpFrame.setVisibility(View.GONE);

            new Handler().postDelayed(this::expandActionBar, 200);
        };

        feedsHelpFrame.setOnClickListener(listener);
        catsHelpFrame.setOnClickListener(listener);

        // Only the overlay matching the current tab is shown, so help text always describes the
        // visible page.
        if(pager.getCurrentItem() == CHANNELS_PAGE)
            feedsHelpFrame.setVisibility(View.VISIBLE);
        else
            catsHelpFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Download is needed when DataHolder has no feeds, or when the first feed's description is
     * null or equals the literal "{f}". Example: feeds [A] with A.description "{f}" gives true;
     * feeds [A] with any other non-null description gives false. Only element 0 is inspected.
     */
    private boolean checkNeedDownload()
    {
        if(DataHolder.getInstance().getFeeds().isEmpty())
        {
            return true;
        }
        else
        {
            Channel channel = DataHolder.getInstance().getFeeds().get(0);

            if(channel.getDescription() == null || channel.getDescription().equals("{f}"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private void handleIntent(Intent intent)
    {
        if(intent != null)
        {
            // эта активити может вызываться при первом запуске приложения,
            // из виджета или при смене языка - тогда выбор категорий новостей
            // происходит без главной активити, и она запускается в done()

            if(intent.getAction() != null && intent.getAction().equals(NewsTickerConfigurationActivity.FIRST_START_ACTION))
            {
                // Read later by done() to decide whether the ticker activity is launched.
                firstStart = true;

                // установка колбэков
                setupCallbacks();

                // запуск задач на скачивание
                DataManager.getInstance().init(this);

                intent.setAction("done");
            }
            else if(intent.getAction() != null && intent.getAction().equals(NewsReaderWidget.TICKER_CONFIGURATION_ACTION))
            {
                // The service-bind listener chosen in setupCallbacks is onServiceBind here because
                // langChange is false. When DataManager is already initialised, the feeds download
                // starts directly instead.
                callFromWidget = true;

                // установка колбэков
                setupCallbacks();

                // запуск задач на скачивание
                if(!DataManager.getInstance().isInit())
                    DataManager.getInstance().init(this);
                else
                    this.onServiceBind();

                intent.setAction("done");
            }
            else if(intent.getAction() != null && intent.getAction().equals(LANG_CHANGE_ACTION))
            {
                // Must be set before setupCallbacks, which reads langChange to choose
                // onServiceBindLangChange as the bind listener.
                langChange = true;

                // установка колбэков
                setupCallbacks();

                // запуск задач на скачивания
                if(!DataManager.getInstance().isInit())
                    DataManager.getInstance().init(this);
                else
                    onServiceBindLangChange();

                intent.setAction("done");
            }
            else if(intent.getAction() != null && intent.getAction().equals(LANG_CHANGE_FROM_WIDGET))
            {
                // When DataManager is not yet initialised, the bind listener installed is
                // onServiceBind (langChange stays false), so a fresh start downloads feeds without
                // the language-change reset; if already initialised, the language-change path
                // runs.
                callFromWidget = true;

                // установка колбэков
                setupCallbacks();

                // запуск задач на скачивания
                if(!DataManager.getInstance().isInit())
                    DataManager.getInstance().init(this);
                else
                    onServiceBindLangChange();

                intent.setAction("done");
            }
            else
            {
                // A true START_MODE_KEY extra opens the categories tab; otherwise the remembered
                // tab is restored.
                if(intent.hasExtra(NewsTickerConfigurationActivity.START_MODE_KEY) && intent.getBooleanExtra(NewsTickerConfigurationActivity.START_MODE_KEY, false))
                {
                    // показываем вкладку категорий
                    pager.setCurrentItem(CATS_PAGE);
                }
                else
                {
                    pager.setCurrentItem(NewsTickerConfigurationActivity.savedPagerItem);
                }

                // активити запущена в обычном режиме - если фидов нет
                // в базе данных, нужно первичное скачивание
                if(checkNeedDownload())
                {
                    // установка колбэков
                    setupCallbacks();

                    // запуск задач на скачивания
                    if(!DataManager.getInstance().isInit())
                        DataManager.getInstance().init(this);
                    else
                        this.onServiceBindLangChange();
                }
                else
                {
                    // просто загрузка из базы данных
                    init();
                    // обновление интерфейса с загруженными данными
                    update();
                }
            }
        }
        else
            this.finish();
    }

    /**
     * Entry point of the download chain; the chain continues through onFeedsDownloaded and
     * onCatsDownloaded.
     */
    private void onServiceBind()
    {
        // запуск задач скачивания
        DataManager.getInstance().doFeedsDownload(NEWS_TICKER_CONFIGURATION_ID);
    }

    /**
     * Pool work is cleaned before the language change is announced. The reload itself happens in
     * onLanguageChanged once DataManager reports back.
     */
    private void onServiceBindLangChange()
    {
        // останавливаем закачку из пулов
        DataManager.getInstance().doPoolsClean();

        // сообщаем о смене языка
        DataManager.getInstance().doLanguageChange();
    }

    /**
     * DataHolder is cleared and saved before the new feeds are requested, so data from the old
     * language is gone before any new data arrives.
     */
    private void onLanguageChanged()
    {
        // сбрасываем сохранённые данные
        DataHolder.getInstance().clear();
        DataHolder.getInstance().save(this);

        // новый фиды
        // запуск задач скачивания
        DataManager.getInstance().doFeedsDownload(NEWS_TICKER_CONFIGURATION_ID);
    }

    private void onFeedsDownloaded()
    {
        // запуск задач скачивания
        DataManager.getInstance().doCatsDownload(NEWS_TICKER_CONFIGURATION_ID);
    }

    /**
     * Moving to the channels tab lets the user start choosing while news downloads in the
     * background.
     */
    private void onCatsDownloaded()
    {
        // переключаемся на вкладку источников новостей
        pager.setCurrentItem(CHANNELS_PAGE);
        // запуск задач скачивания
        DataManager.getInstance().doNewsDownload(NEWS_TICKER_CONFIGURATION_ID);
    }

    /**
     * Acts only when NetworkStatusHolder reports no network: the failed task's type picks which
     * download is re-issued after 1000 ms. Other task types, or a report while the network is
     * available, do nothing.
     */
    private void onNetworkStateChanged(RESTTask task)
    {
        if(!NetworkStatusHolder
                .getInstance().isNetworkAvailable())
        {
            // ждём секунду и повторяем задачу
            if(task instanceof DownloadFeedsTask)
            {
                new Handler().postDelayed(() ->
                    DataManager.getInstance().doFeedsDownload(NEWS_TICKER_CONFIGURATION_ID), 1000);
            }
            else if(task instanceof DownloadCatsTask)
            {
                new Handler().postDelayed(() ->
                    DataManager.getInstance().doCatsDownload(NEWS_TICKER_CONFIGURATION_ID), 1000);
            }
            else if(task instanceof DownloadNewsTask)
            {
                new Handler().postDelayed(() ->
                    DataManager.getInstance().doNewsDownload(NEWS_TICKER_CONFIGURATION_ID), 1000);
            }
        }
    }

    /**
     * Order matters: reset() empties the lists so the isEmpty checks in init() pass and the new
     * preferences are loaded, and update() pushes them to the fragments.
     */
    private void onUserPrefsUpdated()
    {
        // по получении обновлённых персональных настроек
        // данные перезагружаются в интерфейс
        reset();
        init();
        update();
    }

    private void setupCallbacks()
    {
        // The bind listener is only useful before DataManager is initialised; serviceInited
        // records that it was installed so clearCallbacks removes it.
        if(!DataManager.getInstance().isInit())
        {
            if(langChange)
            {
                DataManager.getInstance().setOnServiceBindListener(this::onServiceBindLangChange);
            }
            else
            {
                DataManager.getInstance().setOnServiceBindListener(this::onServiceBind);
            }
            serviceInited = true;
        }
        // если сеть недоступна - попробовать закачку ещё раз
        DataManager.getInstance().addOnNetworkStateChangedListener(NEWS_TICKER_CONFIGURATION_ID, this::onNetworkStateChanged);
        // если язык изменился - сбрасываем данные и скачиваем фиды заново
        DataManager.getInstance().setOnLanguageChangedListener(this::onLanguageChanged);
        // после загрузки издательств загружаем категории
        DataManager.getInstance().addOnFeedsDownloadedListener(NEWS_TICKER_CONFIGURATION_ID,this::onFeedsDownloaded);
        // после загрузки категорий загружаем новости
        DataManager.getInstance().addOnCatsDownloadedListener(NEWS_TICKER_CONFIGURATION_ID, this::onCatsDownloaded);
        // при обновлении персональных настроек пользователя
        // данные перезагружаются
        DataManager.getInstance().addOnCustomerPrefsUpdatedListener(NEWS_TICKER_CONFIGURATION_ID, this::onUserPrefsUpdated);
    }

    /**
     * Each keyed listener is replaced by null under this activity's id; the bind listener is
     * touched only if this class set it.
     */
    private void clearCallbacks()
    {
        if(serviceInited)
        {
            DataManager.getInstance().setOnServiceBindListener(null);
            serviceInited = false;
        }

        DataManager.getInstance().setOnLanguageChangedListener(null);
        DataManager.getInstance().addOnNetworkStateChangedListener(NEWS_TICKER_CONFIGURATION_ID, null);
        DataManager.getInstance().addOnFeedsDownloadedListener(NEWS_TICKER_CONFIGURATION_ID, null);
        DataManager.getInstance().addOnCatsDownloadedListener(NEWS_TICKER_CONFIGURATION_ID, null);
        DataManager.getInstance().addOnCustomerPrefsUpdatedListener(NEWS_TICKER_CONFIGURATION_ID,null);
    }
        
    private void freeService()
    {
        clearCallbacks();
    }

    private void setupFragments(Bundle savedInstanceState)
    {
        // After recreation the fragments saved in onSaveInstanceState are reused, so the pager
        // does not get duplicate instances; any not found are created fresh.
        if(savedInstanceState != null && getSupportFragmentManager() != null)
        {
            // загрузка состояния фрагментов источников новостей
            feedsConfigurationFragment = (FeedsConfigurationFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                FeedsConfigurationFragment.class.getName());

            catsConfigurationFragment = (CatsConfigurationFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                CatsConfigurationFragment.class.getName());
        }

        if(feedsConfigurationFragment == null)
            feedsConfigurationFragment = new FeedsConfigurationFragment();

        if(catsConfigurationFragment == null)
            catsConfigurationFragment = new CatsConfigurationFragment();

    }

    private void setupActionBar()
    {
        // настройка возможности использования ActionBar

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setTitle(getString(R.string.activity_config_title));
        }
    }

    private void setupViewPager()
    {
        // настройка пейджера с вкладками

        pager = findViewById(R.id.wizard_pager);

        // Adding feeds then cats fixes page indexes 0 and 1 to CHANNELS_PAGE and CATS_PAGE.
        ConfigPagerAdapter adapter = new ConfigPagerAdapter(getSupportFragmentManager());
        adapter.add(getString(R.string.activity_config_publishers), feedsConfigurationFragment);
        adapter.add(getString(R.string.activity_config_headings), catsConfigurationFragment);

        pager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // The suggestion strip below the pager opens the e-mail chooser.
        findViewById(R.id.suggest_action).setOnClickListener(view -> sendSuggestion());

        final View suggest = findViewById(R.id.suggest);

        // настройка пейджера - как только нажали на вкладку категорий - сообщение
        // исчезает

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // The suggestion strip is tied to the channels tab, so it is visible only on page
                // 0.
                if (position == CHANNELS_PAGE)
                {
                    suggest.setVisibility(View.VISIBLE);
                } else
                {
                    suggest.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

    }

    /**
     * Must run before super.onCreate and setContentView, or the theme would not apply to the
     * inflated views.
     */
    private void initTheme()
    {
        // загружаем тему и задаём её до создания иерархии вьюшек

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String themeKey = this.getString(R.string.theme_key);

        int theme = appSharedPrefs.getInt(themeKey, R.style.AppTheme);

        // Any stored value outside the four known styles falls back to AppTheme, so a stale or
        // corrupt preference cannot select an unknown style.
        if(theme != R.style.AppTheme && theme != R.style.CustomAppThemeDark && theme != R.style.CustomAppThemeDarkGreen && theme != R.style.CustomAppThemeDarkRed)
            theme = R.style.AppTheme;

        // The NoActionBar variants are used because the layout's Toolbar is installed as the
        // action bar in onCreate.
        if(theme == R.style.CustomAppThemeDark)
            setTheme(R.style.CustomAppThemeDark_NoActionBar);
        else if(theme == R.style.CustomAppThemeDarkGreen)
            setTheme(R.style.CustomAppThemeDarkGreen_NoActionBar);
        else if(theme == R.style.CustomAppThemeDarkRed)
            setTheme(R.style.CustomAppThemeDarkRed_NoActionBar);
        else
            setTheme(R.style.AppTheme_NoActionBar);

    }

    private void sendSuggestion()
    {
        // отправка письма с предложением нового источника новостей

        try
        {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            // The message/rfc822 type limits the chooser to apps that handle e-mail.
            emailIntent.setType("message/rfc822");

            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{getString(R.string.email)});

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.ac_suggest_subject));

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.ac_suggest_body));


            // Any exception, such as no app able to handle the intent, is turned into an error
            // alert instead of crashing.
            startActivity(Intent.createChooser(emailIntent, this.getString(R.string.email_action)));
        } catch (Exception e)
        {
            showEmailErrorAlert();
        }
    }

    // сохраняем выбор пользователя; если каналы или категории не выбраны - показываем предупреждение

    private boolean processResult()
    {
        DataHolder data = DataHolder.getInstance();

        if(activeFeeds.isEmpty())
        {
            showEmptyFeedsAlert();
            return false;
        }
        else
            data.updateUserFeeds(activeFeeds);

        if(activeCats.isEmpty())
        {
            showEmptyCatsAlert();
            return false;
        }
        else
            data.updateUserCats(activeCats);

        return true;
    }

    /**
     * Called from onPause without the empty checks of processResult, so partial selections are
     * kept in DataHolder while the activity is in the background.
     */
    private void saveCurrentResults()
    {
        DataHolder data = DataHolder.getInstance();
        data.updateUserFeeds(activeFeeds);
        data.updateUserCats(activeCats);
    }

    /**
     * Persists DataHolder first, then picks one of three exits: first start or language change
     * (send prefs, open ticker, release listeners, refresh widgets), widget launch (send prefs,
     * release listeners, refresh widgets), or a normal launch (just RESULT_OK to the caller).
     * Flags are reset so onDestroy does not release listeners a second time.
     */
    private void done()
    {
        DataHolder.getInstance().save(this);

        // если это первая загрузка приложения, или переключение языка,
        // то передаём настройки и запускаем активити ленты

        if(firstStart || langChange)
        {
            DataManager.getInstance().updateCustomerPrefs(
                DataHolder.getInstance().getUserCategories(),
                DataHolder.getInstance().getUserChannels());

            // Clearing both flags here keeps onDestroy from calling freeService again after it
            // runs below.
            firstStart = false;
            langChange = false;

            // запускаем ленту новостей
            Intent tickerIntent = new Intent(this, NewsTickerActivity.class);
            this.startActivity(tickerIntent);
            // снимаем колбэки
            this.freeService();

            // обновление всех виджетов
            updateWidgets();
        }
        // если мы пришли с виджета, то тоже передадим новые настройки
        else if(callFromWidget)
        {
            DataManager.getInstance().updateCustomerPrefs(
                DataHolder.getInstance().getUserCategories(),
                DataHolder.getInstance().getUserChannels());
            callFromWidget = false;

            this.freeService();

            // обновление всех виджетов
            updateWidgets();
        }
        else
            setResult(RESULT_OK, new Intent());

        // Every exit path fades out and finishes the activity.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }

    private void updateWidgets()
    {
        Intent intent = new Intent(this, NewsReaderWidget.class);

        // The intent action must be an app widget update.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Include the AppWidget Ids that you want to update in the intent.
        int[] ids = AppWidgetManager.getInstance(this)
            .getAppWidgetIds(new ComponentName(this, NewsReaderWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);

        // Update the App Widgets.
        this.sendBroadcast(intent);
    }

    /**
     * Null or empty input shows the database error alert and leaves the lists untouched. Otherwise
     * every channel goes into generalFeeds, and those DataHolder marks as selected by id also go
     * into activeFeeds. Example: channels [A, B, C] with only B selected give general [A, B, C],
     * active [B].
     */
    private void populateChannels(List<Channel> channels)
    {
        if(channels == null || channels.isEmpty())
        {
            showDbErrorAlert();
            return;
        }

        // список каналов - включенных и выключенных вообще
        activeFeeds.clear();
        generalFeeds.clear();

        DataHolder data = DataHolder.getInstance();

        for(Channel channel: channels)
            generalFeeds.add(channel);

        for (Channel channel : channels)
            if (data.getFeedSelection(channel.getId()))
                activeFeeds.add(channel);

        feedsConfigurationFragment.updateData(generalFeeds, activeFeeds);
    }

    /**
     * Unlike populateChannels, the active list is taken whole from DataHolder.getSelectedCats and
     * is not filtered against the categories passed in.
     */
    private void populateCats(List<Category> categories)
    {
        if(categories == null || categories.isEmpty())
        {
            showDbErrorAlert();
            return;
        }

        // список категорий - включенных и выключенных вообще
        activeCats.clear();
        generalCats.clear();

        for(Category cat: categories)
            generalCats.add(cat);

        for (Category cat : DataHolder.getInstance().getSelectedCats())
            activeCats.add(cat);

        catsConfigurationFragment.updateData(generalCats, activeCats);
    }

    private void showEmailErrorAlert()
    {
        AlertFragment alert = AlertFragment.newInstance(
                R.string.error,
                R.string.email_action_error,
                -1,
                R.string.btn_ok, -1,
                null, null);

        this.showAlert(alert);
    }

    private void showEmptyFeedsAlert()
    {
        AlertFragment alert = AlertFragment.newInstance(
                R.string.attention,
                R.string.ac_empty_feeds_message,
                R.string.ac_empty_feeds_note,
                R.string.btn_ok, -1,
                null, null);

        this.showAlert(alert);
    }

    private void showEmptyCatsAlert()
    {
        AlertFragment alert = AlertFragment.newInstance(
                R.string.attention,
                R.string.ac_empty_cats,
                R.string.ac_empty_feeds_note,
                R.string.btn_ok, -1,
                null, null);

        this.showAlert(alert);
    }

    private void showDbErrorAlert()
    {
        // The positive action finishes the activity and ends the whole process, because the screen
        // cannot work without stored data.
        AlertFragment alert = AlertFragment.newInstance(
                R.string.error,
                R.string.db_error,
                -1,
                R.string.btn_ok, -1,
                () ->
                {
                    finish();
                    System.exit(0);
                }, null);

        this.showAlert(alert);
    }

    /**
     * Any dialog already shown under the tag "dialog" is removed in the same transaction, so only
     * one alert is shown at a time; back dismisses it because the transaction is on the back
     * stack.
     */
    private void showAlert(@NonNull AlertFragment alert)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        alert.show(ft, "dialog");
    }

    /**
     * Stores both fragments under their class names; setupFragments reads them back with the same
     * keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        getSupportFragmentManager().putFragment(outState,
                FeedsConfigurationFragment.class.getName(),feedsConfigurationFragment);

        getSupportFragmentManager().putFragment(outState,
                CatsConfigurationFragment.class.getName(),catsConfigurationFragment);
    }

    /**
     * start() runs on every resume, so handleIntent is re-run each time; the "done" action stops
     * the special modes from repeating.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        this.start();
    }

    @Override
    protected void onPause()
    {
        // Saving here, not in onDestroy, keeps the tab even when the instance is later destroyed.
        if(pager != null)
            savedPagerItem = pager.getCurrentItem();

        this.saveCurrentResults();

        super.onPause();
    }

    /**
     * Order matters: theme before super.onCreate, toolbar before setupActionBar, fragments before
     * setupViewPager, which adds them to the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // инициализация темы
        this.initTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_ticker_configuration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.reset();

        this.setupFragments(savedInstanceState);

        this.setupActionBar();

        this.setupViewPager();
    }

    /**
     * The default back behaviour is never invoked: the activity closes only through done(), and
     * only once processResult accepts the selection.
     */
    @Override
    public void onBackPressed()
    {
        if(processResult())
            this.done();
    }

    @Override
    protected void onDestroy()
    {
        // firstStart, langChange or callFromWidget is still true only if done() was never
        // reached, so callbacks that are still set are released here.
        if(firstStart || langChange || callFromWidget)
            freeService();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ac_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow takes the same validated path as the back button.
        if (id == android.R.id.home) {
            this.onBackPressed();

            return true;
        }

        if (item.getItemId() == R.id.action_help)
        {
            this.showHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
