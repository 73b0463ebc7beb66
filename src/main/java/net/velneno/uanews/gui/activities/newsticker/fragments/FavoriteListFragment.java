/*
 * Shows the user's favorite news in a RecyclerView. initGui hooks the adapter's click, share and
 * favorite callbacks, and the endless-scroll page requests, to NewsTickerActivity. initCallbacks
 * registers listeners with DataManager under this fragment's ID. They copy visited and favorite
 * changes made elsewhere into the inherited data list and refresh the list. destroyCallbacks
 * clears them under the same ID. update refreshes the list and shows or hides the empty-result
 * view.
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
import net.velneno.uanews.gui.activities.newsticker.adapters.FavoriteListAdapter;
import net.velneno.uanews.gui.activities.newsticker.controls.RecyclerEndlessScrollListener;
import net.velneno.uanews.gui.activities.newsticker.controls.SpeedyLinearLayoutManager;

public class FavoriteListFragment extends NewsListFragment {

	/**
	 * Key for this fragment's DataManager listeners; it differs from FullListFragment's key, and
	 * destroyCallbacks uses it again to clear them.
	 */
	private static final long ID = 47889L;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.favorite_list, container, false);
	}

	@Override
	protected void initGui(View v) {
		recyclerView = v.findViewById(R.id.news_favorite_list);
		// The layout manager is also handed to the endless scroll listener below, so both work
		// from the same positions.
		SpeedyLinearLayoutManager lm = new SpeedyLinearLayoutManager(v.getContext(), 4f);
		recyclerView.setLayoutManager(lm);

		recyclerView.setHasFixedSize(false);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.setAdapter(new FavoriteListAdapter(v.getContext(), data, showImages,
				(newsItem, position) -> {
					// Each callback checks that the fragment is attached and has an activity
					// before casting it, which requires the host to be NewsTickerActivity.
					if (isAdded() && newsItem != null && getActivity() != null) {
						((NewsTickerActivity) getActivity()).onFavoriteNewsClick(newsItem);
						// The item is marked visited locally only after the activity has handled
						// the click.
						newsItem.setVisited(true);
					}
				},
				newsItem -> {
					if (isAdded() && newsItem != null && getActivity() != null) {
						((NewsTickerActivity) getActivity()).onShareClicked(newsItem);
					}
				},
				newsItem -> {
					if (isAdded() && newsItem != null && getActivity() != null) {
						((NewsTickerActivity) getActivity()).onFavoriteClicked(newsItem);
					}
				}));
		recyclerView.addOnScrollListener(new SampleScrollListener());
		recyclerView.addOnScrollListener(
				new RecyclerEndlessScrollListener(lm) {
					@Override
					public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
						// The page number comes from the endless scroll listener; nothing is
						// requested once the fragment has no activity.
						if (getActivity() != null) {
							((NewsTickerActivity) getActivity()).onFavoriteListPageRequired(page);
						}
					}
				});

		new RecyclerScrollHelper().init(recyclerView);
	}

	@Override
	public void initCallbacks() {
		DataManager.getInstance().addOnNewsSetVisitedListener(ID, (id) -> {
			// Nothing happens while no items are loaded; otherwise only the first item whose id
			// matches is updated, then the loop stops.
			if (data != null && !data.isEmpty()) {
				new Thread(() -> {
					for (NewsItem item : data) {
						if (item.getNewsId().equals(id)) {
							item.setVisited(true);
							FavoriteListFragment.this.update();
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
							item.setFavorite(isFav);
							FavoriteListFragment.this.update();
							break;
						}
					}
				}).run();
			}
		});
	}

	@Override
	public void destroyCallbacks() {
		// Passing null under the same ID replaces the listeners registered in initCallbacks.
		DataManager.getInstance().addOnNewsSetVisitedListener(ID, null);
		DataManager.getInstance().addOnNewsSetFavoriteListener(ID, null);
	}

	@Override
	public void update() {
		super.update();
		// This runs after super.update, so the empty state matches the data just shown; unlike the
		// callbacks, it expects data to be non-null.
		showNoResult(data.isEmpty());
	}

	private void showNoResult(boolean show) {
		// The check skips the view change when update runs while the fragment has no view.
		if (isAdded() && getView() != null) {
			getView().findViewById(R.id.no_result).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
