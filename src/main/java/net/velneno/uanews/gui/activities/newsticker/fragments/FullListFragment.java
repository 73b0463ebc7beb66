/*
 * Shows the full news ticker in a swipe-refreshable RecyclerView, using the adapter's
 * EXTENDED_TICKER mode. initGui sends item clicks, shares, favorites and endless-scroll page
 * requests to NewsTickerActivity. initCallbacks keys DataManager listeners to this fragment's ID,
 * so visited and favorite changes made elsewhere are copied into the inherited data list.
 * destroyCallbacks clears them with null under that key. update refreshes the list and toggles the
 * no-result view.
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

public class FullListFragment extends NewsListFragment {

	/**
	 * DataManager listener key for this fragment, one above FavoriteListFragment's;
	 * destroyCallbacks reuses it to clear them.
	 */
	private static final long ID = 47890L;

	@Override
	protected void initGui(View v) {
		// The swipe view is set up before the list is found in the inflated layout.
		initSwipe(R.id.swipeViewFull);
		recyclerView = v.findViewById(R.id.news_full_list);
		SpeedyLinearLayoutManager lm = new SpeedyLinearLayoutManager(v.getContext(), 4f);
		recyclerView.setLayoutManager(lm);
		// Here the RecyclerView's size is declared fixed, unlike in the favorite list, so adapter
		// changes do not force it to measure itself again.
		recyclerView.setHasFixedSize(true);
		// Up to 25 off-screen item views are kept bound, so scrolling back to them needs no
		// rebinding.
		recyclerView.setItemViewCacheSize(25);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setAdapter(new FullListAdapter(v.getContext(), data, showImages,
				(newsItem, position) -> {
					// The item must be present and the fragment attached with an activity; the
					// host is cast to NewsTickerActivity.
					if (isAdded() && newsItem != null) {
						if (getActivity() != null) {
							((NewsTickerActivity) getActivity()).onFullListNewsClick(newsItem);
							newsItem.setVisited(true);
							// The adapter is refreshed right away so the item shows as visited
							// without waiting for a DataManager callback.
							if (recyclerView.getAdapter() != null) {
								((FullListAdapter) recyclerView.getAdapter()).update();
							}
						}
					}
				},
				newsItem -> {
					if (isAdded() && newsItem != null) {
						if (getActivity() != null) {
							((NewsTickerActivity) getActivity()).onShareClicked(newsItem);
						}
					}
				},
				newsItem -> {
					if (isAdded() && newsItem != null) {
						if (getActivity() != null) {
							((NewsTickerActivity) getActivity()).onFavoriteClicked(newsItem);
						}
					}
				}, FullListAdapter.EXTENDED_TICKER));
		recyclerView.addOnScrollListener(new SampleScrollListener());
		RecyclerEndlessScrollListener onScrollListener = new RecyclerEndlessScrollListener(lm) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				// Page requests for the full list go to onFullListPageRequired, apart from the
				// favorites paging.
				if (getActivity() != null) {
					((NewsTickerActivity) getActivity()).onFullListPageRequired(page);
				}
			}
		};
		recyclerView.addOnScrollListener(onScrollListener);

		new RecyclerScrollHelper().init(recyclerView);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.full_news_list, container, false);
	}

	@Override
	public void initCallbacks() {
		DataManager.getInstance().addOnNewsSetVisitedListener(ID, (id) -> {
			// The loop skips work while data is empty, and it stops at the first item whose id
			// matches, updating only that one.
			if (data != null && !data.isEmpty()) {
				new Thread(() -> {
					for (NewsItem item : data) {
						if (item.getNewsId().equals(id)) {
							item.setVisited(true);
							FullListFragment.this.update();
							break;
						}
					}
				}).run();
			}
		});
		DataManager.getInstance().addOnNewsSetFavoriteListener(ID, (id, isFav) -> {
			if (data != null && !data.isEmpty()) {
				new Thread(() -> {
					for (NewsItem item : data) {
						if (item.getNewsId().equals(id)) {
							// isFav is copied as given, so both adding and removing a favorite
							// elsewhere reach this list.
							item.setFavorite(isFav);
							FullListFragment.this.update();
							break;
						}
					}
				}).run();
			}
		});
	}

	@Override
	public void destroyCallbacks() {
		// The null listeners replace this fragment's entries in DataManager, so they stop
		// receiving changes.
		DataManager.getInstance().addOnNewsSetVisitedListener(ID, null);
		DataManager.getInstance().addOnNewsSetFavoriteListener(ID, null);
	}

	@Override
	public void update() {
		super.update();
		// The empty view follows the data after refresh; data must be non-null here.
		showNoResult(data.isEmpty());
	}

	private void showNoResult(boolean show) {
		if (isAdded() && getView() != null) {
			// Here the empty view is news_no_result, not the favorite layout's no_result, and it
			// is only touched while the fragment has a view.
			getView().findViewById(R.id.news_no_result).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
