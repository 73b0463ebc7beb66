/*
 * Exercises ExchangeService end to end: REST tasks download feeds, categories, news and article
 * text, database tasks store them in SQLite, and fetches read them back into DataHolder. Most
 * tests go through the DataManager singleton as screens do, registering listeners under the SCREEN
 * id and then polling counters or collections with waitFor, because every answer arrives
 * asynchronously. Others drive a ServiceClient directly, calling binder methods and awaiting
 * specific task classes in the order they are expected. DataHolder, the default preferences and
 * the database carry state between steps, so tests clear DataHolder before a fetch when they need
 * data read back from storage.
 */
package net.velneno.uanews.service;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.splash.SplashScreenActivity;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.host.ServiceClient;
import net.velneno.uanews.service.pools.REST.tasks.DownloadFeedsTask;
import net.velneno.uanews.service.pools.REST.tasks.DownloadNewsTask;
import net.velneno.uanews.service.pools.REST.tasks.RESTTask;
import net.velneno.uanews.service.pools.REST.tasks.VersionCheckTask;
import net.velneno.uanews.service.pools.database.tasks.CleanByPreferencesTask;
import net.velneno.uanews.service.pools.database.tasks.SyncCatsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncFeedsTask;
import net.velneno.uanews.service.pools.database.tasks.SyncNewsTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static net.velneno.uanews.host.ServiceClient.oldNews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ExchangeService bound through ServiceBinder, its REST pool
 * downloading from the news backend stand-in and its database pool storing into SQLite. Reached
 * through DataManager as the screens use it, or through a ServiceBinder of the test's own.
 */
public class ExchangeServiceTest extends AppTest {
    /** The id a screen sends with its requests, so that its listeners hear the answers. */
    private static final long SCREEN = 77L;
    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000; they size the news chunks and the
     * ages of stored news.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    /**
     * One shared DataManager instance, so listeners added and the binding made by one helper stay
     * in effect for the rest of the test.
     */
    private final DataManager dataManager = DataManager.getInstance();

    @Test
    public void downloadedFeedsCatsAndNewsOfTheChosenPublishersComeBackFromTheDatabase() {
        // Taken before the download, start bounds the publication times checked below: each must
        // be later than start minus a day and earlier than the moment of the check.
        long start = System.currentTimeMillis();
        downloadNews(1L, 5L);

        // from here on everything is read back from the database
        DataHolder.getInstance().clear();
        AtomicInteger feeds = new AtomicInteger(), cats = new AtomicInteger();
        dataManager.addOnFeedsFetchedListener(SCREEN, feeds::incrementAndGet);
        dataManager.addOnCatsFetchedListener(SCREEN, cats::incrementAndGet);
        // These are fetches, not downloads, so after the clear above the feeds and categories come
        // only from the database.
        dataManager.doFeedsFetch(SCREEN);
        dataManager.doCatsFetch(SCREEN);
        waitFor("feeds and categories fetched", () -> feeds.get() > 0 && cats.get() > 0);
        // All six publishers are returned although only 1 and 5 were chosen, so the feed list is
        // not narrowed by the choice.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L),
                DataHolder.getInstance().getFeeds().stream().map(Channel::getId).collect(Collectors.toList()));
        assertEquals("Київський щоденник", DataHolder.getInstance().getChannel(1L).getName());
        assertEquals("Спортивна арена", DataHolder.getInstance().getChannel(6L).getName());
        assertEquals(5, DataHolder.getInstance().getCats().size());
        assertEquals("Політика", DataHolder.getInstance().getCategory(1L).getName());
        assertEquals("Культура", DataHolder.getInstance().getCategory(5L).getName());

        List<NewsItem> news = fetchAll();
        // Only news of the chosen publishers 1 and 5 is returned, eight items in this order.
        assertEquals(Arrays.asList(1001L, 1003L, 1007L, 1009L, 1013L, 1015L, 1019L, 1021L), ids(news));
        assertEquals("Парламент ухвалив нові бюджетні правила", news.get(0).getTitle());
        for (NewsItem item : news) {
            long time = Long.parseLong(item.getPdate());
            // The assertion message names the item and its time, so a failure points at the
            // offending item.
            assertTrue(item.getNewsId() + " at " + time, time > start - DAY && time < System.currentTimeMillis());
        }
        // Publisher 5 alone yields its four items; category 4 among the chosen publishers yields
        // three of them, without 1021.
        assertEquals(Arrays.asList(1003L, 1009L, 1015L, 1021L),
                ids(fetchShort(() -> dataManager.doNewsFetchByFeed(watch(), 5L))));
        assertEquals(Arrays.asList(1003L, 1009L, 1015L),
                ids(fetchShort(() -> dataManager.doNewsFetchByCat(watch(), 4L))));
    }

    @Test
    public void newsComeInChunksNewestFirstAndTheNextDownloadOnlyAsksSinceTheLastStored() {
        // A separate ServiceClient lets the test run each step by hand: download the feeds, pass
        // the result to the database sync and wait until it is stored, all before any news
        // download.
        ServiceClient client = new ServiceClient(app);
        client.binder.restGetFeeds(0L);
        client.binder.databaseSyncFeeds(client.await(DownloadFeedsTask.class).getResult(), 0L);
        client.await(SyncFeedsTask.class);

        long start = System.currentTimeMillis();
        client.binder.restGetNews(0L);
        // One restGetNews call produces two DownloadNewsTask results, awaited in turn: the chunk
        // ending nearest now first, then the older one.
        DownloadNewsTask recent = client.await(DownloadNewsTask.class);
        DownloadNewsTask older = client.await(DownloadNewsTask.class);
        assertTrue(recent.getDownloadedTo() >= start);
        // Chunk boundaries are three hours apart: if the recent chunk ends at T, the older one
        // ends at T − 10,800,000 ms, and the loops below check that items at or after that point
        // fall in the recent chunk and earlier ones in the older.
        assertEquals(3 * HOUR, recent.getDownloadedTo() - older.getDownloadedTo());
        for (NewsItem item : recent.getResult()) assertTrue(Long.parseLong(item.getPdate()) >= older.getDownloadedTo());
        for (NewsItem item : older.getResult()) assertTrue(Long.parseLong(item.getPdate()) < older.getDownloadedTo());
        List<Long> all = new ArrayList<>(ids(recent.getResult()));
        all.addAll(ids(older.getResult()));
        Collections.sort(all);
        // Together the two chunks hold 24 ids, sorted from 1001 up to 1024.
        assertEquals(24, all.size());
        assertEquals(1001L, (long) all.get(0));
        assertEquals(1024L, (long) all.get(23));

        // once the newest chunk is stored, the next download is one chunk from there to now
        client.binder.databaseSyncNews(recent.getResult(), recent.getDownloadedTo());
        client.await(SyncNewsTask.class);
        client.binder.restGetNews(0L);
        // The version request is queued after the news request; once its task arrives, the only
        // news result was a single empty chunk.
        client.binder.restGetVersion();
        assertTrue(client.await(DownloadNewsTask.class).getResult().isEmpty());
        client.await(VersionCheckTask.class);
        assertFalse(client.received.stream().anyMatch(DownloadNewsTask.class::isInstance));
    }

    @Test
    public void aDownloadTheBackendRefusesReachesOnNetworkError() {
        // the stand-in serves uk and en only and answers 400 to any other language
        prefs().edit().putString(app.getString(R.string.language_key), "de").apply();
        // The language is set before binding, so the feed download is made in that language.
        bind();
        List<RESTTask> changes = new ArrayList<>();
        dataManager.addOnNetworkStateChangedListener(SCREEN, changes::add);
        dataManager.doFeedsDownload(SCREEN);
        waitFor("the network error", () -> changes.stream().anyMatch(DownloadFeedsTask.class::isInstance));

        // The failure arrives through the network-state listener as the task itself, carrying the
        // general error state, and no feeds reach DataHolder.
        RESTTask refused = changes.stream().filter(DownloadFeedsTask.class::isInstance).findFirst().get();
        assertEquals(RESTTask.TASK_GENERAL_ERROR, refused.getState());
        assertTrue(DataHolder.getInstance().getFeeds().isEmpty());
    }

    @Test
    public void articleTextIsDownloadedStoredAndThenReadFromTheDatabase() {
        downloadNews(1L);
        NewsItem item = fetchAll().get(0);
        assertEquals(1001L, (long) item.getNewsId());
        Map<Long, String> fetched = new HashMap<>(), downloaded = new HashMap<>();
        dataManager.addOnNewsContentFetchedListener(SCREEN, fetched::put);
        dataManager.addOnNewsContentDownloadedListener(SCREEN, downloaded::put);

        // Fetching the content reads it from the database; before any download it reports null for
        // 1001.
        dataManager.doNewsFetchContent(item);
        waitFor("the stored article", () -> fetched.containsKey(1001L));
        assertNull(fetched.remove(1001L)); // only the description is stored so far

        // The download fetches the article text from the network and reports it through the
        // downloaded listener.
        dataManager.doNewsContentDownload(1001L);
        waitFor("the downloaded article", () -> downloaded.containsKey(1001L));
        assertTrue(downloaded.get(1001L).contains("Закон зобов'язує міністерства оприлюднювати"));

        dataManager.doNewsFetchContent(item);
        // The first answer was removed from the map, so this wait ends only on the new fetch,
        // which must return exactly the downloaded text.
        waitFor("the stored article", () -> fetched.containsKey(1001L));
        assertEquals(downloaded.get(1001L), fetched.get(1001L));
    }

    @Test
    public void favouriteMarksAreStoredListedAndRemoved() {
        downloadNews(1L, 5L);
        List<String> marks = new ArrayList<>();
        dataManager.addOnNewsSetFavoriteListener(SCREEN, (id, favourite) -> marks.add(id + "=" + favourite));
        // The marks are sent without waiting; the favourites fetch still sees both and lists 1009
        // before 1019, whatever the marking order.
        dataManager.doMakeNewsFavorite(1019L, true);
        dataManager.doMakeNewsFavorite(1009L, true);
        assertEquals(Arrays.asList(1009L, 1019L), ids(fetchShort(() -> dataManager.doNewsFetchByFavorite(watch()))));

        dataManager.doMakeNewsFavorite(1009L, false);
        List<NewsItem> favourites = fetchShort(() -> dataManager.doNewsFetchByFavorite(watch()));
        assertEquals(Collections.singletonList(1019L), ids(favourites));
        assertTrue(favourites.get(0).isFavorite());
        // The listener hears every change as "id=flag" in call order, the unmarking included.
        assertEquals(Arrays.asList("1019=true", "1009=true", "1009=false"), marks);
    }

    @Test
    public void visitedNewsNoLongerCountAsUnreadPerChosenPublisherAndCategory() {
        downloadNews(1L, 5L);
        // LongSparseArray prints its keys in ascending order; only the chosen publishers 1 and 5
        // appear, with four unread items each.
        assertEquals("{1=4, 5=4}", unreadByFeed().toString());
        assertEquals("{1=1, 2=2, 3=1, 4=3, 5=1}", unreadByCat().toString());

        List<Long> visited = new ArrayList<>();
        dataManager.addOnNewsSetVisitedListener(SCREEN, visited::add);
        dataManager.doMakeNewsVisited(1001L);
        dataManager.doMakeNewsVisited(1015L);
        waitFor("news marked visited", () -> visited.size() == 2);
        assertEquals("{1=3, 5=3}", unreadByFeed().toString());
        // Visiting 1001 (publisher 1, category 1) and 1015 (publisher 5, category 4) lowers one
        // count in each: publishers 1 and 5 go from 4 to 3, category 1 from 1 to 0 and category 4
        // from 3 to 2.
        assertEquals("{1=0, 2=2, 3=1, 4=2, 5=1}", unreadByCat().toString());
    }

    @Test
    public void searchLooksInTheChosenPublishersWithinTheAskedScope() {
        downloadNews(1L, 5L);
        // "бюджет" in the chosen publishers matches 1001 and 1021; publisher 5 keeps 1021,
        // category 1 keeps 1001.
        assertEquals(Arrays.asList(1001L, 1021L), search(() -> dataManager.doNewsFetchSearchResultGeneral("бюджет", watch())));
        // the only marathon is in publisher 6, which was not chosen
        assertEquals(Collections.emptyList(), search(() -> dataManager.doNewsFetchSearchResultGeneral("Марафон", watch())));
        assertEquals(Collections.singletonList(1021L), search(() -> dataManager.doNewsFetchSearchResultByFeed(5L, "бюджет", watch())));
        assertEquals(Collections.singletonList(1001L), search(() -> dataManager.doNewsFetchSearchResultByCat(1L, "бюджет", watch())));
        // After starring, 1021 is the only favourite, so the favourites scope returns it alone.
        dataManager.doMakeNewsFavorite(1021L, true);
        assertEquals(Collections.singletonList(1021L), search(() -> dataManager.doNewsFetchSearchResultByFavorite("бюджет", watch())));

        // articles whose text was downloaded are found with it, in every scope
        Map<Long, String> downloaded = new HashMap<>();
        dataManager.addOnNewsContentDownloadedListener(SCREEN, downloaded::put);
        dataManager.doNewsContentDownload(1001L);
        dataManager.doNewsContentDownload(1021L);
        waitFor("the downloaded articles", () -> downloaded.size() == 2);
        // Each scope is searched again after the texts are stored; every result must be marked
        // cached and carry exactly the text that was downloaded for its id.
        for (Runnable scope : Arrays.<Runnable>asList(() -> dataManager.doNewsFetchSearchResultGeneral("бюджет", watch()),
                () -> dataManager.doNewsFetchSearchResultByFeed(5L, "бюджет", watch()),
                () -> dataManager.doNewsFetchSearchResultByCat(1L, "бюджет", watch()),
                () -> dataManager.doNewsFetchSearchResultByFavorite("бюджет", watch()))) {
            assertFalse(search(scope).isEmpty());
            for (NewsItem found : DataHolder.getInstance().getSearchList()) {
                assertTrue(found.getNewsId() + " cached", found.isCached());
                assertEquals(downloaded.get(found.getNewsId()), found.getContent());
            }
        }
    }

    @Test
    public void aCategoryGoneFromTheCatalogLeavesTheOtherChosenOnesInTheirOrder() {
        downloadNews(1L, 5L);
        // The map gives each category id its position: 5 first, 2 second, 4 third.
        LongSparseArray<Integer> order = new LongSparseArray<>();
        order.put(5L, 0);
        order.put(2L, 1);
        order.put(4L, 2);
        AtomicInteger prefs = new AtomicInteger();
        dataManager.addOnCustomerPrefsUpdatedListener(SCREEN, prefs::incrementAndGet);
        // The publisher array is empty; only the category order is sent.
        dataManager.updateCustomerPrefs(order, new LongSparseArray<>());
        waitFor("categories ordered", () -> prefs.get() == 1);

        // the next catalog comes without category 2
        List<Category> catalog = DataHolder.getInstance().getCats();
        // Category 2 is removed from the list, which is then synced as the next catalog.
        catalog.removeIf(category -> category.getId() == 2L);
        ServiceClient client = new ServiceClient(app);
        client.binder.databaseSyncCats(catalog, 0L);
        client.await(SyncCatsTask.class);
        // The catalog sync sends the customer prefs back a second time; the selection keeps 5
        // before 4, with 2 dropped.
        waitFor("the choice sent back", () -> prefs.get() == 2);
        assertEquals(Arrays.asList(5L, 4L),
                DataHolder.getInstance().getSelectedCats().stream().map(Category::getId).collect(Collectors.toList()));

        // the category overview as the main screen asks for it
        AtomicInteger overview = new AtomicInteger();
        dataManager.setOnBatchFetchCatsNewsSuccessListener(overview::incrementAndGet);
        // The main screen's overview follows the same order, one preview per selected category.
        dataManager.doNewsBatchFetchForCats(watch());
        waitFor("the category overview", () -> overview.get() > 0);
        assertEquals(Arrays.asList(5L, 4L), DataHolder.getInstance().getCatsNewsList().stream()
                .map(preview -> preview.category.getId()).collect(Collectors.toList()));
    }

    @Test
    public void aClientThatDisconnectsIsNoLongerBoundNorRetriedAMinuteLater() {
        ServiceClient client = new ServiceClient(app);
        // Unbinding the test's own client leaves its binder unbound; DataManager is bound
        // separately by downloadNews below.
        client.binder.unbind();
        assertFalse(client.binder.isBind());

        downloadNews(1L);
        // the backend refuses the next download, whose retry is due a minute later
        prefs().edit().putString(app.getString(R.string.language_key), "de").apply();
        List<RESTTask> changes = new ArrayList<>();
        dataManager.addOnNetworkStateChangedListener(SCREEN, changes::add);
        // With "de" set, this download fails and its retry falls a minute later.
        dataManager.doNewsDownload(SCREEN);
        waitFor("the network error", () -> changes.stream().anyMatch(DownloadNewsTask.class::isInstance));
        dataManager.disconnect();
        // DataManager disconnects before the main looper is advanced a full minute past the retry
        // time; isInit staying false shows the retry did not bind it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(dataManager.isInit());
    }

    @Test
    public void cleaningByAgeHonoursTheSwitchThePeriodAndFavourites() {
        // the stand-in's news are all younger than a day, the shortest period: older ones are stored here
        ServiceClient client = new ServiceClient(app);
        long now = System.currentTimeMillis();
        // Items 1, 2 and 3 are stored directly, aged two, five and six days.
        client.store(oldNews(1L, now - 2 * DAY), oldNews(2L, now - 5 * DAY), oldNews(3L, now - 6 * DAY));
        // Item 3 is starred so that cleaning has a favourite to keep.
        client.binder.databaseNewsItemFavorite(3L, true);

        prefs().edit().putBoolean(app.getString(R.string.by_time_period_selected_key), false)
                .putInt(app.getString(R.string.by_time_period_key), 1).apply();
        // With the switch off nothing is removed, even at period value 1.
        assertEquals(Arrays.asList(1L, 2L, 3L), cleanAndList(client));

        prefs().edit().putBoolean(app.getString(R.string.by_time_period_selected_key), true)
                .putInt(app.getString(R.string.by_time_period_key), 3).apply();
        // Switch on, period value 3: item 2 (five days) is removed, item 1 (two days) stays, and
        // item 3 (six days) stays because it is a favourite.
        assertEquals(Arrays.asList(1L, 3L), cleanAndList(client));

        prefs().edit().putInt(app.getString(R.string.by_time_period_key), 1).apply();
        // Period value 1 also removes the two-day-old item 1; favourite 3 still stays.
        assertEquals(Collections.singletonList(3L), cleanAndList(client));
    }

    @Test
    public void vacuumOnMemoryTrimKeepsTheDatabaseUsableInTheFolderTheSplashChose() {
        // a device whose mounted storage has the db folder: the splash puts the database there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "db").mkdirs();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        waitFor("the splash to open the app", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // The splash records its folder under db_dir_key; the "none" default makes a missing key
        // fail the comparison below.
        File dbDir = new File(prefs().getString(app.getString(R.string.db_dir_key), "none"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "db/" + app.getPackageName()), dbDir);

        AtomicInteger chunks = new AtomicInteger();
        dataManager.addOnNewsDownloadCompleteListener(SCREEN, chunks::incrementAndGet);
        next(splash); // the first start's configuration screen downloads feeds, categories and news
        // The same end condition as downloadNews: two news chunks done and a non-negative database
        // timestamp in DataHolder.
        waitFor("the first download", () -> chunks.get() == 2 && !DataHolder.getInstance().isDbTimestampNegative());
        List<Long> stored = ids(fetchAll());
        assertEquals(24, stored.size());
        Map<Long, String> fetched = new HashMap<>(), downloaded = new HashMap<>();
        dataManager.addOnNewsContentFetchedListener(SCREEN, fetched::put);
        dataManager.addOnNewsContentDownloadedListener(SCREEN, downloaded::put);
        dataManager.doNewsContentDownload(1001L);
        waitFor("the downloaded article", () -> downloaded.containsKey(1001L));

        // Backdating the last vacuum by two days makes the memory trim run cleaning and vacuum;
        // the wait ends once the time has moved forward.
        long lastVacuum = System.currentTimeMillis() - 2 * DAY;
        prefs().edit().putLong("last_vacuum_time", lastVacuum).apply();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor("clean and vacuum", () -> prefs().getLong("last_vacuum_time", 0) > lastVacuum);

        // After the vacuum the database file sits in the chosen folder and no temporary copy is
        // left behind.
        assertTrue(new File(dbDir, "uaNews").isFile());
        assertFalse(new File(dbDir, "uaNews_temp").exists());
        List<NewsItem> kept = fetchAll();
        // The vacuum keeps every item, in the same order.
        assertEquals(stored, ids(kept));
        // a downloaded article stays downloaded, one with just its description stays without text
        for (NewsItem item : kept) if (item.getNewsId() <= 1002L) dataManager.doNewsFetchContent(item);
        waitFor("the stored articles", () -> fetched.size() == 2);
        assertEquals(downloaded.get(1001L), fetched.get(1001L));
        assertNull(fetched.get(1002L));
    }

    @Test
    public void languageChangeWipesTheStoredDataAndTheNextDownloadIsInTheNewLanguage() {
        // No publishers are passed, so none are chosen explicitly.
        downloadNews();
        AtomicInteger changed = new AtomicInteger();
        dataManager.setOnLanguageChangedListener(changed::incrementAndGet);
        dataManager.doLanguageChange();
        waitFor("the language change", () -> changed.get() > 0);

        // as the configuration screen does then
        DataHolder.getInstance().clear();
        // After DataHolder is cleared, both reads come from the database, which the language
        // change has emptied.
        assertTrue(fetchAll().isEmpty());
        assertTrue(fetchFeeds().isEmpty());

        // The next download is made in English; DataHolder is cleared again so the name is read
        // from the database.
        prefs().edit().putString(app.getString(R.string.language_key), "en").apply();
        AtomicInteger feeds = new AtomicInteger();
        dataManager.addOnFeedsDownloadedListener(SCREEN, feeds::incrementAndGet);
        dataManager.doFeedsDownload(SCREEN);
        waitFor("feeds downloaded", () -> feeds.get() > 0);
        DataHolder.getInstance().clear();
        assertEquals("Kyiv Daily", fetchFeeds().get(0).getName());
    }

    @Test
    public void newsCachingValueGoesToTheServiceComesBackAndShapesTheNextDownload() throws RemoteException {
        // DataManager binds first; then a second client registers through a raw Messenger on the
        // service's binder.
        bind();
        List<Object> sentBack = new ArrayList<>();
        Handler otherClient = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ExchangeService.NEWS_CACHING_VALUE_UPDATED) sentBack.add(msg.obj);
            }
        };
        // The message carries 99 as arg1 and the handler as obj; the service then sends
        // caching-value updates to that handler too.
        new Messenger(service.onBind(new Intent(app, ExchangeService.class)))
                .send(Message.obtain(null, ExchangeService.SERVICE_REGISTER_CLIENT, 99, 0, otherClient));
        dataManager.updateNewsCachingValue("all");
        dataManager.updateNewsCachingValue("everything"); // no such mode: the stored one stays
        waitFor("the caching values sent back", () -> sentBack.size() == 2);
        // Both updates report "all", so the invalid value is answered with the stored one.
        assertEquals(Arrays.asList("all", "all"), sentBack);
        assertEquals("all", prefs().getString(app.getString(R.string.prefs_caching_value), null));

        // "all" downloads the full texts of every publisher, chosen or not
        downloadNews(1L, 5L);
        // Publisher 6 was not chosen, yet its four items are stored and listed.
        List<NewsItem> notChosen = fetchShort(() -> dataManager.doNewsFetchByFeed(watch(), 6L));
        assertEquals(Arrays.asList(1004L, 1010L, 1016L, 1022L), ids(notChosen));
        Map<Long, String> fetched = new HashMap<>();
        dataManager.addOnNewsContentFetchedListener(SCREEN, fetched::put);
        dataManager.doNewsFetchContent(notChosen.get(0));
        waitFor("the stored article", () -> fetched.containsKey(1004L));
        // The text comes from the database without a content download, so it was stored during the
        // news download.
        assertTrue(fetched.get(1004L).contains("Переможний гол забили"));
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        // The app's default preferences, where the tests set the language, cleaning and caching
        // values.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void bind() {
        // init binds to the service asynchronously; the wait polls isInit until the binding is
        // made.
        dataManager.init(app);
        waitFor("DataManager bound to the service", dataManager::isInit);
    }

    /** What the screens pass as the upper time bound of a fetch. */
    private static String watch() {
        // The time bound screens pass to fetches, read from DataHolder.
        return DataHolder.getInstance().getWatchTimestamp();
    }

    private static List<Long> ids(List<NewsItem> news) {
        // Keeps the list's order, so assertions on these ids also check the order.
        return news.stream().map(NewsItem::getNewsId).collect(Collectors.toList());
    }

    /**
     * The configuration screen's first download: feeds, then categories, the publishers the user
     * chooses (none: all), then the news, which come in two chunks.
     */
    private void downloadNews(Long... chosenFeeds) {
        // Each step waits on its own listener counter before the next one starts, so the
        // categories are downloaded only after the feeds arrive.
        bind();
        AtomicInteger feeds = new AtomicInteger(), cats = new AtomicInteger(), prefs = new AtomicInteger(), chunks = new AtomicInteger();
        dataManager.addOnFeedsDownloadedListener(SCREEN, feeds::incrementAndGet);
        dataManager.addOnCatsDownloadedListener(SCREEN, cats::incrementAndGet);
        dataManager.addOnNewsDownloadCompleteListener(SCREEN, chunks::incrementAndGet);
        dataManager.doFeedsDownload(SCREEN);
        waitFor("feeds downloaded", () -> feeds.get() > 0);
        dataManager.doCatsDownload(SCREEN);
        waitFor("categories downloaded", () -> cats.get() > 0);
        // With publishers given, every known feed is sent with true if listed and false otherwise;
        // the category order array is left empty.
        if (chosenFeeds.length > 0) {
            LongSparseArray<Boolean> choice = new LongSparseArray<>();
            for (Channel feed : DataHolder.getInstance().getFeeds()) {
                choice.put(feed.getId(), Arrays.asList(chosenFeeds).contains(feed.getId()));
            }
            dataManager.addOnCustomerPrefsUpdatedListener(SCREEN, prefs::incrementAndGet);
            dataManager.updateCustomerPrefs(new LongSparseArray<>(), choice);
            waitFor("publishers chosen", () -> prefs.get() > 0);
        }
        dataManager.doNewsDownload(SCREEN);
        // Two chunk completions are not enough on their own; the wait also needs DataHolder's
        // database timestamp to be non-negative.
        waitFor("news downloaded and stored", () -> chunks.get() == 2 && !DataHolder.getInstance().isDbTimestampNegative());
    }

    /** The solid ticker's fetch: the stored news of the chosen publishers, newest first. */
    private List<NewsItem> fetchAll() {
        AtomicInteger done = new AtomicInteger();
        dataManager.addOnFullNewsListUpdatedListener(SCREEN, done::incrementAndGet);
        // The list is cleared first so that it holds only this fetch; the copy returned stays the
        // same when DataHolder is cleared later.
        DataHolder.getInstance().clearNews();
        dataManager.doNewsFetchAll(watch());
        waitFor("news fetched", () -> done.get() > 0);
        return new ArrayList<>(DataHolder.getInstance().getNewsFullList());
    }

    /** A publisher's, category's or the favourites' list. */
    private List<NewsItem> fetchShort(Runnable request) {
        AtomicInteger done = new AtomicInteger();
        dataManager.addOnShortNewsListUpdatedListener(SCREEN, done::incrementAndGet);
        // Cleared first and copied out, as in fetchAll, but filled by whichever short fetch the
        // request starts.
        DataHolder.getInstance().clearNews();
        request.run();
        waitFor("news fetched", () -> done.get() > 0);
        return new ArrayList<>(DataHolder.getInstance().getNewsShortenedList());
    }

    private List<Channel> fetchFeeds() {
        AtomicInteger done = new AtomicInteger();
        dataManager.addOnFeedsFetchedListener(SCREEN, done::incrementAndGet);
        dataManager.doFeedsFetch(SCREEN);
        waitFor("feeds fetched", () -> done.get() > 0);
        return DataHolder.getInstance().getFeeds();
    }

    private List<Long> search(Runnable request) {
        AtomicInteger done = new AtomicInteger();
        // The search listener is set, not added, so each call replaces the previous one.
        dataManager.setOnSearchListUpdatedListener(done::incrementAndGet);
        DataHolder.getInstance().clearSearchList();
        request.run();
        waitFor("search results", () -> done.get() > 0);
        return ids(DataHolder.getInstance().getSearchList());
    }

    private String unreadByFeed() {
        // The first reported counts are printed as {id=count, ...} in ascending id order.
        List<LongSparseArray<Integer>> result = new ArrayList<>();
        dataManager.setOnFeedUnreadFetchedListener(result::add);
        dataManager.doNewsGetUnreadByFeed();
        waitFor("unread counts per publisher", () -> !result.isEmpty());
        return result.get(0).toString();
    }

    private String unreadByCat() {
        List<LongSparseArray<Integer>> result = new ArrayList<>();
        dataManager.setOnCatUnreadFetchedListener(result::add);
        dataManager.doNewsGetUnreadByCat();
        waitFor("unread counts per category", () -> !result.isEmpty());
        return result.get(0).toString();
    }

    private static List<Long> cleanAndList(ServiceClient client) {
        // Runs the cleaning by age, waits until its task is done, then lists the stored news
        // through the client.
        client.binder.databaseCleanByAge();
        client.await(CleanByPreferencesTask.class);
        return ids(client.newsOf(1L));
    }
}
