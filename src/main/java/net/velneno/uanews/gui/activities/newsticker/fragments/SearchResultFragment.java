/*
 * Shows search results as one scrolling news list and passes item, share, favourite and page
 * requests to the hosting NewsTickerActivity, which the code casts to and so must be. initGui
 * builds the RecyclerView over the inherited data list with a FullListAdapter in EXTENDED_TICKER
 * mode. initData swaps in a new result list, and update() redraws it and shows the no-result view
 * while the list is empty. initCallbacks registers visited and favourite listeners with
 * DataManager under this fragment's ID, and destroyCallbacks passes null under the same ID.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.glide.SampleScrollListener;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.adapters.FullListAdapter;
import net.velneno.uanews.gui.activities.newsticker.controls.RecyclerEndlessScrollListener;
import net.velneno.uanews.gui.activities.newsticker.controls.SpeedyLinearLayoutManager;

public class SearchResultFragment extends NewsListFragment{

    /**
     * Key for the DataManager listener registrations in initCallbacks and destroyCallbacks; the
     * other list fragments use 47892 and 47893, so each fragment registers under its own key.
     */
    private static final int ID = 47891;

    /**
     * Replaces the list reference, also in an adapter made before, and redraws. update() also
     * toggles the no-result view, so data must not be null.
     */
    @Override
    public void initData(List<NewsItem> data) {
        this.data = data;
        if (recyclerView != null && recyclerView.getAdapter() != null)
            ((FullListAdapter) recyclerView.getAdapter()).updateData(data);
        update();
    }

    /**
     * Does nothing while the fragment is detached or has no view, so update() may run before
     * onCreateView or after the view is gone without touching a missing layout.
     */
    private void showNoResult(boolean visibility) {
        if ( isAdded() && getView() != null) {
            View noResult = getView().findViewById(R.id.search_no_result);
            noResult.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void update() {
        super.update();
        // data must be non-null here; an empty result list makes search_no_result VISIBLE, and any
        // other list sets it to GONE.
        showNoResult(data.isEmpty());
    }

    @Override
    protected void initGui(View rootView) {
        recyclerView = rootView.findViewById(R.id.search_news_list);
        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(rootView.getContext(), 4f);
        recyclerView.setLayoutManager(layoutManager);
        // The size is not declared fixed, so the RecyclerView measures itself again when the
        // adapter's contents change.
        recyclerView.setHasFixedSize(false);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(new FullListAdapter(
                rootView.getContext(),
                data,
                showImages,
                (item, position) -> {
            // Unlike the share and favourite handlers, this one also needs a non-null position;
            // the activity is told first, and only then is the item marked visited.
            if (isAdded() && item != null && position != null && getActivity() != null) {
                ((NewsTickerActivity) getActivity()).onSearchNewsItemClick(item);
                item.setVisited(true);
            }
        }, shareItem -> {
            if (isAdded() && shareItem != null && getActivity() != null)
                ((NewsTickerActivity) getActivity()).onShareClicked(shareItem);
        }, favoriteItem -> {
            if (isAdded() && favoriteItem != null && getActivity() != null)
                ((NewsTickerActivity) getActivity()).onFavoriteClicked(favoriteItem);
        }, FullListAdapter.EXTENDED_TICKER));

        recyclerView.addOnScrollListener(new SampleScrollListener());
        recyclerView.addOnScrollListener(new RecyclerEndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {
                // page is the number computed by RecyclerEndlessScrollListener; it is only
                // forwarded to the activity.
                if (getActivity() != null)
                    ((NewsTickerActivity) getActivity()).onSearchListPageRequired(page);
            }
        });

        new RecyclerScrollHelper().init(recyclerView);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.search_list, container, false);
    }

    @Override
    public void initCallbacks() {
        // On a visited event, only the first item in data whose id equals newsId is marked, and
        // the list is redrawn through update().
        DataManager.getInstance().addOnNewsSetVisitedListener(ID, newsId -> {
                if (data != null && !data.isEmpty()) {
                    Thread caller = new Thread(() -> {
                            for (NewsItem item: data) {
                                if (item.getNewsId().equals(newsId)) {
                                    item.setVisited(true);
                                    update();
                                    break;
                                }
                            }
                    });
                    // run() executes the loop on the calling thread and starts no new thread, so
                    // update() has finished before this listener returns.
                    caller.run();
                }
        });
        // Same scan for favourite events: the reported state is copied onto the first item with
        // newsId, then the list is redrawn.
        DataManager.getInstance().addOnNewsSetFavoriteListener(ID, (newsId, state) -> {
            if (data != null && !data.isEmpty()) {
                Thread caller = new Thread(() -> {
                        for (NewsItem item: data) {
                            if (item.getNewsId().equals(newsId)) {
                                item.setFavorite(state);
                                update();
                                break;
                            }
                        }
                });
                caller.run();
            }
        });
    }

    @Override
    public void destroyCallbacks() {
        // Passes null under the same ID used in initCallbacks, so each call here pairs with one
        // registration made there.
        DataManager.getInstance().addOnNewsSetVisitedListener(ID, null);
        DataManager.getInstance().addOnNewsSetFavoriteListener(ID, null);
    }
}
