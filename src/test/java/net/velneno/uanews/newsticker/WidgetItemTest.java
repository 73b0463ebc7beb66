/*
 * Simulates a tap on a news row of the home-screen widget and checks that the app opens that item
 * and then its category. It sends the widget's list-click broadcast with the extras a row fills
 * in, takes the activity the widget starts, and builds that activity from the same intent. The
 * viewer must show the item's publisher in the toolbar, and back must lead to the Політика list.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.widget.NewsReaderWidget;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A news item tapped in the widget opens in the main screen. */
public class WidgetItemTest extends AppTest {
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001: publisher 1, Політика
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011: publisher 3, Політика

    @Test
    public void aWidgetItemOpensInTheViewerAndBackLeadsToItsCategory() {
        passFirstRun();
        // firstDate becomes the date of the first preview item in category 1 (Політика); it stays
        // null if no such category preview exists, and the loop keeps the last match.
        String firstDate = null;
        for (PreviewByCategoryItem preview : DataHolder.getInstance().getCatsNewsList()) {
            if (preview.category.getId() == 1L) firstDate = preview.news.get(0).getPdate();
        }

        // the widget's Політика list, its row of 1011 tapped (the row's fill-in extras)
        app.sendBroadcast(new Intent(app, NewsReaderWidget.class).setAction(NewsReaderWidget.LIST_ITEM_CLICK_ACTION)
                .putExtra(NewsReaderWidget.LIST_ITEM_CLICK_START_DATE, firstDate)
                .putExtra(NewsReaderWidget.LIST_ITEM_CLICK_CATEGORY_ID, 1L)
                .putExtra(NewsReaderWidget.LIST_ITEM_CLICK_ITEM_ID, 1011L)
                .putExtra(NewsReaderWidget.LIST_ITEM_CLICK_URL, "https://lviv-herald.example/news/1011"));
        // The broadcast is handled asynchronously, so the test waits until the widget has started
        // an activity; peek leaves the intent queued and the following get removes it.
        waitFor("the widget to open the app", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsTickerActivity.class.getName(), opened.getComponent().getClassName());

        // Building the activity from the widget's intent makes it read the clicked item's extras
        // as it would when started by the widget.
        Activity nta = Robolectric.buildActivity(NewsTickerActivity.class, opened).setup().get();
        // newsMode reports the viewer mode; the toolbar then shows the name of item 1011's
        // publisher.
        waitFor("the item in the viewer", () -> ModeHelper.newsMode()
                && "Львівський вісник".contentEquals(((Toolbar) nta.findViewById(R.id.toolbar)).getTitle()));
        assertTrue(screenText(nta).contains("Browser"));

        nta.onBackPressed();
        // Back leads to the widget row's category rather than to the overview: both Політика
        // titles are listed and the toolbar carries the category name.
        waitFor("the widget's category", () -> screenText(nta).contains(LVIV_TRAMS) && screenText(nta).contains(BUDGET));
        assertEquals("Політика", ((Toolbar) nta.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
