/*
 * Lets the user pick news channels. Three child FeedsTickerFragment pages show federal, regional
 * and thematic channels, and a list below them shows the chosen ones. updateData stores the full
 * and active lists, sorts the active list, and rebuilds the selected-id set. It then splits the
 * full list into the three groups by markers in each channel's description and pushes the results
 * to the active adapter and the pages. Pages report scrolled channels, which fill the info block,
 * and taps, which toggle a channel in the active list. The current page and each page's scroll
 * position live in static fields, so a recreated fragment in the same process restores them.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.ConfigPagerAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.FeedsActiveAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.SimpleItemTouchHelperCallback;
import net.velneno.uanews.gui.activities.newsticker.configuration.utils.AnimationUtils;
import net.velneno.uanews.gui.controls.FixedLinearLayoutManager;

public class FeedsConfigurationFragment extends Fragment
{
    /**
     * Description markers that assign a channel to a group. updateFeedInfo strips any
     * one-character brace tag like these before showing the text.
     */
    private static final String            FEDERAL_MARKER     = "{f}";
    private static final String            REGIONAL_MARKER    = "{r}";
    private static final String            THEMATIC_MARKER    = "{t}";
    /**
     * These are static, so all instances share them and they outlive any single fragment instance.
     */
    private static       int               currentPage        = 0;
    private static       int               federalPos         = 0;
    private static       int               regionalPos        = 0;
    private static       int               thematicPos        = 0;
    private              RecyclerView      activeView;
    private              LinkedList<Channel> active          = new LinkedList<>();
    private              LinkedList<Channel> general         = new LinkedList<>();
    private              TextView          name;
    private              TextView          description;
    private              TextView          site;
    private              FeedsTickerFragment federalFragment;
    private              FeedsTickerFragment regionalFragment;
    private              FeedsTickerFragment thematicFragment;

    /**
     * Ids of active channels. The pages receive this same set along with their lists, so it must
     * change whenever active changes.
     */
    private final Set<Long>     selectedIds = new HashSet<>();
    private final LinkedList<Channel> federal = new LinkedList<>();
    private final LinkedList<Channel> regional = new LinkedList<>();
    private final LinkedList<Channel> thematic = new LinkedList<>();
    private       TextView          emptyText;

    public void updateData(LinkedList<Channel> general, LinkedList<Channel> active)
    {
        this.active = active;
        this.general = general;
        // Uses Channel's natural order. updateActiveSelection resorts after each insert so the
        // list keeps this order.
        Collections.sort(this.active);
        // The ids are rebuilt before splitting and pushing, because the pages receive selectedIds
        // together with their lists.
        updateSelectedIds();
        separateGeneralList();
        updateActive();
        updateFragmentData(federalFragment, federal);
        updateFragmentData(regionalFragment, regional);
        updateFragmentData(thematicFragment, thematic);
    }

    private void updateFragmentData(FeedsTickerFragment fragment, LinkedList<Channel> channels)
    {
        if (fragment != null)
        {
            fragment.updateData(channels, selectedIds);
        }
    }

    private void updateActive()
    {
        if (activeView != null && activeView.getAdapter() instanceof FeedsActiveAdapter)
        {
            ((FeedsActiveAdapter) activeView.getAdapter()).updateData(this.active);
        }
        updateEmptyMarker();
    }

    private void separateGeneralList()
    {
        federal.clear();
        regional.clear();
        thematic.clear();

        // Each channel goes to the first group that matches, checked in the order federal,
        // regional, thematic, so a description holding both "{f}" and "{t}" counts as federal
        // only. Channels with no marker, or with a null or empty description, appear on no page.
        for (Channel channel : general)
        {
            String str = channel.getDescription();

            if(str != null && !str.isEmpty())
            {
                if (str.contains(FEDERAL_MARKER))
                {
                    federal.add(channel);
                }
                else if (str.contains(REGIONAL_MARKER))
                {
                    regional.add(channel);
                }
                else if (str.contains(THEMATIC_MARKER))
                {
                    thematic.add(channel);
                }
            }
        }
        Collections.sort(federal);
        Collections.sort(regional);
        Collections.sort(thematic);
    }

    private void updateSelectedIds()
    {
        selectedIds.clear();

        for (Channel channel : active)
        {
            selectedIds.add(channel.getId());
        }
    }

    private void removeFromSelected(Long id)
    {
        selectedIds.remove(id);
    }

    private void updateEmptyMarker()
    {
        if (emptyText != null)
        {
            emptyText.setVisibility(active.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void notifyDataSetChanged()
    {
        if (federalFragment != null)
        {
            federalFragment.notifyRecyclerDataSetChanged();
        }

        if (regionalFragment != null)
        {
            regionalFragment.notifyRecyclerDataSetChanged();
        }

        if (thematicFragment != null)
        {
            thematicFragment.notifyRecyclerDataSetChanged();
        }
    }


    private void updateFeedInfo(Channel channel)
    {
        if (channel != null)
        {
            if (this.name != null && channel.getName() != null)
            {
                name.setText(channel.getName());
            }

            if (this.description != null && channel.getDescription() != null)
            {
                // Removes every brace pair around exactly one character, so "{f}Daily news" is
                // shown as "Daily news".
                description.setText(channel.getDescription().replaceAll("\\{.\\}", ""));
            }

            if (this.site != null && channel.getUrl() != null)
            {
                // The url is kept as the view's tag, and the click listener set in setupInfoBlock
                // opens it.
                site.setTag(channel.getUrl());
            }
        }
    }

    /**
     * Toggles a channel tapped on a page. If its id is selected, the channel is removed from
     * active; otherwise it is added and the list resorted. active.remove finds the element through
     * Channel's equals. Afterwards the pages and the active list are both refreshed so their
     * selection agrees.
     */
    private void updateActiveSelection(@NonNull Channel channel)
    {
        if (selectedIds.contains(channel.getId()))
        {
            active.remove(channel);
            removeFromSelected(channel.getId());
        }
        else
        {
            active.add(channel);
            Collections.sort(active);
            selectedIds.add(channel.getId());
        }
        notifyDataSetChanged();
        updateActive();
    }

    private void setupActiveRecyclerView(@NonNull View layout)
    {
        activeView = layout.findViewById(R.id.recycler_main);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(layout.getContext());
        activeView.setNestedScrollingEnabled(false);
        activeView.setLayoutManager(layoutManager);
        activeView.setHasFixedSize(true);
        FeedsActiveAdapter adapter = new FeedsActiveAdapter(layout.getContext(), this.active, position -> {

            // Ignores positions outside the current active list.
            if (position > -1 && position < active.size())
            {
                // intValue selects remove(int), which removes by index. Passing the Integer itself
                // would call remove(Object), which would match no Channel.
                Channel channel = active.remove(position.intValue());
                removeFromSelected(channel.getId());
                notifyDataSetChanged();

                if (activeView.getAdapter() != null)
                {
                    // When the last item goes, a full refresh is used instead of an item-removed
                    // animation.
                    if (active.isEmpty())
                    {
                        activeView.getAdapter().notifyDataSetChanged();
                    }
                    else
                    {
                        activeView.getAdapter().notifyItemRemoved(position);
                    }

                    // A full refresh is posted after 500 ms when at least ten items follow the
                    // removed one. Example: with 15 items, removing index 2 leaves 14; 2 < 4
                    // holds, so the refresh is posted. new Handler() binds to the calling thread's
                    // looper.
                    if (position < active.size() - 10)
                    {
                        new Handler().postDelayed(() -> activeView.getAdapter().notifyDataSetChanged(), 500);
                    }
                }
                updateEmptyMarker();
            }
        });
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        activeView.setItemAnimator(new DefaultItemAnimator());
        itemTouchHelper.attachToRecyclerView(activeView);
        activeView.setAdapter(adapter);
    }


    private void setupFeedsPager(@NonNull View layout)
    {
        ViewPager viewPager = layout.findViewById(R.id.feeds_pager);
        // The pages are held by the child fragment manager. The three page fields must already be
        // set, which onCreate does through setupFragments before the view is built.
        final ConfigPagerAdapter adapter = new ConfigPagerAdapter(getChildFragmentManager());
        adapter.add(getString(R.string.activity_config_feeds_federal), federalFragment);
        adapter.add(getString(R.string.activity_config_feeds_regional), regionalFragment);
        adapter.add(getString(R.string.activity_config_feeds_thematic), thematicFragment);
        viewPager.setAdapter(adapter);
        // The pager's own state is not saved with the parent hierarchy; the static currentPage
        // restores the selected tab instead.
        viewPager.setSaveFromParentEnabled(false);
        TabLayout tabLayout = layout.findViewById(R.id.feeds_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // getItem returns the fragment added at that index. The newly shown page gets its
                // updateFeedInfo call, and its index is remembered for the next instance.
                FeedsTickerFragment current = (FeedsTickerFragment) adapter.getItem(position);

                if (current != null)
                {
                    current.updateFeedInfo();
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        // A limit of 2 keeps all three pages created whichever tab is shown.
        viewPager.setOffscreenPageLimit(2);
        // Reopens the tab that was last selected, even in an earlier instance.
        viewPager.setCurrentItem(currentPage);
    }

    private void setupInfoBlock(@NonNull View layout)
    {
        description = layout.findViewById(R.id.feed_description);
        name = layout.findViewById(R.id.feed_info_name);
        site = layout.findViewById(R.id.feed_site);
        site.setOnClickListener(view -> {

            // The tag is set only after a channel with a url has been shown, so until then a click
            // does nothing. A failure to start the activity, such as no app handling the url, is
            // ignored.
            if (view.getTag() instanceof String)
            {
                String url = (String) view.getTag();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try
                {
                    startActivity(intent);
                }
                catch (Exception ignored)
                {
                }
            }
        });
        ImageView imageView = layout.findViewById(R.id.collapse_description);
        // The arrow stores the info panel as its tag so that the click listener can reach the
        // panel.
        imageView.setTag(layout.findViewById(R.id.feed_info));
        imageView.setOnClickListener(view -> {

            if (view.getTag() instanceof View)
            {
                View target = (View) view.getTag();

                // A visible panel collapses and an arrow-down icon is shown; a hidden panel
                // expands and an arrow-up icon is shown.
                if (target.getVisibility() == View.VISIBLE)
                {
                    AnimationUtils.collapse(target);
                    ((ImageView) view).setImageResource(R.drawable.ic_action_arrow_drop_down);
                }
                else
                {
                    AnimationUtils.expand(target);
                    ((ImageView) view).setImageResource(R.drawable.ic_action_drop_up);
                }
            }
        });
    }

    private void initGui(@NonNull View layout)
    {
        // The pager uses the page fragments created in onCreate. emptyText is looked up before the
        // active list is set up and the marker is refreshed.
        setupFeedsPager(layout);
        setupInfoBlock(layout);
        this.emptyText = layout.findViewById(R.id.feeds_list_empty);

        setupActiveRecyclerView(layout);
        // Needed because updateData may have run before emptyText existed, in which case
        // updateActive left the marker unchanged.
        updateEmptyMarker();
    }

    private void setupFragments()
    {

        // Removes page fragments the child manager already holds, for example after restoring
        // state, so that only the instances set below are used.
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment current : fragments)
        {

            if (current instanceof FeedsTickerFragment)
            {
                getChildFragmentManager().beginTransaction().remove(current).commit();
            }
        }

        // The fields are null in a new instance; if onCreate runs again on the same instance, the
        // existing pages are reused.
        if (federalFragment == null)
        {
            federalFragment = new FeedsTickerFragment();
        }

        if (regionalFragment == null)
        {
            regionalFragment = new FeedsTickerFragment();
        }

        if (thematicFragment == null)
        {
            thematicFragment = new FeedsTickerFragment();
        }
        // Scrolling a page updates the info block, and tapping a channel toggles it in the active
        // list.
        federalFragment.setOnFeedTickerScrolledListener(channel -> updateFeedInfo(channel));
        regionalFragment.setOnFeedTickerScrolledListener(channel -> updateFeedInfo(channel));
        thematicFragment.setOnFeedTickerScrolledListener(channel -> updateFeedInfo(channel));
        federalFragment.setOnFeedSelectionChangedListener(channel -> updateActiveSelection(channel));
        regionalFragment.setOnFeedSelectionChangedListener(channel -> updateActiveSelection(channel));
        thematicFragment.setOnFeedSelectionChangedListener(channel -> updateActiveSelection(channel));
        // Pushes whatever groups are known. They stay empty until updateData runs.
        updateFragmentData(federalFragment, federal);
        updateFragmentData(regionalFragment, regional);
        updateFragmentData(thematicFragment, thematic);
        // Restores the scroll positions that onDestroy saved from an earlier instance.
        federalFragment.setRecyclerPos(federalPos);
        regionalFragment.setRecyclerPos(regionalPos);
        thematicFragment.setRecyclerPos(thematicPos);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.ac_feeds_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupFragments();
    }

    @Override
    public void onDestroy()
    {
        // Saves each page's scroll position into the statics for the next instance. This relies on
        // setupFragments having created all three pages in onCreate.
        federalPos = federalFragment.getRecyclerPos();
        regionalPos = regionalFragment.getRecyclerPos();
        thematicPos = thematicFragment.getRecyclerPos();
        super.onDestroy();
    }
}
