package net.velneno.uanews.gui.activities.newsticker.configuration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.gui.activities.newsticker.configuration.adapters.FeedsGeneralAdapter;

/**
 * One publishers tab: a horizontal strip of feed logos that snaps the feed nearest to its middle
 * into the centre. While the strip scrolls, the centred feed is reported to the scroll listener
 * (the info block above it); a tap centres the feed and reports it to the selection listener.
 * Reports go out only while this tab is the resumed page, i.e. the one on screen.
 */
public class FeedsTickerFragment extends Fragment
{
    private RecyclerView                   recyclerView;
    private LinearLayoutManager            layoutManager;
    private final LinearSnapHelper         snapHelper  = new LinearSnapHelper();
    private List<Channel>                  channels    = new LinkedList<>();
    @Nullable
    private Set<Long>                      selectedIds;
    /**
     * First visible position of the strip; restored when the view is built again.
     */
    private int                            recyclerPos = 0;
    @Nullable
    private OnFeedTickerScrolledListener   onFeedTickerScrolledListener;
    @Nullable
    private OnFeedSelectionChangedListener onFeedSelectionChangedListener;

    /**
     * Keeps the caller's selection set, so selection changes the caller makes show up on the next
     * notifyRecyclerDataSetChanged().
     */
    public void updateData(List<Channel> channels, Set<Long> selectedIds)
    {
        this.channels = channels;
        this.selectedIds = selectedIds;

        FeedsGeneralAdapter adapter = getAdapter();
        if (adapter != null)
        {
            adapter.updateData(channels, selectedIds);
        }
    }

    public void notifyRecyclerDataSetChanged()
    {
        FeedsGeneralAdapter adapter = getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports the centred feed to the scroll listener, if this tab is on screen.
     */
    public void updateFeedInfo()
    {
        FeedsGeneralAdapter adapter = getAdapter();
        if (!isResumed() || adapter == null || onFeedTickerScrolledListener == null)
            return;

        View center = snapHelper.findSnapView(layoutManager);
        if (center != null)
        {
            Channel channel = adapter.getItem(layoutManager.getPosition(center));
            if (channel != null)
                onFeedTickerScrolledListener.onFeedTickerScrolled(channel);
        }
    }

    public int getRecyclerPos()
    {
        return recyclerPos;
    }

    public void setRecyclerPos(int recyclerPos)
    {
        this.recyclerPos = recyclerPos;
    }

    public void setOnFeedTickerScrolledListener(@Nullable OnFeedTickerScrolledListener listener)
    {
        this.onFeedTickerScrolledListener = listener;
    }

    public void setOnFeedSelectionChangedListener(@Nullable OnFeedSelectionChangedListener listener)
    {
        this.onFeedSelectionChangedListener = listener;
    }

    @Nullable
    private FeedsGeneralAdapter getAdapter()
    {
        if (recyclerView != null && recyclerView.getAdapter() instanceof FeedsGeneralAdapter)
            return (FeedsGeneralAdapter) recyclerView.getAdapter();
        return null;
    }

    private void onItemClick(int position)
    {
        FeedsGeneralAdapter adapter = getAdapter();
        Channel channel = adapter != null ? adapter.getItem(position) : null;
        if (channel == null)
            return;

        // Brings the tapped feed to the centre; the scroll then shows its info.
        View view = layoutManager.findViewByPosition(position);
        if (view != null)
        {
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, view);
            if (distance != null)
                recyclerView.smoothScrollBy(distance[0], distance[1]);
        }

        if (onFeedSelectionChangedListener != null)
            onFeedSelectionChangedListener.onFeedSelectionChanged(channel);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.config_feeds_ticker_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.feeds_ticker_list);
        layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        FeedsGeneralAdapter adapter = new FeedsGeneralAdapter(view.getContext(), channels, selectedIds);
        adapter.setOnItemClickListener(this::onItemClick);
        recyclerView.setAdapter(adapter);
        snapHelper.attachToRecyclerView(recyclerView);

        // Also called with (0, 0) after a layout that changes the visible rows, so new data and
        // the restored position are reported too.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                int first = layoutManager.findFirstVisibleItemPosition();
                if (first != RecyclerView.NO_POSITION)
                    recyclerPos = first;
                updateFeedInfo();
            }
        });
        layoutManager.scrollToPosition(recyclerPos);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateFeedInfo();
    }

    @Override
    public void onDestroyView()
    {
        // The snap helper holds the old RecyclerView until it is detached.
        snapHelper.attachToRecyclerView(null);
        recyclerView = null;
        super.onDestroyView();
    }

    public interface OnFeedTickerScrolledListener
    {
        void onFeedTickerScrolled(Channel channel);
    }

    public interface OnFeedSelectionChangedListener
    {
        void onFeedSelectionChanged(Channel channel);
    }
}
