package net.velneno.uanews.gui.activities.newsticker.controls;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless paging for a RecyclerView: when the last visible row comes within VISIBLE_THRESHOLD
 * rows of the end, onLoadMore asks for the next page once. No further page is asked for until
 * the item count grows (the page arrived). When the count shrinks, the list was replaced and
 * paging starts again from page 0.
 */
public abstract class RecyclerEndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Rows left below the last visible one that trigger the next page.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;

    /**
     * Pages asked for so far; the first onLoadMore gets 1.
     */
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public RecyclerEndlessScrollListener(@NonNull LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount < previousTotalItemCount) {
            // The list was replaced by a shorter one (new mode, new search): start over.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = false;
        } else if (loading && totalItemCount > previousTotalItemCount) {
            // The requested page has arrived.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && totalItemCount > 0 &&
                layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            previousTotalItemCount = totalItemCount;
            loading = true;
            onLoadMore(currentPage, totalItemCount, view);
        }
    }

    /**
     * Asks for the next page.
     *
     * @param page            number of the page asked for, counting from 1
     * @param totalItemsCount rows in the list when it was asked for
     * @param view            the scrolled RecyclerView
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
