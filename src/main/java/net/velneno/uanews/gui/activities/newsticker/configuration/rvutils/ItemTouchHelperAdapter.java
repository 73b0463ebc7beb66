package net.velneno.uanews.gui.activities.newsticker.configuration.rvutils;

/**
 * An adapter whose rows SimpleItemTouchHelperCallback may move or dismiss.
 */
public interface ItemTouchHelperAdapter
{
    /**
     * A row was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * A dragged row passed over another one.
     */
    void onItemMove(int fromPosition, int toPosition);

    boolean canDrag();

    boolean canSwipe();

    /**
     * Only rows of this view type can be dragged.
     */
    int dragViewType();
}
