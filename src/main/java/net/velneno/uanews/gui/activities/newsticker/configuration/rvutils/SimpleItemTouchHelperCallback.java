/*
 * ItemTouchHelper first asks getMovementFlags for each touched row, then forwards each move or
 * swipe to the adapter by adapter position. The holder is told when its row is picked up, through
 * onSelectedChanged, and when the gesture ends, through clearView, so it can mark itself in
 * between.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.rvutils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands drags and swipes of a vertical list to an ItemTouchHelperAdapter. Rows of the adapter's
 * dragViewType are dragged up and down, by long press or through ItemTouchHelper.startDrag; any
 * row can be swiped to either side when the adapter allows it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{
    private final ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(@NonNull ItemTouchHelperAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
    {
        // Both checks must pass. A row of any other view type gets no drag flags, so neither a
        // long press nor startDrag can pick it up.
        int dragFlags = adapter.canDrag() && viewHolder.getItemViewType() == adapter.dragViewType()
            ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = adapter.canSwipe() ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target)
    {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the row now sits at the target position, so the
        // drag continues from there.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
    {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // The idle state ends a gesture and may come with a null holder, which instanceof rejects.
        // Unmarking is left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder)
        {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder)
    {
        // Letting ItemTouchHelper reset the row's view first means the holder's own clearing is
        // applied last.
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof ItemTouchHelperViewHolder)
        {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
