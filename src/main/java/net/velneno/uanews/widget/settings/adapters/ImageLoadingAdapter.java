/*
 * Shows image loading modes as radio-button rows and keeps the chosen mode's code in the default
 * shared preferences. The constructor reads the stored code, or the default value resource when
 * none is stored, into selectedCode and passes it to the listener at once, so the caller can show
 * matching text before any click. getView puts the row position into the radio button's tag and
 * checks the button when the item's code equals selectedCode, ignoring case. Checking a button
 * saves that item's code, updates selectedCode, calls the listener and redraws the list so the
 * other rows lose their check.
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

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;

public class ImageLoadingAdapter extends ArrayAdapter<ImageLoadingConfigThesaurus.Item> {
    /**
     * Listener for change image loading mode event.
     */
    public interface OnImageLoadingModeChangedListener {
        /**
         * Mode was changed.
         * @param newMode New mode.
         */
        void onImageLoadingModeChange(String newMode);
    }

    /**
     * Internal holder for views of widgets in list.
     */
    private static class ViewHolder {
        TextView text;
        RadioButton check;
    }

    // Items
    private final List<ImageLoadingConfigThesaurus.Item> items;

    // Currently selected code.
    private String selectedCode;

    // Listener of change event
    private final OnImageLoadingModeChangedListener listener;

    /**
     * Constructor.
     * @param context Application or activity context.
     * @param items Image loading modes list.
     * @param listener Listener of mode change.
     */
    public ImageLoadingAdapter(@NonNull Context context, List<ImageLoadingConfigThesaurus.Item> items, OnImageLoadingModeChangedListener listener) {
        // Resource 0 is enough because getView inflates its own layout; the superclass's own item
        // list is never filled here, which is why getCount reads items instead.
        super(context, 0);
        this.items = items;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        selectedCode = preferences.getString(getContext().getString(R.string.widget_image_loading_key), getContext().getString(R.string.widget_image_loading_def_value));
        this.listener = listener;
        if (this.listener != null) {
            // The listener gets the starting mode during construction, before the adapter is
            // attached to any list; WidgetImagesConfigurationFragment fills its description this
            // way.
            this.listener.onImageLoadingModeChange(selectedCode);
        }
    }

    @Override
    public int getCount() {
        // Counts the list passed in, since the superclass storage stays empty.
        return items.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.caching_fragment_list_item, parent, false);

            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.text);

            holder.check = convertView.findViewById(R.id.check);
            // Listener for click on rb.
            holder.check.setOnCheckedChangeListener((compoundButton, checked) -> {
                // Select current item in config.
                if (checked) {
                    // The tag is the position of the item the row currently shows, replaced on
                    // each bind, so a recycled row reports its new item here.
                    Integer ofs = (Integer) compoundButton.getTag();
                    // Skips a tag that no longer fits the list.
                    if (ofs != null && ofs < items.size()) {
                        ImageLoadingConfigThesaurus.Item item = items.get(ofs);

                        // Select in preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                        // apply() writes to disk in the background, but later reads of the same
                        // preferences already see the new code.
                        prefs.edit().putString(getContext().getString(R.string.widget_image_loading_key), item.code).apply();

                        // Remember selection
                        selectedCode = item.code;

                        // Callback
                        if (listener != null) {
                            listener.onImageLoadingModeChange(selectedCode);
                        }

                        // The buttons are not in a RadioGroup, so only this redraw, which
                        // recomputes every row from selectedCode, unchecks the previously chosen
                        // row.
                        notifyDataSetChanged();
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
                    // Only an unchecked button is checked, so a row click fires the checked
                    // listener just like a click on the button, and clicking the selected row
                    // changes nothing.
                    rb.setChecked(true);
                }
            });

            // The row's tag holds the holder, and the click listener reads it back from there.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Show data
        if (items.size() > position) {
            ImageLoadingConfigThesaurus.Item item = items.get(position);
            // The tag is set before setChecked because checking a button during binding also fires
            // the listener, which must read this position.
            holder.check.setTag(position);
            holder.text.setText(item.fullName);
            // Example: a stored code of "WIFI_ONLY" still checks an item whose code is
            // "wifi_only".
            holder.check.setChecked(selectedCode.equalsIgnoreCase(item.code));
        }

        return convertView;
    }
}
