/*
 * Supplies one NewsFragment per news item to a view pager, building each fragment from the item at
 * that position in a list held by reference. getItemPosition returns POSITION_NONE, so each
 * notifyDataSetChanged recreates every fragment, and saveState returns null, so no page state is
 * saved.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.gui.activities.newsticker.fragments.NewsFragment;

public class NewsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<NewsItem> dataset;

    public NewsPagerAdapter(FragmentManager fm, List<NewsItem> dataset) {
        super(fm);
        this.dataset = dataset;
    }

    /**
     * Returns null when the list is null or the position is at or past its end.
     */
    public NewsItem getItemData(int position) {
        if(dataset != null && dataset.size() > position) {
            return dataset.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside the list yield null instead of a fragment.
        if (position >=0 && position < dataset.size()) {
            NewsFragment frag = new NewsFragment();
            frag.initContent(dataset.get(position));
            return frag;
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return dataset == null ? 0 : dataset.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
