/*
 * Drives the full news list in FullListFragment for either one category or one feed, chosen by the
 * static mode together with categoryId or feedId. showFragmentInCatMode and showFragmentInFeedMode
 * record the target, seed the fragment from DataHolder, set the title, start a DataManager fetch
 * from the watch timestamp and show the fragment. reInitData and onPageScroll repeat the fetch for
 * the stored target. Paging works the same way as the favorites list: getNextPage is set on each
 * page fetch and cleared by the listener registered in setupFragment. setupFragment must run
 * before any show or scroll call.
 */
package net.velneno.uanews.gui.activities.newsticker.wrappers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.fragments.FullListFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

import org.jetbrains.annotations.Contract;

public class NewsTickerWrapper {

    /**
     * Values of mode. The initial -1 matches neither, so the switches in updateTitle, reInitData
     * and onPageScroll match no case until one is chosen.
     */
    public static final int NEWS_BY_CATEGORY = 0;
    public static final int NEWS_BY_FEED = 1;

    // full list is limited to 500 items
    private static final int FULL_LIST_ITEM_COUNT = 500;
    // items per page
    private static final int LIMIT_COUNT = 30;
    private static final long SHORTENED_TICKER_ID = 47874;

    private final NewsTickerActivity mainActivity;
    private FullListFragment fragment;
    /**
     * Static, so every instance shares this mode and it outlives activity recreation while the
     * process lives. categoryId and feedId are per instance and start again at -1 with a new
     * wrapper.
     */
    private static int mode = -1;
    private long categoryId = -1;
    private long feedId = -1;
    private String locale;
    private String defaultLocale;
    private boolean getNextPage = false;
    /**
     * One-shot flag set by onNewsItemClick and cleared by the next show.
     */
    private boolean rightToLeftAnimation = false;

    public NewsTickerWrapper(NewsTickerActivity activity) {
        this.mainActivity = activity;
    }

    private void show() {
        if (fragment != null){
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            // Consumes the one-shot flag, so only the transition right after a news item click
            // runs with the swapped animation pair.
            if (rightToLeftAnimation) {
                transaction.setCustomAnimations(R.anim.flipper_in_left,
                        R.anim.flipper_out_right,
                        R.anim.flipper_in_right,
                        R.anim.flipper_out_left);
                rightToLeftAnimation = false;
            } else {
                transaction.setCustomAnimations(R.anim.flipper_in_right,
                        R.anim.flipper_out_left,
                        R.anim.flipper_in_left,
                        R.anim.flipper_out_right);
            }
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.replace(R.id.ticker_fragment_container, fragment);
            }
            transaction.commitAllowingStateLoss();
            update();
        }

        mainActivity.enableFabBehavior(true);
        mainActivity.setScrollingEnabled(false);
        mainActivity.showAds();
        // The refresh button is visible only while the watch timestamp differs from the database
        // timestamp.
        mainActivity.showRefreshFab(DataHolder.getInstance().isWatchTimestampNotEqualsDbTimestamp());
    }

    private void updateTitle() {
        switch (mode) {
            case NEWS_BY_CATEGORY: {
                Category category = DataHolder.getInstance().getCategory(categoryId);
                // If DataHolder has no category or channel for the stored id, the current title is
                // left as it was.
                if (category != null)
                mainActivity.setActionBarTitle(category.getName(), "");
                break;
            }
            case NEWS_BY_FEED: {
                Channel channel =
                        DataHolder.getInstance().getChannel(feedId);
                if (channel != null)
                mainActivity.setActionBarTitle(channel.getName(), "");
                break;
            }
        }
    }
    public void setupFragment(Bundle savedInstanceState){
        if (defaultLocale == null)
            defaultLocale = mainActivity.getString(R.string.default_lang_value);
        if (locale == null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            locale = preferences.getString(
                    mainActivity.getString(R.string.language_key),
                    defaultLocale);
        }
        if (savedInstanceState != null)
            fragment = (FullListFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, FullListFragment.class.getName());

        if (fragment == null){
            fragment = new FullListFragment();
        }

        fragment.initCallbacks();

        // Registered under SHORTENED_TICKER_ID. When DataManager reports the list updated, the
        // pending flag clears and the next scroll may request another page.
        DataManager.getInstance().addOnShortNewsListUpdatedListener(
                SHORTENED_TICKER_ID,() -> {
                    getNextPage = false;
                }
        );

    }

    public void setShowImages(boolean showImages){
        if (fragment != null)
            fragment.setShowImages(showImages);
    }

    public void update() {
        if (fragment != null){
            fragment.update();
        }
    }

    public void saveInstanceState(Bundle outState){
        if (fragment != null && fragment.isAdded())
            mainActivity.getSupportFragmentManager().putFragment(outState, FullListFragment.class.getName(), fragment);
    }

    public void refresh(boolean refreshing) {
        if (fragment != null)
            fragment.refresh(refreshing);
    }

    public void scrollToTop(){
        fragment.scrollToBeginning();
    }

    public void showFragmentInFeedMode (Long channelId){
        // The target is recorded first so that updateTitle and later paging see it. The fragment
        // is then seeded with the current list, shown, and the feed fetch starts from the watch
        // timestamp.
        mode = NEWS_BY_FEED;
        this.feedId = channelId;
        mainActivity.updateMode(ModeHelper.FULL_NEWS_LIST);
        fragment.initData(DataHolder.getInstance().getNewsShortenedList());
        mainActivity.updateToolbar();
        mainActivity.setDrawerEnabled(false);
        updateTitle();
        getNextPage = true;
        show();
        DataManager.getInstance().doNewsFetchByFeed(
                DataHolder.getInstance().getWatchTimestamp(), channelId);
    }

    /**
     * Stores the category to show, without showing the fragment yet
     * @param catId category to show
     */
    public void prepareForShowFromWidget(Long catId) {
        // Callers then rely on a later show, such as showFragmentWithoutDataClean, whose
        // updateTitle reads these values.
        mode = NEWS_BY_CATEGORY;
        categoryId = catId;
    }

    public void showFragmentInCatMode(Long catId) {
        mode = NEWS_BY_CATEGORY;
        this.categoryId = catId;
        mainActivity.updateMode(ModeHelper.FULL_NEWS_LIST);
        fragment.initData(DataHolder.getInstance().getNewsShortenedList());
        mainActivity.updateToolbar();
        mainActivity.setDrawerEnabled(false);
        updateTitle();
        DataManager.getInstance().doNewsFetchByCat(
                DataHolder.getInstance().getWatchTimestamp(), catId);
        getNextPage = true;
        show();
    }

    /**
     * Reshows with the stored mode and ids, without seeding data, fetching or calling
     * updateToolbar.
     */
    public void showFragmentWithoutDataClean() {
        mainActivity.updateMode(ModeHelper.FULL_NEWS_LIST);
        mainActivity.setDrawerEnabled(false);
        updateTitle();
        show();
    }

    /**
     * Refetches from the watch timestamp for the stored target; unlike the show methods, it leaves
     * getNextPage unchanged.
     */
    public void reInitData(){
        switch (mode) {
            case NEWS_BY_CATEGORY:{
                DataManager.getInstance().doNewsFetchByCat(
                        DataHolder.getInstance().getWatchTimestamp(), categoryId);
                break;
            }
            case NEWS_BY_FEED:{
                DataManager.getInstance().doNewsFetchByFeed(
                        DataHolder.getInstance().getWatchTimestamp(), feedId);
                break;
            }
        }
    }

    public void onPageScroll(int currentPage) {
        List<NewsItem> newsList = DataHolder.getInstance().getNewsShortenedList();

        // skip while a previous page request is still pending
        if (!getNextPage && LIMIT_COUNT * currentPage < FULL_LIST_ITEM_COUNT && !newsList.isEmpty()) {
            switch (mode) {
                case NEWS_BY_CATEGORY:{
                    DataManager.getInstance().doNewsFetchByCat(
                            newsList.get(newsList.size()-1).getPdate(), categoryId);
                    break;
                }
                case NEWS_BY_FEED:{
                    DataManager.getInstance().doNewsFetchByFeed(
                            newsList.get(newsList.size()-1).getPdate(), feedId);
                    break;
                }
            }

            // Blocks further page requests until the list-updated listener clears it.
            getNextPage = true;
        }
    }

    public void onFavoriteClicked(NewsItem newsItem){
        // run() is called rather than start(), so this loop executes synchronously on the caller's
        // thread, and update reaches the fragment from that thread.
        Thread t = new Thread(() -> {
            for (NewsItem news: DataHolder.getInstance().getNewsShortenedList()){
                // Matches by news id and copies the clicked item's favorite flag onto the list
                // entry, then refreshes the fragment once and stops at the first match. If nothing
                // matches, nothing changes.
                if (news.getNewsId().equals(newsItem.getNewsId())){
                    news.setFavorite(newsItem.isFavorite());
                    update();
                    break;
                }
            }
        });
        t.run();
    }

    public void onNewsItemClick() {
        rightToLeftAnimation = true;
    }

    @Contract(pure = true)
    public final int getMode() {
        return mode;
    }

    /**
     * These getters box the primitive ids, so an unset id comes back as -1, never null.
     */
    @Contract(pure = true)
    public final Long getFeedId() {
        return feedId;
    }

    @Contract(pure = true)
    public final Long getCatId() {
        return categoryId;
    }
}
