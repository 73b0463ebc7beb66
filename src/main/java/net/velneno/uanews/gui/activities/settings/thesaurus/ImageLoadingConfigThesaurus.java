/*
 * Builds a map of image loading options from the img_loading_config_array string resource when
 * constructed. Each resource entry holds short name, full name and code separated by "|", and the
 * code is the map key. Lookups by code and the full list both read that map.
 */
package net.velneno.uanews.gui.activities.settings.thesaurus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneno.uanews.R;

import org.jetbrains.annotations.NotNull;

public class ImageLoadingConfigThesaurus {

    private final Map<String, Item> thesaurus;

    private static final int SHORT_NAME_INDEX = 0;
    private static final int FULL_NAME_INDEX = 1;
    private static final int CODE_INDEX = 2;

    public ImageLoadingConfigThesaurus(Context ctx) {
        thesaurus = new HashMap<>();
        init(ctx);
    }

    private void init(@NotNull Context ctx) {
        thesaurus.clear();

        String[] values = ctx.getResources().getStringArray(R.array.img_loading_config_array);

        for (String value : values) {
            // Split into at most three parts: "S|Full|x" yields short "S", full "Full", code "x".
            // An entry missing a part throws ArrayIndexOutOfBoundsException.
            String[] temp = value.split("\\|", 3);
            // Later entries with the same code overwrite earlier ones.
            thesaurus.put(temp[CODE_INDEX], new Item(temp[CODE_INDEX], temp[SHORT_NAME_INDEX], temp[FULL_NAME_INDEX]));
        }

    }

    /**
     * Returns null when no entry has this code.
     */
    public Item getImageLoadingValues(String code) {
        return thesaurus.get(code);
    }

    public List<Item> getValues() {
        // A copy, so callers may change it without touching the map. Its order is not that of the
        // resource.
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
