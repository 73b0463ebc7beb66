/*
 * Binds the main news ticker list to RecyclerView rows and, on the third row, may hide that row's
 * news item behind an app promotion. Rows work as in a plain list: each bind stores the position
 * as the view tag, and the click, share and favorite handlers read it back. The favorite handler
 * only notifies its listener and leaves the list untouched. switchToAd decides whether the
 * promotion shows, using shared preferences: a remove-ads setting, a dismissal flag set once the
 * promotion is tapped, and a last-shown time and ticker id that limit when and on which ticker it
 * appears. updateData swaps the whole list and rebinds.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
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

public class FullListAdapter extends RecyclerView.Adapter<FullListAdapter.ViewHolder> implements NewsListAdapter {
    /**
     * Key for the dismissal flag; it is read with a default of true and set to false once the
     * promotion is tapped.
     */
    private static final String AD_SHOW_KEY = "net.nnm.science";
    private static final String AD_LAST_SHOW_TIME = "ad_last_show";
    private static final String AD_TICKER_ID = "ad_ticker_id";
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; once this much time has passed since the last showing,
     * any ticker may show the promotion again.
     */
    private static final long AD_SHOW_TIMEOUT = 12 * 60 * 60 * 1000;
    /**
     * 2 * 60 * 1000 = 120,000 ms; within this window after the last showing, only the ticker that
     * showed it keeps showing it.
     */
    private static final long AD_SHOW_DURATION = 2 * 60 * 1000;
    /**
     * Zero-based, so the third row.
     */
    private static final int AD_POSITION = 2;

    /**
     * Ticker id values; inside this adapter tickerId is only stored in preferences and compared
     * with the stored value.
     */
    public static final int EXTENDED_TICKER = 0;
    public static final int GENERAL_TICKER = 1;

    private final Context context;
    private List<NewsItem> items;
    private final OnNewsClickedListener listener;
    private final OnShareClickedListener shareClickedListener;
    private final OnFavoriteClickedListener favoriteClickedListener;
    private final int tickerId;

    private final float fontSize;
    private boolean showImages;
    private int textColor = 0;
    private int secondaryTextColor = 0;

    /**
     * These hold drawable resource ids, not colors; each stays 0 if the theme lacks the attribute.
     */
    private int favoriteOutLine = 0;
    private int favoriteSelected = 0;

    public FullListAdapter(Context context, List<NewsItem> items, boolean showImages, OnNewsClickedListener listener, OnShareClickedListener shareClickedListener, OnFavoriteClickedListener favoriteClickedListener, int tickerId) {
        this.context = context;
        this.items = items;
        this.showImages = showImages;
        this.listener = listener;
        this.shareClickedListener = shareClickedListener;
        this.favoriteClickedListener = favoriteClickedListener;
        TypedValue typedValue = new TypedValue();
        if(context.getTheme().resolveAttribute(R.attr.text_color, typedValue, true)) {
            textColor = typedValue.data;
        }
        if(context.getTheme().resolveAttribute(R.attr.secondary_text_color, typedValue, true)) {
            secondaryTextColor = typedValue.data;
        }
        this.fontSize = GeneralTextView.getGlobalTextSize();
        this.tickerId = tickerId;

        // Here resourceId is read, giving a drawable id, instead of the packed value in data used
        // for the colors.
        TypedValue typedValue2 = new TypedValue();
        if(context.getTheme().resolveAttribute(R.attr.favorite_icon, typedValue2, true)) {
            favoriteOutLine = typedValue2.resourceId;
        }
        if(context.getTheme().resolveAttribute(R.attr.favorite_icon_selected, typedValue2, true)) {
            favoriteSelected = typedValue2.resourceId;
        }
    }

    /**
     * Replaces the list reference, and the full rebind that follows resets every row's position
     * tag.
     */
    public void updateData(List<NewsItem> items) {
        this.items = items;
        update();
    }

    @Override
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        update();
    }

    @NonNull
    @Override
    public FullListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_ticker_full_list_item, parent, false);
        return new FullListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FullListAdapter.ViewHolder holder, int position) {
        // Positions past the list end bind nothing.
        if (position < this.items.size()) {
            // Every bind chooses promotion or news afresh, because a recycled holder may have
            // shown either layout.
            if(position == AD_POSITION) {
                holder.switchToAd();
            } else {
                holder.switchToView();
            }
            // The news item is bound even in promotion mode, so its content is already in place if
            // a tap on the promotion switches the row back.
            holder.view.setTag(position);
            NewsItem newsItem = this.items.get(position);
            DataHolder dataHolder = DataHolder.getInstance();

            Channel channel = dataHolder.getChannel(newsItem.getFeedId());

            String date = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(Long.decode(newsItem.getPdate()));
            // The title is one unit above the current global size (16 becomes 17), while the line
            // limit below uses the size captured at construction.
            holder.title.setTextSize(GeneralTextView.getGlobalTextSize()+1f);
            holder.title.setTextColor(newsItem.isVisited() ? secondaryTextColor : textColor);
            // At a captured size of 18 or less, titles get 4 lines; above 18, they get 3.
            holder.title.setMaxLines(fontSize > 18f ? 3 : 4);
            holder.title.setText(newsItem.getTitle());
            holder.date.setTextSize(SmallTextView.getGlobalTextSize()-1f);
            holder.date.setText(date);
            holder.feed.setText(channel != null ? channel.getName() : "");
            holder.enclosure.setVisibility(showImages ? View.VISIBLE : View.GONE);
            // The icon shows isFavorite as of this bind; the favorite click handler itself does
            // not rebind the row.
            holder.favorite.setImageResource(newsItem.isFavorite() ? favoriteSelected : favoriteOutLine);
            if(showImages) GlideImageDownloader.getInstance().load(this.context, newsItem, holder.enclosure);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final ImageView enclosure;
        final TextView title;
        final TextView feed;
        final TextView date;
        final ImageView favorite;
        final View adView;
        final View mainView;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            enclosure = view.findViewById(R.id.enclosure);
            title = view.findViewById(R.id.title);
            feed = view.findViewById(R.id.feed);
            date = view.findViewById(R.id.pub_date);
            adView = view.findViewById(R.id.ad);
            mainView = view.findViewById(R.id.main);

            view.setOnClickListener(v -> {
                Integer pos = (Integer) view.getTag();
                if(pos != null && pos < items.size() && listener!= null) listener.onNewsClicked(items.get(pos), pos);
            });

            adView.setOnClickListener(v -> {
                // Opens the store details page for the package named by the ad_link string
                // resource, using the market URI scheme.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.ad_link)));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If starting the activity fails, for example because nothing handles the market
                // URI, the error is printed and the tap still records the dismissal.
                try {
                    context.startActivity(marketIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // While this flag stays false, switchToAd keeps every row in news mode.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AD_SHOW_KEY, false).apply();
                switchToView();
            });

            view.findViewById(R.id.share).setOnClickListener(v -> {
                Integer pos = (Integer) view.getTag();
                if(pos != null && pos < items.size() && shareClickedListener!= null) {
                    shareClickedListener.onShareClicked(items.get(pos));
                }
            });

            favorite = view.findViewById(R.id.favorite);
            favorite.setOnClickListener(v -> {
                Integer pos = (Integer) view.getTag();
                if(pos != null && pos < items.size() && favoriteClickedListener!= null) {
                    favoriteClickedListener.onFavoriteClicked(items.get(pos));
                }
            });
        }

        /**
         * Decides whether this holder shows the promotion; a showing records the current time and
         * this ticker id, which restarts the two-minute window.
         */
        void switchToAd() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int adTickerId = prefs.getInt(AD_TICKER_ID, -1);
            // The promotion needs both the remove-ads setting off (default false) and the
            // dismissal flag still true (default true).
            boolean showAd = !prefs.getBoolean(context.getString(R.string.remove_ads_key), false) &&
                    prefs.getBoolean(AD_SHOW_KEY, true);
            if(showAd) {
                // Keep the ad on the ticker that showed it recently, or show it again after the timeout
                long lastAdTime = System.currentTimeMillis()-prefs.getLong(AD_LAST_SHOW_TIME, 0);
                // Example: shown 60,000 ms ago on ticker 1, so ticker 1 shows it again (60,000 <
                // 120,000) but ticker 0 waits until more than 43,200,000 ms have passed. With no
                // stored time, the difference equals the current epoch time, which exceeds the
                // timeout, so a first showing qualifies.
                showAd = (lastAdTime < AD_SHOW_DURATION && (adTickerId == -1 || adTickerId == tickerId)) || lastAdTime > AD_SHOW_TIMEOUT;
            }
            // A holder that showed the ad before gets its news item back.
            if(!showAd) {
                switchToView();
                return;
            }

            mainView.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
            // Each showing rewrites the time, so repeated binds within two minutes keep extending
            // the window for this ticker.
            prefs.edit().putLong(AD_LAST_SHOW_TIME, System.currentTimeMillis()).apply();
            prefs.edit().putInt(AD_TICKER_ID, tickerId).apply();
        }

        /**
         * Restores the news layout; it runs on each bind of another row, when switchToAd declines,
         * and after a tap on the promotion.
         */
        void switchToView() {
            mainView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        }
    }
}
