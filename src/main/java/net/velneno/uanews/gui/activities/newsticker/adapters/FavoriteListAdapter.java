/*
 * Binds a list of favorite news items to RecyclerView rows, each showing a title, a feed name, a
 * formatted publication date and an optional image. The list passed in is held by reference and
 * changed in place: the delete button reports the item to the favorite listener, removes it and
 * refreshes all rows. Each bind stores the row position as the view tag, and the handlers set up
 * once per ViewHolder read that tag to find the current item. Theme colors and the global font
 * size are read once, at construction.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.glide.GlideImageDownloader;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.NewsListAdapter;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.OnFavoriteClickedListener;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.OnNewsClickedListener;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.OnShareClickedListener;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.ViewHolder> implements NewsListAdapter {

    private final Context context;
    private final List<NewsItem> items;
    private final OnNewsClickedListener listener;
    private final OnShareClickedListener shareClickedListener;
    private final OnFavoriteClickedListener favoriteClickedListener;

    private final float fontSize;
    private boolean showImages;
    /**
     * Both colors stay 0 when the theme does not resolve the attribute.
     */
    private int textColor = 0;
    private int secondaryTextColor = 0;

    public FavoriteListAdapter(Context context, List<NewsItem> items, boolean showImages, OnNewsClickedListener listener, OnShareClickedListener shareClickedListener, OnFavoriteClickedListener favoriteClickedListener) {
        this.context = context;
        this.items = items;
        this.showImages = showImages;
        this.listener = listener;
        this.shareClickedListener = shareClickedListener;
        this.favoriteClickedListener = favoriteClickedListener;
        // One TypedValue serves both lookups; each successful resolve overwrites it, so data is
        // read right after its own resolve.
        TypedValue typedValue = new TypedValue();
        if(context.getTheme().resolveAttribute(R.attr.text_color, typedValue, true)) {
            textColor = typedValue.data;
        }
        if(context.getTheme().resolveAttribute(R.attr.secondary_text_color, typedValue, true)) {
            secondaryTextColor = typedValue.data;
        }
        // The size is captured once, so a later change of the global text size only affects line
        // limits in adapters created afterwards.
        this.fontSize = GeneralTextView.getGlobalTextSize();
    }

    @Override
    public void update() {
        // Rebinds every row; no finer-grained change notification is issued.
        notifyDataSetChanged();
    }

    @Override
    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        // Going through update makes visible rows rebind and hide or show their images.
        update();
    }

    @NonNull
    @Override
    public FavoriteListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_ticker_favorite_item, parent, false);
        return new FavoriteListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteListAdapter.ViewHolder holder, int position) {
        // A position past the list end binds nothing, leaving the holder's previous content in
        // place.
        if (position < this.items.size()) {
            // Holders are recycled, so the tag must be reset on every bind for the click handlers
            // to read the right position.
            holder.view.setTag(position);
            NewsItem newsItem = this.items.get(position);
            DataHolder dataHolder = DataHolder.getInstance();

            Channel channel = dataHolder.getChannel(newsItem.getFeedId());

            // The publication date string is parsed with Long.decode and formatted as milliseconds
            // since the epoch; a non-numeric string throws NumberFormatException.
            String date = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(Long.decode(newsItem.getPdate()));
            // Visited items get the secondary color, which sets them apart from unvisited ones.
            holder.title.setTextColor(newsItem.isVisited() ? secondaryTextColor : textColor);
            // Larger fonts get fewer lines: at 22 the limit is 2, and at 20 or below it is 3.
            holder.title.setMaxLines(fontSize > 20f ? 2 : 3);
            holder.title.setText(newsItem.getTitle());
            // The date is one unit below the global small size; for example, 12 becomes 11.
            holder.date.setTextSize(SmallTextView.getGlobalTextSize() - 1f);
            holder.date.setText(date);
            // The feed name is empty when DataHolder has no channel for the item's feed id.
            holder.feed.setText(channel != null ? channel.getName() : "");
            holder.enclosure.setVisibility(showImages ? View.VISIBLE : View.GONE);
            // When images are hidden, loading is skipped entirely, not just the view.
            if (showImages) GlideImageDownloader.getInstance().load(this.context, newsItem, holder.enclosure);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so no bind is requested for it.
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final ImageView enclosure;
        final TextView title;
        final TextView feed;
        final TextView date;
        /**
         * Only delete is kept as a field; the share button is looked up just to attach its
         * listener.
         */
        final ImageView delete;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            enclosure = view.findViewById(R.id.enclosure);
            title = view.findViewById(R.id.title);
            feed = view.findViewById(R.id.feed);
            date = view.findViewById(R.id.pub_date);

            view.setOnClickListener(v -> {
                // The tag is null before the first bind, and after a removal a stale position can
                // reach the list size, so both are checked.
                Integer pos = (Integer) view.getTag();
                if(pos != null && pos < items.size() && listener!= null) listener.onNewsClicked(items.get(pos), pos);
            });

            view.findViewById(R.id.share).setOnClickListener(v -> {
                Integer pos = (Integer) view.getTag();
                if(pos != null && pos < items.size() && shareClickedListener!= null) shareClickedListener.onShareClicked(items.get(pos));
            });

            delete = view.findViewById(R.id.delete);
            delete.setOnClickListener( v -> {
                Integer pos = (Integer) view.getTag();
                // The listener gets the item before it is removed from the list.
                if(pos != null && pos < items.size() && favoriteClickedListener!= null) {
                    favoriteClickedListener.onFavoriteClicked(items.get(pos));
                    // intValue selects remove(int) by index; passing the Integer would call
                    // remove(Object) and search for an equal element instead.
                    items.remove(pos.intValue());
                    // A full refresh retags every row, because positions after the removed one
                    // shift down by one.
                    FavoriteListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
}
