/*
 * Loads caching options once, in the constructor, from the caching_array string resource into a
 * map keyed by code. Each entry is short name, full name and code joined by "|"; callers then look
 * items up by code or list them all.
 */
package net.velneno.uanews.gui.activities.settings.thesaurus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.R;

import org.jetbrains.annotations.NotNull;

public class CachingThesaurus {
    private final Map<String, Item> thesaurus;

    private static final int SHORT_NAME_INDEX = 0;
    private static final int FULL_NAME_INDEX = 1;
    private static final int CODE_INDEX = 2;

    public CachingThesaurus(Context ctx) {
        thesaurus = new HashMap<>();
        init(ctx);
    }

    private void init(@NotNull Context ctx) {
        thesaurus.clear();

        String[] values = ctx.getResources().getStringArray(R.array.caching_array);

        for (String value : values) {
            // Limit 3 leaves any further "|" inside the code, so "S|Full|a|b" gives code "a|b".
            // Fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] temp = value.split("\\|", 3);
            // A repeated code replaces the earlier item.
            thesaurus.put(temp[CODE_INDEX], new Item(temp[CODE_INDEX], temp[SHORT_NAME_INDEX], temp[FULL_NAME_INDEX]));
        }

    }

    /**
     * Null for an unknown code.
     */
    public Item getCachingValues(String code) {
        return thesaurus.get(code);
    }

    public List<Item> getValues() {
        // A fresh list each call, in HashMap order rather than resource order.
        return new ArrayList<>(thesaurus.values());
    }

    public static class Item {
        public final String code;
        public final String shortName;
        public final String fullName;

        Item(String code, String shortName, String fullName) {
            this.code = code;
            this.shortName = shortName;
            this.fullName = fullName;
        }
    }
}
