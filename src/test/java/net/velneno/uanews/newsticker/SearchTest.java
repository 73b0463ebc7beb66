/*
 * Drives the main news screen through its search menu and checks which items a query shows in each
 * scope: all news, a category, a publisher and the favourites. Each test starts from passFirstRun,
 * then uses the MainScreenActions helpers to type queries, count how often a title is on screen
 * and read the subtitle. Results arrive asynchronously, so every check after a query waits on the
 * screen text. Back presses lead from a search or a list to the category overview, where a
 * category name is followed by its newest title.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.view.View;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.pickInDrawer;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static net.velneno.uanews.newsticker.MainScreenActions.search;
import static net.velneno.uanews.newsticker.MainScreenActions.searchItem;
import static net.velneno.uanews.newsticker.MainScreenActions.shownTimes;
import static net.velneno.uanews.newsticker.MainScreenActions.subtitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search from the menu, in all news, a category, a publisher and the favourites. */
public class SearchTest extends AppTest {
    /**
     * Tests match these full titles against the screen text, so they must equal the served titles
     * exactly.
     */
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001: publisher 1, Політика
    private static final String LVIV_THEATRE = "Львів відкриває новий театральний сезон";  // 1005: publisher 3, Культура
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011: publisher 3, Політика
    private static final String MUSEUM = "Національний музей показує рідкісні ікони";      // 1007: publisher 1, Культура

    @Test
    public void aWordFindsItsNewsInAllNewsAndInACategory() {
        // passFirstRun leaves the main screen after the first-run configuration with only some
        // publishers chosen, which the later absence checks rely on.
        Activity nta = passFirstRun();

        search(nta, "бюджет");
        // shownTimes must be exactly 1 rather than merely present, so a result listed twice keeps
        // the wait from ending.
        waitFor("the search result", () -> shownTimes(nta, BUDGET) == 1);
        assertEquals("Search: бюджет", subtitle(nta).toString());
        // the other news with the word belongs to a publisher that was not picked
        assertFalse(screenText(nta).contains("Електробуси заощаджують міський бюджет"));
        assertFalse(screenText(nta).contains(LVIV_THEATRE));

        // Back closes the search; the overview text shows a category name and then its newest
        // title on the next line, here Політика followed by BUDGET.
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains("Політика\n" + BUDGET));
        clickText(nta, "Політика");
        // Both Політика titles, from publishers 1 and 3, must be on screen before searching so
        // that the query runs inside this category.
        waitFor("the category's news", () -> screenText(nta).contains(LVIV_TRAMS) && screenText(nta).contains(BUDGET));

        search(nta, "Львів");
        // Inside Політика, "Львів" matches only LVIV_TRAMS; BUDGET disappearing shows the list was
        // replaced by results, and LVIV_THEATRE, which also matches but is in Культура, must not
        // appear.
        waitFor("the result in the category", () -> shownTimes(nta, LVIV_TRAMS) == 1 && !screenText(nta).contains(BUDGET));
        assertFalse(screenText(nta).contains(LVIV_THEATRE));
        assertEquals("Search: Львів", subtitle(nta).toString());
    }

    @Test
    public void aPublishersAndTheFavouritesSearchKeepToThemAndAShortWordShowsAllOfThem() {
        Activity nta = passFirstRun();

        // in a publisher: its own news only; a word of less than three letters lists them all again
        pickInDrawer(nta, R.id.navigation_channels_list, "Київський щоденник");
        // Київський щоденник holds MUSEUM and BUDGET but neither Lviv title, so the Lviv search
        // below must end empty.
        waitFor("the publisher's news", () -> screenText(nta).contains(MUSEUM) && screenText(nta).contains(BUDGET));
        search(nta, "Львів");
        // An empty result is signalled by the search_no_result view becoming visible, not only by
        // an empty list.
        waitFor("no result", () -> nta.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        assertFalse(screenText(nta).contains(LVIV_THEATRE));
        // an empty word is not searched for: the search stays open on what it shows
        search(nta, "");
        assertTrue(searchItem(nta).isActionViewExpanded());
        assertEquals(View.VISIBLE, nta.findViewById(R.id.search_no_result).getVisibility());
        ((net.velneno.uanews.gui.controls.SearchView) searchItem(nta).getActionView()).setQuery("Ль", false);
        waitFor("the publisher's news again", () -> screenText(nta).contains(MUSEUM) && screenText(nta).contains(BUDGET));
        assertEquals(View.GONE, nta.findViewById(R.id.search_no_result).getVisibility());

        // in all news: each result once, also after the list asked for its next page
        searchItem(nta).collapseActionView();
        nta.onBackPressed();
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains("Політика\n" + BUDGET));
        search(nta, "Львів");
        waitFor("both results", () -> shownTimes(nta, LVIV_THEATRE) == 1 && shownTimes(nta, LVIV_TRAMS) == 1);
        // The pause lets the list ask for its next page; the counts must still be one afterwards,
        // so the added page must not repeat results already shown.
        idle(1000);
        assertEquals(1, shownTimes(nta, LVIV_THEATRE));
        assertEquals(1, shownTimes(nta, LVIV_TRAMS));
        nta.onBackPressed();

        // in the favourites: only starred news
        waitFor("the overview", () -> screenText(nta).contains(BUDGET));
        // Starring BUDGET through its row's favourite button; the short idle lets the mark settle
        // before the favourites list is opened.
        row(nta, BUDGET).findViewById(R.id.favorite).performClick();
        idle(500);
        nta.findViewById(R.id.navigation_favorites).performClick();
        // Only BUDGET is starred, so LVIV_TRAMS being absent proves the list is the favourites and
        // not all news.
        waitFor("the favourites", () -> shownTimes(nta, BUDGET) == 1 && !screenText(nta).contains(LVIV_TRAMS));
        search(nta, "Львів");
        waitFor("no favourite about Lviv", () -> nta.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
        search(nta, "правила");
        waitFor("the starred news", () -> shownTimes(nta, BUDGET) == 1);
        // The toolbar title is still "Favourites" after two searches, so searching keeps to the
        // favourites scope.
        assertEquals("Favourites", ((androidx.appcompat.widget.Toolbar) nta.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
