/*
 * Pauses Glide requests for a RecyclerView's context while the list is settling after a fling, and
 * resumes them when the list is idle or being dragged. Images are then fetched only during slow or
 * no scrolling. Exceptions from Glide are ignored, and the superclass is always notified
 * afterwards.
 */
package net.velneno.uanews.glide;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SampleScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        try {
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                GlideApp.with(recyclerView.getContext()).resumeRequests();
            } else {
                GlideApp.with(recyclerView.getContext()).pauseRequests();
            }
        } catch (Exception ignore) {
        }

        super.onScrollStateChanged(recyclerView, newState);
    }
}
