package net.velneno.uanews.gui.controls;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager for lists whose backing data is changed outside the adapter
 * (rows removed and then announced one by one, or with a delayed full refresh). Predictive
 * animations are off, and a layout pass that meets such a stale position is dropped instead of
 * crashing with "Inconsistency detected"; the next notify lays the list out again.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager
{
    public FixedLinearLayoutManager(Context context)
    {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        try
        {
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException ignored)
        {
        }
    }
}
