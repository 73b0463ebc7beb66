/*
 * Shows the full news list in a SolidListFragment inside NewsTickerActivity with the drawer, ads
 * and a conditional refresh button. setupFragment must run before showFragment, which uses the
 * fragment directly. Data comes from DataHolder's full list. Fetches go through DataManager, and a
 * full-list listener clears the pending-page flag. Opening the view and scrolling both trigger
 * doNewsFetchAll, first from the watch timestamp, then from the oldest loaded item.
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
import net.velneno.uanews.gui.activities.newsticker.fragments.SolidListFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

public class SolidTickerWrapper {
    private static final int FULL_LIST_ITEM_COUNT = 500;
    private static final int LIMIT_COUNT = 30;
    /**
     * Key under which this wrapper's full-list listener is registered with DataManager.
     */
    private static final long SOLID_TICKER_ID = 47873;
    private final NewsTickerActivity mainActivity;
    private SolidListFragment fragment;
    /**
     * True from each fetch request until the full-list listener fires.
     */
    private boolean getNextPage = false;

    public SolidTickerWrapper(NewsTickerActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Always uses the same slide animation, unlike the search wrapper.
     */
    private void show() {
        if (fragment != null) {
            FragmentTransaction tr = mainActivity.getSupportFragmentManager().beginTransaction();
            tr.setCustomAnimations(R.anim.flipper_in_left, R.anim.flipper_out_right, R.anim.flipper_in_right, R.anim.flipper_out_left);

            if (fragment.isAdded()) {
                tr.show(fragment);
            } else {
                tr.replace(R.id.ticker_fragment_container, fragment);
            }

            tr.commitAllowingStateLoss();
            update();
        }

        mainActivity.enableFabBehavior(true);
        mainActivity.setScrollingEnabled(false);
        mainActivity.showAds();
        // The refresh button is shown only when DataHolder reports a watch timestamp that differs
        // from the database timestamp.
        mainActivity.showRefreshFab(DataHolder.getInstance().isWatchTimestampNotEqualsDbTimestamp());
    }

    public void update() {
        if (fragment != null) {
            fragment.update();
        }
    }

    public void refresh(boolean refreshing) {
        if (fragment != null) {
            fragment.refresh(refreshing);
        }
    }

    /**
     * Restores the fragment saved under its class-name key, or creates one, then registers the
     * listener that ends the pending-page state.
     */
    public void setupFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            fragment = (SolidListFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, SolidListFragment.class.getName());

        if (fragment == null)
            fragment = new SolidListFragment();

        fragment.initCallbacks();

        DataManager.getInstance().addOnFullNewsListUpdatedListener(SOLID_TICKER_ID, ()-> getNextPage = false);
    }

    public void setShowImages(boolean showImages) {
        if (fragment != null) {
            fragment.setShowImages(showImages);
        }
    }

    public void saveInstanceState(Bundle outState) {
        if (fragment != null && fragment.isAdded()) {
            mainActivity.getSupportFragmentManager().putFragment(outState, SolidListFragment.class.getName(), fragment);
        }
    }

    public void scrollToTop() {
        fragment.scrollToBeginning();
    }

    /**
     * Binds the fragment to the full list first; reInitData then fetches from the watch timestamp
     * and marks a page as pending.
     */
    public void showFragment() {
        mainActivity.updateMode(ModeHelper.SOLID_LIST);
        fragment.initData(DataHolder.getInstance().getNewsFullList());
        reInitData();
        mainActivity.setDrawerEnabled(true);
        mainActivity.setActionBarTitle("", "");
        mainActivity.updateToolbar();
        show();
    }

    /**
     * Only restores the view state and does not fetch.
     */
    public void showFragmentWithoutDataClean() {
        mainActivity.updateMode(ModeHelper.SOLID_LIST);
        mainActivity.setDrawerEnabled(true);
        mainActivity.setActionBarTitle("", "");
        mainActivity.updateToolbar();
        show();
        update();
    }

    // Requests the next page, older than the last loaded item, unless one is already pending.
    public void onPageScroll(int currentPage) {
        List<NewsItem> items = DataHolder.getInstance().getNewsFullList();
        // Paging stops once currentPage * 30 reaches 500, for example from currentPage
        // 17 (510). The last item's pdate is the cursor for older news, so an empty list sends no
        // request.
        if (!getNextPage && currentPage * LIMIT_COUNT < FULL_LIST_ITEM_COUNT && !items.isEmpty()) {
            // Setting the flag after the request keeps further scroll events from sending
            // duplicates until the listener runs.
            DataManager.getInstance().doNewsFetchAll(items.get(items.size() - 1).getPdate());
            getNextPage = true;
        }
    }

    /**
     * Fetches from the watch timestamp and blocks paging until the list update arrives.
     */
    public void reInitData() {
        DataManager.getInstance().doNewsFetchAll(DataHolder.getInstance().getWatchTimestamp());
        getNextPage = true;
    }

    public void notifyError() {
    }
}
