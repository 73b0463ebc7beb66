/*
 * Drives the main screen from passFirstRun into the article pager and checks both what the screen
 * shows and what the database holds. stored, storedContent and favouriteIds query the app's
 * NewsDatabaseHelper directly rather than through the UI. currentWebView, currentHtml and
 * articleHtml pick the article page out of the pager's WebViews by the HTML last loaded into each.
 * Robolectric shadows take the place of rendering: icons are compared by the resource they were
 * created from, and page text by the data passed to loadDataWithBaseURL.
 */
package net.velneno.uanews.newsticker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.adapters.NewsPagerAdapter;
import net.velneno.uanews.host.AppTest;
import net.velneno.uanews.service.pools.database.DatabaseAccessThreadPool;
import net.velneno.uanews.service.pools.database.NewsDatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static net.velneno.uanews.newsticker.MainScreenActions.idle;
import static net.velneno.uanews.newsticker.MainScreenActions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading an article tapped in the category overview (its full text from the
 * backend or the database, marked read, its toolbar and quick panel) and the favourite star on
 * the rows and in the article.
 */
public class ArticleTest extends AppTest {

    private static final String TITLE = "Парламент ухвалив нові бюджетні правила";
    private static final String FULL_TEXT = "Закон зобов'язує міністерства оприлюднювати кожну зміну бюджету протягом тижня.";
    /**
     * The id of the TITLE news in publisher 1; stored and favouriteIds match on it.
     */
    private static final long NEWS_ID = 1001L;

    @Test
    public void tappedNewsOpensWithItsFullTextAndIsMarkedRead() {
        Activity nta = passFirstRun();

        clickText(nta, TITLE);
        // waitFor is needed because the full text arrives asynchronously, from the backend or the
        // database.
        waitFor("the article's full text", () -> articleHtml(nta).contains(FULL_TEXT));

        // The screen text begins with the publisher's name as the first line.
        assertTrue(screenText(nta).startsWith("Київський щоденник\n"));
        waitFor("the read mark in the database", () -> stored(NEWS_ID).isVisited());
    }

    @Test
    public void starOnARowAddsTheNewsToFavouritesAndTakesItOut() {
        Activity nta = passFirstRun();
        // star is clicked only once; each later check looks the row up again, so it reads whatever
        // view the list shows at that moment.
        ImageView star = row(nta, TITLE).findViewById(R.id.favorite);

        star.performClick();
        waitFor("the favourite in the database", () -> favouriteIds().contains(NEWS_ID));
        assertEquals(android.R.drawable.btn_star_big_on, iconOf(row(nta, TITLE).findViewById(R.id.favorite)));

        row(nta, TITLE).findViewById(R.id.favorite).performClick();
        waitFor("the favourite gone from the database", () -> !favouriteIds().contains(NEWS_ID));
        assertEquals(android.R.drawable.btn_star_big_off, iconOf(row(nta, TITLE).findViewById(R.id.favorite)));
    }

    /** The article's star toggles both ways, and the overview shows the state on going back. */
    @Test
    public void starInTheArticleTogglesTheFavouriteAndTheListFollows() {
        Activity nta = passFirstRun();
        clickText(nta, TITLE);
        waitFor("the article", () -> articleHtml(nta).contains(FULL_TEXT));
        ImageView star = nta.findViewById(R.id.news_favorites);

        // Three clicks go on, off and on again, so the overview must show the on state after going
        // back.
        star.performClick();
        waitFor("the favourite in the database", () -> favouriteIds().contains(NEWS_ID));
        assertEquals(android.R.drawable.btn_star_big_on, iconOf(star));
        star.performClick();
        waitFor("the favourite gone from the database", () -> !favouriteIds().contains(NEWS_ID));
        assertEquals(android.R.drawable.btn_star_big_off, iconOf(star));
        star.performClick();
        waitFor("the favourite in the database again", () -> favouriteIds().contains(NEWS_ID));

        nta.onBackPressed();
        idle(500);
        assertEquals(android.R.drawable.btn_star_big_on, iconOf(row(nta, TITLE).findViewById(R.id.favorite)));
    }

    /**
     * A read row is drawn in the secondary colour; the article downloaded once is kept in the
     * database and comes from there the next time.
     */
    @Test
    public void readNewsIsShownReadAndItsTextComesFromTheDatabaseNextTime() {
        Activity nta = passFirstRun();
        // A row never opened serves as the reference colour for unread titles.
        TextView unread = row(nta, "Аграрії очікують рекордний врожай").findViewById(R.id.title);
        int unreadColour = unread.getCurrentTextColor();
        clickText(nta, TITLE);
        waitFor("the article", () -> articleHtml(nta).contains(FULL_TEXT));
        // Both flags are checked, because isCached alone does not show that the stored content is
        // this article's text.
        waitFor("the text kept in the database", () -> {
            NewsItem item = stored(NEWS_ID);
            return item.isCached() && storedContent(item).contains(FULL_TEXT);
        });

        nta.onBackPressed();
        idle(500);
        // Leaving the article must unregister its pages from DataManager's static listener list; a
        // leftover count here means listeners outlive their pages.
        assertEquals("the left article's pages no longer wait for content", 0, contentListeners());
        TextView read = row(nta, TITLE).findViewById(R.id.title);
        assertNotEquals(unreadColour, read.getCurrentTextColor());
        assertEquals(unreadColour, ((TextView) row(nta, "Аграрії очікують рекордний врожай").findViewById(R.id.title)).getCurrentTextColor());

        AtomicReference<String> fromDatabase = new AtomicReference<>();
        // This listener is registered before the second tap so that it catches the database fetch.
        // It fires for any id, which is why only NEWS_ID is recorded.
        DataManager.getInstance().addOnNewsContentFetchedListener(99L, (id, content) -> {
            if (id == NEWS_ID) fromDatabase.set(content);
        });
        clickText(nta, TITLE);
        waitFor("the text from the database", () -> fromDatabase.get() != null);
        waitFor("the article again", () -> articleHtml(nta).contains(FULL_TEXT));
        assertTrue(fromDatabase.get().contains(FULL_TEXT));
    }

    /** The article's toolbar: browser, full-screen image, and the quick panel's alignment, text size and theme. */
    @Test
    public void articleOpensInTheBrowserShowsItsImageAndTakesTheQuickSettings() {
        Activity nta = passFirstRun();
        clickText(nta, TITLE);
        waitFor("the article", () -> articleHtml(nta).contains(FULL_TEXT));

        nta.findViewById(R.id.news_web).performClick();
        Intent browser = shadowOf(nta).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://kyiv-daily.example/news/1001", browser.getDataString());

        WebView page = currentWebView(nta);
        // Robolectric makes the long click report an image hit, so the page's listener opens the
        // image preview.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://kyiv-daily.example/img/1.png"));
        shadowOf(page).getOnLongClickListener().onLongClick(page);
        idle(500);
        assertEquals(View.VISIBLE, nta.findViewById(R.id.imagePreviewContainer).getVisibility());
        nta.onBackPressed();
        idle(500);
        assertEquals(View.GONE, nta.findViewById(R.id.imagePreviewContainer).getVisibility());
        assertTrue("Back closes only the image", articleHtml(nta).contains(FULL_TEXT));

        nta.findViewById(R.id.news_settings).performClick();
        assertEquals(View.VISIBLE, nta.findViewById(R.id.fast_settings).getVisibility());
        SeekBar slider = nta.findViewById(R.id.slider);
        // the user moves the slider to 14 + 8, step by step
        while (slider.getProgress() < 8) slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        nta.findViewById(R.id.fast_settings_adjustment_left).performClick();
        waitFor("the article in the new layout", () -> currentHtml(nta).contains("text-align: left")
                && currentHtml(nta).contains(".nnmfag-body {font-size: 22px"));
        assertEquals("left", prefs().getString(nta.getString(R.string.adjustment_key), null));
        assertEquals(22f, prefs().getFloat(nta.getString(R.string.web_normal_text_size_key), 0f), 0f);

        Activity[] created = {null};
        // The callback is registered before the theme tap, because choosing dark recreates the
        // activity and only onActivityCreated hands over the new instance.
        app.registerActivityLifecycleCallbacks(new CreatedActivity(created));
        nta.findViewById(R.id.news_settings).performClick();
        nta.findViewById(R.id.fast_theme_dk).performClick();
        waitFor("the screen in the dark theme", () -> created[0] != null);
        Activity dark = created[0];
        // The theme is stored as the style's resource id, not as a name.
        assertEquals(R.style.CustomAppThemeDark, prefs().getInt(nta.getString(R.string.theme_key), 0));
        waitFor("the same article again", () -> articleHtml(dark).contains(FULL_TEXT));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** How many article pages wait for content fetched from the database. */
    private static int contentListeners() {
        // This reads the static list's size by reflection, so nothing in the app needs to expose
        // it.
        return ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getStaticField(DataManager.class, "onNewsContentFetchedListeners"), "size");
    }

    private NewsDatabaseHelper database() {
        return DatabaseAccessThreadPool.getInstance(app).getDatabase();
    }

    /** The news item as the app's database query for its publisher returns it. */
    private NewsItem stored(long newsId) {
        // Long.MAX_VALUE as the time bound keeps every stored item of publisher 1 in the result,
        // whatever its date.
        for (NewsItem item : database().fetchNewsByFeed(1L, String.valueOf(Long.MAX_VALUE), -1)) {
            if (item.getNewsId() == newsId) return item;
        }
        throw new AssertionError("news " + newsId + " not stored");
    }

    private String storedContent(NewsItem item) {
        NewsItem full = database().fetchNewsByIndex(item.getUrl(), item.getPdate(), item.getFeedId());
        // An item with no content yet gives "", so contains() checks fail instead of throwing.
        return full.getContent() == null ? "" : full.getContent();
    }

    private List<Long> favouriteIds() {
        List<Long> ids = new ArrayList<>();
        for (NewsItem item : database().fetchFavoriteNews(-1, String.valueOf(Long.MAX_VALUE))) ids.add(item.getNewsId());
        return ids;
    }

    private static int iconOf(ImageView view) {
        // The drawable's source resource id is compared, because drawable instances differ on each
        // bind.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The page the article pager shows. */
    private static WebView currentWebView(Activity activity) {
        // The pager keeps pages beside the current one, so the current page is found by its
        // "<h1>title</h1>" markup, e.g. "<h1>Парламент ухвалив нові бюджетні правила</h1>".
        ViewPager pager = activity.findViewById(R.id.news_pager);
        String title = "<h1>" + ((NewsPagerAdapter) pager.getAdapter())
                .getItemData(pager.getCurrentItem()).getTitle() + "</h1>";
        for (WebView view : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
            if (data != null && data.data.contains(title)) return view;
        }
        throw new AssertionError("no page shows " + title);
    }

    private static String currentHtml(Activity activity) {
        return shadowOf(currentWebView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** The HTML of the article on screen, or "" while none is shown. */
    private static String articleHtml(Activity activity) {
        try {
            return currentHtml(activity);
        } catch (AssertionError | NullPointerException e) {
            return "";
        }
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        // The search is depth-first over the whole view tree, adding to found in tree order.
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static class CreatedActivity implements Application.ActivityLifecycleCallbacks {
        private final Activity[] created;

        CreatedActivity(Activity[] created) {
            this.created = created;
        }

        /**
         * Only creation is recorded; each new activity overwrites the one before it in the shared
         * array.
         */
        @Override public void onActivityCreated(Activity activity, Bundle state) { created[0] = activity; }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
