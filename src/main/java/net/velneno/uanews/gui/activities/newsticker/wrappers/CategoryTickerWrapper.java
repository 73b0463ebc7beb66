/*
 * Hosts a ShortListFragment in the activity's ticker container and feeds it the category news list
 * held by DataHolder. setupFragment must run first. It reads the language preference, then reuses
 * the fragment saved in the state bundle or creates a new one. The show paths, update, refresh and
 * the scroll calls all act on that fragment. Both show paths put the activity into SHORT_NEWS_LIST
 * mode, commit the fragment, then adjust the floating button, scrolling, ads and refresh button.
 */
package net.velneno.uanews.gui.activities.newsticker.wrappers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentTransaction;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.fragments.ShortListFragment;
import net.velneno.uanews.gui.activities.newsticker.helpers.ModeHelper;

public class CategoryTickerWrapper {

    private final NewsTickerActivity mainActivity;
    private ShortListFragment fragment;
    private String locale;
    private String defaultLocale;
    /**
     * Kept here so setupFragment can apply the last value to a fragment created after
     * setShowImages was called.
     */
    private boolean showImages;

    public CategoryTickerWrapper(NewsTickerActivity activity) {
        this.mainActivity = activity;
    }

    private void show() {
        if (fragment != null){
            FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.flipper_in_left, R.anim.flipper_out_right, R.anim.flipper_in_right, R.anim.flipper_out_left);
            if (fragment.isAdded()) {
                transaction.show(fragment);
            }else {
                transaction.replace(R.id.ticker_fragment_container, fragment);
            }
            // commitAllowingStateLoss avoids the exception a plain commit throws once the activity
            // has saved its state; the cost is that this transaction can be lost if that saved
            // state is later restored.
            transaction.commitAllowingStateLoss();
            // Refreshes the fragment with the current category list on every show, whether the
            // fragment was reused or newly attached.
            update();
        }

        mainActivity.enableFabBehavior(true);
        mainActivity.setScrollingEnabled(true);
        mainActivity.showAds();
        // The refresh button is visible only while the watch timestamp held by DataHolder differs
        // from the database timestamp.
        mainActivity.showRefreshFab(DataHolder.getInstance().isWatchTimestampNotEqualsDbTimestamp());
    }

    public void update() {
        if (fragment != null)
            fragment.updateData(DataHolder.getInstance().getCatsNewsList());
    }

    public void refresh(boolean refreshing) {
        if (fragment != null)
            fragment.refresh(refreshing);
    }

    public void setupFragment(Bundle savedInstanceState){
        if (defaultLocale == null)
            defaultLocale = mainActivity.getString(R.string.default_lang_value);
        // Read once per wrapper: later calls keep the first value, and the fallback is
        // default_lang_value when the preference is absent.
        if (locale == null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            locale = preferences.getString(
                    mainActivity.getString(R.string.language_key),
                    defaultLocale);
        }

        // saveInstanceState stored the fragment under its class name, so restoring with the same
        // key reuses that instance rather than creating a new one.
        if (savedInstanceState != null)
            fragment = (ShortListFragment) mainActivity.getSupportFragmentManager().getFragment(savedInstanceState, ShortListFragment.class.getName());

        if (fragment == null){
            fragment = new ShortListFragment();
        }

        fragment.initCallbacks();
        fragment.setShowImages(showImages);
    }

    public void setShowImages(boolean showImages){
        this.showImages = showImages;
        if (fragment != null)
            fragment.setShowImages(showImages);
    }

    public void saveInstanceState(Bundle outState){
        if (fragment != null && fragment.isAdded()) {
            mainActivity.getSupportFragmentManager().putFragment(outState, ShortListFragment.class.getName(), fragment);
        }
    }

    public void scrollToTop(){
        // Assumes setupFragment has already run, since fragment is not null-checked here.
        fragment.scrollToBeginning();
    }

    public void scrollToTopWoSmooth(){
        fragment.scrollToBeginningWoSmooth();
    }

    public void reInitData(){
        // Starts a batch fetch for the category lists from the current watch timestamp.
        DataManager.getInstance().doNewsBatchFetchForCats(
                DataHolder.getInstance().getWatchTimestamp());
    }

    public void showFragment() {
        mainActivity.updateMode(ModeHelper.SHORT_NEWS_LIST);
        mainActivity.setDrawerEnabled(true);
        mainActivity.setActionBarTitle("", "");
        mainActivity.updateToolbar();
        show();
    }

    /**
     * Same steps as showFragment except that updateToolbar is not called.
     */
    public void showFragmentWithoutDataClean() {
        mainActivity.updateMode(ModeHelper.SHORT_NEWS_LIST);
        mainActivity.setDrawerEnabled(true);
        mainActivity.setActionBarTitle("", "");
        show();
    }
}
