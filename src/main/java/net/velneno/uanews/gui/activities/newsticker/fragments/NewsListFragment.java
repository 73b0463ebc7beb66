/*
 * Base for fragments that show news items in a RecyclerView with pull-to-refresh. Subclasses build
 * their views in initGui, called from onViewCreated, and once recyclerView is set, image
 * visibility and updates are forwarded to its NewsListAdapter. The first visible row and its pixel
 * offset are captured in onPause and restored in onResume, and the inner helper shows or hides the
 * host activity's floating button depending on scroll direction.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.NewsListAdapter;

public abstract class NewsListFragment extends Fragment {

	/**
	 * Package-private; every method here checks it for null before use.
	 */
	RecyclerView recyclerView = null;

	private SwipeRefreshLayout swipe = null;

	/**
	 * List handed over through initData; the base class only stores it.
	 */
	List<NewsItem> data = null;

	boolean showImages = true;

	/**
	 * Saved scroll state: adapter position of the first visible row and that row's top in pixels,
	 * negative when partly scrolled off.
	 */
	int recyclerItemPosition = 0;
	float recyclerItemOffset = 0;

	public NewsListFragment() {

	}

	protected abstract void initGui(View v);

	public abstract void initCallbacks();

	public abstract void destroyCallbacks();

	/**
	 * Stores the list, then asks the adapter to redraw; before the list exists the redraw is
	 * skipped.
	 */
	public void initData(List<NewsItem> data) {
		this.data = data;
		update();
	}

	/**
	 * The flag is kept even when no adapter exists yet.
	 */
	public void setShowImages(boolean show) {
		showImages = show;
		if (isAdded() && recyclerView != null) {
			if (recyclerView.getAdapter() != null) {
				((NewsListAdapter) recyclerView.getAdapter()).setShowImages(show);
			}
		}
	}

	public void scrollToBeginning() {
		if (recyclerView != null && isAdded()) {
			// Scrolls after a 200 ms delay and clears the saved offsets so onResume does not jump
			// back.
			recyclerView.postDelayed(() -> {
				recyclerView.scrollToPosition(0);
				resetOffsets();
			}, 200);
		}
	}

	public void scrollToBeginningWoSmooth() {
		if (recyclerView != null && isAdded()) {
			recyclerView.scrollToPosition(0);
			resetOffsets();
		}
	}

	/**
	 * Only LinearLayoutManager is handled; with others the previous values stay. If the first
	 * visible row has no view, the offset falls back to 0.
	 */
	void getRecyclerFirstVisibleItemAndOffset(RecyclerView recyclerView) {
		if (recyclerView != null) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				recyclerItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
				View v = layoutManager.findViewByPosition(recyclerItemPosition);
				if (v != null) {
					recyclerItemOffset = v.getTop();
				}
				else {
					recyclerItemOffset = 0;
				}
			}
		}
	}

	void setRecyclerFirstVisibleItem(RecyclerView recyclerView, int position, float offset) {
		if (recyclerView != null) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			// Position 0 is skipped, so a saved offset alone restores nothing.
			if (position > 0) {
				if (layoutManager instanceof LinearLayoutManager) {
					((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, (int) offset);
				}
			}
		}
	}

	private void resetOffsets() {
		recyclerItemPosition = 0;
		recyclerItemOffset = 0;
	}

	public void refresh(boolean refresh) {
		if (isAdded() && swipe != null) {
			swipe.setRefreshing(refresh);
		}
	}

	/**
	 * Must run after the view is created; pulling down asks the host activity to download news.
	 */
	void initSwipe(int swipeId) {
		if (isAdded() && getView() != null) {
			swipe = getView().findViewById(swipeId);
			swipe.setOnRefreshListener(() -> {
				if (isAdded() && getActivity() != null) {
					((NewsTickerActivity) getActivity()).downloadNews();
				}
			});
			swipe.setColorSchemeResources(
					android.R.color.holo_blue_dark,
					android.R.color.holo_green_dark,
					android.R.color.holo_red_dark);
		}
	}

	public void update() {
		if (isAdded() && recyclerView != null) {
			if (recyclerView.getAdapter() != null) {
				((NewsListAdapter) recyclerView.getAdapter()).update();
			}
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGui(view);
	}

	@Override
	public void onPause() {
		// Stops the spinner, hides the button and ads, then records the scroll position before
		// pausing.
		if (swipe != null) {
			swipe.setRefreshing(false);
			swipe.clearAnimation();
		}
		if (isAdded() && getActivity() != null) {
			((NewsTickerActivity) getActivity()).canShowFab(false);
			((NewsTickerActivity) getActivity()).hideAds();
		}
		if (recyclerView != null) {
			getRecyclerFirstVisibleItemAndOffset(recyclerView);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// E.g. position 12 with offset -40 places row 12 with its top 40 px above the list's top
		// edge.
		if (recyclerItemPosition > 0 || recyclerItemOffset > 0) {
			setRecyclerFirstVisibleItem(recyclerView, recyclerItemPosition, recyclerItemOffset);
		}
	}

	/**
	 * Compares each first visible position with the previous one to infer scroll direction and
	 * toggle the activity's floating button.
	 */
	class RecyclerScrollHelper {
		int savedPosition;
		LinearLayoutManager manager;

		void init(RecyclerView recyclerView) {
			if (recyclerView != null && recyclerView.getLayoutManager() != null &&
					recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
				manager = (LinearLayoutManager) recyclerView.getLayoutManager();
				savedPosition = manager.findFirstVisibleItemPosition();
				recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						if (manager != null && isAdded() && getActivity() != null) {
							int firstVisible = manager.findFirstVisibleItemPosition();
							// Moving up, e.g. from 10 to 8, allows the button and also refreshes
							// the saved scroll fields; moving down or reaching the top hides it,
							// and an unchanged position changes nothing.
							if (firstVisible > 0 && firstVisible < savedPosition) {
								boolean canShowFab = true;
								getRecyclerFirstVisibleItemAndOffset(recyclerView);
								// if news view is the first in the list - don't show fab at the beginning
								if (recyclerItemPosition == 0 && (recyclerItemOffset < 50)) {
									canShowFab = false;
								}
								((NewsTickerActivity) getActivity()).canShowFab(canShowFab);
							}
							else if (firstVisible > savedPosition || firstVisible <= 0) {
								((NewsTickerActivity) getActivity()).canShowFab(false);
							}
							// Becomes the reference for the next scroll event.
							savedPosition = firstVisible;
						}
					}
				});
			}
		}
	}
}
