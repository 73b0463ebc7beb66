/*
 * Shows news grouped by category, with a header row followed by that category's news rows, and a
 * header decoration from ShortListDecorator that asks which row heads each item. updateData stores
 * the category previews, and buildListData flattens them into ShortListItem rows for
 * ShortListAdapter. buildListData does nothing until initGui has created the RecyclerView and its
 * adapter, so initGui and onResume call it again to show data handed in earlier. Taps go to the
 * hosting NewsTickerActivity, and upward scrolling decides whether the activity may show its FAB.
 * DataManager visited and favourite events are written both into the preview list and into the
 * adapter's rows.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.glide.SampleScrollListener;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.categoryview.adapter.ShortListAdapter;
import net.velneno.uanews.gui.activities.newsticker.categoryview.decorator.ShortListDecorator;
import net.velneno.uanews.gui.activities.newsticker.categoryview.entity.HeaderListItem;
import net.velneno.uanews.gui.activities.newsticker.categoryview.entity.NewsListItem;
import net.velneno.uanews.gui.activities.newsticker.categoryview.entity.ShortListItem;
import net.velneno.uanews.gui.activities.newsticker.controls.SpeedyLinearLayoutManager;
import net.velneno.uanews.gui.controls.GeneralTextView;

public class ShortListFragment extends NewsListFragment {

    /**
     * Key for this fragment's DataManager listeners; it differs from the keys of the search and
     * solid list fragments.
     */
    private static final int ID = 47893;

    /**
     * Category previews from updateData; null until then, and buildListData skips all work while
     * it is null.
     */
    private List<PreviewByCategoryItem> previewItems = null;


    /**
     * Rebuilds the adapter rows from previewItems in order. For category A with two news and
     * category B with one, the rows are header A, news, news, header B, news: five in all. An
     * empty preview list leaves the adapter's current rows unchanged.
     */
    private void buildListData()
    {
        if (previewItems != null && recyclerView != null && recyclerView.getAdapter() != null) {
            Thread caller = new Thread(() -> {
                if (previewItems != null && !previewItems.isEmpty()) {
                    List<ShortListItem> list = new ArrayList<>();
                    for (PreviewByCategoryItem item : previewItems) {
                        list.add(new HeaderListItem(item.category));
                        for (NewsItem newsItem : item.news) {
                            list.add(new NewsListItem(newsItem));
                        }
                    }

                    if (recyclerView.getAdapter() != null) {
                        ((ShortListAdapter) recyclerView.getAdapter()).updateData(list);
                    }

                    // Restores the saved scroll place after new rows are set; position 0 with
                    // offset 0 is the top and needs no restore.
                    if (recyclerItemPosition > 0 || recyclerItemOffset > 0)
                        setRecyclerFirstVisibleItem(recyclerView, recyclerItemPosition, recyclerItemOffset);
                }
            });
            // run() executes the body on the calling thread and starts no new thread, so the rows
            // are in place when buildListData returns.
            caller.run();
        }
    }

    /**
     * Safe to call before the view exists; the list is then built later by initGui or onResume
     * from the stored items.
     */
    public void updateData(final List<PreviewByCategoryItem> items) {
        previewItems = items;
        buildListData();
    }

    @Override
    protected void initGui(View rootView) {
        initSwipe(R.id.swipeViewShort);

        recyclerView = rootView.findViewById(R.id.preview_by_group_list);
        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(rootView.getContext(), 8f);
        recyclerView.setLayoutManager(layoutManager);

        // Declares that adapter changes do not alter the RecyclerView's own size, so it skips
        // measuring itself again on each content change.
        recyclerView.setHasFixedSize(true);

        // Keeps up to 20 off-screen row views for reuse before they go to the shared recycled
        // pool.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.addItemDecoration(
            new ShortListDecorator(recyclerView, new ShortListDecorator.ItemCallbacks() {
                @Override
                public boolean isHeader(int itemPos) {
                    // Returns false when the view or adapter is gone, so the backward search below
                    // then runs down to its fallback of row 0.
                    return (
                        recyclerView != null && recyclerView.getAdapter() != null &&
                        recyclerView.getAdapter().getItemViewType(itemPos) == ShortListItem.VIEW_TYPE_HEADER
                    );
                }

                @Override
                public int getHeaderPositionForItem(int itemPos) {
                    // Walks back to the nearest header. With rows header, news, news, header,
                    // news, item 2 checks rows 2 and 1 and stops at 0, and item 4 stops at 3.
                    while (!isHeader(itemPos)) {
                        itemPos -= 1;
                        if (itemPos < 0) {
                            // no header found: fall back to 0 so content always stays visible
                            itemPos = 0;
                            break;
                        }
                    }
                    return itemPos;
                }

                @Override
                public void bindHeaderData(View header, int headerPosition) {
                    if(header == null)
                        return;

                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        // headerPosition indexes the adapter's rows, and ShortListAdapter maps it
                        // to that header's category; when the category is null the header view is
                        // left as it was.
                        Category category =
                            ((ShortListAdapter) recyclerView.getAdapter()).getCategory(headerPosition);

                        // Styles the header with the global typeface in bold at one sp above the
                        // global text size, then shows the category name.
                        if (category != null) {
                            ((TextView) header.findViewById(R.id.group_name)).setTypeface(
                                    GeneralTextView.getGlobalTypeface(),
                                    Typeface.BOLD);
                            ((TextView) header.findViewById(R.id.group_name)).setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    GeneralTextView.getGlobalTextSize() + 1);

                            ((TextView) header.findViewById(R.id.group_name)).setText(category.getName());

                            // One listener serves both the whole header and its show_more view, so
                            // either tap opens the same category.
                            View.OnClickListener l = (view) -> {
                                if (isAdded() && getActivity() != null) {
                                    ((NewsTickerActivity) getActivity()).onShortListCategoryClick(category);
                                }
                            };

                            header.setOnClickListener(l);
                            header.findViewById(R.id.show_more).setOnClickListener(l);
                        }
                    }
                }
            })
        );

        // The adapter starts with null items; rows arrive through buildListData at the end of this
        // method or later.
        recyclerView.setAdapter(new ShortListAdapter(
                rootView.getContext(),
                null,
                showImages,
                clickedCategory -> {
                    if (isAdded() && getActivity() != null)
                        ((NewsTickerActivity) getActivity()).onShortListCategoryClick(clickedCategory);
                },
                clickedNewsItem -> {
                    if (isAdded() && clickedNewsItem != null && getActivity() != null) {
                        ((NewsTickerActivity) getActivity()).onShortListNewsClick(clickedNewsItem);
                        // The item is marked visited after the activity is told, and the adapter
                        // is then refreshed so the row redraws in its visited state.
                        clickedNewsItem.setVisited(true);
                        if (recyclerView.getAdapter() != null)
                            ((ShortListAdapter)recyclerView.getAdapter()).update();
                    }
                },
                favoriteNewsItem -> {
                    if (isAdded() && favoriteNewsItem != null && getActivity() != null)
                        ((NewsTickerActivity) getActivity()).onFavoriteClicked(favoriteNewsItem);
                },
                shareNewsItem -> {
                    if (isAdded() && shareNewsItem != null && getActivity() != null)
                        ((NewsTickerActivity) getActivity()).onShareClicked(shareNewsItem);
                }
            )
        );

        recyclerView.addOnScrollListener(new SampleScrollListener());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(
                    @NonNull RecyclerView view,
                    int dx,
                    int dy)
            {
                super.onScrolled(view, dx, dy);

                // Only upward scrolls, with negative dy, are checked. The position and offset are
                // read again first because the test below uses them. Position 0 with offset 30
                // passes false to canShowFab, while position 0 with offset 80, or any later
                // position, passes true.
                if(dy < 0 && getActivity() != null) {
                    getRecyclerFirstVisibleItemAndOffset(view);
                    ((NewsTickerActivity) getActivity()).canShowFab(
                        !(recyclerItemPosition == 0 &&  recyclerItemOffset < 50)
                    );
                }
            }
        });

        // Fills the list when updateData ran before this view was created.
        buildListData();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false; the fragment framework attaches the returned view to container.
        return inflater.inflate(R.layout.short_news_list, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilds the rows on every resume, which also reapplies the saved scroll place.
        buildListData();
    }

    @Override
    public void initCallbacks() {
        // Marks the item in two places. In previewItems, each category's first item with newsId is
        // marked; break leaves only the inner loop, so later categories are still scanned. In the
        // adapter's rows, the first matching news row is marked and redrawn before returning. When
        // no row matches, nothing is redrawn.
        DataManager.getInstance().addOnNewsSetVisitedListener(ID, newsId -> {
            if (previewItems != null && !previewItems.isEmpty()) {
                Thread caller = new Thread(() -> {

                    for (PreviewByCategoryItem previewItem: previewItems) {
                        if (previewItem.news != null && !previewItem.news.isEmpty()) {
                            for (NewsItem item : previewItem.news) {
                                if (item.getNewsId().equals(newsId)) {
                                    item.setVisited(true);
                                    break;
                                }
                            }
                        }
                    }

                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        ShortListAdapter adapter = ((ShortListAdapter)recyclerView.getAdapter());
                        List<ShortListItem> items = adapter.getItems();
                        if (items != null && !items.isEmpty()) {
                            for (ShortListItem item: items) {
                                // Header rows are skipped; only news rows whose data is a NewsItem
                                // are compared.
                                if (item.getViewType() == ShortListItem.VIEW_TYPE_NEWS) {
                                    Object obj = item.getData();
                                    if (obj instanceof NewsItem) {
                                        NewsItem newsItem = (NewsItem) obj;
                                        if (newsItem.getNewsId().equals(newsId)) {
                                            newsItem.setVisited(true);
                                            adapter.update();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                // run() executes the body on the calling thread, so both updates finish before the
                // listener returns.
                caller.run();
            }

        });
        // Same two-step update for favourite events, writing the reported state instead of a
        // visited flag.
        DataManager.getInstance().addOnNewsSetFavoriteListener(ID, (newsId, state) -> {
            if (previewItems != null && !previewItems.isEmpty()) {
                Thread caller = new Thread(() -> {

                    for (PreviewByCategoryItem previewItem: previewItems) {
                        if (previewItem.news != null && !previewItem.news.isEmpty()) {
                            for (NewsItem item : previewItem.news) {
                                if (item.getNewsId().equals(newsId)) {
                                    item.setFavorite(state);
                                    break;
                                }
                            }
                        }
                    }

                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        ShortListAdapter adapter = ((ShortListAdapter)recyclerView.getAdapter());
                        List<ShortListItem> items = adapter.getItems();
                        if (items != null && !items.isEmpty()) {
                            for (ShortListItem item: items) {
                                if (item.getViewType() == ShortListItem.VIEW_TYPE_NEWS) {
                                    Object obj = item.getData();
                                    if (obj instanceof NewsItem) {
                                        NewsItem newsItem = (NewsItem) obj;
                                        if (newsItem.getNewsId().equals(newsId)) {
                                            newsItem.setFavorite(state);
                                            adapter.update();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                caller.run();
            }
        });
    }

    @Override
    public void destroyCallbacks() {
        // Passes null under the same ID used in initCallbacks, pairing with the two registrations
        // made there.
        DataManager.getInstance().addOnNewsSetVisitedListener(ID, null);
        DataManager.getInstance().addOnNewsSetFavoriteListener(ID, null);
    }
}
