/*
 * Keeps an in-memory cache for the news widgets, shared through a single instance. It holds
 * categories and channels by id, each widget's category and news list, the user's selected
 * categories with their order slots, and the time of the last database update. The package-level
 * setters are called by the widget data manager, and the public getters serve the list adapter and
 * other widget code. isUpdateTime tells callers when the cached data was never stamped or is older
 * than 30 minutes.
 */
package net.velneno.uanews.widget.data;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class WidgetDataHolder {
	private static final WidgetDataHolder instance = new WidgetDataHolder();
	/**
	 * 30 minutes in milliseconds, 1,800,000.
	 */
	private static final long WIDGET_DATA_UPDATE_TIMEOUT = 30 * (60 * 1000);
	
	private final LongSparseArray<PreviewByCategoryItem> widgetNewsList = new LongSparseArray<>();
	/**
	 * Maps a category id to its position slot in the selected list; setSelectedCats and
	 * updateSelectedCats replace the whole array rather than editing it.
	 */
	private LongSparseArray<Integer> userCategories = new LongSparseArray<>();
	/**
	 * LinkedHashMap keeps the order in which categories were given, which is also the fallback
	 * order of getSelectedCats.
	 */
	private final Map<Long, Category> categories = new LinkedHashMap<>();
	private final Map<Long, Channel> channels = new LinkedHashMap<>();
	private long dbTimestamp = -1;
	
	
	private WidgetDataHolder() {}
	
	@Contract(pure = true)
	public static WidgetDataHolder getInstance() {
		return instance;
	}
	
	void setDbTimestamp(long timestamp) {
		dbTimestamp = timestamp;
	}
	
	public List<Category> getSelectedCats() {
		// userCategories maps a category id to its slot. A dropped selection leaves its slot
		// empty, so the result is sized to the highest slot and the empty slots are removed.
		int slots = 0;
		
		for (int i = 0; i < userCategories.size(); i++) {
			slots = Math.max(slots, userCategories.valueAt(i) + 1);
		}
		
		List<Category> result = new ArrayList<>(Collections.nCopies(slots, null));
		
		
		// Example: selections {5→0, 9→2} with both categories cached give three slots, [cat 5,
		// null, cat 9], which becomes [cat 5, cat 9] once the nulls are removed.
		if (!categories.isEmpty()) {
			for (Category category: categories.values()) {
				if ((category.getId() != null) && userCategories.containsKey(category.getId())) {
					Integer slot = userCategories.get(category.getId());
					
					if (slot != null) {
						result.set(slot, category);
					}
				}
			}
			
			result.removeAll(Collections.singleton(null));
			
			// When no selected id matches a cached category, every cached category is returned
			// instead.
			if (result.isEmpty()) {
				result.addAll(categories.values());
			}
		} else {
			result.clear();
		}
		
		return new LinkedList<>(result);
	}
	
	/**
	 * Drops selections whose category id is not in the given list and keeps the slots of the rest;
	 * an empty list leaves the selection untouched.
	 */
	private void updateSelectedCats(@NotNull List<Category> categories) {
		if (!categories.isEmpty()) {
			final LongSparseArray<Integer> tmp = new LongSparseArray<>();
			
			for (Category category: categories) {
				if (userCategories.containsKey(category.getId())) {
					tmp.put(category.getId(), userCategories.get(category.getId()));
				}
			}
			
			userCategories = tmp;
		}
	}
	
	public Category getCategory(Long categoryId) {
		return categories.get(categoryId);
	}
	
	void updateCats(List<Category> categories) {
		// Null or empty input is ignored, so the cached categories are never wiped by an empty
		// result.
		if ((categories == null) || categories.isEmpty()) {
			return;
		}
		
		
		this.categories.clear();
		
		for (Category category: categories) {
			this.categories.put(category.getId(), category);
		}
		
		
		updateSelectedCats(categories);
	}
	
	void setSelectedCats(LongSparseArray<Integer> catsArray) {
		if ((catsArray == null) || catsArray.isEmpty()) {
			return;
		}
		
		// The given array is stored as is and then pruned to the cached categories; with no
		// categories cached, nothing is pruned.
		userCategories = catsArray;
		updateSelectedCats(new LinkedList<>(categories.values()));
	}
	
	public boolean isWidgetNewsPresent() {
		return !widgetNewsList.isEmpty();
	}
	
	public PreviewByCategoryItem getWidgetNews(long widgetId) {
		return widgetNewsList.containsKey(widgetId) ? widgetNewsList.get(widgetId) : null;
	}
	
	
	void updateWidgetList(Long widgetId, Category category, List<NewsItem> items) {
		// Replaces any earlier entry for the same widget.
		widgetNewsList.put(widgetId, new PreviewByCategoryItem(category, items));
	}
	
	void updateFeeds(List<Channel> feeds) {
		if ((feeds != null) && !feeds.isEmpty()) {
			channels.clear();
			
			for (Channel feed: feeds) {
				this.channels.put(feed.getId(), feed);
			}
		}
	}
	
	public Channel getChannel(Long feedId) {
		return channels.get(feedId);
	}
	
	public boolean isUpdateTime() {
		// -1 means no timestamp has been set yet, so an update is always due in that case.
		return (dbTimestamp == -1) || ((System.currentTimeMillis() - dbTimestamp) > WIDGET_DATA_UPDATE_TIMEOUT);
	}
	
	public void clear() {
		// Stamping the current time makes isUpdateTime return false for the next 30 minutes after
		// a clear.
		dbTimestamp = System.currentTimeMillis();
		
		channels.clear();
		widgetNewsList.clear();
		categories.clear();
		userCategories.clear();
	}
}
