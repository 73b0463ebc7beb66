/*
 * Reads a string-array resource into a map from code to item once, in the constructor, then
 * answers lookups by code and lists every item.
 */
package net.velneno.uanews.widget.settings.thesaurus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.R;

import org.jetbrains.annotations.NotNull;

public class OpenNewsThesaurus {
    private static final int SHORT_NAME_INDEX = 0;
    private static final int CODE_INDEX = 1;

    private final Map<String, Item> thesaurus = new HashMap<>();

    public OpenNewsThesaurus(Context context) {
        init(context);
    }

    private void init(@NotNull Context context) {
        thesaurus.clear();
        String[] values = context.getResources().getStringArray(R.array.widget_open_news_values);
        // Each entry has the form "shortName|code"
        for (String source : values) {
            // The limit of 2 splits only at the first pipe, so "Top|a|b" gives short name "Top"
            // and code "a|b"; an entry without a pipe gives one part and parts[CODE_INDEX] throws.
            String[] parts = source.split("\\|", 2);
            // A repeated code replaces the earlier item.
            thesaurus.put(parts[CODE_INDEX],
                    new OpenNewsThesaurus.Item(parts[CODE_INDEX],
                            parts[SHORT_NAME_INDEX]));
        }
    }

    public OpenNewsThesaurus.Item getOpenNewsValues(String code) {
        // Returns null for an unknown code.
        return thesaurus.get(code);
    }

    public List<Item> getValues() {
        // A new list each call, in HashMap order rather than resource order.
        return new ArrayList<>(thesaurus.values());
    }

    public static class Item {
        public final String code;
        public final String shortName;

        Item(String code, String shortName) {
            this.code = code;
            this.shortName = shortName;
        }
    }
}
