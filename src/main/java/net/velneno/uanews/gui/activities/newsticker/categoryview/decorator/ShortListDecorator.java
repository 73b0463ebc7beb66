package net.velneno.uanews.gui.activities.newsticker.categoryview.decorator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.velneno.uanews.R;

/**
 * Pins the header of the category whose rows are at the top of the category overview: the
 * header is drawn over the list and the next category's header row pushes it up as it arrives.
 * Taps on the pinned header go to the clickable view under the finger inside it (the header
 * itself or its show-more icon), with the click listeners that ItemCallbacks.bindHeaderData set.
 */
public class ShortListDecorator extends RecyclerView.ItemDecoration {

    private final ItemCallbacks callbacks;

    /**
     * Header view shown pinned. It is never attached to the window, only measured and drawn.
     */
    private View header = null;

    /**
     * Where the pinned header was drawn last, in RecyclerView coordinates; empty when none was.
     */
    private final Rect headerRect = new Rect();

    public ShortListDecorator(@NonNull RecyclerView recyclerView, @NonNull ItemCallbacks callbacks) {
        this.callbacks = callbacks;

        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                });

        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Every event feeds the detector, so a drag starting on the header still scrolls
                // the list; only a tap that ends on the header is taken from the rows below.
                boolean tap = detector.onTouchEvent(e);
                if (tap && header != null && e.getActionMasked() == MotionEvent.ACTION_UP &&
                        headerRect.contains((int) e.getX(), (int) e.getY())) {
                    View target = findClickable(header, e.getX() - headerRect.left, e.getY() - headerRect.top);
                    target.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        headerRect.setEmpty();

        View topChild = parent.getChildAt(0);
        if (topChild == null) {
            return;
        }
        int topPosition = parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int headerPosition = callbacks.getHeaderPositionForItem(topPosition);
        if (!callbacks.isHeader(headerPosition)) {
            return;
        }

        View view = getHeader(parent);
        callbacks.bindHeaderData(view, headerPosition);
        measure(parent, view);
        int headerHeight = view.getHeight();

        // The next category's header row pushes the pinned one up once it touches its bottom.
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (child.getTop() >= headerHeight) {
                break;
            }
            if (position != RecyclerView.NO_POSITION && position != headerPosition &&
                    callbacks.isHeader(position)) {
                offset = child.getTop() - headerHeight;
                break;
            }
        }

        int left = parent.getPaddingLeft();
        c.save();
        c.translate(left, offset);
        view.draw(c);
        c.restore();
        headerRect.set(left, offset, left + view.getWidth(), offset + headerHeight);
    }

    private View getHeader(RecyclerView parent) {
        if (header == null) {
            header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_ticker_short_list_header, parent, false);
        }
        return header;
    }

    /**
     * Lays the header out across the list's inner width, at its own height (or its content's
     * when that is wrap_content / match_parent).
     */
    private static void measure(RecyclerView parent, View view) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Deepest visible view under (x, y), given in the coordinates of view, that takes clicks;
     * view itself when none of its children does.
     */
    private static View findClickable(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE &&
                        x >= child.getLeft() && x < child.getRight() &&
                        y >= child.getTop() && y < child.getBottom()) {
                    View found = findClickable(child, x - child.getLeft(), y - child.getTop());
                    if (found.isClickable()) {
                        return found;
                    }
                }
            }
        }
        return view;
    }

    /**
     * Implemented by the list that owns the headers.
     */
    public interface ItemCallbacks {
        /**
         * True when the row at itemPos is a header row.
         */
        boolean isHeader(int itemPos);

        /**
         * Position of the header row that the row at itemPos belongs to.
         */
        int getHeaderPositionForItem(int itemPos);

        /**
         * Fills the pinned header view with the data of the header row at headerPosition.
         */
        void bindHeaderData(View header, int headerPosition);
    }
}
