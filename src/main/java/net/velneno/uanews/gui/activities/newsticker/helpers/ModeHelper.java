/*
 * Keeps the current and previous list mode as process-wide statics, using the six int constants.
 * updateMode moves to a new mode and decides which mode counts as the previous one, and the query
 * methods read the two fields. Until resetMode runs, both fields are 0, which is SHORT_NEWS_LIST.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import net.velneno.uanews.preferences.PreferencesHolder;

import org.jetbrains.annotations.Contract;

public class ModeHelper {
    public static final int SHORT_NEWS_LIST = 0;
    public static final int FULL_NEWS_LIST  = 1;
    public static final int NEWS_LIST       = 2;
    public static final int FAVORITE_LIST   = 3;
    public static final int SOLID_LIST      = 4;
    public static final int SEARCH_LIST     = 5;

    private static int lastList;
    private static int currentList;

    /**
     * If newMode equals the current mode, lastList is left as it is.
     */
    public static void updateMode(int newMode, int currentSubMode) {
        if(currentList != newMode)
        {
            // These transitions make the previous mode the default main list, which is
            // SHORT_NEWS_LIST when showCatsList() is true and SOLID_LIST otherwise: leaving
            // NEWS_LIST for anything but search, leaving SEARCH_LIST for anything but NEWS_LIST,
            // or entering FAVORITE_LIST or FULL_NEWS_LIST.
            if((currentList == NEWS_LIST && newMode != SEARCH_LIST) || (currentList == SEARCH_LIST && newMode != NEWS_LIST)
            || newMode == FAVORITE_LIST || newMode == FULL_NEWS_LIST)
            {
                lastList = PreferencesHolder.showCatsList() ? SHORT_NEWS_LIST : SOLID_LIST;
            }
            else
            {
                // Reached for NEWS_LIST to SEARCH_LIST, where the sub mode picks the previous
                // mode: SHORT or FULL give FULL_NEWS_LIST, NEWS_LIST gives the default main list,
                // FAVORITE_LIST is kept, and any other sub mode leaves lastList unchanged.
                if (currentList == NEWS_LIST) {
                    switch (currentSubMode) {
                        case SHORT_NEWS_LIST:
                        case FULL_NEWS_LIST:
                            lastList = FULL_NEWS_LIST;
                            break;

                        case NEWS_LIST:
                            lastList =  PreferencesHolder.showCatsList() ? SHORT_NEWS_LIST : SOLID_LIST;
                            break;

                        case FAVORITE_LIST:
                            lastList = FAVORITE_LIST;
                            break;
                    }
                }
                else
                {
                    // For example, going from FULL_NEWS_LIST (1) to NEWS_LIST (2) fails every test
                    // above, so lastList becomes 1.
                    lastList = currentList;
                }
            }
        }

        currentList = newMode;
    }

    public static void resetPreviousMode()
    {
        lastList = PreferencesHolder.showCatsList() ? SHORT_NEWS_LIST : SOLID_LIST;
    }

    public static void resetMode() {
        currentList = PreferencesHolder.showCatsList() ? SHORT_NEWS_LIST : SOLID_LIST;
        lastList = currentList;
    }

    @Contract(pure = true)
    public static boolean newsMode()
    {
        return currentList == NEWS_LIST;
    }

    @Contract(pure = true)
    public static boolean catsListPreference()
    {
        return PreferencesHolder.showCatsList();
    }

    @Contract(pure = true)
    public static boolean shortListMode()
    {
        return currentList == SHORT_NEWS_LIST;
    }

    @Contract(pure = true)
    public static boolean fullListMode()
    {
        return currentList == FULL_NEWS_LIST;
    }

    @Contract(pure = true)
    public static boolean solidListMode()
    {
        return currentList == SOLID_LIST;
    }

    @Contract(pure = true)
    public static boolean favoriteListMode()
    {
        return currentList == FAVORITE_LIST;
    }

    @Contract(pure = true)
    public static boolean searchListMode()
    {
        return currentList == SEARCH_LIST;
    }

    @Contract(pure = true)
    public static boolean newsListMode()
    {
        // True for the solid, short and full lists; false for NEWS_LIST itself, favorites and
        // search.
        return currentList == SOLID_LIST || currentList == SHORT_NEWS_LIST || currentList == FULL_NEWS_LIST;
    }

    @Contract(pure = true)
    public static boolean mainListMode()
    {
        return currentList == SHORT_NEWS_LIST || currentList == SOLID_LIST;
    }

    @Contract(pure = true)
    public static int currentMode()
    {
        return currentList;
    }

    @Contract(pure = true)
    public static int previousMode()
    {
        return lastList;
    }
}
