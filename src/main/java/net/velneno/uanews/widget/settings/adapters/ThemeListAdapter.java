/*
 * Lists the widget themes as radio-button rows and reports the theme the user checks to a handler.
 * The constructor finds the index of the stored theme id in the list and keeps it in selectedItem;
 * getView checks only that row. When a button becomes checked, the handler is called only if the
 * row's theme differs from the one currently stored in preferences, and selectedItem then moves to
 * that row before the list is redrawn. The handler is the only part here that writes a new theme.
 */
package net.velneno.uanews.widget.settings.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.entity.theme.ThemeDescriptor;

public class ThemeListAdapter extends ArrayAdapter<ThemeDescriptor> {
    /**
     * Callback.
     */
    public interface OnThemeSelected {
        void onThemeSelected(ThemeDescriptor descriptor);
    }

    // Handler of accept event
    private final OnThemeSelected handler;

    // Items to show
    private final List<ThemeDescriptor> items;

    // Index of currently selected item
    private int selectedItem;

    // Internal view items.
    private static class ViewHolder {
        TextView title;
        RadioButton check;
    }

    public ThemeListAdapter(Context context, List<ThemeDescriptor> items, @NonNull OnThemeSelected handler) {
        // The superclass gets an empty list of its own; getCount and getItem are overridden to
        // read items.
        super(context, 0, new ArrayList<>());
        // -1 means no row is checked, which stays so if no descriptor matches the stored theme.
        selectedItem = -1;
        this.items = items;
        this.handler = handler;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        int currentTheme = preferences.getInt(getContext().getString(R.string.widget_theme_key), R.style.AppTheme);
        // Any stored id other than the two known styles counts as AppTheme; a stored
        // CustomAppThemeDark is kept as it is.
        if (currentTheme != R.style.AppTheme && currentTheme != R.style.CustomAppThemeDark) {
            currentTheme = R.style.AppTheme;
        }
        // The first descriptor with a matching id wins if ids repeat.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).getThemeId() == currentTheme) {
                selectedItem = i;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ThemeDescriptor getItem(int position) {
        return items.get(position);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.font_type_list_item, parent, false);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.font_name);
            holder.check = convertView.findViewById(R.id.check);

            // Listener for click on rb.
            holder.check.setOnCheckedChangeListener((compoundButton, checked) -> {
                // Select current item in config.
                if (checked && handler != null) {
                    Integer ofs = (Integer) compoundButton.getTag();
                    if (ofs != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                        // Compares with the saved theme rather than selectedItem, so checking the
                        // theme already saved calls nothing.
                        int currentTheme = prefs.getInt(getContext().getString(R.string.widget_theme_key), R.style.AppTheme);
                        ThemeDescriptor descriptor = items.get(ofs);
                        if (descriptor.getThemeId() != currentTheme) {
                            // The handler runs before selectedItem changes;
                            // WidgetThemeConfigurationFragment saves the id there, so the next
                            // check compares with the new value.
                            handler.onThemeSelected(descriptor);
                            selectedItem = ofs;
                            // The rows share no RadioGroup, so redrawing from selectedItem is what
                            // unchecks the old row.
                            notifyDataSetChanged();
                        }
                    }
                }
            });

            // Listener on click on the row.
            convertView.setOnClickListener((view) -> {
                ViewHolder holderView = (ViewHolder) view.getTag();
                if (holderView == null) {
                    return;
                }
                RadioButton rb = holderView.check;
                if (!rb.isChecked()) {
                    // Checking only an unchecked button makes a row click fire the checked
                    // listener; clicking the selected row does nothing.
                    rb.setChecked(true);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set before setChecked so a check made during binding reads this row's position.
        holder.check.setTag(position);
        if (items.size() > position) {
            ThemeDescriptor theme = items.get(position);
            holder.title.setText(theme.getThemeName());
            holder.check.setChecked(selectedItem == position);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change if the list order changes.
        return position;
    }
}
