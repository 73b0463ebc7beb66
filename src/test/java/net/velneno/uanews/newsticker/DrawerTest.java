/*
 * Robolectric tests of the navigation drawer: its category and publisher lists with unread counts,
 * the header's link buttons, and the publishers counter that opens the configuration. Drawer rows
 * are read through the list adapter rather than from on-screen children, so rows that are not laid
 * out still count. The unread test reads the counts, opens an article to mark it read, goes back,
 * and expects its category and publisher counts to drop by one. The drawer opens and closes
 * without animation, and the main looper is idled long enough for the counts to load.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer with unread counts, its header links and its counters. */
public class DrawerTest extends AppTest {
    /**
     * BUDGET belongs to publisher 1 and the first category, so reading it lowers the first
     * category's count and the first publisher's count.
     */
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила"; // 1001: publisher 1, Політика

    @Test
    public void theDrawerListsThePickedCategoriesAndPublishersWithTheirUnreadNews() {
        Activity nta = passFirstRun();
        openDrawer(nta);
        // The counts load asynchronously, so the test waits for the exact string. A category with
        // no unread news is still listed, with 0.
        waitFor("the unread counts", () -> drawer(nta, R.id.navigation_cats_list).equals(
                "[Політика 2, Економіка 2, Спорт 2, Технології 0, Культура 2]"));
        // The publisher totals add up to the category totals: 2+2+2+0+2 = 8, split as 4 and 4.
        assertEquals("[Київський щоденник 4, Львівський вісник 4]", drawer(nta, R.id.navigation_channels_list));

        // a news item read counts no more
        closeDrawer(nta);
        // Opening the article is what marks it read.
        clickText(nta, BUDGET);
        // The article view is recognised by its fragment container and by the publisher name on
        // its own line, with no other category name showing.
        waitFor("the article", () -> nta.findViewById(R.id.ticker_fragment_container) != null
                && screenText(nta).contains("Київський щоденник\n") && !screenText(nta).contains("Економіка"));
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains("Політика\n" + BUDGET));
        openDrawer(nta);
        // Only Політика and Київський щоденник drop, 2 to 1 and 4 to 3, while Львівський вісник
        // stays at 4.
        waitFor("the new unread counts", () -> drawer(nta, R.id.navigation_cats_list).startsWith("[Політика 1, ")
                && drawer(nta, R.id.navigation_channels_list).equals("[Київський щоденник 3, Львівський вісник 4]"));
    }

    @Test
    public void theHeaderLinksOpenTheSiteFacebookAndAMailAndThePublishersCounterTheConfiguration() {
        Activity nta = passFirstRun();
        openDrawer(nta);
        // The header's action row starts hidden and is shown by the expand control. The idle lets
        // it finish before visibility is checked.
        assertEquals(View.GONE, nta.findViewById(R.id.header_toolbar).getVisibility());
        nta.findViewById(R.id.expand_navigation_header).performClick();
        idle(600);
        assertEquals(View.VISIBLE, nta.findViewById(R.id.action_email).getVisibility());

        nta.findViewById(R.id.action_web).performClick();
        // getNextStartedActivity consumes each recorded intent, so every click is checked against
        // its own intent in turn.
        Intent site = shadowOf(nta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://news-site.example/?lang=ru", site.getDataString());

        nta.findViewById(R.id.action_facebook).performClick();
        Intent facebook = shadowOf(nta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://uanews.example/facebook", facebook.getDataString());

        nta.findViewById(R.id.action_email).performClick();
        Intent mail = chosen(nta);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("uanews@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the publishers' counter: 2 of the 6 publishers, opens the configuration for a result
        ExpandableListView channels = nta.findViewById(R.id.navigation_channels_list);
        // The counter sits in the group header, child 0 of the publishers list; "2/6" means 2 of
        // the 6 publishers are picked.
        TextView counter = channels.getChildAt(0).findViewById(R.id.channels_counter);
        assertEquals("2/6", counter.getText().toString());
        channels.getChildAt(0).findViewById(R.id.channels_counter_container).performClick();
        ShadowActivity.IntentForResult configuration = shadowOf(nta).getNextStartedActivityForResult();
        assertEquals(NewsTickerConfigurationActivity.class.getName(), configuration.intent.getComponent().getClassName());
        // The default passed here is true, so this passes only if the drawer put false into
        // START_MODE_KEY.
        assertFalse(configuration.intent.getBooleanExtra(NewsTickerConfigurationActivity.START_MODE_KEY, true));
        // A positive request code shows the configuration was started for a result, so the
        // activity can react when it returns.
        assertTrue(configuration.requestCode > 0);
    }

    /** Opens the drawer at once: Robolectric does not run its slide. */
    private static void openDrawer(Activity nta) {
        ((DrawerLayout) nta.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The long idle gives the drawer's lists time to load their unread counts.
        idle(1000);
    }

    /**
     * Closes without animation, matching openDrawer, so the overview's rows are the ones tapped
     * next.
     */
    private static void closeDrawer(Activity nta) {
        ((DrawerLayout) nta.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        idle(1000);
    }

    /** The rows of a drawer list (name and unread count) as its adapter draws them. */
    private static String drawer(Activity nta, int listId) {
        // Only group 0 is read. Each child view is built by the adapter with no recycled view, so
        // the result does not depend on which rows are on screen; for example, the publishers list
        // yields "[Київський щоденник 4, Львівський вісник 4]".
        ExpandableListView list = nta.findViewById(listId);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            shown.add(((TextView) row.findViewById(R.id.text)).getText() + " " + ((TextView) row.findViewById(R.id.counter)).getText());
        }
        return shown.toString();
    }
}
