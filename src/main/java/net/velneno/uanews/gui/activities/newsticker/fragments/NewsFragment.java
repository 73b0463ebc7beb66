/*
 * Shows one news article in a WebView, building an HTML page from the item's stored body or from
 * its title and description, styled from theme attributes and user preferences. Once the view
 * exists, onViewCreated configures the WebView, registers DataManager listeners keyed by this
 * instance's messaging id, and then asks for content; initContent may supply the item before or
 * after that. Content arriving through the listeners passes through updateNewsItem, and only a
 * body carrying the body marker class triggers a redraw, while anything else is kept as the
 * description and a new download is requested. Scroll position is shared as a fraction of the
 * content height so it can be restored after a reload.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.data.datamanager.DataManager;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.settings.entity.font.FontDescriptor;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.SmallTextView;
import net.velneno.uanews.gui.language.LanguageManager;

public class NewsFragment extends Fragment {

	/**
	 * Article currently shown; null until initContent runs, and every path into showArticle checks
	 * it for null first.
	 */
	private NewsItem item = null;

	/**
	 * Wrappers used when the page is built from title and description; the body marker class is
	 * also what decides whether stored content counts as a full cached body.
	 */
	private static final String DESCRIPTION_PREFIX = "<div class=\"nnmfag-body\">";
	private static final String DESCRIPTION_SUFFIX = "</div>";
	private static final String TITLE_PREFIX = "<div class=\"nnmfag-title\"><h1>";
	private static final String TITLE_SUFFIX = "</h1></div><br/>";

	/**
	 * Fraction of the content height, from 0 to 1, to scroll to after the page finishes loading; 0
	 * means no restore.
	 */
	private float scrollPosition = 0f;

	/**
	 * Key under which this instance's DataManager listeners are registered and later cleared; set
	 * in onCreate.
	 */
	private long messagingId;

	/**
	 * Shared counter handing out messaging ids: the first fragment gets 221, the next 222, and so
	 * on, so each instance registers under its own id.
	 */
	private static int nextMessagingId = NewsFragment.NEWS_FRAGMENT_MESSAGING_START_ID;

	private static final int NEWS_FRAGMENT_MESSAGING_START_ID = 221;

	// html template for article
	private static final String FONT_FAMILY_TEMPLATE = "@font-face { font-family: 'tinos'; src: url('%s'); font-weight: bold; }@font-face { font-family: 'tinos'; src: url('%s'); font-style: italic, oblique; }@font-face { font-family: 'tinos'; src: url('%s'); }\r\n";

	private static final String STYLE_START = "<style type=\"text/css\">";
	private static final String STYLE_END = "</style>";

	/**
	 * Page head and tail around the style block and article; the tail loads embed scripts so
	 * embedded posts in article HTML can render, which relies on JavaScript being enabled in
	 * initWebView.
	 */
	private static final String HTML_PREFIX_START = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head>";
	private static final String HTML_PREFIX_END = "</head><body><script async defer src=\"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v3.2\"></script>";
	private static final String HTML_SUFFIX = "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script><script async defer src=\"https://platform.instagram.com/en_US/embeds.js\"></script></body></html>";

	public NewsFragment() {

	}

	/**
	 * Registers four listeners, of which only the two content listeners act, redrawing when
	 * updateNewsItem accepts the body. Runs in onViewCreated before getNewsContent, so replies to
	 * the requests made there find a listener.
	 */
	private void initCallbacks() {
		DataManager.getInstance().addOnNewsContentDownloadedListener(messagingId, (newsId, content) -> {
			if (updateNewsItem(newsId, content)) {
				showArticle();
			}
		});

		DataManager.getInstance().addOnNewsContentFetchedListener(messagingId, (newsId, content) -> {
			if (updateNewsItem(newsId, content)) {
				showArticle();
			}
		});

		DataManager.getInstance().addOnDatabaseStateChangedListener(messagingId, () -> {
		});

		DataManager.getInstance().addOnNetworkStateChangedListener(messagingId, task -> {

		});
	}

	/**
	 * Passes null for each listener under this fragment's id, replacing the callbacks set in
	 * initCallbacks.
	 */
	private void finishCallbacks() {
		DataManager.getInstance().addOnNewsContentDownloadedListener(messagingId, null);
		DataManager.getInstance().addOnNewsContentFetchedListener(messagingId, null);
		DataManager.getInstance().addOnDatabaseStateChangedListener(messagingId, null);
		DataManager.getInstance().addOnNetworkStateChangedListener(messagingId, null);
	}

	/**
	 * Accepts content only for the shown item. A non-empty body containing the marker is stored as
	 * cached content and true is returned so the caller redraws. A non-empty body without the
	 * marker becomes the description, the item is marked uncached and a full download is
	 * requested, returning false. Null or empty content, another news id, or no item leave
	 * everything unchanged.
	 */
	private boolean updateNewsItem(Long newsId, String content) {
		if (item != null) {
			if (item.getNewsId().equals(newsId)) {
				if (content != null && !content.isEmpty() && content.contains("nnmfag-body")) {
					item.setContent(content);
					item.setCached(true);
					return true;
				}
				else if (content != null && !content.isEmpty()) {
					item.setCached(false);
					item.setDescription(content);
					DataManager.getInstance().doNewsContentDownload(item.getNewsId());
				}
			}
		}
		return false;
	}

	/**
	 * Every branch with an item draws at once, so the title and description show while a download
	 * or fetch is still pending.
	 */
	private void getNewsContent() {
		if (item != null && item.isCached()) {
			if (item.getContent() == null || item.getContent().isEmpty()) {
				// Cached flag set but no body: fetch it and show the description meanwhile.
				DataManager.getInstance().doNewsFetchContent(item);
				showArticle();
			}
			else {
				// remove old cache
				String content = item.getContent();
				// A stored body without the marker is demoted to the description and downloaded
				// again.
				boolean isCached = content.contains("nnmfag-body");
				if (!isCached) {
					item.setCached(false);
					item.setDescription(content);
					DataManager.getInstance().doNewsContentDownload(item.getNewsId());
					showArticle();
				}
				else {
					showArticle();
				}
			}
		}
		else if (item != null) {
			// Not cached: request a download and draw from the description.
			DataManager.getInstance().doNewsContentDownload(item.getNewsId());
			showArticle();
		}
	}

	/**
	 * Stores a fraction produced by getWebViewScrollPosition; it is applied in onPageFinished on
	 * the next load.
	 */
	void updateScrollPosition(float scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	/**
	 * Returns scrollY divided by content height, e.g. 500 / 2000 = 0.25; gives 0 when detached,
	 * without a view, or before any content is laid out, which also avoids dividing by zero.
	 */
	float getWebViewScrollPosition() {
		if (isAdded() && getView() != null) {
			WebView webView = getView().findViewById(R.id.webview);
			if (webView != null && webView.getContentHeight() > 0) {
				return webView.getScrollY() / (float) webView.getContentHeight();
			}
		}
		return 0f;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		if (getView() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
			WebView webView = getView().findViewById(R.id.webview);

			// should load images?
			boolean loadImages = false;
			// A null value or "always" loads images, "wifi_only" loads them only while connected
			// to Wi-Fi, and any other value turns automatic image loading off.
			String imageLoadingValue = prefs.getString(getString(R.string.prefs_image_loading_value),
					getString(R.string.prefs_image_loading_def_value));
			if (imageLoadingValue == null) {
				loadImages = true;
			}
			else if (imageLoadingValue.equals("always")) {
				loadImages = true;
			}
			else if (imageLoadingValue.equals("wifi_only") && checkWifiOnAndConnected()) {
				loadImages = true;
			}

			// don't draw background
			webView.setBackgroundColor(0x00000000);

			// Prefers the external cache directory and falls back to the internal one; the cache
			// settings below apply only if one exists.
			File cache = getView().getContext().getExternalCacheDir();
			if (cache == null) {
				cache = getView().getContext().getCacheDir();
			}
			if (cache != null) {
				webView.getSettings().setAppCachePath(cache.getAbsolutePath());
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setAppCacheEnabled(true);
			}

			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setLoadsImagesAutomatically(loadImages);
			// JavaScript is needed by the embed scripts appended in the page tail.
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				// Scales the saved fraction back to pixels, e.g. 0.25 of a content height of 2000
				// scrolls to 500.
				@Override
				public void onPageFinished(WebView view, String url) {
					if (scrollPosition > 0) {
						view.setScrollY((int) (view.getContentHeight() * scrollPosition));
					}
				}

				// Used from API 24 on: web links open in an external app via ACTION_VIEW, and
				// returning true keeps the WebView from navigating; other schemes are left to the
				// WebView.
				@Override
				@RequiresApi(api = Build.VERSION_CODES.N)
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
					String link = url.getUrl().toString();
					if (link.startsWith("http://") || link.startsWith("https://")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						view.getContext().startActivity(intent);
						return true;
					}
					return false;
				}

				// Same handling for older platform versions, which call this String overload; a
				// null URL is left to the WebView.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						view.getContext().startActivity(intent);
						return true;
					}
					return false;
				}
			});

			webView.setLongClickable(true);
			// Long-pressing an image hands its source URL to the host activity; returning false
			// lets the default long-press handling continue.
			webView.setOnLongClickListener(v -> {
				WebView.HitTestResult result = webView.getHitTestResult();
				if (isAdded() && result != null) {
					if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
							result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						// The host must be NewsTickerActivity for this cast to succeed.
						NewsTickerActivity activity = (NewsTickerActivity) getActivity();
						if (activity != null) {
							String src = result.getExtra();
							activity.onNewsImageClick(src);
						}
					}
				}
				return false;
			});
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the next id from the shared counter so each instance keys its listeners
		// separately.
		messagingId = nextMessagingId;
		nextMessagingId++;
	}

	@Override
	public void onDestroy() {
		finishCallbacks();
		super.onDestroy();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.news_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: the WebView is configured before any page loads, and the listeners exist
		// before content requests are sent.
		initWebView();
		initCallbacks();
		getNewsContent();
	}

	/**
	 * May run before the view exists; then only the item is stored and onViewCreated loads it
	 * later.
	 */
	public void initContent(NewsItem item) {
		this.item = item;
		if (getView() != null) {
			getNewsContent();
		}
	}

	private boolean checkWifiOnAndConnected() {
		if (getView() != null) {
			WifiManager wifiMgr = (WifiManager) getView().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null && wifiMgr.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				// getNetworkId returns -1 when no network is connected, so Wi-Fi that is enabled
				// but not connected counts as off.
				return wifiInfo != null && wifiInfo.getNetworkId() != -1;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds the full HTML page and loads it, returning early without a view. A cached item with a
	 * marked body uses that body as is; otherwise the page is the title plus the description
	 * inside the marker wrappers.
	 */
	private void showArticle() {
		if (getView() == null) {
			return;
		}
		Context context = getView().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String styleTemplate = DataHolder.getInstance().getStyleTemplate();
		String content;
		// generate content
		if (item.isCached()) {
			if (item.getContent() == null || item.getContent().isEmpty()) {
				content = TITLE_PREFIX + item.getTitle() + TITLE_SUFFIX + DESCRIPTION_PREFIX +
						(item.getDescription() == null ? "" : item.getDescription()) +
						DESCRIPTION_SUFFIX;
			}
			else {
				content = item.getContent();
				// remove old cache
				boolean isCached = content.contains("nnmfag-body");
				// Unmarked stored body: mark the item uncached, keep the body as the description
				// and wrap it the same way.
				if (!isCached) {
					item.setCached(false);
					item.setDescription(content);
					content = TITLE_PREFIX + item.getTitle() + TITLE_SUFFIX + DESCRIPTION_PREFIX +
							(item.getContent() == null ? "" : item.getContent()) +
							DESCRIPTION_SUFFIX;
				}
			}
		}
		else {
			// not cached => use description instead of improved content
			content = TITLE_PREFIX + item.getTitle() + TITLE_SUFFIX + DESCRIPTION_PREFIX +
					(item.getDescription() == null ? "" : item.getDescription()) +
					DESCRIPTION_SUFFIX;
		}
		// Wraps each table in a horizontally scrollable div, e.g. "<table>" becomes the div opener
		// followed by "<table>", and closes the div after each end tag; then turns a
		// double-escaped non-breaking space back into one.
		content = content.replaceAll("<table",
				"<div class=\"nnmfag-table\" style=\"overflow-x: scroll\"><table");
		content = content.replaceAll("</table>",
				"</table></div>");
		content = content.replaceAll("&amp;nbsp", "&nbsp;");

		// Fallback colours are packed as 0xRRGGBB, e.g. the link default 229 + (181 << 8) + (51 <<
		// 16) is 0x33B5E5; each is replaced when its theme attribute resolves.
		TypedValue typedValue = new TypedValue();
		// black
		int textColor = 0;
		// blue
		int linkColor = 229 + (181 << 8) + (51 << 16);
		// gray
		int secondaryTextColor = 117 + (117 << 8) + (117 << 16);
		// white
		int viewBackgroundColor = 255 + (255 << 8) + (255 << 16);

		if (context.getTheme().resolveAttribute(R.attr.text_color, typedValue, true)) {
			textColor = typedValue.data;
		}
		if (context.getTheme().resolveAttribute(R.attr.web_link_color, typedValue, true)) {
			linkColor = typedValue.data;
		}
		if (context.getTheme().resolveAttribute(R.attr.secondary_text_color, typedValue, true)) {
			secondaryTextColor = typedValue.data;
		}
		if (context.getTheme().resolveAttribute(R.attr.secondary_text_color, typedValue, true)) {
			secondaryTextColor = typedValue.data;
		}
		if (context.getTheme().resolveAttribute(R.attr.web_view_background, typedValue, true)) {
			viewBackgroundColor = typedValue.data;
		}

		WebView webView = getView().findViewById(R.id.webview);
		// Replaces the transparent background set in initWebView with the theme colour.
		webView.setBackgroundColor(viewBackgroundColor);

		// font activation
		FontDescriptor descriptor = FontDescriptor.parseDirectory(context, prefs.getString(getString(R.string.font_key), getString(R.string.font_default)));
		String fontFamilies = "";
		// Custom font faces are written only when the chosen font has regular, bold and italic
		// files; the paths fill the template in bold, italic, regular order.
		if (descriptor != null && descriptor.isRegular() && descriptor.isBold() && descriptor.isItalic()) {
			fontFamilies = String.format(LanguageManager.get(webView.getContext()), FONT_FAMILY_TEMPLATE,
					descriptor.getFontFilePath(FontDescriptor.BOLD),
					descriptor.getFontFilePath(FontDescriptor.ITALIC),
					descriptor.getFontFilePath(FontDescriptor.REGULAR));
		}

		// Stored sizes are floats truncated to int, e.g. 15.7 becomes 15; the current global text
		// sizes serve as defaults.
		int normalTextSize = (int) prefs.getFloat(getString(R.string.web_normal_text_size_key), GeneralTextView.getGlobalTextSize());
		int smallTextSize = (int) prefs.getFloat(getString(R.string.web_small_text_size_key), SmallTextView.getGlobalTextSize());

		String alignment = prefs.getString(getString(R.string.adjustment_key), getString(R.string.adjustment_left));
		// Colours are masked to 24 bits, dropping alpha, e.g. 0xFF33B5E5 becomes 0x33B5E5. The
		// base URL is the app's asset folder, so relative references in the page resolve there.
		webView.loadDataWithBaseURL("file:///android_asset/", HTML_PREFIX_START + STYLE_START + fontFamilies +
						String.format(LanguageManager.get(webView.getContext()), styleTemplate,
						normalTextSize + 2,
						smallTextSize + 1,
						normalTextSize + 1,
						normalTextSize,
						smallTextSize,
						alignment,
						viewBackgroundColor & 0x00ffffff,
						textColor & 0x00ffffff,
						secondaryTextColor & 0x00ffffff,
						linkColor & 0x00ffffff) + STYLE_END + HTML_PREFIX_END + content + HTML_SUFFIX,
				"text/html", "UTF-8", "");
	}
}
