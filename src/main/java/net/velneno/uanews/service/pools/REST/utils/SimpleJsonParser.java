/*
 * Turns JSON text from the backend into model objects and id-keyed state maps. Each static method
 * takes one string and returns the new collection it created, never null. Parse errors are printed
 * and swallowed. The channel and category parsers skip a bad element and keep going. The news
 * parser skips elements whose fields fail but stops at an element that is not an object. The ad
 * and selection parsers stop at the first bad element and return what they built so far. The three
 * selection parsers read an object wrapping an array of {id, s} pairs into a LongSparseArray.
 */
package net.velneno.uanews.service.pools.REST.utils;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.ads.model.AdBehavior;
import net.velneno.uanews.ads.model.AdPosition;
import net.velneno.uanews.ads.model.AdType;
import net.velneno.uanews.ads.model.AdView;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJsonParser {
    /**
     * Expects a top-level array whose elements carry id, t, li, d and an object i whose u gives
     * the image URL. A missing key throws inside the inner try, so only that channel is dropped,
     * while input that is not a JSON array lands in the outer catch and yields an empty list.
     */
    public static List<Channel> parseChannels(String json) {
        List<Channel> channels = new ArrayList<>();
        try {
            JSONArray ca = new JSONArray(json);
            for (int i = 0; i < ca.length(); i++) {
                try {
                    JSONObject curr = ca.getJSONObject(i);
                    JSONObject img = curr.getJSONObject("i");
                    Channel channel = new Channel(curr.getLong("id"),
                            curr.getString("t"),
                            curr.getString("li"),
                            curr.getString("d"),
                            img == null ? null : img.getString("u"));
                    channels.add(channel);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return channels;
    }

    /**
     * Each element must carry a numeric id and a string n; an element lacking either is skipped by
     * the inner catch and the rest are still parsed.
     */
    public static List<Category> parseCats(String json) {
        List<Category> cats = new ArrayList<>();
        try {
            JSONArray ca = new JSONArray(json);
            for (int i = 0; i < ca.length(); i++) {
                try {
                    JSONObject curr = ca.getJSONObject(i);
                    Category category = new Category(curr.getLong("id"), curr.getString("n"));
                    cats.add(category);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return cats;
    }

    public static List<NewsItem> parseNews(String json) {
        List<NewsItem> news = new ArrayList<>();

        try {
            JSONArray ca = new JSONArray(json);
            for (int i = 0; i < ca.length(); i++) {
                // This lookup sits outside the per-item try, so an element that is not an object
                // ends the loop and the items parsed before it are returned.
                JSONObject curr = ca.getJSONObject(i);
                try {
                    // Both e and ca must be present as arrays, or the whole item is dropped
                    // through the JSONException catch below; the isNull checks that follow only
                    // guard the scalar fields.
                    JSONArray enc = curr.getJSONArray("e");
                    JSONArray cat = curr.getJSONArray("ca");
                    String title = curr.isNull("t") ? null : curr.getString("t");
                    String link = curr.isNull("l") ? null : curr.getString("l");
                    String desc = curr.isNull("d") ? null : curr.getString("d");
                    String fulltext = curr.isNull("ftxt") ? null : curr.getString("ftxt");
                    String time = curr.isNull("pd") ? null : curr.getString("pd");
                    Long id = curr.isNull("id") ? null : curr.getLong("id");
                    Long channelId = curr.isNull("f") ? null : curr.getLong("f");
                    // Only the first category id is kept, e.g. ca of [7,9] gives 7, and an empty
                    // ca array gives a null category.
                    Long category = (cat == null || cat.length() <= 0) ? null : cat.getLong(0);
                    String img = null;
                    // The image lookup has its own catch on any Exception, so a malformed first e
                    // entry only leaves img null instead of losing the whole item.
                    try {
                        if (enc != null && enc.length() > 0) {
                            img = enc.getJSONObject(0).getString("u");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // id, t, l, pd and f are required and an item missing any of them is silently
                    // left out; d, ftxt, the image and the category may be null in the stored
                    // item.
                    if (id != null && title != null && link != null && time != null && channelId != null) {
                        NewsItem newsItem = new NewsItem(id, title, link, desc, fulltext, time, img, category, channelId);
                        news.add(newsItem);
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                }
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return news;
    }

    public static List<AdBehavior> parseAdBehaviors(String json) {
        List<AdBehavior> behaviors = new ArrayList<>();
        try {
            JSONArray ca = new JSONArray(json);
            for (int i = 0; i < ca.length(); i++) {
                // There is no per-item catch here, so one bad element ends parsing with the
                // behaviors built so far. An unknown t, v or pos name makes valueOf throw
                // IllegalArgumentException, which this method does not catch and which reaches the
                // caller.
                JSONObject curr = ca.getJSONObject(i);
                AdBehavior behavior = new AdBehavior();
                behavior.setType(AdType.valueOf(curr.getString("t")));
                behavior.setView(AdView.valueOf(curr.getString("v")));
                // Positions are read only for banners: for other types pos is ignored and
                // setPositions is never called. Repeated position names collapse into one entry in
                // the HashSet.
                if (behavior.getType() == AdType.BANNER) {
                    JSONArray pos = curr.getJSONArray("pos");
                    Set<AdPosition> positions = new HashSet<>();
                    for (int j = 0; j < pos.length(); j++) {
                        positions.add(AdPosition.valueOf(pos.getString(j)));
                    }
                    behavior.setPositions(positions);
                }
                // dsl, np, ns and ssl are required for every type, banners included; a missing one
                // stops the loop at this element.
                behavior.setDayShowLimit(curr.getInt("dsl"));
                behavior.setNativePosition(curr.getInt("np"));
                behavior.setNativeStep(curr.getInt("ns"));
                behavior.setSessionShowLimit(curr.getInt("ssl"));
                behaviors.add(behavior);
            }
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return behaviors;
    }

    /**
     * Expects an object whose c array holds {id, s} pairs with s boolean. Null or empty input
     * returns an empty map without parsing. A repeated id keeps the last value, e.g.
     * [{id:3,s:true},{id:3,s:false}] maps 3 to false.
     */
    public static LongSparseArray<Boolean> parseSelectedCats(String json) {
        LongSparseArray<Boolean> catsStates = new LongSparseArray<>();
        if(json != null && !json.isEmpty()) {
            try {
                JSONObject main = new JSONObject(json);
                JSONArray ca = main.getJSONArray("c");

                JSONObject currCat;
                for (int i = 0; i < ca.length(); i++) {
                    currCat = ca.getJSONObject(i);
                    catsStates.put(currCat.getLong("id"), currCat.getBoolean("s"));
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return catsStates;
    }

    /**
     * Same layout as parseSelectedCats, but s is read as an int counter, so a boolean s throws and
     * ends the loop at that element.
     */
    public static LongSparseArray<Integer> parseSelectedCatsWithCounter(String json) {
        LongSparseArray<Integer> catsStates = new LongSparseArray<>();
        if(json != null && !json.isEmpty()) {
            try {
                JSONObject main = new JSONObject(json);
                JSONArray ca = main.getJSONArray("c");

                JSONObject currCat;
                for (int i = 0; i < ca.length(); i++) {
                    currCat = ca.getJSONObject(i);
                    catsStates.put(currCat.getLong("id"), currCat.getInt("s"));
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return catsStates;
    }

    /**
     * Reads the feed selection from array a rather than c; otherwise the same rules as
     * parseSelectedCats apply.
     */
    public static LongSparseArray<Boolean> parseSelectedFeeds(String json) {
        LongSparseArray<Boolean> feedsStates = new LongSparseArray<>();
        if(json != null && !json.isEmpty()) {
            try {
                JSONObject main = new JSONObject(json);
                JSONArray a = main.getJSONArray("a");

                JSONObject currFeed;
                for (int i = 0; i < a.length(); i++) {
                    currFeed = a.getJSONObject(i);
                    feedsStates.put(currFeed.getLong("id"), currFeed.getBoolean("s"));
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return feedsStates;
    }
}
