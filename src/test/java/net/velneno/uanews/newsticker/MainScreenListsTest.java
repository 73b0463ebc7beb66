/*
 * Robolectric tests of the main screen's lists after the first run. rows scrolls a RecyclerView
 * one position at a time, so each item is bound before its text is read; it gives "# name" for a
 * category header and the title otherwise, and the tests compare that to the expected order.
 * Listeners registered on DataManager count list updates to show that paging stops after an empty
 * page. The drawer helpers open the drawer, expand a list's group and force a layout, so rows can
 * be found by name, read and clicked.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's lists after the first run (publishers 1 Київський щоденник and
 * 3 Львівський вісник, all categories): the category overview, the single stream, one category's
 * list and one publisher's list.
 */
public class MainScreenListsTest extends AppTest {

    /** The stand-in's news of publishers 1 and 3, newest first, by category. */
    private static final String N1001 = "Парламент ухвалив нові бюджетні правила";
    private static final String N1005 = "Львів відкриває новий театральний сезон";
    private static final String N1007 = "Національний музей показує рідкісні ікони";
    private static final String N1011 = "Львівська рада голосує за трамвайні маршрути";
    private static final String N1013 = "Аграрії очікують рекордний врожай";
    private static final String N1017 = "Кав'ярні Львова підвищують ціни";
    private static final String N1019 = "Волейбольна збірна повернулася із золотом";
    private static final String N1023 = "Карпатський гірськолижний курорт відкрився раніше";

    @Test
    public void overviewListsTheNewsOfThePickedPublishersUnderTheirCategories() {
        // The expected list mixes headers and titles because the overview is one RecyclerView with
        // header items between its news rows.
        Activity nta = passFirstRun();

        // Технології has no news of these publishers, so it has no section
        assertEquals(Arrays.asList("# Політика", N1001, N1011, "# Економіка", N1013, N1017,
                "# Спорт", N1019, N1023, "# Культура", N1005, N1007), rows(nta, R.id.preview_by_group_list));
    }

    @Test
    public void showMoreOpensTheWholeListOfTheCategory() {
        Activity nta = passFirstRun();

        // clickShowMore scrolls to the Економіка header and taps its show-more control.
        clickShowMore(nta, "Економіка");
        waitFor("the category's list", () -> screenText(nta).contains(N1013));

        // The category's whole list replaces the overview, and its name leads the screen text.
        assertTrue(screenText(nta).startsWith("Економіка\n"));
        // This category has just N1013 and N1017 for these publishers, the same two the overview
        // previewed.
        assertEquals(Arrays.asList(N1013, N1017), rows(nta, R.id.news_full_list));
    }

    @Test
    public void drawerOpensThePublishersListAndCountsItsUnreadNews() {
        Activity nta = passFirstRun();

        // The publishers list sits in the drawer, and its group must be expanded before any rows
        // exist.
        ExpandableListView publishers = openDrawerList(nta, R.id.navigation_channels_list);
        // The counts load asynchronously, so the test waits before comparing whole rows.
        waitFor("unread counts", () -> drawerRow(publishers, "Київський щоденник").contains("4"));
        assertEquals("Київський щоденник 4", drawerRow(publishers, "Київський щоденник"));
        assertEquals("Львівський вісник 4", drawerRow(publishers, "Львівський вісник"));

        clickDrawerRow(publishers, "Київський щоденник");
        waitFor("the publisher's list", () -> screenText(nta).contains(N1007));

        assertTrue(screenText(nta).startsWith("Київський щоденник\n"));
        // Only publisher 1's news remain, one in each category except Технології, in the same
        // order as the constants.
        assertEquals(Arrays.asList(N1001, N1007, N1013, N1019), rows(nta, R.id.news_full_list));
    }

    @Test
    public void singleStreamListsAllNewsAndAsksForTheNextPageAtItsEnd() {
        Activity nta = passFirstRun();
        AtomicInteger pages = new AtomicInteger();
        // Each update of the full news list increments pages.
        DataManager.getInstance().addOnFullNewsListUpdatedListener(99L, pages::incrementAndGet);

        // The code "solid" makes the single stream the start screen.
        chooseStartScreen(nta, "solid");
        // the first page, then the one after its last item that the list asks for at its end: empty
        waitFor("the single stream's pages", () -> pages.get() == 2);

        // All eight news of both publishers appear in one list with no headers.
        assertEquals(Arrays.asList(N1001, N1005, N1007, N1011, N1013, N1017, N1019, N1023),
                rows(nta, R.id.news_preview_by_group_list));
        idle(1000);
        // rows already scrolled to the end and back. A count still at 2 shows that no further page
        // was asked for after the empty one.
        assertEquals("no further page after scrolling to the end again", 2, pages.get());
    }

    /** Paging of a category's list asks from its last item and adds nothing twice. */
    @Test
    public void categoryListPagesFromItsLastItemWithoutRepeats() {
        Activity nta = passFirstRun();
        AtomicInteger updates = new AtomicInteger();
        DataManager.getInstance().addOnShortNewsListUpdatedListener(99L, updates::incrementAndGet);

        clickShowMore(nta, "Культура");
        // the first page, then the page after its last item (empty) that the short list asks for
        waitFor("the category's pages", () -> updates.get() == 2);
        idle(1000);

        // Exactly two updates: the first page, then the empty page requested from its last item.
        assertEquals(2, updates.get());
        assertEquals(Arrays.asList(N1005, N1007), rows(nta, R.id.news_full_list));
        List<String> held = new ArrayList<>();
        for (NewsItem item : DataHolder.getInstance().getNewsShortenedList()) held.add(item.getTitle());
        // The short list held in DataHolder must equal the shown rows, so the empty second page
        // added nothing twice.
        assertEquals(Arrays.asList(N1005, N1007), held);
    }

    /** What the settings page does for the start screen: stores the choice, then the screen gets its result. */
    private static void chooseStartScreen(Activity nta, String code) {
        // The settings screen is started for a result, and its intent is kept so the result can be
        // delivered against it.
        shadowOf(nta).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(nta).getNextStartedActivityForResult().intent;
        // commit, not apply, writes the choice before the result is delivered and read.
        PreferenceManager.getDefaultSharedPreferences(nta).edit()
                .putString(nta.getString(R.string.ticker_key), code).commit();
        // Delivering RESULT_OK is what makes the activity act on the stored choice.
        shadowOf(nta).receiveResult(settings, Activity.RESULT_OK, null);
        idle(500);
    }

    /** The rows of a list as the user scrolls through it: "# name" for a category header, else the title. */
    static List<String> rows(Activity activity, int listId) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, hence the scroll and
        // idle before each read.
        RecyclerView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.group_name);
            // A row with group_name is a header; any other row is read through its title view.
            rows.add(header != null ? "# " + header.getText() : ((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        // The list is scrolled back to the top so later taps and scroll checks start from position
        // 0.
        list.scrollToPosition(0);
        idle(100);
        return rows;
    }

    /**
     * Scrolls item by item for the same reason as rows and taps show_more in the first matching
     * header. It throws if no header matches.
     */
    private static void clickShowMore(Activity nta, String category) {
        RecyclerView list = nta.findViewById(R.id.preview_by_group_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView header = row.findViewById(R.id.group_name);
            if (header != null && category.contentEquals(header.getText())) {
                row.findViewById(R.id.show_more).performClick();
                idle(500);
                return;
            }
        }
        throw new AssertionError("no header " + category);
    }

    /** Opens the drawer and the group of the given list, as the user taps them. */
    private static ExpandableListView openDrawerList(Activity nta, int listId) {
        ((DrawerLayout) nta.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer opens with animation here, so the idle lets it settle.
        idle(500);
        ExpandableListView list = nta.findViewById(listId);
        // Group 0 is clicked only while collapsed, because clicking an expanded group would
        // collapse it.
        if (!list.isGroupExpanded(0)) {
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            idle(500);
        }
        return list;
    }

    /** The texts of the drawer row that shows the given name, space-separated. */
    private static String drawerRow(ExpandableListView list, String name) {
        // Every TextView under the row is joined with spaces and trimmed, so a name-and-count row
        // reads "Київський щоденник 4".
        View row = drawerRowView(list, name);
        StringBuilder text = new StringBuilder();
        collectTexts(row, text);
        return text.toString().trim();
    }

    private static void clickDrawerRow(ExpandableListView list, String name) {
        View row = drawerRowView(list, name);
        // The row's flat position is what performItemClick needs to report this child.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(500);
    }

    private static View drawerRowView(ExpandableListView list, String name) {
        // A measure and layout pass at the list's current size makes the child views show the
        // adapter's latest data before they are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text);
            // Returns the first child whose text matches. Rows without a text view are skipped,
            // and the helper throws if none match.
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no drawer row " + name);
    }

    private static void collectTexts(View view, StringBuilder text) {
        // Texts are appended in tree order, so a row's name comes before its count.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
