package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.controls.SearchView;
import net.velneno.uanews.host.AppTest;

import java.time.Duration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on the main screen: search from the menu, tap in a news row, pick in the drawer. */
final class MainScreenActions {

    private MainScreenActions() {
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MenuItem searchItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /** Opens the search action, types the word and presses the keyboard's search key. */
    static void search(Activity activity, String word) {
        MenuItem item = searchItem(activity);
        if (!item.isActionViewExpanded()) item.expandActionView();
        idle(300);
        ((SearchView) item.getActionView()).setQuery(word, true);
        idle(300);
    }

    static CharSequence subtitle(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
    }

    /** The list row (RecyclerView item) that shows the given news title. */
    static View row(Activity activity, String title) {
        View view = AppTest.textView(activity, title);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** How many times the text is shown. */
    static int shownTimes(Activity activity, String text) {
        int times = 0;
        for (String line : AppTest.screenText(activity).split("\n")) {
            if (line.equals(text)) times++;
        }
        return times;
    }

    /** Taps the category or publisher of that name in the drawer's list, its group opened first. */
    static void pickInDrawer(Activity activity, int listId, String name) {
        ExpandableListView list = activity.findViewById(listId);
        list.expandGroup(0);
        idle(300);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.text);
            if (text != null && name.contentEquals(text.getText()) && child.findViewById(R.id.counter) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                idle(500);
                return;
            }
        }
        fail("the drawer shows no " + name);
    }
}
