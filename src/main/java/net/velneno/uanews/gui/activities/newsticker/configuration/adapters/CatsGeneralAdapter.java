/*
 * Shows categories as rows marked active or hidden, and lets the user reorder them and switch them
 * between the two states. The list is built from the categories and the set of selected ids, then
 * sorted by the rows' own ordering. A swipe flips a row's state and re-sorts at once. A drag only
 * records a pending state, and onItemClear commits it when the gesture ends, then refreshes after
 * a delay. When hidden rows are off, only as many leading positions as there are active rows are
 * shown. processUserCats and processAllCats read the current order back out.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.gui.activities.newsticker.configuration.categoryview.entity.CategoryListItem;
import net.velneno.uanews.gui.activities.newsticker.configuration.categoryview.entity.ItemCategoryListItem;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.ItemTouchHelperAdapter;
import net.velneno.uanews.gui.activities.newsticker.configuration.rvutils.ItemTouchHelperViewHolder;

public class CatsGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Holds every row, active and hidden, in display order; sorting, swipes and drags all reorder
     * this one list.
     */
    private final List<CategoryListItem> items = new ArrayList<>();
    @Nullable
    private OnDataChangedListener onDataChangedListener;
    private OnDragStartListener onDragStartListener;
    /**
     * When false, getItemCount limits the visible rows to the first getSelectedSize() positions.
     */
    private boolean showHidden = false;

    public CatsGeneralAdapter(List<Category> items, Set<Long> selectedItems) {
        buildList(items, selectedItems);
    }

    /**
     * Wraps each category with a flag telling whether its id is in selectedItems, so selectedItems
     * must not be null. Empty input gives an empty list. The sort uses CategoryListItem's natural
     * ordering, and the full refresh redraws every row.
     */
    private void buildList(@NonNull List<Category> items, Set<Long> selectedItems) {
        this.items.clear();
        for (Category category : items) {
            this.items.add(new ItemCategoryListItem(category, selectedItems.contains(category.getId())));
        }
        Collections.sort(this.items);
        notifyDataSetChanged();
    }

    /**
     * Counts rows whose view type is active with a linear scan; getItemCount and onItemMove both
     * call it, so it runs on every count and drag step.
     */
    private int getSelectedSize() {
        int result = 0;
        for (CategoryListItem item : items) {
            if (item.getViewType() == CategoryListItem.VIEW_TYPE_ACTIVE)
                ++result;
        }
        return result;
    }

    /**
     * Binds only when the row's data is a Category. The tag lets onItemClear find the row whose
     * pending state it must commit.
     */
    private void populateActive(@NonNull CatsGeneralAdapter.ActiveViewHolder holder, @NonNull ItemCategoryListItem item) {
        if (item.getData() instanceof Category) {
            Category data = (Category) item.getData();
            holder.name.setText(data.getName());
            holder.setTag(item);
        }
    }

    private void populateHidden(@NonNull CatsGeneralAdapter.HiddenViewHolder holder, @NonNull ItemCategoryListItem item) {
        if (item.getData() instanceof Category) {
            Category data = (Category) item.getData();
            holder.name.setText(data.getName());
            holder.setTag(item);
        }
    }

    public void setOnDataChangedListener(@Nullable OnDataChangedListener onDataChangedListener) {
        this.onDataChangedListener = onDataChangedListener;
    }

    /**
     * Returns the active categories in their current on-screen order, so drag results are kept.
     * The cast expects every row's data to be a Category.
     */
    public LinkedList<Category> processUserCats() {
        LinkedList<Category> result = new LinkedList<>();
        for (CategoryListItem item : items) {
            if (item.getViewType() == CategoryListItem.VIEW_TYPE_ACTIVE)
                result.add((Category) item.getData());
        }
        return result;
    }

    /**
     * Returns every category, active or hidden, in current list order.
     */
    public LinkedList<Category> processAllCats() {
        LinkedList<Category> result = new LinkedList<>();
        for (CategoryListItem item : items) {
            result.add((Category) item.getData());
        }
        return result;
    }

    /**
     * Reports changes to the outside listener, separately from RecyclerView's own notify calls; it
     * does nothing when no listener is set.
     */
    private void notifyDataChanged() {
        if (onDataChangedListener != null)
            onDataChangedListener.onDataChanged();
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds from scratch, so the active flags come only from selectedItems, and swipes or drags
     * not reflected in that set are dropped.
     */
    public void updateData(List<Category> items, Set<Long> selectedItems) {
        buildList(items, selectedItems);
    }

    public void setOnDragStartListener(@Nullable OnDragStartListener onDragStartListener) {
        this.onDragStartListener = onDragStartListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report -1, which onCreateViewHolder sends to the hidden layout.
        if (position >= items.size())
            return -1;

        return items.get(position).getViewType();
    }

    @Override
    public void onItemDismiss(int position) {
        // Header rows are ignored. Otherwise the new state is applied at once, then the list is
        // re-sorted and fully redrawn before the outside listener hears of it.
        if (position > -1 && position < items.size()) {
            CategoryListItem item = items.get(position);
            if (item.getViewType() == CategoryListItem.VIEW_TYPE_HEADER)
                return;

            // Swiping toggles an item between active (1) and hidden (2)
            int newType = item.getViewType() == CategoryListItem.VIEW_TYPE_ACTIVE ? CategoryListItem.VIEW_TYPE_HIDDEN : CategoryListItem.VIEW_TYPE_ACTIVE;
            item.setViewType(newType);
            Collections.sort(items);
            notifyDataSetChanged();
            notifyDataChanged();
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (toPosition > -1 && toPosition < items.size()) {
            // The active count is taken before the row is removed, so a dragged active row counts
            // itself. With three active rows, dragging one to position 2 finds 3 active rows, so
            // 2 is below 3 and the row stays active.
            int newType = toPosition < getSelectedSize() ? CategoryListItem.VIEW_TYPE_ACTIVE : CategoryListItem.VIEW_TYPE_HIDDEN;
            // The row keeps its old view type during the drag, so its holder and layout do not
            // change mid-gesture; the pending type waits in the temp field.
            CategoryListItem item = items.remove(fromPosition);
            item.setTempViewType(newType);
            items.add(toPosition, item);
            // A move notification, not a full refresh, keeps the drag animation going.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public boolean canDrag() {
        return true;
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public int dragViewType() {
        return CategoryListItem.VIEW_TYPE_ACTIVE;
    }

    @Override
    public int getItemCount() {
        // Example: five rows with three active and showHidden false gives a count of 3, so
        // positions 0 to 2 are shown.
        return showHidden ? items.size() : getSelectedSize();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case CategoryListItem.VIEW_TYPE_ACTIVE:
                return new CatsGeneralAdapter.ActiveViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.config_cats_active_item, parent, false));

            case CategoryListItem.VIEW_TYPE_HIDDEN:
                return new CatsGeneralAdapter.HiddenViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.config_cats_hidden_item, parent, false));
        }

        // Any type not matched above, such as -1 or a header type, gets the hidden layout.
        return new CatsGeneralAdapter.HiddenViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.config_cats_hidden_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class is checked before the cast, so a holder of the wrong kind is left
        // unbound instead of throwing; header rows bind nothing.
        if (position > -1 && position < items.size()) {
            CategoryListItem item = items.get(position);
            switch (getItemViewType(position)) {
                case CategoryListItem.VIEW_TYPE_ACTIVE:
                    if (holder instanceof CatsGeneralAdapter.ActiveViewHolder)
                        populateActive((CatsGeneralAdapter.ActiveViewHolder) holder, (ItemCategoryListItem) item);
                    break;
                case CategoryListItem.VIEW_TYPE_HIDDEN:
                    if (holder instanceof CatsGeneralAdapter.HiddenViewHolder)
                        populateHidden((CatsGeneralAdapter.HiddenViewHolder) holder, (ItemCategoryListItem) item);
                    break;
            }
        }
    }

    public class ActiveViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private final TextView name;
        private final ImageView drag;

        @SuppressLint("ClickableViewAccessibility")
        ActiveViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.cat_name);
            this.drag = itemView.findViewById(R.id.cat_drag);
            // A press on the drag handle starts a drag through the listener. A release is turned
            // into a click for accessibility and consumed. Every other event returns false and
            // passes on.
            this.drag.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onDragStartListener != null)
                    onDragStartListener.onDragStarted(this);
                else if (event.getActionMasked() == MotionEvent.ACTION_UP){
                    drag.performClick();
                    return true;
                }

                return false;
            });
        }

        void setTag(Object object) {
            itemView.setTag(object);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.parseColor("#752A4480"));
        }

        @Override
        public void onItemClear() {
            // Clears the highlight and commits the pending state from the drag, where -1 means
            // none, then resets it. The refresh and listener call are posted 300 ms later on the
            // current thread's looper.
            itemView.setBackgroundColor(0);
            if (itemView.getTag() instanceof ItemCategoryListItem) {
                ItemCategoryListItem item = (ItemCategoryListItem) itemView.getTag();
                if (item.getTempViewType() != -1) {
                    item.setViewType(item.getTempViewType());
                    item.setTempViewType(-1);
                }
            }
            new Handler().postDelayed(() -> {
                notifyDataSetChanged();
                notifyDataChanged();
            }, 300);
        }
    }

    public class HiddenViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private final TextView name;

        HiddenViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.cat_name);
        }

        void setTag(Object object) {
            itemView.setTag(object);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.parseColor("#752A4480"));
        }

        @Override
        public void onItemClear() {
            // Same handling as the active row: the highlight is cleared, any pending state is
            // committed, and a delayed refresh follows.
            itemView.setBackgroundColor(0);
            if (itemView.getTag() instanceof ItemCategoryListItem) {
                ItemCategoryListItem item = (ItemCategoryListItem) itemView.getTag();
                if (item.getTempViewType() != -1) {
                    item.setViewType(item.getTempViewType());
                    item.setTempViewType(-1);
                }
            }
            new Handler().postDelayed(() -> {
                notifyDataSetChanged();
                notifyDataChanged();
            }, 300);
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }
}
