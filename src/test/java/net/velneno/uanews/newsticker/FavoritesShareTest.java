/*
 * Robolectric tests of favourites and sharing. The first test stars one news item in a publisher's
 * list and one in the overview, then opens the favourites from the drawer. It removes one of them
 * and reopens the list, checking that the removal was stored. The second test taps a row's share
 * button and unpacks the chooser to check the send intent's subject and text.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.content.Intent;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;

import org.junit.Test;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.pickInDrawer;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static net.velneno.uanews.newsticker.MainScreenActions.shownTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The favourites list from the drawer, and sharing a news item. */
public class FavoritesShareTest extends AppTest {
    /**
     * LVIV_THEATRE has the same publisher as LVIV_TRAMS but is never starred, so its absence tells
     * the favourites list from the publisher's list.
     */
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001, publisher 1
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011, publisher 3
    private static final String LVIV_THEATRE = "Львів відкриває новий театральний сезон";  // 1005, publisher 3

    @Test
    public void theFavouritesListShowsTheStarredNewsOnlyAndForgetsAnUnstarredOne() {
        Activity nta = passFirstRun();

        // one star in a publisher's list, one in the overview
        pickInDrawer(nta, R.id.navigation_channels_list, "Львівський вісник");
        waitFor("the publisher's news", () -> screenText(nta).contains(LVIV_TRAMS) && screenText(nta).contains(LVIV_THEATRE));
        // row walks up to the RecyclerView item, so the star of that title's row is the one
        // clicked.
        row(nta, LVIV_TRAMS).findViewById(R.id.favorite).performClick();
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains("Політика\n" + BUDGET));
        row(nta, BUDGET).findViewById(R.id.favorite).performClick();
        // Lets the second star be handled before the favourites list is opened.
        idle(500);

        nta.findViewById(R.id.navigation_favorites).performClick();
        waitFor("the favourites", () -> screenText(nta).contains(BUDGET) && screenText(nta).contains(LVIV_TRAMS)
                && !screenText(nta).contains(LVIV_THEATRE));
        assertEquals("Favourites", ((androidx.appcompat.widget.Toolbar) nta.findViewById(R.id.toolbar)).getTitle().toString());

        // The delete button in a favourites row unstars the item, which must vanish at once.
        row(nta, LVIV_TRAMS).findViewById(R.id.delete).performClick();
        idle(500);
        assertFalse(screenText(nta).contains(LVIV_TRAMS));

        // shown again from what is stored
        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains("Політика\n" + BUDGET));
        nta.findViewById(R.id.navigation_favorites).performClick();
        // shownTimes counts exact lines, so a count of 1 rules out BUDGET being listed twice after
        // reopening. No Економіка shows this is not the overview.
        waitFor("the stored favourites", () -> shownTimes(nta, BUDGET) == 1 && !screenText(nta).contains(LVIV_TRAMS)
                && !screenText(nta).contains("Економіка"));
    }

    @Test
    public void sharingANewsItemOffersItsTitleAndLink() {
        Activity nta = passFirstRun();

        row(nta, BUDGET).findViewById(R.id.share).performClick();

        Intent chooser = shadowOf(nta).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real send intent in EXTRA_INTENT. Its text joins the title and
        // the article link with a newline.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(BUDGET, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(BUDGET + "\nhttps://kyiv-daily.example/news/1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
