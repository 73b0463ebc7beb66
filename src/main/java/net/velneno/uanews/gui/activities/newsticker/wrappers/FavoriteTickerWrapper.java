/*
 * Shows the favorites list in a FavoriteListFragment and loads it page by page through
 * DataManager. The getNextPage flag guards paging. It is set whenever a favorite fetch is issued,
 * by showFragment's initial load or by onPageScroll, and it is cleared by the list-updated
 * listener registered in setupFragment. While it is set, onPageScroll issues no new request.
 * onNewsItemClick arms a one-shot reversed animation that the next show consumes. setupFragment
 * must run before showFragment or scrollToTop, which dereference the fragment directly.
 */
package net.velneno.uanews.gui.activities.newsticker.wrappers;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.fragments.FavoriteListFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

public class FavoriteTickerWrapper {
    // full list is limited to 500 items
    private static final int FULL_LIST_ITEM_COUNT = 500;
    // items per page
    private static final int LIMIT_COUNT = 30;
    /**
     * Key under which the paging listener is registered with DataManager in setupFragment.
     */
    private static final long FAVORITE_TICKER_ID = 47875;

    private final NewsTickerActivity mainActivity;
    private FavoriteListFragment fragment;
    /**
     * True from the moment a favorite fetch is issued until DataManager reports the short news
     * list updated.
     */
    private boolean getNextPage = false;
    private boolean rightToLeftAnimation = false;

    public FavoriteTickerWrapper(NewsTickerActivity activity) {
        this.mainActivity = activity;
    }

    private void show() {
        if (fragment != null){
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            // rightToLeftAnimation swaps the enter/exit pair for a single transition and is reset
            // here, so later shows use the default direction again.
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
        // This list always disables activity scrolling and always hides the refresh button,
        // whatever the timestamps are.
        mainActivity.setScrollingEnabled(false);
        mainActivity.showAds();
        mainActivity.showRefreshFab(false);
    }

    public void update() {
        if (fragment != null) {
            fragment.update();
        }
    }

    public void setupFragment(Bundle savedInstanceState){
        if (savedInstanceState != null)
            fragment = (FavoriteListFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, FavoriteListFragment.class.getName());

        if (fragment == null){
            fragment = new FavoriteListFragment();
        }

        fragment.initCallbacks();

        // Registered on each setup; the callback only clears the pending flag, which lets the next
        // scroll request another page.
        DataManager.getInstance().addOnShortNewsListUpdatedListener(
                FAVORITE_TICKER_ID,
                () -> getNextPage = false
        );
    }

    public void setShowImages(boolean showImages){
        if (fragment != null){
            fragment.setShowImages(showImages);
        }
    }

    public void saveInstanceState(Bundle outState){
        if (fragment != null && fragment.isAdded()) {
            mainActivity.getSupportFragmentManager().putFragment(outState, FavoriteListFragment.class.getName(), fragment);
        }
    }

    public void scrollToTop(){
        fragment.scrollToBeginning();
    }

    private void reInitData(){
        DataManager.getInstance().doNewsFetchByFavorite(
                DataHolder.getInstance().getWatchTimestamp());
        getNextPage = true;
    }

    public void showFragment() {
        mainActivity.updateMode(ModeHelper.FAVORITE_LIST);
        // Seeds the fragment with the shortened list DataHolder holds now; reInitData then
        // requests favorites from the watch timestamp and marks the request pending.
        fragment.initData(DataHolder.getInstance().getNewsShortenedList());
        reInitData();
        mainActivity.setDrawerEnabled(false);
        mainActivity.setActionBarTitle(mainActivity.getString(R.string.action_ticker_favorite), "");
        mainActivity.updateToolbar();
        show();
    }

    public void showFragmentWithoutDataClean() {
        mainActivity.updateMode(ModeHelper.FAVORITE_LIST);
        mainActivity.setDrawerEnabled(false);
        mainActivity.setActionBarTitle(mainActivity.getString(R.string.action_ticker_favorite), "");
        show();
    }

    public void onPageScroll(int currentPage) {
        List<NewsItem> newsList = DataHolder.getInstance().getNewsShortenedList();

        // skip while a previous page request is still pending
        if (!getNextPage && LIMIT_COUNT * currentPage < FULL_LIST_ITEM_COUNT && !newsList.isEmpty()) {
            // The pdate of the last loaded item, turned into a string, is the cursor for the next
            // page.
            DataManager.getInstance().doNewsFetchByFavorite(
                    String.valueOf(newsList.get(newsList.size() - 1).getPdate())
            );
            getNextPage = true;
        }
    }

    public void onNewsItemClick() {
        rightToLeftAnimation = true;
    }


}
