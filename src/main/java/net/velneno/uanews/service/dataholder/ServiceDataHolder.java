/*
 * Holds the service's channel and category catalogs keyed by id, the user's channel selection (id
 * to flag) and category selection (id to position), plus timestamps and the news caching mode.
 * init reads the selections and timestamps from the default SharedPreferences, and save writes
 * them back, turning the selections into a compact text form. The catalogs themselves are never
 * persisted. updateFeeds and updateCats replace a catalog and prune the matching selection to its
 * ids. Several getters fall back to the whole catalog when nothing is selected. The timestamps and
 * caching mode are static, while the maps belong to the single instance.
 */
package net.velneno.uanews.service.dataholder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.service.pools.REST.utils.SimpleJsonParser;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ServiceDataHolder {
    private final static ServiceDataHolder instance = new ServiceDataHolder();

    /**
     * Stays 0 until init, which stores -1 when no value is saved.
     */
    private static long styleTimestamp;
    /**
     * -1 means no stored database timestamp; resetTimeouts and clear both return it to -1.
     */
    private static long dbTimestamp = -1;
    private static long versionCheckTimestamp = -1;
    private static String newsCaching = "none";

    /**
     * LinkedHashMap keeps the order in which updateFeeds added channels, so getFeeds and fallbacks
     * list them in that order.
     */
    private final Map<Long, Channel> channels = new LinkedHashMap<>();
    /**
     * Channel id to selected flag. LongSparseArray keeps its keys sorted, so index loops run in
     * ascending id order.
     */
    private LongSparseArray<Boolean> userChannels = new LongSparseArray<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    /**
     * Category id to 0-based display position, which getSelectedCats uses to order the result.
     */
    private LongSparseArray<Integer> userCategories = new LongSparseArray<>();

    private ServiceDataHolder() {
    }

    @Contract(pure = true)
    public static ServiceDataHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dbTimestamp = prefs.getLong(context.getString(R.string.timestamp), -1);
        // The empty default is passed on to the parser when nothing has been saved.
        loadUserData(prefs.getString(context.getString(R.string.customer_prefs), ""));
        versionCheckTimestamp = prefs.getLong(context.getString(R.string.update_check_time), -1);
        ServiceDataHolder.styleTimestamp = prefs.getLong(context.getString(R.string.style_template_timestamp_key), -1);
        newsCaching = prefs.getString(context.getString(R.string.prefs_caching_value), context.getString(R.string.prefs_caching_default_value));
        // Keeps newsCaching non-null for getNewsCaching callers.
        if (newsCaching == null) {
            newsCaching = "none";
        }
    }

    public void save(Context context) {
        // Only the selections, timestamps and caching mode are written, not the catalogs. apply
        // writes asynchronously, so the in-memory values stay current.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getString(R.string.customer_prefs), saveUserData())
                .putLong(context.getString(R.string.timestamp), dbTimestamp)
                .putLong(context.getString(R.string.update_check_time), versionCheckTimestamp)
                .putLong(context.getString(R.string.style_template_timestamp_key), styleTimestamp)
                .putString(context.getString(R.string.prefs_caching_value), newsCaching)
                .apply();
    }

    @Contract(pure = true)
    public static String getNewsCaching() {
        return newsCaching;
    }

    public static void setNewsCaching(String newCaching) {
        newsCaching = newCaching;
    }

    @Contract(pure = true)
    public static long getDbTimestamp() {
        return dbTimestamp;
    }

    public static void setDbTimestamp(long timestamp) {
        dbTimestamp = timestamp;
    }

    /**
     * Only the database timestamp is reset; the version-check and style timestamps are kept.
     */
    public static void resetTimeouts() {
        dbTimestamp = -1;
    }

    /**
     * Empties the catalogs and selections; the other timestamps and newsCaching are left
     * unchanged.
     */
    public void clear() {
        dbTimestamp = -1;
        channels.clear();
        userChannels.clear();
        categories.clear();
        userCategories.clear();
    }

    /**
     * Converts the older flag-only format. Called only while userCategories is empty, so each true
     * entry gets the next position. Example: {3:true, 5:false, 7:true} gives 3 to 0 and 7 to 1,
     * and 5 is dropped.
     */
    private void translateOld(@NonNull LongSparseArray<Boolean> oldUser) {
        for (int i = 0; i < oldUser.size(); ++i) {
            if (oldUser.valueAt(i)) {
                userCategories.put(oldUser.keyAt(i), userCategories.size());
            }
        }
    }

    /**
     * The same string is parsed for both selections, and the older category format is tried only
     * when the position-based parse finds nothing.
     */
    private void loadUserData(String prefs) {
        userChannels = SimpleJsonParser.parseSelectedFeeds(prefs);
        userCategories = SimpleJsonParser.parseSelectedCatsWithCounter(prefs);
        if (userCategories.isEmpty()) {
            LongSparseArray<Boolean> oldUserCats = SimpleJsonParser.parseSelectedCats(prefs);
            if (!oldUserCats.isEmpty()) {
                translateOld(oldUserCats);
            }
        }
    }

    /**
     * Example: categories {5:0, 9:1} and channels {2:true} give "{c:[{ id:5, s:0},{ id:9,
     * s:1}],a:[{ id:2, s:true}]}". Empty selections give "{c:[],a:[]}".
     */
    private String saveUserData() {
        StringBuilder result = new StringBuilder();
        result.append("{c:[");
        for (int i = 0; i < userCategories.size(); i++) {
            result.append("{ id:").append(userCategories.keyAt(i)).append(", s:").append(userCategories.valueAt(i)).append("},");
        }
        String res = result.toString();
        // Drops only the trailing separator after the last entry; an empty section has none to
        // drop.
        res = (res.endsWith(",")) ? res.substring(0, res.length() - 1) : res;
        res += "],a:[";
        // Reseeds the builder with the trimmed text so the channel entries append after it.
        result.setLength(0);
        result.append(res);
        for (int i = 0; i < userChannels.size(); i++) {
            result.append("{ id:").append(userChannels.keyAt(i)).append(", s:").append(userChannels.valueAt(i)).append("},");
        }
        res = result.toString();
        res = (res.endsWith(",")) ? res.substring(0, res.length() - 1) : res;
        res += "]}";
        return res;
    }

    // feeds
    public List<Channel> getSelectedFeeds() {
        // An empty catalog gives an empty list whatever is selected. Selected channels come in
        // ascending id order.
        List<Channel> selectedFeeds = new ArrayList<>();

        if (!channels.isEmpty()) {
            for (int i = 0; i < userChannels.size(); i++) {
                if (userChannels.valueAt(i)) {
                    selectedFeeds.add(channels.get(userChannels.keyAt(i)));
                }
            }
            // If no channel is flagged, every catalog channel counts as selected.
            if (selectedFeeds.isEmpty()) {
                selectedFeeds.addAll(channels.values());
            }
        }
        return selectedFeeds;
    }

    public List<Channel> getFeeds() {
        return new ArrayList<>(channels.values());
    }

    /**
     * With no catalog loaded, the stored selected ids are the only ids known, so those are
     * returned instead.
     */
    public List<Long> getFeedsIds() {
        if (channels.isEmpty()) {
            return getSelectedFeedsIds();
        } else {
            List<Long> result = new ArrayList<>();
            for (Channel channel : channels.values()) {
                result.add(channel.getId());
            }
            return result;
        }
    }

    /**
     * Unlike getSelectedFeeds, this works from the stored flags alone, so it returns ids even
     * before a catalog is loaded.
     */
    public List<Long> getSelectedFeedsIds() {
        List<Long> result = new ArrayList<>();

        for (int i = 0; i < userChannels.size(); i++) {
            if (userChannels.valueAt(i)) {
                result.add(userChannels.keyAt(i));
            }
        }
        if (result.isEmpty() && !channels.isEmpty()) {
            result.addAll(channels.keySet());
        }
        return result;
    }

    /**
     * Rebuilds the selection over exactly the given feeds: known flags are kept, new feeds start
     * unselected, and ids not in the list are dropped. Example: flags {1:true, 4:true} with feeds
     * 1 and 2 give {1:true, 2:false}. An empty list leaves the selection untouched.
     */
    private void updateSelectedFeeds(@NotNull List<Channel> feeds) {
        if (!feeds.isEmpty()) {
            LongSparseArray<Boolean> tmp = new LongSparseArray<>();
            for (Channel channel : feeds) {
                if (userChannels.containsKey(channel.getId())) {
                    Boolean selected = userChannels.get(channel.getId());
                    // A stored null flag counts as unselected.
                    tmp.put(channel.getId(), selected != null ? selected : false);
                } else {
                    tmp.put(channel.getId(), false);
                }
            }
            userChannels = tmp;
        }
    }

    /**
     * A null or empty list is ignored, so this never leaves the catalog empty.
     */
    public void updateFeeds(List<Channel> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            channels.clear();
            for (Channel channel : feeds) {
                channels.put(channel.getId(), channel);
            }
            updateSelectedFeeds(feeds);
        }
    }

    public void updateUserFeeds(LongSparseArray<Boolean> userFeeds) {
        if (userFeeds != null && !userFeeds.isEmpty()) {
            // The given array itself becomes the selection, then it is pruned to the current
            // catalog. With an empty catalog it is kept unpruned.
            userChannels = userFeeds;
            updateSelectedFeeds(new ArrayList<>(channels.values()));
        }
    }

    /**
     * Returns the held array itself, so changes made by the caller alter this holder's selection.
     */
    public LongSparseArray<Boolean> getUserChannels() {
        return userChannels;
    }

    // categories
    public List<Category> getCats() {
        return new ArrayList<>(categories.values());
    }

    /**
     * Example: positions {10:0, 20:2} with both in the catalog give 3 slots, [c10, null, c20],
     * then [c10, c20]. Two categories sharing a position leave only the later one in catalog
     * order.
     */
    public List<Category> getSelectedCats() {
        // Prefilled with null slots up to the highest stored position, so each category can be
        // set at its position. Kept positions may leave gaps, whose slots are dropped after.
        int slots = 0;
        for (int i = 0; i < userCategories.size(); i++) {
            slots = Math.max(slots, userCategories.valueAt(i) + 1);
        }
        List<Category> ordered = new LinkedList<>(Collections.nCopies(slots, null));
        if (!categories.isEmpty()) {
            for (Category category : categories.values()) {
                if (category.getId() != null && userCategories.containsKey(category.getId())) {
                    Integer position = userCategories.get(category.getId());
                    if (position != null) {
                        ordered.set(position, category);
                    }
                }
            }
            ordered.removeAll(Collections.singleton(null));
            // True only when nothing selected is in the catalog, which then means all categories.
            if (ordered.isEmpty()) {
                ordered.addAll(categories.values());
            }
        } else {
            // With no catalog the list still holds null slots, so it is emptied and the result is
            // an empty list.
            ordered.clear();
        }
        return ordered;
    }

    /**
     * With a selection, only entries whose ids are in cats survive, and their positions stay as
     * stored, gaps included. With none, every category is selected in list order: three categories
     * get positions 0, 1 and 2.
     */
    private void updateSelectedCats(@NotNull List<Category> cats) {
        if (!cats.isEmpty()) {
            LongSparseArray<Integer> tmp = new LongSparseArray<>();
            if (!userCategories.isEmpty()) {
                for (Category cat : cats) {
                    if (userCategories.containsKey(cat.getId())) {
                        tmp.put(cat.getId(), userCategories.get(cat.getId()));
                    }
                }
            } else {
                for (Category cat : cats) {
                    tmp.put(cat.getId(), tmp.size());
                }
            }
            userCategories = tmp;
        }
    }

    /**
     * A null or empty list is ignored, leaving the catalog and selection as they were.
     */
    public void updateCats(List<Category> cats) {
        if (cats != null && !cats.isEmpty()) {
            categories.clear();
            for (Category cat : cats) {
                categories.put(cat.getId(), cat);
            }
            updateSelectedCats(cats);
        }
    }

    public void updateUserCats(LongSparseArray<Integer> userCats) {
        if (userCats != null && !userCats.isEmpty()) {
            // Stored as given, then pruned to the current catalog; with an empty catalog the
            // pruning step does nothing.
            userCategories = userCats;
            updateSelectedCats(new ArrayList<>(categories.values()));
        }
    }

    public LongSparseArray<Integer> getUserCategories() {
        return userCategories;
    }

    /**
     * Ids come in ascending id order, not by position. When nothing is selected, all catalog ids
     * are returned.
     */
    public List<Long> getSelectedCatsIds() {
        List<Long> result = new ArrayList<>();

        for (int i = 0; i < userCategories.size(); ++i) {
            result.add(userCategories.keyAt(i));
        }

        if (result.isEmpty()) {
            result.addAll(categories.keySet());
        }

        return result;
    }
}
