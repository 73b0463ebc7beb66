/*
 * Supplies the rows of a home-screen widget's news list for one widget and one category, both read
 * from the intent that creates the factory. The system calls onDataSetChanged before asking for
 * rows. That call reads the image preference, checks Wi-Fi when needed, and takes the widget's
 * news list from the shared WidgetDataHolder cache. getCount, getViewAt and getItemId then work
 * from that list. getViewAt builds each row from the item, the cached channel and the theme and
 * font-size preferences, and loads the picture synchronously when images are enabled.
 */
package net.velneno.uanews.widget.adapter;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.database.model.extend.PreviewByCategoryItem;
import net.velneno.uanews.glide.GlideApp;
import net.velneno.uanews.widget.NewsReaderWidget;
import net.velneno.uanews.widget.data.WidgetDataHolder;

public class WidgetListAdapter implements RemoteViewsService.RemoteViewsFactory {
	private static final String IMAGES_LOAD_NEVER = "never";
	private static final String IMAGES_LOAD_ALWAYS = "always";
	private static final String IMAGES_LOAD_WIFI = "wifi_only";
	
	public static final String WIDGET_EXTRA_CATEGORY_ID = "net.velneno.uanews.widget.CATEGORY_ID";
	
	
	private final Context context;
	private List<NewsItem> items;
	private Long categoryId;
	private int widgetId = -1;
	/**
	 * Decided once per data refresh in onDataSetChanged and then read by every getViewAt call
	 * until the next refresh.
	 */
	private boolean needImageLoad = false;
	
	
	public WidgetListAdapter(Context context, Intent intent) {
		this.context = context;
		
		// Both extras must be present; otherwise categoryId stays null and widgetId stays -1,
		// onDataSetChanged never loads a list, and getCount returns 0.
		if ((intent != null) && intent.hasExtra(WIDGET_EXTRA_CATEGORY_ID) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			categoryId = intent.getLongExtra(WIDGET_EXTRA_CATEGORY_ID, 0);
			widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		}
	}
	
	@Override
	public void onCreate() {}
	
	/**
	 * True only when Wi-Fi is enabled and the connection info reports a network id other than -1,
	 * the id reported when no network is connected.
	 */
	private boolean checkWifiOnAndConnected() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if ((wifiManager != null) && wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			return (wifiInfo != null) && (wifiInfo.getNetworkId() != -1);
		} else {
			return false;
		}
	}
	
	@Override
	public void onDataSetChanged() {
		if ((categoryId != null) && (widgetId != -1)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			
			String value = sharedPreferences.getString(
				context.getString(R.string.widget_image_loading_key), context.getString(R.string.widget_image_loading_def_value));
			
			if (value == null) {
				value = IMAGES_LOAD_NEVER;
			}
			
			// Matching ignores case, and any value other than the always and Wi-Fi-only ones,
			// including never, turns images off. Example: "wifi_only" with Wi-Fi disabled gives
			// false, so rows hide the image view.
			needImageLoad = value.equalsIgnoreCase(IMAGES_LOAD_ALWAYS) ||
				(value.equalsIgnoreCase(IMAGES_LOAD_WIFI) && checkWifiOnAndConnected());
			
			
			PreviewByCategoryItem widgetListItem = WidgetDataHolder.getInstance().getWidgetNews(widgetId);
			
			// The list is taken only when the cached entry belongs to this factory's category; on
			// a mismatch or a missing entry the previous list is kept.
			if ((widgetListItem != null) && widgetListItem.category.getId().equals(categoryId)) {
				items = widgetListItem.news;
			}
		}
	}
	
	@Override
	public void onDestroy() {}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		// No list yet, or a position past its end, yields the loading view, which is null here.
		if ((items != null) && (items.size() > position)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			float normalFontSize = sharedPreferences.getFloat(context.getString(R.string.widget_normal_font_size_key), 16);
			float smallFontSize = sharedPreferences.getFloat(context.getString(R.string.widget_small_font_size_key), 13);
			
			
			// The theme preference holds a style resource id; the default is AppTheme, and any
			// other stored value selects the dark row layout.
			boolean lightTheme = sharedPreferences.getInt(context.getString(R.string.widget_theme_key), R.style.AppTheme) == R.style.AppTheme;
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), lightTheme ? R.layout.widget_news_item : R.layout.widget_news_item_dk);
			
			NewsItem item = items.get(position);
			remoteViews.setTextViewText(R.id.title, item.getTitle());
			// setTextSize with a single float argument takes scaled pixels, so the defaults give
			// 16sp titles and 13sp date and channel lines.
			remoteViews.setFloat(R.id.title, "setTextSize", normalFontSize);
			// The publish date is kept as a numeric string; Long.decode parses it, and the
			// formatter treats the resulting number as milliseconds since the epoch.
			remoteViews.setTextViewText(R.id.pub_date, new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(Long.decode(item.getPdate())));
			remoteViews.setFloat(R.id.pub_date, "setTextSize", smallFontSize);
			
			final Channel channel = WidgetDataHolder.getInstance().getChannel(item.getFeedId());
			remoteViews.setTextViewText(R.id.feed, channel != null ? channel.getName() : "");
			remoteViews.setFloat(R.id.feed, "setTextSize", smallFontSize);
			
			
			if (needImageLoad) {
				remoteViews.setViewVisibility(R.id.enclosure, View.VISIBLE);
				
				// Without an enclosure the channel icon is shown, if there is one
				String url = item.getEnclosure();
				if ((url == null) || url.isEmpty()) {
					url = ((channel != null) && (channel.getIconUrl() != null)) ? channel.getIconUrl() : url;
				}
				
				// get() blocks until Glide finishes, so the row is returned with its bitmap
				// already set; any failure leaves the image view without a bitmap, and the row is
				// still returned.
				try {
					remoteViews.setImageViewBitmap(R.id.enclosure, GlideApp.with(context)
						.asBitmap().placeholder(lightTheme ? R.drawable.ic_no_photo_lt : R.drawable.ic_no_photo_dk)
						.load(url)
						.submit().get());
				} catch (Exception ignore) {}
			} else {
				remoteViews.setViewVisibility(R.id.enclosure, View.GONE);
			}
			
			Intent fillIntent = new Intent();
			// Every row carries the publish date of the first item in the list as the start date,
			// together with its own category, news id and link.
			fillIntent.putExtra(NewsReaderWidget.LIST_ITEM_CLICK_START_DATE, this.items.get(0).getPdate());
			fillIntent.putExtra(NewsReaderWidget.LIST_ITEM_CLICK_CATEGORY_ID, item.getCatId());
			fillIntent.putExtra(NewsReaderWidget.LIST_ITEM_CLICK_ITEM_ID, item.getNewsId());
			fillIntent.putExtra(NewsReaderWidget.LIST_ITEM_CLICK_URL, item.getUrl());
			
			// Unique data keeps the fill-in intents of different items apart
			fillIntent.setData(Uri.parse(fillIntent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setOnClickFillInIntent(R.id.main, fillIntent);
			
			return remoteViews;
		} else {
			return getLoadingView();
		}
	}
	
	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host use its default loading view.
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are the news ids, so a row keeps its id when new news shifts the positions.
		return ((items != null) && (items.size() > position)) ? items.get(position).getNewsId() : position;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
