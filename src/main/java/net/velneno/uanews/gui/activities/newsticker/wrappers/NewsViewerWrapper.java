/*
 * Opens the news viewer, NewsCacheFragment, at a chosen item inside the ticker container.
 * showFragment asks the fragment for the pager index of a news id. Only when that index is
 * non-negative does it switch the activity to NEWS_LIST mode and commit the fragment at that
 * index. The other methods forward data, image clicks and image-viewer visibility to the fragment,
 * and they ignore calls made before setupFragment has created it.
 */
package net.velneno.uanews.gui.activities.newsticker.wrappers;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.fragments.NewsCacheFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

public class NewsViewerWrapper {

    /**
     * Static pager position and offset shared by every instance; only clearFragmentState writes
     * them, always to zero.
     */
    private static int firstVisiblePosition = 0;
    private static float firstVisibleOffset = 0f;

    private final NewsTickerActivity mainActivity;
    private NewsCacheFragment fragment;

    public NewsViewerWrapper(NewsTickerActivity activity) {
        mainActivity = activity;
    }

    private void show(int viewPagerPosition) {
        if (fragment != null) {
            // The pager index is set before the transaction is committed.
            fragment.setCurrentItem(viewPagerPosition);
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.flipper_in_right,
                    R.anim.flipper_out_left,
                    R.anim.flipper_in_left,
                    R.anim.flipper_out_right);
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.replace(R.id.ticker_fragment_container, fragment);
            }
            transaction.commitAllowingStateLoss();
            update();
        }

        // The viewer turns off the floating button behavior, enables scrolling and hides the
        // refresh button.
        mainActivity.enableFabBehavior(false);
        mainActivity.setScrollingEnabled(true);
        mainActivity.showAds();
        mainActivity.showRefreshFab(false);
    }

    /**
     * Returns -1 when no fragment exists, which showFragment treats as nothing to show.
     */
    private int calculatePosition(Long newsId) {
        int position = -1;
        if (fragment != null) {
            position = fragment.calculatePosition(newsId);
        }
        return position;
    }

    public boolean isImageViewerShown(){
        return fragment != null && fragment.isImageViewerShown();
    }

    public void hideImageViewer(){
        if (fragment != null)
            fragment.hideImageViewer();
    }

    public void updateData(List<NewsItem> newNews) {
        // A null list is ignored, so the fragment keeps the data it already has.
        if (newNews != null && fragment != null) {
            fragment.initData(newNews);
        }
    }

    public void update() {
        if (fragment != null) {
            fragment.update();
        }
    }

    public void onNewsImageClick(String url){
        if (fragment != null){
            fragment.onNewsImageClick(url);
        }
    }

    public void setupFragment(Bundle savedInstanceState){
        if (savedInstanceState != null)
            fragment = (NewsCacheFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, NewsCacheFragment.class.getName());

        if (fragment == null){
            fragment = new NewsCacheFragment();
        }
    }

    public void saveInstanceState(Bundle outState){
        if (fragment != null && fragment.isAdded()) {
            mainActivity.getSupportFragmentManager().putFragment(outState, NewsCacheFragment.class.getName(), fragment);
        }
    }

    private void restoreFragmentState(){
        if (fragment != null) {
            fragment.setupViewPager(firstVisiblePosition, firstVisibleOffset);
        }
    }

    /**
     * Resets the shared position and offset to zero and reapplies them through setupViewPager,
     * which puts the pager at index 0 with no offset.
     */
    public void clearFragmentState(){
        firstVisiblePosition = 0;
        firstVisibleOffset = 0.0f;
        restoreFragmentState();
    }

    public void showFragment(Long newsId) {
        int position = calculatePosition(newsId);
        // A negative index, for example -1 when there is no fragment, leaves the mode, toolbar and
        // drawer unchanged.
        if (position >= 0){
            mainActivity.updateMode(ModeHelper.NEWS_LIST);
            mainActivity.updateToolbar();
            mainActivity.setDrawerEnabled(false);
            show(position);
        }
    }
}
