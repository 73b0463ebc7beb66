/*
 * Shows channels between runs of empty items at both ends, sized from the screen width so the
 * first and last channels can be centered. Each channel is drawn as selected or greyed out,
 * depending on whether its id is in the selected-ids set. A tap on an unselected channel raises
 * its logo's saturation in an animation and then reports the position. A tap on a selected channel
 * reports the position at once. The adapter never changes the set itself; the owner passes a new
 * one to updateData.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.glide.GlideImageDownloader;
import net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity.EmptyFeedItem;
import net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity.EntityFeedItem;
import net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity.FeedListItem;

public class FeedsGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Width of one item in dp, compared with the screen width, which is also in dp.
     */
    private static final float ITEM_WIDTH = 116f;
    private final List<FeedListItem> feeds = new ArrayList<>();
    private final Context context;
    private OnItemClickListener onItemClickListener = null;
    /**
     * Number of empty items at each end; real channels sit at positions itemsOffset through
     * feeds.size() - itemsOffset - 1.
     */
    private int itemsOffset = 0;

    private Set<Long> selectedIds;

    public FeedsGeneralAdapter(Context context, List<Channel> items, Set<Long> selectedIds) {
        this.context = context;
        // The list is built before selectedIds is assigned; onBindViewHolder tolerates a null set.
        buildList(items);
        this.selectedIds = selectedIds;
    }

    private float getScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts pixels to dp; for example, 1080 px at density 3 gives 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    private void addEmpty(int numberToAdd) {
        for (int i = 0; i < numberToAdd; ++i) {
            feeds.add(new EmptyFeedItem());
        }
    }

    private void buildList(@NonNull List<Channel> items) {
        feeds.clear();
        // Pad both ends with empty items so the first and last feeds can be centered
        itemsOffset = (int) ((getScreenWidth() / ITEM_WIDTH) / 2);
        // With a 360 dp screen, 360 / 116 is about 3.10; halved that is 1.55, which the int cast
        // truncates to 1 empty item at each end.
        addEmpty(itemsOffset);
        for (Channel item : items) {
            feeds.add(new EntityFeedItem(item));
        }
        addEmpty(itemsOffset);
        notifyDataSetChanged();
    }

    public Channel getItem(int position) {
        // Returns null for padding positions. Example: an offset of 1 and three channels gives a
        // size of 5, so only positions 1 to 3 return a channel.
        if (!feeds.isEmpty() && position > itemsOffset - 1 && position < feeds.size() - itemsOffset) {
            return (Channel) feeds.get(position).getData();
        }

        return null;
    }

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void updateData(List<Channel> items, Set<Long> selectedIds) {
        this.selectedIds = selectedIds;
        buildList(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report -1, which falls through to the channel layout.
        if (position >= feeds.size())
            return -1;

        return feeds.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the empty type gets the empty layout; every other type, including -1, gets the
        // channel layout.
        switch (viewType) {
            case FeedListItem.VIEW_TYPE_EMPTY:
                return new FeedsGeneralAdapter.EmptyViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.config_feeds_empty_item, parent, false));
        }

        return new FeedsGeneralAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.config_feeds_general_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // Padding positions are skipped even when a channel holder is bound to them.
            if (feeds.isEmpty() || position <= itemsOffset - 1 || position >= feeds.size() - itemsOffset)
                return;
            Channel data = (Channel) feeds.get(position).getData();
            if (data != null) {
                ViewHolder h = (ViewHolder) holder;
                h.name.setText(data.getName());
                boolean isActive = false;
                // A null set means no channel is treated as selected.
                if (selectedIds != null && selectedIds.contains(data.getId()))
                    isActive = true;

                // Holders are recycled, so each branch sets the marker, the color filter and the
                // background every time to clear what a previous bind left behind.
                if (isActive) {
                    h.marker.setVisibility(View.VISIBLE);
                    h.logo.setColorFilter(null);
                    h.logo.setBackgroundResource(R.drawable.ac_channel_logo_background);
                } else {
                    h.marker.setVisibility(View.GONE);
                    ColorMatrix matrix = new ColorMatrix();
                    // Inactive logos are drawn at 0.45 saturation, the same value the tap
                    // animation starts from.
                    matrix.setSaturation(0.45f);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    h.logo.setColorFilter(filter);
                    h.logo.setBackgroundResource(R.drawable.ac_channel_logo_background_disabled);
                }

                // The position is stored on each bind so the click handler can find the channel
                // and report the position.
                h.setTag(position);
                GlideImageDownloader.getInstance().load(context, data.getIconUrl(), h.logo);
            }
        }
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Length in milliseconds of the saturation animation.
         */
        private static final int ANIMATION_DURATION = 100;
        private final TextView name;
        private final ImageView logo;
        private final ImageView marker;
        private Integer tag;

        ViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.general_feed_name);
            this.logo = itemView.findViewById(R.id.general_feed_logo);
            this.marker = itemView.findViewById(R.id.general_feed_marker);
            itemView.setOnClickListener(v -> {
                animateLogo();
            });
        }

        private void animateLogo() {
            // Looks up the channel by the position stored at the last bind.
            Channel data = (Channel) feeds.get(tag).getData();
            if (data != null) {
                boolean isSelected = selectedIds != null && selectedIds.contains(data.getId());

                if (!isSelected) {
                    // Only unselected channels animate; the click is reported when the animation
                    // ends, about 100 ms after the tap.
                    ValueAnimator logoAnim = ValueAnimator.ofFloat(0.45f, 1f);
                    logoAnim.setDuration(ANIMATION_DURATION);
                    logoAnim.addUpdateListener(animation -> {
                        ColorMatrix matrix = new ColorMatrix();
                        // Saturation follows the animated value, which runs from 0.45 to 1.
                        matrix.setSaturation((float) animation.getAnimatedValue());
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        logo.setColorFilter(filter);
                    });
                    logoAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The listener is read when the animation ends, so one removed during
                            // the animation is not called.
                            if (onItemClickListener != null)
                                onItemClickListener.onItemClick(tag);
                        }
                    });

                    logoAnim.start();
                } else {
                    // A selected channel shows no animation: the filter is cleared and the
                    // position is reported at once, leaving the listener to decide the new state.
                    logo.setColorFilter(null);
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(tag);
                }
            }
        }

        void setTag(Integer tag) {
            this.tag = tag;
        }
    }
}
