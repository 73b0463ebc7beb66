/*
 * Robolectric tests that drive the news ticker activity through the back key and through a
 * database that keeps refusing writes. Each test starts from passFirstRun. It then waits with
 * waitFor on screen text or the toolbar title, so the checks hold once loading on the main looper
 * settles. The first test walks from the overview to a category, an article and the search, then
 * backs out until the activity finishes. The second makes every news insert abort, starts a
 * download, and checks that confirming the resulting alert exits with status 0, opens the
 * application settings and leaves DataManager uninitialised.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.searchItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Back between the main screen's modes, and the database-error alert. */
public class BackAndAlertTest extends AppTest {
    /**
     * The trailing comments give id and category: BUDGET and LVIV_TRAMS share a category and
     * FARMERS does not, which lets the waits tell a category list from the overview.
     */
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001: Політика
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011: Політика
    private static final String FARMERS = "Аграрії очікують рекордний врожай";             // 1013: Економіка

    @Test
    public void backReturnsFromTheArticleAndTheSearchToTheCategoryThenToTheOverviewAndLeaves() {
        Activity nta = passFirstRun();
        clickText(nta, "Політика");
        // FARMERS being absent is what separates the category list from the overview, which would
        // show both titles.
        waitFor("the category", () -> screenText(nta).contains(LVIV_TRAMS) && !screenText(nta).contains(FARMERS));

        clickText(nta, LVIV_TRAMS);
        // The article is recognised by the toolbar title switching to the article's publisher.
        waitFor("the article", () -> "Львівський вісник".contentEquals(title(nta)));
        nta.onBackPressed();
        waitFor("the category again", () -> screenText(nta).contains(LVIV_TRAMS) && "Політика".contentEquals(title(nta)));

        // Expanding and then collapsing the search must hand the screen back to the same category,
        // so the title must still read the category afterwards.
        searchItem(nta).expandActionView();
        idle(300);
        searchItem(nta).collapseActionView();
        waitFor("the category after the search", () -> screenText(nta).contains(BUDGET) && "Політика".contentEquals(title(nta)));

        nta.onBackPressed();
        waitFor("the overview", () -> screenText(nta).contains(FARMERS));
        // The first back only leaves the category, so the activity must still be alive before the
        // second back finishes it.
        assertFalse(nta.isFinishing());
        nta.onBackPressed();
        assertTrue(nta.isFinishing());
    }

    @Test
    public void aDatabaseThatKeepsFailingRaisesTheAlertWhoseOkDisconnectsAndExits() {
        Activity nta = passFirstRun();
        // news newer than the stored time are to come, and the database refuses to store news
        ServiceDataHolder.setDbTimestamp(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        // The trigger aborts every INSERT into news. Together with the stored time set back two
        // hours, the app has news to store but each attempt fails.
        DatabaseAccessThreadPool.getInstance(app).getDatabase().getWritableDatabase().execSQL(
                "CREATE TRIGGER failing_disk BEFORE INSERT ON news BEGIN SELECT RAISE(ABORT, 'disk failure'); END");

        ((NewsTickerActivity) nta).downloadNews();
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The news database cannot be opened.\n\nThe app will close now. Please start it again.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // A temporary SecurityManager catches the exit. checkPermission allows everything else,
        // while checkExit records the status and throws, so the test JVM survives the app's exit
        // call.
        SecurityManager system = System.getSecurityManager();
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        // If the click returns without exiting, fail runs; otherwise the catch turns the expected
        // exit into a check that the status was 0.
        try {
            ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals(0, exitStatus[0]);
        } finally {
            // The previous manager is restored in finally, so later tests run without the
            // interceptor even when an assertion fails.
            System.setSecurityManager(system);
        }
        // Before exiting, the app started the application settings screen and left DataManager
        // uninitialised.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(nta).getNextStartedActivity().getAction());
        assertFalse(DataManager.getInstance().isInit());
    }

    /**
     * Reads the toolbar title, which shows the category name in a category list and the publisher
     * name in an article.
     */
    private static CharSequence title(Activity nta) {
        return ((Toolbar) nta.findViewById(R.id.toolbar)).getTitle();
    }
}
