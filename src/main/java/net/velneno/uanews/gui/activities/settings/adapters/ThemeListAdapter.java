/*
 * Shows theme descriptors as a list of radio rows and reports the user's pick to a callback. The
 * constructor reads the stored theme id from default shared preferences and maps any unknown id to
 * AppTheme. It then marks the first item with that id as selected. getView ties each row's radio
 * button to its position through the button tag. Checking a row whose theme differs from the
 * stored one calls the handler, moves the selection and redraws the list, so only the new row
 * stays checked.
 */
package net.velneno.uanews.gui.activities.settings.adapters;

import android.content.Context;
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

    public interface OnThemeSelected {
        void onThemeSelected(ThemeDescriptor descriptor);
    }

    private static class ViewHolder {
        RadioButton check;
        TextView title;
    }

    private final List<ThemeDescriptor> items;
    /**
     * Index in items of the checked row. It stays -1 when no descriptor matches the stored theme,
     * and then no row is checked.
     */
    private int selectedItem = -1;
    private final OnThemeSelected handler;

    public ThemeListAdapter(Context context, List<ThemeDescriptor> items, @NonNull OnThemeSelected handler) {
        // The superclass gets an empty list. getCount and getItem are overridden to read the
        // caller's list, which is held by reference, so later changes to it show on the next
        // redraw.
        super(context, 0, new ArrayList<>());
        this.items = items;
        this.handler = handler;
        int themeId = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getInt(getContext().getString(R.string.theme_key), R.style.AppTheme);

        // Any stored id other than these four styles is treated as AppTheme, so an unknown stored
        // value still selects the AppTheme row when the list has one.
        switch (themeId){
            case R.style.CustomAppThemeDark:
            case R.style.AppTheme:
            case R.style.CustomAppThemeDarkGreen:
            case R.style.CustomAppThemeDarkRed: break;
            default: themeId = R.style.AppTheme;
        }

        // The first match wins. If two descriptors share a theme id, only the lower index is
        // selected.
        for(int i = 0; i < this.items.size(); i++){
            if(this.items.get(i).getThemeId() == themeId) {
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

    @NonNull
    @Override
    public View getView(final int position, View oldView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if(oldView == null){
            oldView = LayoutInflater.from(getContext()).inflate(R.layout.font_type_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = oldView.findViewById(R.id.font_name);
            holder.check = oldView.findViewById(R.id.check);
            // The listener is attached once per inflated row and reads the position from the tag
            // when it fires, because a recycled row is rebound to other positions.
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked && handler != null) {
                    Integer i = (Integer) buttonView.getTag();
                    if(i != null) {
                        // The check compares against the theme stored now, not against
                        // selectedItem, so checking the row of the current theme never calls the
                        // handler.
                        int themeId = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                                .getInt(getContext().getString(R.string.theme_key), R.style.AppTheme);

                        ThemeDescriptor descriptor = items.get(i);

                        if(descriptor.getThemeId() != themeId) {
                            handler.onThemeSelected(descriptor);
                            selectedItem = i;
                            notifyDataSetChanged();
                        }
                    }
                }
            });

            // A tap anywhere on the row checks its radio button, which runs the listener above. A
            // row that is already checked is left alone.
            oldView.setOnClickListener((v) -> {
                ViewHolder h = (ViewHolder) v.getTag();
                if(h == null) return;
                if (!h.check.isChecked())
                    h.check.setChecked(true);
            });

            oldView.setTag(holder);
        } else {
            holder = (ViewHolder) oldView.getTag();
        }

        // The tag must be set before setChecked in the bind, because setChecked can fire the
        // listener, which reads the position from this tag.
        holder.check.setTag(position);

        if(items.size() > position){
            ThemeDescriptor descriptor = items.get(position);

            holder.check.setTag(position);
            holder.title.setText(descriptor.getThemeName());
            // Checking during bind also runs the listener, which only calls the handler when this
            // row's theme differs from the stored one.
            holder.check.setChecked(selectedItem == position);
        }

        return oldView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable if items is reordered.
        return position;
    }
}
