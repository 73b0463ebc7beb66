/*
 * Shows news search results in a SearchResultFragment inside NewsTickerActivity and keeps the
 * activity's title, drawer and buttons in step with the active search mode. setupFragment must run
 * before any show method, since those use the fragment directly. The result list lives in the
 * DataHolder singleton, and DataManager requests fill it. A listener registered in setupFragment
 * clears the pending-request flag and refreshes the fragment when the list changes. Text changes
 * start new searches, and scrolling asks for older pages through the same mode-specific fetch
 * calls.
 */
package net.velneno.uanews.gui.activities.newsticker.wrappers;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Locale;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.fragments.SearchResultFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

import org.jetbrains.annotations.Contract;

public class SearchTickerWrapper {
    /**
     * Values held in searchMode; each selects which DataHolder list is restored, which DataManager
     * fetch runs and how the title is built.
     */
    public static final int SEARCH_GENERAL = 2;
    public static final int SEARCH_IN_CAT = 0;
    public static final int SEARCH_IN_FEED = 1;
    public static final int SEARCH_IN_FAVORITE = 3;
    /**
     * Paging stops once currentPage * LIMIT_COUNT reaches this. For example, 16 * 30 = 480
     * still pages, but 17 * 30 = 510 does not.
     */
    private static final int FULL_LIST_ITEM_COUNT = 500;
    /**
     * Page size in the paging cap check; it is not passed to the fetch calls.
     */
    private static final int LIMIT_COUNT = 30;
    private final NewsTickerActivity mainActivity;
    private SearchResultFragment fragment;
    private int searchMode = SEARCH_GENERAL;
    /**
     * Each id is -1 whenever the active mode does not use it; only the category and feed show
     * methods set a real value.
     */
    private long categoryId = -1, feedId = -1;
    private String searchWord = null;
    private boolean showImages;
    /**
     * True while a fetch is outstanding. It is set after each request and cleared only by the
     * search-list listener from setupFragment, so scroll events in between send nothing.
     */
    private boolean getNextPage = false;
    /**
     * Set by onNewsItemClick and consumed by the next show, which uses the reversed animation once
     * and then resets it.
     */
    private boolean rightToLeftAnimation = false;

    public SearchTickerWrapper(NewsTickerActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Slides the fragment in, reusing it if it is already added and otherwise replacing the
     * container content with it.
     */
    private void show() {
        if (fragment != null) {
            FragmentTransaction tr = mainActivity.getSupportFragmentManager().beginTransaction();
            if (rightToLeftAnimation) {
                tr.setCustomAnimations(R.anim.flipper_in_left, R.anim.flipper_out_right, R.anim.flipper_in_right, R.anim.flipper_out_left);
                rightToLeftAnimation = false;
            } else {
                tr.setCustomAnimations(R.anim.flipper_in_right, R.anim.flipper_out_left, R.anim.flipper_in_left, R.anim.flipper_out_right);
            }

            if (fragment.isAdded()) {
                tr.show(fragment);
            } else {
                tr.replace(R.id.ticker_fragment_container, fragment);
            }
            // Commits even after the activity has saved its state, where a plain commit would
            // throw; the change may then be lost on restore.
            tr.commitAllowingStateLoss();
            update();
        }

        // These activity settings apply even when fragment is null.
        mainActivity.enableFabBehavior(true);
        mainActivity.setScrollingEnabled(false);
        mainActivity.hideAds();
        mainActivity.showRefreshFab(false);
    }


    /**
     * Puts the search word into the string template as the subtitle, with a mode-specific main
     * title.
     */
    private void updateTitle() {
        String template = mainActivity.getString(R.string.search_template);
        switch (searchMode) {
            case SEARCH_GENERAL:
                mainActivity.setActionBarTitle("", String.format(Locale.getDefault(), template, this.searchWord));
                break;

            case SEARCH_IN_CAT:
                Category category = DataHolder.getInstance().getCategory(this.categoryId);
                // An unknown category or channel id leaves the previous title in place.
                if (category != null) {
                    mainActivity.setActionBarTitle(category.getName(), String.format(Locale.getDefault(), template, this.searchWord));
                }
                break;

            case SEARCH_IN_FEED:
                Channel channel = DataHolder.getInstance().getChannel(this.feedId);
                if (channel != null) {
                    mainActivity.setActionBarTitle(channel.getName(), String.format(Locale.getDefault(), template, this.searchWord));
                }
                break;

            case SEARCH_IN_FAVORITE:
                mainActivity.setActionBarTitle(mainActivity.getString(R.string.action_ticker_favorite), String.format(Locale.getDefault(), template, this.searchWord));
                break;
        }
    }

    /**
     * Reuses the fragment saved under the class-name key that saveInstanceState writes, or creates
     * a new one. It then hands it the current search list.
     */
    public void setupFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            fragment = (SearchResultFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, SearchResultFragment.class.getName());

        if (fragment == null)
            fragment = new SearchResultFragment();

        fragment.initCallbacks();
        fragment.setShowImages(showImages);
        fragment.initData(DataHolder.getInstance().getSearchList());

        // Each list change ends the pending-page state so onPageScroll may request again.
        DataManager.getInstance().setOnSearchListUpdatedListener(() -> {
            getNextPage = false;
            this.update();
        });
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;

        if (fragment != null) {
            fragment.setShowImages(showImages);
        }
    }

    public void update() {
        if (fragment != null) {
            fragment.update();
        }
    }

    public void saveInstanceState(Bundle outState) {
        if (fragment != null && fragment.isAdded()) {
            mainActivity.getSupportFragmentManager().putFragment(outState, SearchResultFragment.class.getName(), fragment);
        }
    }

    /**
     * Requires setupFragment to have run first.
     */
    public void scrollToTop() {
        fragment.scrollToBeginning();
    }

    /**
     * General mode rebuilds the list from the full list and fetches news from the watch timestamp.
     * The title is not rebuilt here; updateTitle runs only on submit or in
     * showFragmentWithoutDataClean.
     */
    public void showFragmentInGeneralMode() {
        mainActivity.updateMode(ModeHelper.SEARCH_LIST);
        this.searchMode = SEARCH_GENERAL;
        this.categoryId = -1;
        this.feedId = -1;
        DataHolder.getInstance().initSearchListFromFull();
        DataManager.getInstance().doNewsFetchAll(DataHolder.getInstance().getWatchTimestamp());
        mainActivity.setDrawerEnabled(false);
        mainActivity.updateToolbar();
        fragment.initData(DataHolder.getInstance().getSearchList());
        show();
    }

    /**
     * Favorite, category and feed modes differ only in mode and ids; all three rebuild from the
     * shortened list and make no fetch.
     */
    public void showFragmentInFavoriteMode() {
        mainActivity.updateMode(ModeHelper.SEARCH_LIST);
        this.searchMode = SEARCH_IN_FAVORITE;
        this.categoryId = -1;
        this.feedId = -1;
        DataHolder.getInstance().initSearchListFromShortened();
        mainActivity.setDrawerEnabled(false);
        mainActivity.updateToolbar();
        fragment.initData(DataHolder.getInstance().getSearchList());
        show();
    }


    public void showFragmentInCatMode(Long categoryIdParam) {
        mainActivity.updateMode(ModeHelper.SEARCH_LIST);
        this.searchMode = SEARCH_IN_CAT;
        this.feedId = -1;
        this.categoryId = categoryIdParam;
        DataHolder.getInstance().initSearchListFromShortened();
        mainActivity.setDrawerEnabled(false);
        mainActivity.updateToolbar();
        fragment.initData(DataHolder.getInstance().getSearchList());
        show();
    }

    public void showFragmentInFeedMode(Long feedIdParam) {
        mainActivity.updateMode(ModeHelper.SEARCH_LIST);
        this.searchMode = SEARCH_IN_FEED;
        this.categoryId = -1;
        this.feedId = feedIdParam;
        DataHolder.getInstance().initSearchListFromShortened();
        mainActivity.setDrawerEnabled(false);
        mainActivity.updateToolbar();
        fragment.initData(DataHolder.getInstance().getSearchList());
        show();
    }

    /**
     * Keeps the current mode, ids, word and list, only redrawing and re-showing them.
     */
    public void showFragmentWithoutDataClean() {
        mainActivity.updateMode(ModeHelper.SEARCH_LIST);
        mainActivity.setDrawerEnabled(false);
        updateTitle();
        update();
        show();
    }

    // Requests the next page of results, older than the last loaded item, unless one is already pending.
    public void onPageScroll(int currentPage) {
        // The last item's pdate is the cursor sent to the mode's fetch call. Category and feed ids
        // come from the last show call.
        List<NewsItem> items = DataHolder.getInstance().getSearchList();
        if (!getNextPage && currentPage * LIMIT_COUNT < FULL_LIST_ITEM_COUNT && !items.isEmpty()) {
            switch (searchMode) {
                case SEARCH_GENERAL:
                    DataManager.getInstance().doNewsFetchSearchResultGeneral(searchWord, items.get(items.size() - 1).getPdate());
                    break;

                case SEARCH_IN_CAT:
                    DataManager.getInstance().doNewsFetchSearchResultByCat(categoryId, searchWord, items.get(items.size() - 1).getPdate());
                    break;

                case SEARCH_IN_FEED:
                    DataManager.getInstance().doNewsFetchSearchResultByFeed(feedId, searchWord, items.get(items.size() - 1).getPdate());
                    break;

                case SEARCH_IN_FAVORITE:
                    DataManager.getInstance().doNewsFetchSearchResultByFavorite(searchWord, items.get(items.size() - 1).getPdate());
                    break;
            }

            getNextPage = true;
        }
    }

    /**
     * Uses the same mode-to-list mapping as the short-query branch of onQueryTextChanged: only
     * general mode uses the full list.
     */
    public void reInit() {
        switch (searchMode) {
            case SEARCH_IN_CAT:
            case SEARCH_IN_FEED:
                DataHolder.getInstance().initSearchListFromShortened();
                break;

            case SEARCH_GENERAL:
                DataHolder.getInstance().initSearchListFromFull();
                break;

            case SEARCH_IN_FAVORITE:
                DataHolder.getInstance().initSearchListFromShortened();
                break;
        }
        update();
    }

    public void onNewsItemClick() {
        rightToLeftAnimation = true;
    }

    /**
     * The title is built after the word is stored. A short query leaves the previous word in the
     * title. The word typed last has already been searched for by its text change; searching
     * again would add its results a second time.
     */
    public void onQueryTextSubmit(String query) {
        if (!query.equals(searchWord))
            onQueryTextChanged(query);
        updateTitle();
    }

    // Queries longer than two characters start a new search; shorter ones restore the unfiltered list.
    public void onQueryTextChanged(String newText) {
        // For example, "ab" restores the unfiltered list and keeps the old searchWord, while "abc"
        // becomes the new word and starts a search.
        if (newText != null && newText.length() > 2) {
            searchWord = newText;
            // The list is emptied before fetching, so results for the new word do not mix with
            // those for the previous one.
            DataHolder.getInstance().clearSearchList();

            switch (this.searchMode) {
                case SEARCH_GENERAL:
                    DataManager.getInstance().doNewsFetchSearchResultGeneral(searchWord, DataHolder.getInstance().getWatchTimestamp());
                    break;

                case SEARCH_IN_CAT:
                    DataManager.getInstance().doNewsFetchSearchResultByCat(categoryId, searchWord, DataHolder.getInstance().getWatchTimestamp());
                    break;

                case SEARCH_IN_FEED:
                    DataManager.getInstance().doNewsFetchSearchResultByFeed(feedId, searchWord, DataHolder.getInstance().getWatchTimestamp());
                    break;

                case SEARCH_IN_FAVORITE:
                    DataManager.getInstance().doNewsFetchSearchResultByFavorite(searchWord, DataHolder.getInstance().getWatchTimestamp());
                    break;
            }
            // Blocks paging until the first result page arrives and the listener clears the flag.
            getNextPage = true;
        } else {
            // A null or short query does not change searchWord.
            switch (searchMode) {
                case SEARCH_IN_CAT:
                case SEARCH_IN_FEED:
                    DataHolder.getInstance().initSearchListFromShortened();
                    break;

                case SEARCH_GENERAL:
                    DataHolder.getInstance().initSearchListFromFull();
                    break;

                case SEARCH_IN_FAVORITE:
                    DataHolder.getInstance().initSearchListFromShortened();
                    break;
            }
            update();
        }
    }

    @Contract(pure = true)
    public final int getSearchMode() {
        return searchMode;
    }
}
