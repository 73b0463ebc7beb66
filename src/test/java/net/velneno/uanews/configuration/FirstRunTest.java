/*
 * Drives the publishers and categories configuration screen as a user would. The test clicks
 * publisher rows, replays drags and swipes of category rows through the adapter's touch callbacks,
 * and presses Back. Each test then checks where the app goes next, what DataHolder holds as
 * selected, and what the next screen or the widgets get. The screen is reached from the launcher,
 * from the drawer's counter, from a widget broadcast and after a language change. The helpers at
 * the end replay gestures row by row, run the main looper and gather texts from the view tree.
 */
package net.velneno.uanews.configuration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.NewsTickerConfigurationActivity;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.CatsGeneralAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.ConfigPagerAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.ItemTouchHelperViewHolder;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.widget.NewsReaderWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The publishers / categories screen on the first start and on its other ways in. */
public class FirstRunTest extends AppTest {

    @Test
    public void firstStartSavesThePickedPublishersAndCategoriesAndOpensTheMainScreen() {
        Activity config = startFromLauncher();
        assertEquals(NewsTickerConfigurationActivity.class, config.getClass());
        // Waits for a thematic publisher and the last category, so both pages are filled before
        // the test reads them.
        waitForChoices(config, "Технічний огляд", "Культура");

        // publishers sit in the tab of their description's marker
        ViewPager tabs = config.findViewById(R.id.feeds_pager);
        ConfigPagerAdapter tabsAdapter = (ConfigPagerAdapter) tabs.getAdapter();
        List<String> tabTexts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each entry is the tab's title followed by the texts of that tab's page view, so a
            // publisher in the wrong tab changes the joined string.
            tabTexts.add(tabsAdapter.getPageTitle(i) + ": " + texts(tabsAdapter.getItem(i).getView()));
        }
        assertEquals("[National: Київський щоденник, Національний кур'єр, Regional: Львівський вісник, "
                + "Одеські портові новини, Thematic: Спортивна арена, Технічний огляд]", tabTexts.toString());

        // a publisher picked and dropped again, two kept
        clickText(config, "Національний кур'єр");
        clickText(config, "Київський щоденник");
        // The second click on Національний кур'єр unselects it again, so only the other two
        // publishers stay picked.
        clickText(config, "Національний кур'єр");
        clickText(config, "Технічний огляд");

        // Технології dragged to the top, Спорт swiped away
        RecyclerView cats = config.findViewById(R.id.recycler_cats_general);
        // The initial order is Політика, Економіка, Спорт, Технології, Культура. Dragging row 3 to
        // row 0 gives Технології, Політика, Економіка, Спорт, Культура, and swiping row 3 then
        // removes Спорт.
        drag(cats, 3, 0);
        swipe(cats, 3);
        assertEquals("Технології, Політика, Економіка, Культура", texts(cats));

        // Back is how the user confirms on a first start, and it must finish this screen and open
        // the main one.
        config.onBackPressed();
        Activity main = next(config);
        assertEquals(NewsTickerActivity.class, main.getClass());
        assertTrue(config.isFinishing());

        List<Long> feedIds = new ArrayList<>();
        for (Channel channel : DataHolder.getInstance().getSelectedFeeds()) feedIds.add(channel.getId());
        // The ids of the two kept publishers, in this order; the dropped publisher must not be
        // among them.
        assertEquals("[1, 5]", feedIds.toString());
        assertEquals("[Технології, Політика, Економіка, Культура]", catNames(DataHolder.getInstance().getSelectedCats()));

        waitFor("news of Технічний огляд", () -> screenText(main).contains("Київський стартап представив сонячну батарею"));
        String shown = screenText(main);
        // The dragged category must keep its new place on the main screen as well.
        assertTrue(shown, shown.indexOf("Технології") < shown.indexOf("Політика"));
        // screenText ends every text with a newline, so "Спорт\n" matches a view whose text ends
        // with the removed category name. The headline checked here must not show either.
        assertFalse(shown, shown.contains("Спорт\n") || shown.contains("Залізниця запустила застосунок для квитків"));
    }

    @Test
    public void aCategoryDraggedDownToTheLastActiveSlotStaysActive() {
        Activity config = startFromLauncher();
        waitForChoices(config, "Київський щоденник", "Культура");

        RecyclerView cats = config.findViewById(R.id.recycler_cats_general);
        // Moving row 0 down four steps puts Політика in the last slot, and it must stay in the
        // list.
        drag(cats, 0, 4);
        assertEquals("Економіка, Спорт, Технології, Культура, Політика", texts(cats));
    }

    @Test
    public void leavingWithoutAPublisherOrACategoryWarnsAndStays() {
        Activity config = startFromLauncher();
        waitForChoices(config, "Київський щоденник", "Культура");

        // With no publisher picked, Back must show the warning instead of leaving.
        config.onBackPressed();
        assertStaysWithAlert(config, "No publisher is selected.");

        clickText(config, "Київський щоденник");
        RecyclerView cats = config.findViewById(R.id.recycler_cats_general);
        // Swiping row 0 five times removes all five categories, since the rows below move up after
        // each swipe.
        for (int i = 0; i < 5; i++) swipe(cats, 0);
        assertEquals("", texts(cats));

        config.onBackPressed();
        assertStaysWithAlert(config, "No category is selected.");
    }

    @Test
    public void drawerCounterOpensTheCategoriesForAResultAndTheMainScreenFollows() {
        Activity main = passFirstRun();
        ExpandableListView drawerCats = main.findViewById(R.id.navigation_cats_list);
        waitFor("the drawer's categories", () -> drawerCats.getChildCount() > 0);
        TextView counter = drawerCats.getChildAt(0).findViewById(R.id.channels_counter);
        // With all categories active after passFirstRun, the first group's counter reads five of
        // five.
        assertEquals("5/5", counter.getText().toString());
        drawerCats.getChildAt(0).findViewById(R.id.channels_counter_container).performClick();

        // The request is peeked before next() takes the intent, because the request code is needed
        // to return the result later.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        Activity config = next(main);
        waitForChoices(config, "Київський щоденник", "Культура");
        // Opened from the counter, the screen starts on its second page, the categories one.
        assertEquals(1, ((ViewPager) config.findViewById(R.id.wizard_pager)).getCurrentItem());

        swipe(config.findViewById(R.id.recycler_cats_general), 0);
        // Back must only set RESULT_OK and finish, with no new main screen started.
        config.onBackPressed();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertNull(shadowOf(config).getNextStartedActivity());

        // Hands the configuration screen's result back to the main screen, as the system would.
        shadowOf(main).receiveResult(request.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        waitFor("the main screen without Політика", () -> !screenText(main).contains("Політика")
                && ((TextView) drawerCats.getChildAt(0).findViewById(R.id.channels_counter)).getText().toString().equals("4/5"));
        assertEquals("[Економіка, Спорт, Технології, Культура]", catNames(DataHolder.getInstance().getSelectedCats()));
    }

    @Test
    public void widgetOpensTheScreenAndLeavingUpdatesTheWidgetsOnly() {
        passFirstRun();
        // The widget's configuration action is sent as a broadcast, and the widget must start the
        // screen itself.
        app.sendBroadcast(new Intent(app, NewsReaderWidget.class).setAction(NewsReaderWidget.TICKER_CONFIGURATION_ACTION));
        waitFor("the widget to open the screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsReaderWidget.TICKER_CONFIGURATION_ACTION, opened.getAction());
        // The screen is built from the intent the widget started, so it sees the widget's action.
        Activity config = Robolectric.buildActivity(NewsTickerConfigurationActivity.class, opened).setup().get();
        waitForChoices(config, "Київський щоденник", "Культура");

        swipe(config.findViewById(R.id.recycler_cats_general), 0);
        // Clears earlier broadcasts so that only those sent on leaving are checked below.
        shadowOf(app).clearBroadcastIntents();
        config.onBackPressed();
        assertTrue(config.isFinishing());
        // Coming from the widget, leaving must not open the main screen.
        assertNull(shadowOf(config).getNextStartedActivity());
        assertEquals("[Економіка, Спорт, Технології, Культура]", catNames(DataHolder.getInstance().getSelectedCats()));
        boolean widgetsUpdated = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Any one update broadcast addressed to NewsReaderWidget is enough, so the flags are
            // OR-ed over all sent intents.
            widgetsUpdated |= "android.appwidget.action.APPWIDGET_UPDATE".equals(sent.getAction())
                    && sent.getComponent().getClassName().equals(NewsReaderWidget.class.getName());
        }
        assertTrue(widgetsUpdated);
    }

    /** Closed by the system before the user leaves it, the screen no longer follows the download it started. */
    @Test
    public void screenFromTheWidgetClosedUnconfirmedLeavesTheDownloadAlone() {
        passFirstRun();
        app.sendBroadcast(new Intent(app, NewsReaderWidget.class).setAction(NewsReaderWidget.TICKER_CONFIGURATION_ACTION));
        waitFor("the widget to open the screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<NewsTickerConfigurationActivity> config =
                Robolectric.buildActivity(NewsTickerConfigurationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewPager pages = config.get().findViewById(R.id.wizard_pager);
        // Moves to the categories page so that a late response, if it reached the destroyed
        // screen, could change the page.
        pages.setCurrentItem(1);

        config.pause().stop().destroy();
        // waitFor is used as a five-second timer here: the condition turns true only once the time
        // is up, while the looper keeps delivering the service's replies.
        long end = System.currentTimeMillis() + 5000;
        waitFor("the publishers' and categories' download", () -> System.currentTimeMillis() > end);
        // The page index still being 1 shows that no reply acted on the closed screen.
        assertEquals("the closed screen's pages are left alone", 1, pages.getCurrentItem());
    }

    @Test
    public void languageChangeReopensTheScreenWithTheNewLanguagesChoices() {
        Activity main = passFirstRun();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // commit() writes the preference at once, before the result makes the main screen read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_key", "en").commit();
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);

        Activity config = next(main);
        assertEquals(NewsTickerConfigurationActivity.class, config.getClass());
        // A language change replaces the main screen with the configuration screen.
        assertTrue(main.isFinishing());
        waitForChoices(config, "Kyiv Daily", "Culture");
        // The old language's publishers must be gone, not just joined by the new ones.
        assertFalse(screenText(config).contains("Київський щоденник"));

        clickText(config, "Kyiv Daily");
        config.onBackPressed();
        Activity newMain = next(config);
        assertEquals(NewsTickerActivity.class, newMain.getClass());
        // The new main screen must show news fetched for the new language.
        waitFor("English news", () -> screenText(newMain).contains("Parliament approves new budget rules"));
    }

    @Test
    public void helpOverlayShowsThePagesHintAndATapHidesIt() {
        Activity config = startFromLauncher();
        waitForChoices(config, "Київський щоденник", "Культура");

        shadowOf(config).clickMenuItem(R.id.action_help);
        assertEquals(View.VISIBLE, config.findViewById(R.id.config_help).getVisibility());
        // On the first page the overlay shows the publishers hint.
        assertTrue(screenText(config).contains(config.getString(R.string.config_help_feeds)));
        config.findViewById(R.id.config_feeds_help_frame).performClick();
        assertEquals(View.GONE, config.findViewById(R.id.config_help).getVisibility());

        ((ViewPager) config.findViewById(R.id.wizard_pager)).setCurrentItem(1);
        shadowOf(config).clickMenuItem(R.id.action_help);
        assertTrue(screenText(config).contains(config.getString(R.string.config_help_cats)));
        // On the second page the overlay shows the categories hint in place of the publishers one.
        assertFalse(screenText(config).contains(config.getString(R.string.config_help_feeds)));
        config.findViewById(R.id.config_cats_help_frame).performClick();
        assertEquals(View.GONE, config.findViewById(R.id.config_help).getVisibility());
    }

    @Test
    public void suggestASourceWritesAnEmail() {
        Activity config = startFromLauncher();
        waitForChoices(config, "Київський щоденник", "Культура");

        // The suggestion must open a chooser that offers a mail to send.
        config.findViewById(R.id.suggest_action).performClick();
        Intent mail = chosen(config);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("uanews@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("New news source", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void waitForChoices(Activity config, String publisher, String category) {
        // Both texts are polled because publishers and categories may arrive at different times.
        waitFor("the stand-in's publishers and categories",
                () -> screenText(config).contains(publisher) && screenText(config).contains(category));
    }

    /** A drag by the handle, row by row, as ItemTouchHelper reports it, then the drop. */
    private static void drag(RecyclerView list, int from, int to) {
        // The holder is taken before any move, because the drop is reported to the row that
        // started at from.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        // Moves one row per step, for example from 3 to 0 as 3→2, 2→1, 1→0, just as
        // ItemTouchHelper reports a drag. A direct jump would skip the adapter's handling of the
        // rows in between.
        for (int i = from; i != to; i += from < to ? 1 : -1) {
            ((CatsGeneralAdapter) list.getAdapter()).onItemMove(i, from < to ? i + 1 : i - 1);
        }
        ((ItemTouchHelperViewHolder) dragged).onItemClear();
        // Lets the adapter's posted work and animations run before the list is read.
        idle(400);
    }

    /** A swipe of a row, as ItemTouchHelper reports it. */
    private static void swipe(RecyclerView list, int position) {
        ((CatsGeneralAdapter) list.getAdapter()).onItemDismiss(position);
        // The wait lets the removal settle, so a following swipe at the same position finds the
        // next row.
        idle(400);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, so delayed messages within that span run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static void assertStaysWithAlert(Activity config, String message) {
        // Gives the dialog time to show before it is looked up.
        idle(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The dialog text is the given warning, a blank line and the screen's shared note.
        assertEquals(message + "\n\n" + config.getString(R.string.ac_empty_feeds_note),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(config.isFinishing());
        // Staying means the screen neither finishes nor starts another screen.
        assertNull(shadowOf(config).getNextStartedActivity());
        // Closes the warning as the user would before the test continues.
        alert.dismiss();
    }

    private static String catNames(List<Category> cats) {
        List<String> names = new ArrayList<>();
        for (Category cat : cats) names.add(cat.getName());
        return names.toString();
    }

    /** The texts shown inside a view, comma-separated. */
    private static String texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        // Joined with ", " so that lists compare as one string, and an empty view gives "".
        return String.join(", ", found);
    }

    private static void collect(View view, List<String> found) {
        // Unlike screenText, this does not check visibility, so texts under hidden views are
        // listed too. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in order, so the result follows the view tree's order, row by
            // row.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
