package net.velneno.uanews.gui.activities.newsticker.controls;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager whose smooth scrolls run speedFactor times faster than the
 * platform default, so e.g. a smooth scroll back to the top of a long list stays short.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {

    private final float speedFactor;

    /**
     * @param speedFactor how many times faster than default a smooth scroll moves; e.g. 4 turns
     *                    the default 25 ms per inch into 6.25 ms per inch.
     */
    public SpeedyLinearLayoutManager(Context context, float speedFactor) {
        super(context, RecyclerView.VERTICAL, false);
        this.speedFactor = speedFactor;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics) / speedFactor;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
