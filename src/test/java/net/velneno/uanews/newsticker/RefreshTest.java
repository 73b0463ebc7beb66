/*
 * Robolectric tests of the main screen's refresh controls: pull to refresh, the button offering
 * newer news, and the scroll-to-top button. The app's requests are read back from the log lines of
 * the DownloadNewsTask tag. ShadowLog.clear runs first, so only requests made during the test are
 * counted. The stored download time sits in the default shared preferences under "timestamp", and
 * one test sets it back two hours so that newer news can arrive. pullDown fakes a drag with touch
 * events, then ends the spinner's animation through reflection.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.velneno.uanews.R;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.service.dataholder.ServiceDataHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Pull to refresh, the "new news" button and the scroll-to-top button. */
public class RefreshTest extends AppTest {
    /**
     * One hour in milliseconds; 2 * HOUR sets the stored times back two hours.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Measured against a time two hours ago, BUDGET (12 minutes old) is newer, while LVIV_TRAMS
     * (200) and FARMERS (280) are older.
     */
    private static final String BUDGET = "Парламент ухвалив нові бюджетні правила";        // 1001, 12 minutes old
    private static final String LVIV_TRAMS = "Львівська рада голосує за трамвайні маршрути"; // 1011, 200 minutes old
    private static final String FARMERS = "Аграрії очікують рекордний врожай";             // 1013, 280 minutes old

    @Test
    public void pullToRefreshAsksTheStandInForNewsSinceTheStoredTime() {
        Activity nta = passFirstRun();
        // The first run stored a positive download time, which must appear as the request's from
        // value.
        long stored = prefs().getLong("timestamp", -1);
        assertTrue(stored > 0);
        // Clearing the log keeps the first run's requests out of newsRequests.
        ShadowLog.clear();

        SwipeRefreshLayout swipe = nta.findViewById(R.id.swipeViewShort);
        pullDown(swipe);
        waitFor("the stand-in's answer", () -> !swipe.isRefreshing());

        assertEquals(1, newsRequests().size());
        // The request names publishers 1 and 3 and starts from the stored time. The message
        // argument prints the request if the check fails.
        assertTrue(newsRequests().get(0), newsRequests().get(0).contains("fidcsv=1,3,&from=" + stored + "&to="));
        // nothing is newer than what the first run stored
        assertEquals(stored, prefs().getLong("timestamp", -1));
        // With nothing new, the new-news button stays hidden.
        assertEquals(View.GONE, nta.findViewById(R.id.fab_refresh).getVisibility());
        assertTrue(screenText(nta).contains(BUDGET));
    }

    @Test
    public void newerNewsDownloadedOnAStartAreOfferedByTheNewNewsButton() {
        passFirstRun();
        // the app is started again; its last download and look at the news were two hours ago
        long twoHoursAgo = System.currentTimeMillis() - 2 * HOUR;
        // The download time, the look time and ServiceDataHolder's copy are all set back, so the
        // restart downloads from that moment but shows only news up to the look time.
        prefs().edit().putLong("timestamp", twoHoursAgo).putLong("watch_timestamp_key", twoHoursAgo).commit();
        ServiceDataHolder.setDbTimestamp(twoHoursAgo);
        ShadowLog.clear();

        Activity nta = startFromLauncher();
        FloatingActionButton newNews = nta.findViewById(R.id.fab_refresh);
        waitFor("the new news button", () -> newNews.getVisibility() == View.VISIBLE);
        assertTrue(newsRequests().toString(), newsRequests().get(0).contains("&from=" + twoHoursAgo + "&to="));
        // The stored download time moves forward once the newer news are saved.
        assertTrue(prefs().getLong("timestamp", -1) > twoHoursAgo);
        // the list still ends at the time last looked at
        assertTrue(screenText(nta).contains(LVIV_TRAMS));
        // BUDGET is newer than the look time, so it is held back until the button is tapped.
        assertFalse(screenText(nta).contains(BUDGET));

        // a tap on a row's star that lands as the newer news come in, before the rows are drawn again
        RecyclerView list = nta.findViewById(R.id.preview_by_group_list);
        // The star is captured before the update, so the tap lands on the row view drawn before
        // the newer news.
        View farmersStar = row(nta, FARMERS).findViewById(R.id.favorite);
        boolean[] tapped = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The overview had 11 items before (4 headers, 7 news), so 12 means BUDGET has
                // arrived. The flag keeps the tap to one time.
                if (!tapped[0] && list.getAdapter().getItemCount() == 12) {
                    tapped[0] = true;
                    farmersStar.performClick();
                }
            }
        });
        newNews.performClick();
        waitFor("the newer news", () -> screenText(nta).contains("Політика\n" + BUDGET));
        // The flag confirms that the star was tapped during the update itself.
        assertTrue(tapped[0]);
        idle(500);
        assertEquals(View.GONE, newNews.getVisibility());
    }

    @Test
    public void theScrollToTopButtonShowsWhenScrollingBackAndTakesTheListToItsTop() {
        Activity nta = passFirstRun();
        RecyclerView list = nta.findViewById(R.id.preview_by_group_list);
        FloatingActionButton up = nta.findViewById(R.id.fab_up);

        // Scrolling down alone keeps the up button hidden; only scrolling back by 300 pixels shows
        // it.
        list.scrollBy(0, 1500);
        idle(300);
        assertEquals(View.GONE, up.getVisibility());
        list.scrollBy(0, -300);
        idle(300);
        assertEquals(View.VISIBLE, up.getVisibility());

        up.performClick();
        idle(1000);
        // After the tap the first visible item is position 0, and the button hides again.
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(View.GONE, up.getVisibility());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The news requests the app sent to the backend, as it logs them. */
    private static List<String> newsRequests() {
        List<String> requests = new ArrayList<>();
        // Only lines containing "/byfeeds?" are news requests; other lines of that tag are
        // ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadNewsTask")) {
            if (item.msg.contains("/byfeeds?")) requests.add(item.msg);
        }
        return requests;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(SwipeRefreshLayout view) {
        // All events share one down time. The moves go from y 60 to 650 in 30-pixel steps, a
        // 600-pixel drag from y 50 that is enough to start refreshing.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 650, 0));
        // The release alone only starts the spinner.
        assertTrue(view.isRefreshing());
        // the spinner settles by an animation, which Robolectric does not run; its end starts the refresh
        try {
            Field settled = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            settled.setAccessible(true);
            ((Animation.AnimationListener) settled.get(view)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access fails the test instead of leaving the refresh
            // unstarted.
            throw new AssertionError(e);
        }
        idle(100);
    }
}
