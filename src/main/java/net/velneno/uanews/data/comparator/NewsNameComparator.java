package net.velneno.uanews.data.comparator;

import org.jetbrains.annotations.Contract;

/**
 * Checks a news item's name against its feed before the item is stored. An item passes when it
 * names a feed and has a title with visible text; a blank or missing title, or a missing feed id,
 * keeps it out of the database. The check keeps no state, so storing the same items again (as the
 * vacuum copy does) gives the same answer.
 */
public class NewsNameComparator {
    private static final NewsNameComparator instance = new NewsNameComparator();

    private NewsNameComparator() {
    }

    @Contract(pure = true)
    public static NewsNameComparator getInstance() {
        return instance;
    }

    /**
     * True when the item with this feed id and title may be stored.
     */
    public boolean isEquals(Long feedId, String title) {
        return feedId != null && title != null && !title.trim().isEmpty();
    }
}
