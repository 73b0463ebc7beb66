/*
 * Lists the active channels, each with its name and icon, and reports swipes to a delete listener
 * by position. Dragging is turned off. The adapter never removes a row itself, so the owner must
 * delete the channel and pass the new list to updateData.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.glide.GlideImageDownloader;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.ItemTouchHelperAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.ItemTouchHelperViewHolder;

public class FeedsActiveAdapter extends RecyclerView.Adapter<FeedsActiveAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private final OnDeleteButtonClickListener deleteListener;
    private final Context context;
    /**
     * Kept by reference, not copied; edits the caller makes to this list appear only after a
     * notify call such as the one in updateData.
     */
    private List<Channel> items;

    public FeedsActiveAdapter(Context context, List<Channel> items, OnDeleteButtonClickListener deleteListener) {
        this.deleteListener = deleteListener;
        this.context = context;
        this.items = items;
    }

    public void updateData(List<Channel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {
        // Only reports the position and leaves the row in place; nothing happens for an
        // out-of-range position or when no listener is set.
        if (position > -1 && position < items.size() && deleteListener != null)
            deleteListener.onDeleteButtonClick(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        //Do nothing
    }

    @Override
    public boolean canDrag() {
        return false;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public int dragViewType() {
        // Dragging is off, so no view type is offered for it.
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.config_feed_active_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a bind for a position past the end of a list that was swapped out.
        if (position < items.size()) {
            holder.name.setText(items.get(position).getName());
            GlideImageDownloader.getInstance().load(context, items.get(position).getIconUrl(), holder.logo);
        }
    }

    public interface OnDeleteButtonClickListener {
        void onDeleteButtonClick(Integer position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private final TextView name;
        private final ImageView logo;

        ViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.cat_name);
            this.logo = itemView.findViewById(R.id.feed_logo);

        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.parseColor("#752A4480"));
        }

        @Override
        public void onItemClear() {
            // Only the highlight is undone, since this adapter keeps no pending state from a
            // gesture.
            itemView.setBackgroundColor(0);
        }
    }
}
