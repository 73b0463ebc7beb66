/*
 * Keeps the app's in-memory news state behind one shared instance: the channel and category
 * catalogs, the user's selection and order for each, and the news lists behind the full,
 * shortened, search and per-category views. Timestamps for the database update, viewing, version
 * check and CSS template sit in fields that init loads from default shared preferences and save
 * writes back. Package-private update methods change the state; public getters read it, and some
 * return the live lists and arrays. Each catalog update reconciles the matching selection, so
 * selections refer only to IDs that are still in the catalog.
 */
package net.velneno.uanews.data.datamanager;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class DataHolder {

    private static final DataHolder instance = new DataHolder();

    /**
     * 3600000 ms is 60 × 60 × 1000, one hour; isUpdateTime compares the age of the last database
     * update against it.
     */
    private static final long DEFAULT_DATA_UPDATE_TIMEOUT = 3600000L;

    /**
     * A value of -1 marks a time that was never set, and the is…Negative checks test for it.
     */
    private static long
            dbUpdateTimestamp = -1L,
            watchTimestamp = -1L,
            styleTimestamp;

    /**
     * Format string with five %d font sizes, one %s text alignment and four %06X colors, filled in
     * that order; %% gives a literal percent sign, and %06X prints an int such as 0x00FF00 as
     * 00FF00.
     */
    private static final String DEFAULT_STYLE_TEMPLATE =
            ".nnmfag-title * {font-size: %dpx !important; font-weight: bold !important; text-align: left !important; max-width: 100%% !important; line-height: 140%% !important;}" +
                    ".nnmfag-subtitle {font-size: %dpx; font-style: italic !important; font-weight: normal !important; text-align: right !important;}" +
                    ".nnmfag-body h1, .nnmfag-body h2, .nnmfag-body h3, .nnmfag-body h4, .nnmfag-body h5, .nnmfag-body h6 {font-size: %dpx !important; font-weight: bold !important; padding:0; margin:0 !important;}" +
                    ".nnmfag-body {font-size: %dpx; line-height: 140%% !important;} " +
                    "figcaption, blockquote.image-field-caption, div.media-element-container, div.b-article__header-copy, " +
                    "div.b-article__media-copy, div.insides, div[style=\"text-align:center;\"] i, div.img_doc_title, p.nn-image-description {font-family: 'tinos' !important; font-size: %dpx !important; font-weight:bold; " +
                    "!important; font-style: italic !important; text-align:right !important; padding:0 !important; margin:4px,0,4px,0 !important;}" +
                    ".nnmfag-body {text-align: %s;} " +
                    "body {background-color: #%06X !important; font-family: 'tinos' !important}" +
                    ".nnmfag-title, .nnmfag-body {color: #%06X}" +
                    ".nnmfag-subtitle {color: #%06X} " +
                    "a {color: #%06X !important} " +
                    "a {max-width: 100%% !important; width: auto !important; height: auto !important; margin:0; text-align:left; word-break:break-all}" +
                    ".nnmfag-subtitle ul { list-style-type:none; line-height: 80%%} " +
                    ".nnmfag-subtitle span.pub-date {display: block; padding-bottom: 10pt} " +
                    "img, a, table, figure {max-width: 100%% !important; width: auto !important; height: auto !important; margin:0} " +
                    " iframe[src*=\"twitter.com\"], iframe[src*=\"instagram.com\"] {max-width: 100%% !important; min-width:100%% !important; margin:0px !important} " +
                    "iframe[src*=\"google.com\"], iframe[src*=\"youtube.com\"] {max-width: 100%% !important; width: auto !important; height: auto !important; margin-top:2px; margin-bottom:2px;} " +
                    "iframe[src*=\"facebook.com\"], iframe[src*=\"vk.com\"] {display:none}" +
                    ".nnmfag-body ul, .nnmfag-body ol { line-height: 110%%; margin-left:2pt} " +
                    ".nnmfag-body ul li, .nnmfag-body ol li {margin:.2pt,0,.2pt,0} " +
                    "p.author {text-align:right} " +
                    "div.b-article__media-video {max-width: 100%% !important; width: auto !important; height: auto !important; margin:0} " +
                    " blockquote {margin-left:10pt; margin-right:10pt; font-family: monospace;} " +
                    "ins {max-width: 100%% !important;}";

    /**
     * Starts as the built-in template; init may replace it with the stored one, and
     * updateStyleTemplate with a newer one.
     */
    private static String newsViewStyle = DEFAULT_STYLE_TEMPLATE;

    /**
     * Copy-on-write lists give iterators a snapshot, so a list can be changed while another piece
     * of code loops over it without ConcurrentModificationException.
     */
    private final List<PreviewByCategoryItem>
            catNewsList = new CopyOnWriteArrayList<>();

    private final List<NewsItem>
            fullNewsList = new CopyOnWriteArrayList<>(),
            shortenedNewsList = new CopyOnWriteArrayList<>(),
            searchNewsList = new CopyOnWriteArrayList<>();

    /**
     * Insertion order follows the list given to updateFeeds, and getFeeds returns channels in that
     * order.
     */
    private final Map<Long, Channel>
            channels = new LinkedHashMap<>();
    /**
     * Maps a channel ID to whether the user selected it.
     */
    private LongSparseArray<Boolean> userChannels = new LongSparseArray<>();

    private final Map<Long, Category>
            categories = new LinkedHashMap<>();
    /**
     * Maps a category ID to its zero-based position in the user's order; getSelectedCats turns
     * these positions into a list.
     */
    private LongSparseArray<Integer>
            userCategories = new LongSparseArray<>();

    /**
     * Private, so the static instance field is the only object of this class.
     */
    private DataHolder() {
        super();
    }

    @Contract(pure = true)
    public static DataHolder getInstance() {
        return instance;
    }

    private long versionCheckTimestamp = -1L;

    /**
     * Init start configuration.
     *
     * @param context the app context.
     */
    public void init(Context context) {
        // Each read falls back to -1 when the key is absent, and the style falls back to the
        // built-in template.
        dbUpdateTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.timestamp), -1L);
        watchTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.watch_timestamp_key), -1L);
        versionCheckTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.update_check_time), -1L);
        styleTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.style_template_timestamp_key), -1L);
        newsViewStyle = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.style_template_key), DEFAULT_STYLE_TEMPLATE);
    }

    /**
     * Save data to shared preferences.
     *
     * @param context the app context.
     */
    public void save(Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.style_template_key), newsViewStyle).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.watch_timestamp_key), watchTimestamp).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.update_check_time), versionCheckTimestamp).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.style_template_timestamp_key), styleTimestamp).apply();
    }

    /**
     * Reset the object to default state.
     */
    public void clear() {
        catNewsList.clear();
        fullNewsList.clear();
        shortenedNewsList.clear();
        searchNewsList.clear();
        channels.clear();
        userChannels.clear();
        categories.clear();
        userCategories.clear();
        // With -1, isUpdateTime returns true, so the next check asks for fresh data.
        dbUpdateTimestamp = -1L;
        // Set one minute ahead, the same as initWatchTimestamp.
        watchTimestamp = System.currentTimeMillis() + 60000L;
    }

    /**
     * Обновление
     * времени
     * проверки
     * версии.
     */
    void updateVersionCheckTimestamp() {
        this.versionCheckTimestamp = System.currentTimeMillis();

    }

    /**
     * Обновление
     * времени
     * последнего
     * обновления
     * БД новостей.
     */
    void updateDbUpdateTimestamp(Long timestamp) {
        DataHolder.dbUpdateTimestamp = timestamp;
    }

    /**
     * Время запуска просмотра записи новости.
     */
    public void initWatchTimestamp() {
        // 60000 ms puts the mark one minute ahead. With the clock at 1,000,000 it becomes
        // 1,060,000, and needCleanBeforeUpdate(1,030,000) then returns false.
        watchTimestamp = System.currentTimeMillis() + 60000L;
    }

    public void updateWatchTimestamp() {
        // Moves the watch mark forward to the database time, never back.
        if (dbUpdateTimestamp > watchTimestamp) {
            watchTimestamp = dbUpdateTimestamp;
        }
    }

    public boolean isWatchTimestampNotEqualsDbTimestamp() {
        // True when a watch mark exists and the database was updated after it, meaning data newer
        // than the last viewing exists.
        return watchTimestamp != -1L && watchTimestamp < dbUpdateTimestamp;
    }

    public boolean isWatchTimestampNegative() {
        return DataHolder.watchTimestamp == -1L;
    }

    public boolean isDbTimestampNegative() {
        return DataHolder.dbUpdateTimestamp == -1L;
    }

    @Contract(pure = true)
    @NotNull
    public final String getWatchTimestamp() {
        return String.valueOf(watchTimestamp);
    }

    /**
     * Обновление CSS-стиля WebView.
     *
     * @param styleTemplate - css-стиль для отображения записи новости из WebView.
     */
    void updateStyleTemplate(String styleTemplate) {
        DataHolder.newsViewStyle = styleTemplate;
    }

    /**
     * Текущий CSS-стиль WebView.
     */
    @Contract(pure = true)
    public final String getStyleTemplate() {
        return DataHolder.newsViewStyle;
    }

    /**
     * Обновление метки времени
     * последнего обновления
     * стилей css.
     *
     * @param timestamp - время последнего обновления стиля WebView новостей.
     */
    void updateStyleTimestamp(long timestamp) {
        DataHolder.styleTimestamp = timestamp;
    }


    /**
     * Пора ли обновлять данные: БД ещё не обновлялась
     * или с последнего обновления прошло больше часа.
     */
    public boolean isUpdateTime() {
        // The comparison is strict. An update exactly 3,600,000 ms ago gives false, and one
        // 3,600,001 ms ago gives true.
        return DataHolder.dbUpdateTimestamp == -1L || (System.currentTimeMillis() - DataHolder.dbUpdateTimestamp) > DEFAULT_DATA_UPDATE_TIMEOUT;
    }

    /**
     * Getters.
     */
    @Contract(pure = true)
    final long getStyleTimestamp() {
        return DataHolder.styleTimestamp;
    }

    /**
     * Replaces the whole selection with the given channels, all marked true. Channels left out are
     * dropped and then read as false by getFeedSelection. An empty list leaves the selection
     * unchanged.
     */
    public void updateUserFeeds(@NotNull LinkedList<Channel> newfeeds) {
        if (!newfeeds.isEmpty()) {
            userChannels.clear();
            for (Channel feed : newfeeds) {
                userChannels.put(feed.getId(), true);
            }
        }
    }

    public Boolean getFeedSelection(Long channelId) {
        if (userChannels.containsKey(channelId)) {
            return userChannels.get(channelId);
        } else {
            return false;
        }
    }

    /**
     * LongSparseArray keeps its keys sorted, so the result follows ascending channel ID rather
     * than catalog order. An empty catalog gives an empty list.
     */
    public List<Channel> getSelectedFeeds() {
        List<Channel> selectedFeeds = new ArrayList<>();
        if (!channels.isEmpty()) {
            for (int i = 0; i < userChannels.size(); i++) {
                if (userChannels.valueAt(i)) {
                    selectedFeeds.add(channels.get(userChannels.keyAt(i)));
                }
            }
        }
        return selectedFeeds;
    }

    /**
     * Rebuilds the selection to hold exactly the IDs of newFeeds. A known channel keeps its flag,
     * with null read as true, and a new channel starts unselected. For example, {1→true, 2→false}
     * with feeds [2, 3] becomes {2→false, 3→false}.
     */
    private void updateSelectedFeeds(@NotNull List<Channel> newFeeds) {
        if (!newFeeds.isEmpty()) {
            LongSparseArray<Boolean> newUserChannels = new LongSparseArray<>();
            for (Channel c : newFeeds) {
                if (userChannels.containsKey(c.getId())) {
                    Boolean selection = userChannels.get(c.getId());
                    if (selection == null) {
                        selection = true;
                    }
                    newUserChannels.put(c.getId(), selection);
                } else {
                    newUserChannels.put(c.getId(), false);
                }
            }
            userChannels = newUserChannels;
        }
    }

    public Channel getChannel(Long channelId) {
        return channels.get(channelId);
    }

    public List<Channel> getFeeds() {
        return new ArrayList<>(channels.values());
    }

    /**
     * A null or empty list is ignored, so this never empties the catalog. The selection is
     * reconciled only after the map is rebuilt.
     */
    void updateFeeds(List<Channel> chs) {
        if (chs != null && !chs.isEmpty()) {
            channels.clear();
            for (Channel channel : chs) {
                channels.put(channel.getId(), channel);
            }
            updateSelectedFeeds(chs);
        }
    }

    /**
     * Keeps only the positions of categories still in the catalog and gives new categories no
     * position, which can leave gaps. For example, {3→0, 5→1, 7→2} with categories [3, 7] becomes
     * {3→0, 7→2}, which getSelectedCats still orders as [cat3, cat7].
     */
    private void updateSelectedCats(@NotNull List<Category> newCats) {
        if (!newCats.isEmpty()) {
            LongSparseArray<Integer> newUserCategories = new LongSparseArray<>();
            for (Category c : newCats) {
                if (userCategories.containsKey(c.getId())) {
                    newUserCategories.put(c.getId(), userCategories.get(c.getId()));
                }
            }
            userCategories = newUserCategories;
        }
    }

    /**
     * Positions come from list order, 0 up to n−1, and replace all earlier positions. An empty
     * list is ignored.
     */
    public void updateUserCats(@NotNull LinkedList<Category> newCategories) {
        if (!newCategories.isEmpty()) {
            LongSparseArray<Integer> newUserCategories = new LongSparseArray<>();
            int orderId = 0;
            for (Category c : newCategories) {
                newUserCategories.put(c.getId(), orderId++);
            }
            userCategories = newUserCategories;
        }
    }

    void updateCats(List<Category> cats) {
        if (cats != null && !cats.isEmpty()) {
            categories.clear();
            for (Category category : cats) {
                categories.put(category.getId(), category);
            }
            updateSelectedCats(cats);
        }
    }

    /**
     * Returns the live array, so changes made by the caller change the held selection.
     */
    public LongSparseArray<Boolean> getUserChannels() {
        return userChannels;
    }

    public List<Category> getCats() {
        return new LinkedList<>(categories.values());
    }

    public Category getCategory(Long categoryId) {
        return categories.get(categoryId);
    }

    public List<Category> getSelectedCats() {
        // The list is pre-filled with nulls up to the highest stored slot so each category can be
        // set at its slot; the slots of categories no longer in the catalog are then dropped. For
        // example, {7→1, 3→0} gives [cat3, cat7], and so does {7→2, 3→0}.
        int slots = 0;
        // The slot count is one more than the highest stored position. An empty map gives zero
        // slots.
        for (int i = 0; i < userCategories.size(); i++) {
            slots = Math.max(slots, userCategories.valueAt(i) + 1);
        }
        List<Category> selectedCats = new ArrayList<>(Collections.nCopies(slots, null));
        if (!categories.isEmpty()) {
            for (Category cat : categories.values()) {
                if (cat.getId() != null && userCategories.containsKey(cat.getId())) {
                    Integer position = userCategories.get(cat.getId());
                    if (position != null) {
                        selectedCats.set(position, cat);
                    }
                }
            }
            selectedCats.removeAll(Collections.singleton(null));
            // This is empty only when no stored position names a category of the catalog. In that
            // case every category is returned in catalog order.
            if (selectedCats.isEmpty()) {
                selectedCats.addAll(categories.values());
            }
        } else {
            // With no catalog loaded the result is always empty, whatever positions are stored.
            selectedCats.clear();
        }
        // Returns a fresh LinkedList, so changing it does not affect the held state.
        return new LinkedList<>(selectedCats);
    }

    public LongSparseArray<Integer> getUserCategories() {
        return userCategories;
    }

    /**
     * Manage in-memory storage.
     */
    @Contract(pure = true)
    public final List<NewsItem> getNewsFullList() {
        // These getters return the live lists, so a caller's edits change what every view reads.
        return fullNewsList;
    }

    @Contract(pure = true)
    public final List<NewsItem> getNewsShortenedList() {
        return shortenedNewsList;
    }

    @Contract(pure = true)
    public final List<NewsItem> getSearchList() {
        return searchNewsList;
    }

    @Contract(pure = true)
    public final List<PreviewByCategoryItem> getCatsNewsList() {
        return catNewsList;
    }

    /**
     * Only the news lists are emptied; catalogs, selections and timestamps stay.
     */
    public void clearNews() {
        catNewsList.clear();
        fullNewsList.clear();
        shortenedNewsList.clear();
        searchNewsList.clear();
    }

    /**
     * Copies the full list as it is now; items added to the full list later do not appear in the
     * search list.
     */
    public void initSearchListFromFull() {
        searchNewsList.clear();
        searchNewsList.addAll(fullNewsList);
    }

    public void initSearchListFromShortened() {
        searchNewsList.clear();
        searchNewsList.addAll(shortenedNewsList);
    }

    public void clearSearchList() {
        searchNewsList.clear();
    }

    void clearFullNewsDataSet() {
        fullNewsList.clear();
    }

    void clearShortenedNewsDataSet() {
        shortenedNewsList.clear();
    }

    /**
     * True when the given timestamp is at or after the watch mark.
     */
    boolean needCleanBeforeUpdate(Long timestamp) {
        return watchTimestamp <= timestamp;
    }

    /**
     * An existing preview with the same category ID is removed and the new one is appended, so an
     * updated category moves to the end. The copy-on-write iterator allows removing inside the
     * loop. A null or empty news set keeps the old preview.
     */
    void updateCatsListDataSet(Category category, List<NewsItem> additionalSet) {
        if (category != null && additionalSet != null && !additionalSet.isEmpty()) {
            for (PreviewByCategoryItem previewByCategoryItem : catNewsList) {
                if (previewByCategoryItem.category.getId().equals(category.getId())) {
                    catNewsList.remove(previewByCategoryItem);
                    break;
                }
            }
            catNewsList.add(new PreviewByCategoryItem(category, additionalSet));
        }
    }

    /**
     * Replaces all previews at once, in the order given.
     */
    void updateCatsListDataSet(List<PreviewByCategoryItem> additionalSet) {
        catNewsList.clear();
        catNewsList.addAll(additionalSet);
    }

    /**
     * Appends without removing duplicates; clearFullNewsDataSet empties the list beforehand when a
     * reload should replace its contents.
     */
    void updateFullListDataSet(List<NewsItem> additionalSet) {
        fullNewsList.addAll(additionalSet);
    }

    void updateShortenedListDataSet(List<NewsItem> additionalSet) {
        shortenedNewsList.addAll(additionalSet);
    }

    void updateSearchListDataSet(List<NewsItem> additionalSet) {
        searchNewsList.addAll(additionalSet);
    }

    public boolean isEmpty() {
        // The shortened and search lists are not checked, so this can be true while those lists
        // hold items.
        return fullNewsList.isEmpty() && catNewsList.isEmpty();
    }

    /**
     * Adopts the given array itself, then prunes it to the current catalog. While the catalog is
     * empty the pruning gets an empty list and does nothing, so every stored position stays. A
     * null or empty array is ignored.
     */
    void setSelectedCats(LongSparseArray<Integer> userCats) {
        if (userCats != null && !userCats.isEmpty()) {
            this.userCategories = userCats;
            updateSelectedCats(new LinkedList<>(categories.values()));
        }
    }

    /**
     * Adopts the given array and then normalizes it against the channel catalog: null flags become
     * true, channels missing from the array become false, and IDs not in the catalog are dropped.
     * With no channels loaded it is kept as given.
     */
    void setSelectedFeeds(LongSparseArray<Boolean> selectedFeeds) {
        if (selectedFeeds != null && !selectedFeeds.isEmpty()) {
            this.userChannels = selectedFeeds;
            updateSelectedFeeds(new ArrayList<>(channels.values()));
        }
    }
}
