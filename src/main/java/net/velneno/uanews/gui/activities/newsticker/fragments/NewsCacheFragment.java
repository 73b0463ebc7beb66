/*
 * Shows cached news items in a swipeable pager with a toolbar (open link, favorite, share), a
 * quick-settings panel for theme, text alignment and body text size, and a full-screen image
 * preview. The item list arrives through initData and is passed to the pager adapter built in
 * initGui. After data or preference changes, update() tells that adapter to refresh. Page
 * selection, favorite, share and theme changes are forwarded to the host by casting getActivity()
 * to NewsTickerActivity, so the fragment only works inside that activity. A page position and
 * scroll offset stored by setupViewPager before the view exists are applied by updateViewPager
 * once initGui runs, and onPause writes the current page's scroll offset back into webViewOffset.
 */
package net.velneno.uanews.gui.activities.newsticker.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.glide.GlideApp;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.adapters.NewsPagerAdapter;
import net.velneno.uanews.gui.controls.GeneralTextView;
import net.velneno.uanews.gui.controls.photoview.PhotoView;

import org.jetbrains.annotations.NotNull;

public class NewsCacheFragment extends Fragment {

    /**
     * Quick-settings panel, looked up in initGui; it stays null until the view is created, which
     * is why the fast-settings methods check it first.
     */
    private View fastSettings;
    /**
     * Bounds of the size slider: its max becomes 25 - 14 = 11, and progress 0 stands for size 14.
     */
    private static final float NORMAL_TEXT_SIZE_MIN = 14.0f;
    private static final float NORMAL_TEXT_SIZE_MAX = 25.0f;

    private ViewPager newsPager;
    private List<NewsItem> previewItems;
    /**
     * Kept in a field so updateViewPager can report the selection itself right after moving the
     * pager; the selectedPosition check inside the listener drops a second report for the same
     * page.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = null;
    /**
     * Page requested by setCurrentItem or setupViewPager; updateViewPager applies it to the pager.
     */
    private int currentPosition = 0;
    /**
     * Last page whose selection was reported to the activity; -1 makes the next onPageSelected
     * report even when the page is unchanged.
     */
    private int selectedPosition = 0;
    /**
     * Scroll offset waiting to be restored on the current page; 0 means nothing is pending. It is
     * set by setupViewPager or onPause and cleared once applied.
     */
    private float webViewOffset = 0.0f;

    /**
     * Resolves a theme attribute to the drawable it points at in the current theme, so icons
     * follow the active theme; returns -1 when the attribute has no resource.
     */
    @DrawableRes
    private static int getStyledDrawableId (@NotNull Context context, int attr) {
        @DrawableRes int imageResId = -1;
        TypedArray ta = null;
        try {
            ta = context.getTheme().obtainStyledAttributes(new int[] {attr});
            imageResId = ta.getResourceId(0, -1);
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading the id
            // throws; ta stays null only if obtaining it failed.
            if (ta != null) {
                ta.recycle();
            }
        }
        return imageResId;
    }

    /**
     * Points the web button at the item's URL through an ACTION_VIEW intent and picks the selected
     * or plain favorite icon from item.isFavorite(); nothing happens for a null item or before the
     * view exists.
     */
    private void updateNewsToolbar (NewsItem item) {
        if (item != null && getView() != null) {
            final String link = item.getUrl();
            if (link != null) {
                getView().findViewById(R.id.news_web).setOnClickListener((view) -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                    startActivity(i);
                });
            }

            int icon = getStyledDrawableId(getView().getContext(), item.isFavorite() ?
                    R.attr.news_toolbar_favorite_selected :
                    R.attr.news_toolbar_favorite);

            // -1 means the theme has no drawable for that attribute, so the current icon is kept.
            if (icon != -1) {
                ImageView view = getView().findViewById(R.id.news_favorites);
                view.setImageResource(icon);
            }
        }
    }

    /**
     * Wires the favorite, share and settings buttons. Each click looks up the item on the current
     * page at click time rather than at setup, so the buttons follow paging.
     */
    private void initToolBar () {
        if (!isAdded() || getActivity() == null || getView() == null) { return; }

        getView().findViewById(R.id.news_favorites).setOnClickListener(view -> {
            NewsItem item = getCurrentItem();
            if (item != null && isAdded() && getActivity() != null) {
                ((NewsTickerActivity) getActivity()).onFavoriteClicked(item);
                // Redraws the favorite icon from the item's state after the activity has handled
                // the click.
                updateNewsToolbar(item);
            }
        });

        getView().findViewById(R.id.news_share).setOnClickListener(view -> {
            NewsItem item = getCurrentItem();
            if (item != null && isAdded() && getActivity() != null) {
                ((NewsTickerActivity) getActivity()).onShareClicked(item);
            }
        });

        // Toggles the panel together with the miss_click overlay. Values are reloaded from
        // preferences just before the panel is shown, so it reflects changes made elsewhere.
        getView().findViewById(R.id.news_settings).setOnClickListener((view) -> {
            if (fastSettings != null && getView() != null) {
                if (fastSettings.getVisibility() == View.VISIBLE) {
                    fastSettings.setVisibility(View.GONE);
                    getView().findViewById(R.id.miss_click).setVisibility(View.GONE);
                } else {
                    updateFastSettings();
                    fastSettings.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.miss_click).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Marks the stored theme in the panel. The theme is stored as a style resource id, defaulting
     * to AppTheme; a stored id that matches no case leaves all four markers as they were.
     */
    private void fastSettingsUpdateTheme () {
        if (fastSettings == null || getView() == null) { return; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        int theme = sp.getInt(getString(R.string.theme_key), R.style.AppTheme);

        switch (theme) {
            case R.style.AppTheme:
                fastSettings.findViewById(R.id.fast_theme_lt_selected).setVisibility(View.VISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_g_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_r_selected).setVisibility(View.INVISIBLE);
                break;
            case R.style.CustomAppThemeDark:
                fastSettings.findViewById(R.id.fast_theme_lt_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_selected).setVisibility(View.VISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_g_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_r_selected).setVisibility(View.INVISIBLE);
                break;
            case R.style.CustomAppThemeDarkGreen:
                fastSettings.findViewById(R.id.fast_theme_lt_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_g_selected).setVisibility(View.VISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_r_selected).setVisibility(View.INVISIBLE);
                break;
            case R.style.CustomAppThemeDarkRed:
                fastSettings.findViewById(R.id.fast_theme_lt_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_g_selected).setVisibility(View.INVISIBLE);
                fastSettings.findViewById(R.id.fast_theme_dk_r_selected).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The stored alignment is compared with the justify string ignoring case; any other value, for
     * example the left string, shows left alignment as selected.
     */
    private void fastSettingsUpdateAdjustment () {
        if (fastSettings == null || getView() == null) { return; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        String adjustment = sp.getString(getString(R.string.adjustment_key),
                getString(R.string.adjustment_justify));

        if (adjustment != null && adjustment.equalsIgnoreCase(getString(R.string.adjustment_justify))) {
            ((ImageView) fastSettings.findViewById(R.id.fast_settings_adjustment_justify)).setImageResource(
                    getStyledDrawableId(getView().getContext(), R.attr.fs_align_justify_selected));
            ((ImageView) fastSettings.findViewById(R.id.fast_settings_adjustment_left)).setImageResource(
                    getStyledDrawableId(getView().getContext(), R.attr.fs_align_left));
        } else {
            ((ImageView) fastSettings.findViewById(R.id.fast_settings_adjustment_justify)).setImageResource(
                    getStyledDrawableId(getView().getContext(), R.attr.fs_align_justify));
            ((ImageView) fastSettings.findViewById(R.id.fast_settings_adjustment_left)).setImageResource(
                    getStyledDrawableId(getView().getContext(), R.attr.fs_align_left_selected));
        }
    }

    /**
     * Moves the slider to the stored body size, which defaults to GeneralTextView's global size.
     * Progress is round(size - 14); for example, a stored 18.0 gives progress 4.
     */
    private void fastSettingsUpdateTextSize () {
        if (fastSettings == null || getView() == null) { return; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        SeekBar sb = fastSettings.findViewById(R.id.slider);
        float normalSize = sp.getFloat(getString(R.string.web_normal_text_size_key), GeneralTextView.getGlobalTextSize());
        sb.setMax(Math.round(NORMAL_TEXT_SIZE_MAX - NORMAL_TEXT_SIZE_MIN));
        sb.setProgress(Math.round(normalSize - NORMAL_TEXT_SIZE_MIN));
    }

    /**
     * Saves the chosen alignment only when it differs from the stored one, then refreshes the
     * pages. The panel and its overlay close in both cases.
     */
    private void fastSettingsOnAdjustmentChanged (String newAdjustment) {
        if (getView() == null) { return; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        String adjustment = sp.getString(getString(R.string.adjustment_key),
                getString(R.string.adjustment_justify));

        if (!newAdjustment.equalsIgnoreCase(adjustment)) {
            sp.edit()
                    .putString(getString(R.string.adjustment_key), newAdjustment)
                    .apply();

            update();
        }

        fastSettings.setVisibility(View.GONE);
        getView().findViewById(R.id.miss_click).setVisibility(View.GONE);
    }

    private void fastSettingsOnTextSizeChange (int progress) {
        if (getView() == null) { return; }
        // Progress is the slider value 0..11 from the user's drag.
        final float normalSize = progress + NORMAL_TEXT_SIZE_MIN;
        // progress runs 0..11, so normalSize is the body text size 14..25. The
        // small size is 5 below it above 20, 4 below it from 17 to 20, and 3 below it at 16 or
        // less. For example, progress 8 gives 22 and 17, progress 4 gives 18 and 14, and progress
        // 0 gives 14 and 11.
        final float smallDelta = (normalSize > 20.0f) ? 5.0f : ((normalSize <= 20.0f && normalSize > 16.0f) ? 4.0f : 3.0f);

        // The normal size is truncated to a whole number before it is stored. The small size keeps
        // the float from the delta rule above, then the pages are refreshed.
        PreferenceManager.getDefaultSharedPreferences(getView().getContext()).edit()
            .putFloat(getString(R.string.web_normal_text_size_key), (int) normalSize)
            .putFloat(getString(R.string.web_small_text_size_key), normalSize - smallDelta)
            .apply();

        update();
    }

    /**
     * Stores a new theme only when it differs from the current one. It then passes the id of the
     * news on the current page to the activity; the panel stays open here.
     */
    private void fastSettingsOnThemeChanged (int newTheme) {
        if (getView() == null) { return; }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        int curTheme = sp.getInt(getString(R.string.theme_key), R.style.AppTheme);

        if (curTheme != newTheme) {
            sp.edit().putInt(getString(R.string.theme_key), newTheme).apply();

            // The pager index is checked against previewItems so a stale index cannot read outside
            // the list.
            if (isAdded() && getActivity() != null && newsPager.getCurrentItem() < previewItems.size() &&
                    newsPager.getCurrentItem() >= 0) {
                NewsItem item = previewItems.get(newsPager.getCurrentItem());
                if (item != null && item.getNewsId() != null) {
                    ((NewsTickerActivity) getActivity()).onFastSettingsThemeChanged(item.getNewsId());
                }
            }

        }
    }

    /**
     * Reloads all three panel sections from preferences.
     */
    private void updateFastSettings () {
        fastSettingsUpdateTheme();
        fastSettingsUpdateAdjustment();
        fastSettingsUpdateTextSize();
    }

    /**
     * Wires the alignment, theme and slider controls of the panel, then shows the stored values.
     * It returns early if the panel or the view is missing.
     */
    private void initFastSettings () {
        if (fastSettings == null || getView() == null) { return; }

        fastSettings.findViewById(R.id.fast_settings_adjustment_justify).setOnClickListener((view) -> {
            fastSettingsOnAdjustmentChanged(getString(R.string.adjustment_justify));
        });

        fastSettings.findViewById(R.id.fast_settings_adjustment_left).setOnClickListener((view) -> {
            fastSettingsOnAdjustmentChanged(getString(R.string.adjustment_left));
        });

        fastSettings.findViewById(R.id.fast_theme_lt).setOnClickListener((view) -> {
            fastSettingsOnThemeChanged(R.style.AppTheme);
        });
        fastSettings.findViewById(R.id.fast_theme_dk).setOnClickListener((view) -> {
            fastSettingsOnThemeChanged(R.style.CustomAppThemeDark);
        });
        fastSettings.findViewById(R.id.fast_theme_dk_g).setOnClickListener((view) -> {
            fastSettingsOnThemeChanged(R.style.CustomAppThemeDarkGreen);
        });
        fastSettings.findViewById(R.id.fast_theme_dk_r).setOnClickListener((view) -> {
            fastSettingsOnThemeChanged(R.style.CustomAppThemeDarkRed);
        });

        ((SeekBar) fastSettings.findViewById(R.id.slider)).incrementProgressBy(1);
        ((SeekBar) fastSettings.findViewById(R.id.slider)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only a change the user makes is saved, not the setProgress from
                        // fastSettingsUpdateTextSize that shows the stored size.
                        if (fromUser) fastSettingsOnTextSizeChange(progress);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {}
                }
        );

        // Shows the stored values once, so the panel is correct even before the settings button
        // refreshes it.
        fastSettingsUpdateTheme();
        fastSettingsUpdateAdjustment();
        fastSettingsUpdateTextSize();
    }

    /**
     * Moves the pager to currentPosition only when the adapter has more than currentPosition
     * pages. The move is posted 100 ms later, and the fields are read when the task runs. Example:
     * setupViewPager(3, 250f), then initGui, gives a jump to page 3 after the delay, a selection
     * report, 250 passed to that page's fragment, and the offset reset to 0 so it is restored only
     * once.
     */
    private void updateViewPager() {
        if (newsPager != null && isAdded() && newsPager.getAdapter() != null &&
                newsPager.getAdapter().getCount() > currentPosition) {

            newsPager.postDelayed(() -> {
                newsPager.setCurrentItem(currentPosition);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(newsPager.getCurrentItem());
                }

                if (webViewOffset != 0.0f) {
                    // The adapter's page for currentPosition is cast to NewsFragment, the page
                    // type this code expects.
                    NewsFragment fragment = (NewsFragment) ((NewsPagerAdapter) newsPager.getAdapter()).getItem(currentPosition);
                    if (fragment != null) {
                        fragment.updateScrollPosition(webViewOffset);
                    }
                    webViewOffset = 0.0f;
                }
            }, 100);
        }

    }

    /**
     * Stores the list and refreshes the adapter; the refresh is skipped while the fragment is not
     * added.
     */
    public void initData(List<NewsItem> items) {
        previewItems = items;
        update();
    }

    /**
     * Linear search for the first item whose newsId equals the given id. Null items and null ids
     * are skipped, and -1 is returned when there is no list or no match, including a null newsId.
     */
    public int calculatePosition (Long newsId) {
        if (previewItems == null) { return -1; }

        for (int i=0; i<previewItems.size(); i++) {
            if (previewItems.get(i) != null && previewItems.get(i).getNewsId() != null &&
                    previewItems.get(i).getNewsId().equals(newsId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Tells the pager adapter its data changed, so pages are rebuilt, for example with new text
     * settings. It does nothing before the view and adapter exist or without data.
     */
    public void update () {
        if (!isAdded()) { return; }
        if (newsPager != null && previewItems != null &&
                newsPager.getAdapter() != null) {
            newsPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows the preview container and loads the image into the zoomable view with Glide,
     * fit-center. Any error thrown while starting the load is swallowed, and the container stays
     * visible.
     */
    public void onNewsImageClick (final String url) {
        if (isAdded() && getView() != null) {
            PhotoView imageView = getView().findViewById(R.id.imagePreview);
            View imageContainer = getView().findViewById(R.id.imagePreviewContainer);
            imageContainer.setVisibility(View.VISIBLE);
            imageContainer.requestFocus();

            try {
                GlideApp.with(getView().getContext())
                        .asDrawable()
                        .fitCenter()
                        .load(url)
                        .into(imageView);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Resetting selectedPosition to -1 makes the selection be reported to the activity even if the
     * pager is already on that page.
     */
    public void setCurrentItem(int position) {
        currentPosition = position;
        selectedPosition = -1;
        updateViewPager();
    }

    /**
     * Item data for the pager's current page from the adapter, or null before the view and adapter
     * exist.
     */
    private NewsItem getCurrentItem() {
        if (isAdded() && newsPager != null && newsPager.getAdapter() != null) {
            return ((NewsPagerAdapter) newsPager.getAdapter()).getItemData(
                    newsPager.getCurrentItem());
        }
        return null;
    }


    /**
     * Only records the page and scroll offset. They take effect at the next updateViewPager, from
     * initGui or setCurrentItem.
     */
    public void setupViewPager(final int position, float scrollY) {
        currentPosition = position;
        webViewOffset = scrollY;
    }


    /**
     * True only while the fragment is attached and the preview container is visible.
     */
    public boolean isImageViewerShown() {
        return isAdded() && getView() != null &&
                getView().findViewById(R.id.imagePreviewContainer).getVisibility() == View.VISIBLE;
    }

    public void hideImageViewer () {
        if (isAdded() && getView() != null) {
            getView().findViewById(R.id.imagePreviewContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the pager and then wires the overlays and panel. updateViewPager comes last so the
     * stored page is applied after the listener and buttons exist.
     */
    private void initGui(@NotNull View view) {
        newsPager = view.findViewById(R.id.news_pager);
        // The pager does not save or restore its own state with its parent; the page comes from
        // currentPosition instead.
        newsPager.setSaveFromParentEnabled(false);
        newsPager.setAdapter(new NewsPagerAdapter(getChildFragmentManager(), previewItems));

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The same page is reported at most once in a row, so the manual report from
                // updateViewPager and the pager's own callback do not both reach the activity.
                if (selectedPosition != position) {

                    if (isAdded() && getActivity() != null) {
                        NewsPagerAdapter adapter = (NewsPagerAdapter) newsPager.getAdapter();
                        if (adapter != null) {
                            NewsItem item = adapter.getItemData(position);
                            if (item != null) {
                                ((NewsTickerActivity) getActivity()).onNewsCacheNewsSelected(item);
                                updateNewsToolbar(item);
                            }
                        }
                    }

                    selectedPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        };
        newsPager.addOnPageChangeListener(onPageChangeListener);
        // One page on each side of the current one is kept alive.
        newsPager.setOffscreenPageLimit(1);

        fastSettings = view.findViewById(R.id.fast_settings);
        // The overlay appears with the panel and closes it when tapped outside.
        view.findViewById(R.id.miss_click).setOnClickListener((view1) -> {
            if (getView() != null && fastSettings != null) {
                fastSettings.setVisibility(View.GONE);
                getView().findViewById(R.id.miss_click).setVisibility(View.GONE);
            }
        });

        // The close button hides the image preview.
        view.findViewById(R.id.closePreview).setOnClickListener((view1) -> {
            if (getView() != null) {
                getView().findViewById(R.id.imagePreviewContainer).setVisibility(View.GONE);
            }
        });

        initToolBar();
        initFastSettings();

        updateViewPager();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news_viewer_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui(view);
    }

    /**
     * Before pausing, remembers how far the current page's web view is scrolled, so a later
     * updateViewPager can restore it.
     */
    @Override
    public void onPause() {
        if (newsPager != null && newsPager.getAdapter() != null) {
            NewsFragment fragment = (NewsFragment) ((NewsPagerAdapter) newsPager.getAdapter()).getItem(
                    newsPager.getCurrentItem());
            if (fragment != null) {
                webViewOffset = fragment.getWebViewScrollPosition();
            }
        }
        super.onPause();
    }
}
