package net.velneno.uanews.gui.activities.newsticker.configuration.rvutils;

/**
 * A row holder that marks itself while it is dragged or swiped.
 */
public interface ItemTouchHelperViewHolder
{
    /**
     * The row was picked up for a drag or a swipe.
     */
    void onItemSelected();

    /**
     * The drag or swipe is over.
     */
    void onItemClear();
}
