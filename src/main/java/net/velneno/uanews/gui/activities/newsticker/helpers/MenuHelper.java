/*
 * Builds and configures the options menu: prepareMenu puts theme-matched icons into three item
 * titles, and createMenu inflates the menu and wires the search action view to the two listeners
 * set through the setters. The listeners are read when events arrive, so setting them after
 * createMenu still takes effect. The custom SearchView's needRestoreOnCollapse flag decides
 * whether a collapse is forwarded: a submitted search clears it so the collapse that follows goes
 * unreported, and resetRestoreOnCollapse clears it from outside. The remaining methods act only
 * once createMenu has stored the search item.
 */
package net.velneno.uanews.gui.activities.newsticker.helpers;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.preferences.PreferencesHolder;

public class MenuHelper {
    private final BaseActivity context;
    /**
     * Both stay null until createMenu runs; setSearchNewsItemVisibility and resetRestoreOnCollapse
     * check for that.
     */
    private net.velneno.uanews.gui.controls.SearchView searchView = null;
    private MenuItem searchNewsItem = null;


    private MenuItem.OnActionExpandListener actionExpandListener;
    private SearchView.OnQueryTextListener queryTextListener;

    public MenuHelper(@NonNull BaseActivity context) {
        this.context = context;
    }

    public void setQueryTextListener(SearchView.OnQueryTextListener queryTextListener) {
        this.queryTextListener = queryTextListener;
    }

    public void setActionExpandListener(MenuItem.OnActionExpandListener actionExpandListener) {
        this.actionExpandListener = actionExpandListener;
    }

    public void prepareMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        MenuItem aboutItem = menu.findItem(R.id.action_about);
        MenuItem helpItem = menu.findItem(R.id.action_help);

        // Light icons are used only when the current theme is exactly R.style.AppTheme; any other
        // theme gets the dark variants.
        boolean useLightIcon = (PreferencesHolder.getInstance(context).getCurrentTheme() == R.style.AppTheme);

        if (settingsItem != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.action_settings_template));
            // The ImageSpan covers characters 0 to 1, so it replaces the first character of the
            // template with the icon and the rest of the text stays as the title; the template
            // must be at least one character long.
            builder.setSpan(
                    new ImageSpan(context, useLightIcon ? R.drawable.ic_action_settings_lt : R.drawable.ic_action_settings_dk),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            settingsItem.setTitle(builder);
        }

        if (aboutItem != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.action_about_template));
            builder.setSpan(
                    new ImageSpan(context, useLightIcon ? R.drawable.ic_action_info_outline_lt : R.drawable.ic_action_info_outline_dk),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            aboutItem.setTitle(builder);
        }

        if (helpItem != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.action_help_template));
            builder.setSpan(
                    new ImageSpan(context, useLightIcon ? R.drawable.ic_action_help_outline_lt : R.drawable.ic_action_help_outline_dk),
                    0,
                    1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            helpItem.setTitle(builder);
        }
    }

    public boolean createMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        context.getMenuInflater().inflate(R.menu.news_ticker, menu);
        searchNewsItem = menu.findItem(R.id.action_search);
        searchView =
                (net.velneno.uanews.gui.controls.SearchView) searchNewsItem.getActionView();
        searchNewsItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (actionExpandListener != null) {
                    actionExpandListener.onMenuItemActionExpand(item);
                }
                // Returning true lets the search view expand whether or not a listener is set.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A collapse is forwarded only while the flag is true, and the flag is then set
                // back to true, so clearing it suppresses exactly one collapse.
                if (searchView.isNeedRestoreOnCollapse() && actionExpandListener != null) {
                    actionExpandListener.onMenuItemActionCollapse(item);
                }
                searchView.setNeedRestoreOnCollapse(true);
                return true;
            }
        });

        searchView.setOnImeBackPressedListener(() -> {
            if (searchNewsItem != null) {
                searchNewsItem.collapseActionView();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty and one-character queries are ignored. For "ab" the listener is called,
                // the flag is cleared and the item collapses, so that collapse does not reach
                // actionExpandListener. Returning false leaves the view's default submit handling
                // in place.
                if (query.length() > 1) {
                    if (queryTextListener != null) {
                        queryTextListener.onQueryTextSubmit(query);
                    }
                    searchView.setNeedRestoreOnCollapse(false);
                    if (searchNewsItem != null) {
                        searchNewsItem.collapseActionView();
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only non-empty text is forwarded and reported as handled; clearing the field
                // returns false without notifying the listener.
                if (newText.length() > 0) {
                    if (queryTextListener != null) {
                        queryTextListener.onQueryTextChange(newText);
                    }
                    return true;
                }
                return false;
            }
        });
        searchView.setQueryHint(context.getString(R.string.search));

        // Set global search view options directly here
        ImageView searchIcon = searchView.findViewById(context.getResources().getIdentifier("android:id/search_mag_icon", null, null));

        if (searchIcon != null) {
            searchIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_search_white_24dp));
        }

        searchView.setIconifiedByDefault(false);

        ImageView cancelIcon = searchView.findViewById(context.getResources().getIdentifier("android:id/search_close_btn", null, null));

        if (cancelIcon != null) {
            cancelIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cancel_white_24dp));
        }

        searchView.setIconifiedByDefault(false);

        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        // Set additional text view properties for SearchAutoComplete row
        if(searchAutoComplete != null)
        {
            searchAutoComplete.setDropDownBackgroundResource(android.R.color.white);
        }
        return true;
    }

    /**
     * hide == true hides the item (collapsing it first if it is expanded), and false shows it.
     */
    public void setSearchNewsItemVisibility(boolean hide) {
        if (searchNewsItem != null) {
            if (hide) {
                // An expanded item is collapsed before it is hidden, which runs the collapse
                // listener set in createMenu.
                if (searchNewsItem.isActionViewExpanded()) {
                    searchNewsItem.collapseActionView();
                }
                searchNewsItem.setVisible(false);
            } else {
                searchNewsItem.setVisible(true);
            }
        }
    }

    /**
     * Clears the flag so that the next collapse of the search item is not passed on to
     * actionExpandListener.
     */
    public void resetRestoreOnCollapse() {
        if (searchView != null && searchView.isNeedRestoreOnCollapse()) {
            searchView.setNeedRestoreOnCollapse(false);
        }
    }
}
