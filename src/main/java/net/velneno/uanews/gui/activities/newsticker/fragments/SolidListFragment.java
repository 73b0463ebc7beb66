/*
 * Shows the news ticker as one flat, endlessly paged list over the inherited data list, using a
 * FullListAdapter in GENERAL_TICKER mode. Item, share and favourite taps and requests for further
 * pages go to the hosting NewsTickerActivity, and the swipe view is set up through initSwipe.
 * initCallbacks keeps the items' visited and favourite flags in line with DataManager events, and
 * destroyCallbacks later passes null under the same ID.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.glide.SampleScrollListener;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.adapters.FullListAdapter;
import net.velneno.uanews.gui.activities.newsticker.controls.RecyclerEndlessScrollListener;
import net.velneno.uanews.gui.activities.newsticker.controls.SpeedyLinearLayoutManager;

public class SolidListFragment extends NewsListFragment{

    /**
     * Key for this fragment's DataManager listeners; the search and short list fragments use 47891
     * and 47893.
     */
    private static final int ID = 47892;

    @Override
    protected void initGui(View rootView) {
        initSwipe(R.id.swipeViewSolidShort);

        recyclerView = rootView.findViewById(R.id.news_preview_by_group_list);
        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(rootView.getContext(), 4f);
        recyclerView.setLayoutManager(layoutManager);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it does not
        // measure itself again for each content change.
        recyclerView.setHasFixedSize(true);

        // Keeps up to 20 off-screen row views for reuse.
        recyclerView.setItemViewCacheSize(20);

        // Scrolls are not passed on to a nested-scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(new FullListAdapter(
                rootView.getContext(),
                data,
                showImages,
                (item, position) -> {
                    // The position is not checked here; the activity is told first, then the item
                    // is marked visited and the adapter is refreshed so the row redraws.
                    if (isAdded() && item != null && getActivity() != null) {
                        ((NewsTickerActivity) getActivity()).onSolidListNewsClick(item);
                        item.setVisited(true);
                        if (recyclerView.getAdapter() != null)
                            ((FullListAdapter)recyclerView.getAdapter()).update();
                    }
                },
                shareItem -> {
                    if (isAdded() && shareItem != null && getActivity() != null)
                        ((NewsTickerActivity) getActivity()).onShareClicked(shareItem);
                },
                favoriteItem -> {
                    if (isAdded() && favoriteItem != null && getActivity() != null)
                        ((NewsTickerActivity) getActivity()).onFavoriteClicked(favoriteItem);
                },
                FullListAdapter.GENERAL_TICKER
        ));

        recyclerView.addOnScrollListener(new SampleScrollListener());
        recyclerView.addOnScrollListener(new RecyclerEndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {
                // Forwarded only while the fragment is attached; page is the number computed by
                // RecyclerEndlessScrollListener.
                if (isAdded() && getActivity() != null)
                    ((NewsTickerActivity) getActivity()).onSolidListPageRequired(page);
            }
        });

        new RecyclerScrollHelper().init(recyclerView);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false; the fragment framework attaches the returned view to container.
        return inflater.inflate(R.layout.solid_short_list, container, false);
    }

    @Override
    public void initCallbacks() {
        // On a visited event, only the first item in data with newsId is marked, and update()
        // redraws the list.
        DataManager.getInstance().addOnNewsSetVisitedListener(ID, newsId -> {
            if (data != null && !data.isEmpty()) {
                Thread caller = new Thread(() -> {
                    for (NewsItem item : data) {
                        if (item.getNewsId().equals(newsId)) {
                            item.setVisited(true);
                            update();
                            break;
                        }
                    }
                });
                // run() executes the loop on the calling thread and starts no new thread, so the
                // redraw is done before the listener returns.
                caller.run();
            }
        });
        // Same scan for favourite events: the reported state is copied onto the first matching
        // item, then the list is redrawn.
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
