/*
 * Backs a RecyclerView that mixes category header rows and news rows in one flat list; each
 * ShortListItem supplies its view type and its data, a Category or a NewsItem. Theme colours,
 * favorite icons and the global font size are read once, in the constructor. Binding stores a
 * row's position in the row view's tag, and the click handlers in the inner holders read it back
 * to look up the item in the current list. They pass it to the matching listener: a header gives
 * its Category, while a news row, its favorite and its share button give the NewsItem.
 * setShowImages and updateData change state and then refresh every row.
 */
package net.velneno.uanews.gui.activities.newsticker.categoryview.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.glide.GlideImageDownloader;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.NewsListAdapter;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.OnFavoriteClickedListener;
import net.velneno.uanews.gui.activities.newsticker.adapters.intefaces.OnShareClickedListener;
import net.velneno.uanews.gui.activities.newsticker.categoryview.entity.HeaderListItem;
import net.velneno.uanews.gui.activities.newsticker.categoryview.entity.ShortListItem;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;

public class ShortListAdapter extends RecyclerView.Adapter<ShortListAdapter.ViewHolder> implements NewsListAdapter {
    private final Context context;

    private final OnCategoryClickedListener onCategoryClickedListener;
    private final OnShortListNewsClickedListener onNewsClickedListener;

    private final OnFavoriteClickedListener onFavoriteClickedListener;
    private final OnShareClickedListener onShareClickedListener;

    /**
     * Read once at construction, so later changes to the global text size do not alter the title
     * line limit chosen in populateNews.
     */
    private final float fontSize;

    private List<ShortListItem> items;
    /**
     * This colour and the ones below stay 0 when the theme does not resolve the matching
     * attribute.
     */
    private int textColor = 0;
    private int secondaryTextColor = 0;
    private int favoriteOutLine = 0;
    private int favoriteSelected = 0;
    private boolean showImages;

    public ShortListAdapter(Context context, List<ShortListItem> items, boolean showImages,
                            OnCategoryClickedListener onCategoryClickedListener,
                            OnShortListNewsClickedListener onNewsClickedListener,
                            OnFavoriteClickedListener onFavoriteClickedListener,
                            OnShareClickedListener onShareClickedListener) {
        this.context = context;
        this.items = items;

        this.onCategoryClickedListener = onCategoryClickedListener;
        this.onNewsClickedListener = onNewsClickedListener;
        this.showImages = showImages;
        this.onFavoriteClickedListener = onFavoriteClickedListener;
        this.onShareClickedListener = onShareClickedListener;

        TypedValue value = new TypedValue();
        // One TypedValue is reused for both colours; its data field holds the resolved colour
        // value.
        if (context.getTheme().resolveAttribute(R.attr.text_color, value, true)) {
            textColor = value.data;
        }
        if (context.getTheme().resolveAttribute(R.attr.secondary_text_color, value, true)) {
            secondaryTextColor = value.data;
        }

        fontSize = GeneralTextView.getGlobalTextSize();

        TypedValue favoriteValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.favorite_icon, favoriteValue, true)) {
            // For drawable attributes the resourceId is kept, so setImageResource can use it
            // later.
            favoriteOutLine = favoriteValue.resourceId;
        }
        if (context.getTheme().resolveAttribute(R.attr.favorite_icon_selected, favoriteValue, true)) {
            favoriteSelected = favoriteValue.resourceId;
        }
    }

    @Override
    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        // A full refresh is needed because every visible news row must show or hide its enclosure.
        notifyDataSetChanged();
    }

    public void updateData(List<ShortListItem> items) {
        // The list is stored by reference; passing null makes update skip its notification, so
        // rows already shown stay until the next refresh.
        this.items = items;
        update();
    }

    @Override
    public void update() {
        if (items != null) {
            notifyDataSetChanged();
        }
    }

    public Category getCategory(int position) {
        // Returns a Category only for a header row inside the list; a news row or an index past
        // the end gives null. The position must not be negative.
        if (items != null && items.size() > position) {
            ShortListItem item = items.get(position);
            if (item instanceof HeaderListItem) {
                return (Category) item.getData();
            }
        }

        return null;
    }

    public List<ShortListItem> getItems() {
        // This is the adapter's live list, not a copy.
        return items;
    }

    // View type 0 is a category header, 1 is a news item
    @Override
    public int getItemViewType(int position) {
        // A null list or an index past the end falls back to the news type.
        return items != null && position < items.size() ? items.get(position).getViewType() : ShortListItem.VIEW_TYPE_NEWS;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type other than the header gets a news holder.
        if (viewType == ShortListItem.VIEW_TYPE_HEADER) {
            return inflateHeaderView(parent);
        } else {
            return inflateNewsView(parent);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Guards against a bind arriving after the list was swapped for a shorter or null one.
        if (items == null || position >= items.size()) {
            return;
        }

        if (items.get(position).getViewType() == ShortListItem.VIEW_TYPE_HEADER) {
            // A header row hands over its data object, expected to be a Category.
            populateHeader(holder, items.get(position).getData());

        } else {
            // The position is passed along so the row can store it for the click handlers.
            populateNews(holder, items.get(position).getData(), position);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private ViewHolder inflateHeaderView(@NonNull ViewGroup parent) {
        return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_ticker_short_list_header, parent, false));
    }

    private ViewHolder inflateNewsView(@NonNull ViewGroup parent) {
        return new NewsHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_ticker_full_list_item, parent, false));
    }

    private void populateHeader(@NonNull ViewHolder holder, Object data) {
        // If the data and holder types do not match, the row is left as it was and gets no new
        // tag.
        if (data instanceof Category && holder instanceof HeaderHolder) {
            // The Category tags on the row and the show-more icon are what HeaderHolder's click
            // listener casts back.
            holder.itemView.setTag(data);

            ((HeaderHolder) holder).showMore.setTag(data);
            ((HeaderHolder) holder).name.setTypeface(GeneralTextView.getGlobalTypeface(), Typeface.BOLD);
            ((HeaderHolder) holder).name.setTextSize(TypedValue.COMPLEX_UNIT_SP, GeneralTextView.getGlobalTextSize() + 1.f);
            ((HeaderHolder) holder).name.setText(((Category) data).getName());

        }
    }

    private void populateNews(@NonNull ViewHolder holder, Object data, int position) {
        if (data instanceof NewsItem && holder instanceof NewsHolder) {
            // The row's position in its tag is what every NewsHolder click handler reads to find
            // the item.
            holder.itemView.setTag(position);

            holder.itemView.findViewById(R.id.favorite).setTag(position);
            holder.itemView.findViewById(R.id.share).setTag(position);

            // An unknown feed id gives a null channel, which shows as an empty feed name.
            Channel channel = DataHolder.getInstance().getChannel(((NewsItem) data).getFeedId());
            // Long.decode also accepts "0x"/"#" hex and leading-zero octal strings, and a
            // non-numeric pdate throws NumberFormatException; the number is then formatted as
            // milliseconds since the epoch.
            String date = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault())
                    .format(Long.decode(((NewsItem) data).getPdate()));

            ((NewsHolder) holder).title.setTextSize(GeneralTextView.getGlobalTextSize() + 1.f);
            ((NewsHolder) holder).title.setTextColor(((NewsItem) data).isVisited() ? secondaryTextColor : textColor);
            ((NewsHolder) holder).title.setMaxLines(fontSize > 18.f ? 3 : 4);
            ((NewsHolder) holder).title.setText(((NewsItem) data).getTitle());

            ((NewsHolder) holder).date.setTextSize(SmallTextView.getGlobalTextSize() - 1.f);
            ((NewsHolder) holder).date.setText(date);
            ((NewsHolder) holder).feed.setText(channel != null ? channel.getName() : "");

            ((NewsHolder) holder).enclosure.setVisibility(showImages ? View.VISIBLE : View.GONE);
            ((NewsHolder) holder).favorite.setImageResource(((NewsItem) data).isFavorite() ? favoriteSelected : favoriteOutLine);

            // Images are loaded only when shown; hiding them just sets the view to GONE.
            if (showImages) {
                GlideImageDownloader.getInstance().load(context, (NewsItem) data, ((NewsHolder) holder).enclosure);
            }
        }
    }

    /**
     * Receives the Category of a tapped header row or its show-more icon.
     */
    public interface OnCategoryClickedListener {
        void onCategoryClicked(Category category);
    }

    /**
     * Unlike OnNewsClickedListener, this passes only the item, with no position.
     */
    public interface OnShortListNewsClickedListener {
        void onNewsClicked(NewsItem newsItem);
    }

    /**
     * It is an inner class, so its listener reads the adapter's listener field when clicked.
     */
    class HeaderHolder extends ViewHolder {

        final TextView name;
        final ImageView showMore;

        /**
         * The row and the show-more icon share one listener; each reads its own view's tag, which
         * populateHeader sets to the same Category.
         */
        HeaderHolder(View view) {
            super(view);

            name = view.findViewById(R.id.group_name);
            showMore = view.findViewById(R.id.show_more);

            View.OnClickListener onClickListener = v -> {
                if (onCategoryClickedListener != null) {
                    // An unbound header has no tag yet, so the listener would then receive null.
                    onCategoryClickedListener.onCategoryClicked((Category) v.getTag());
                }
            };

            showMore.setOnClickListener(onClickListener);
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * It is an inner class, so its handlers read the adapter's current items and listeners at
     * click time, not at creation.
     */
    class NewsHolder extends ViewHolder {

        final ImageView enclosure;
        final TextView title;
        final TextView feed;
        final TextView date;
        final ImageView favorite;
        final ImageView share;

        NewsHolder(View view) {
            super(view);

            enclosure = view.findViewById(R.id.enclosure);
            title = view.findViewById(R.id.title);
            feed = view.findViewById(R.id.feed);
            date = view.findViewById(R.id.pub_date);
            favorite = view.findViewById(R.id.favorite);
            share = view.findViewById(R.id.share);

            // A tap goes on only for a non-null news item at the stored position.
            view.setOnClickListener(v -> {
                if (onNewsClickedListener != null) {
                    Integer position = (Integer) itemView.getTag();
                    NewsItem newsItem = null;
                    // The stored position is checked against the current list, so after updateData
                    // it can point at a different item or fail the range test and be dropped.
                    if (position != null && position < items.size() && items.get(position) != null &&
                            items.get(position).getViewType() == ShortListItem.VIEW_TYPE_NEWS) {
                        newsItem = (NewsItem) items.get(position).getData();
                    }

                    if (newsItem != null) {
                        onNewsClickedListener.onNewsClicked(newsItem);
                    }
                }
            });

            // The position comes from the row view's tag, not from the favorite button's own tag.
            favorite.setOnClickListener(v -> {
                if (onFavoriteClickedListener != null) {
                    Integer position = (Integer) itemView.getTag();
                    // As for the row click, only rows of type 1 are handed on as news.
                    if (position != null && position < items.size() && items.get(position).getViewType() == ShortListItem.VIEW_TYPE_NEWS) {
                        onFavoriteClickedListener.onFavoriteClicked((NewsItem) items.get(position).getData());
                    }
                }
            });

            // The same checks as the favorite handler decide whether the share listener is called.
            share.setOnClickListener(v -> {
                if (onShareClickedListener != null) {
                    Integer position = (Integer) itemView.getTag();
                    if (position != null && position < items.size() && items.get(position).getViewType() == ShortListItem.VIEW_TYPE_NEWS) {
                        onShareClickedListener.onShareClicked((NewsItem) items.get(position).getData());
                    }
                }
            });
        }
    }

    /**
     * Base holder for both row kinds, so one adapter type can return either header or news
     * holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final View itemView;

        ViewHolder(View view) {
            super(view);
            // This field refers to the same view that is passed to the superclass.
            itemView = view;
        }
    }
}
