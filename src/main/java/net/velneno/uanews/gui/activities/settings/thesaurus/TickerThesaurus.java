/*
 * Reads the ticker_values string resource once, at construction, into a map keyed by code. Each
 * entry is a full name and a code separated by "|". Items are served by code or as a list of all
 * of them.
 */
package net.velneno.uanews.gui.activities.settings.thesaurus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.R;

public class TickerThesaurus {

    private final Map<String, Item> thesaurus;

    private static final int FULL_NAME_INDEX = 0;
    private static final int CODE_INDEX = 1;

    public TickerThesaurus(Context ctx) {
        thesaurus = new HashMap<>();
        init(ctx);
    }

    private void init(Context ctx) {
        thesaurus.clear();

        //read thesaurus
        String[] ticker_values = ctx.getResources().getStringArray(R.array.ticker_values);

        //fill map
        for (String ticker : ticker_values) {

            // Full name comes first and code second; limit 2 keeps any later "|" in the code, e.g.
            // "Name|a|b" gives code "a|b". Without a "|" the code index throws
            // ArrayIndexOutOfBoundsException.
            String arr[] = ticker.split("\\|", 2);
            // Duplicate codes keep only the last entry.
            thesaurus.put(arr[CODE_INDEX], new Item(arr[CODE_INDEX], arr[FULL_NAME_INDEX]));

        }
    }

    /**
     * Null if the code is absent.
     */
    public Item getTickerValues(String code) {
        return thesaurus.get(code);
    }

    public List<Item> getValues() {
        // A new list per call, unordered.
        return new ArrayList<>(thesaurus.values());
    }

    public static class Item {
        public final String code;
        public final String fullName;

        Item(String code, String fullName) {
            this.code = code;
            this.fullName = fullName;
        }
    }
}
