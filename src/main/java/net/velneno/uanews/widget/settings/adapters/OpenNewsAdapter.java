/*
 * Shows the ways a news item can be opened as radio-button rows, labelled with each item's short
 * name, and keeps the chosen mode's code in the default shared preferences. The constructor loads
 * the stored code, or the default value resource, into selectedCode and reports it to the listener
 * immediately. Each bound row stores its position in the radio button's tag; checking a button
 * saves that item's code, updates selectedCode, calls the listener and redraws the list so that
 * only rows whose code matches selectedCode, ignoring case, stay checked.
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
import net.velneno.uanews.widget.settings.thesaurus.OpenNewsThesaurus;

public class OpenNewsAdapter extends ArrayAdapter<OpenNewsThesaurus.Item> {
    /**
     * Listener for change open news event.
     */
    public interface OnOpenNewsModeChangedListener {
        /**
         * Mode was changed.
         * @param newMode New mode.
         */
        void onOpenNewsModeChange(String newMode);
    }

    /**
     * Internal holder for views of widgets in list.
     */
    private static class ViewHolder {
        TextView text;
        RadioButton check;
    }

    // Items
    private final List<OpenNewsThesaurus.Item> items;

    // Currently selected code.
    private String selectedCode;

    // Listener of change event
    private final OnOpenNewsModeChangedListener listener;

    /**
     * Constructor.
     * @param context Application or activity context.
     * @param items Open news modes list.
     * @param listener Listener of mode change.
     */
    public OpenNewsAdapter(@NonNull Context context, List<OpenNewsThesaurus.Item> items, OnOpenNewsModeChangedListener listener) {
        // No layout resource is needed here because getView inflates the row itself; the
        // superclass list stays empty and getCount uses items.
        super(context, 0);
        this.items = items;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // Falls back to the default value resource when the key has never been written.
        selectedCode = preferences.getString(getContext().getString(R.string.widget_open_news_key), getContext().getString(R.string.widget_open_news_default_value));
        this.listener = listener;
        if (this.listener != null) {
            // Called before the adapter is attached to a list; WidgetOpenNewsConfigurationFragment
            // uses it to show the starting description.
            this.listener.onOpenNewsModeChange(selectedCode);
        }
    }

    @Override
    public int getCount() {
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
                    // The tag is the position of the item this row shows now, refreshed whenever
                    // the row is bound.
                    Integer ofs = (Integer) compoundButton.getTag();
                    // Ignores a position past the end of the list.
                    if (ofs != null && ofs < items.size()) {
                        OpenNewsThesaurus.Item item = items.get(ofs);

                        // Select in preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                        // apply() persists in the background; the in-memory preferences hold the
                        // new code right away.
                        prefs.edit().putString(getContext().getString(R.string.widget_open_news_key), item.code).apply();

                        // Remember selection
                        selectedCode = item.code;

                        // Callback
                        if (listener != null) {
                            listener.onOpenNewsModeChange(selectedCode);
                        }

                        // The rows share no RadioGroup, so this redraw is what clears the check
                        // from the old row.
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
                    // A row click only checks an unchecked button, which fires the checked
                    // listener above; clicking the chosen row does nothing.
                    rb.setChecked(true);
                }
            });

            // The holder is kept on the row so both the recycle branch and the row click can find
            // its views.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Show data
        if (items.size() > position) {
            OpenNewsThesaurus.Item item = items.get(position);
            // Set before setChecked, because a check made while binding fires the listener, which
            // reads this tag.
            holder.check.setTag(position);
            holder.text.setText(item.shortName);
            // Codes are matched ignoring case, so "APP" and "app" check the same row.
            holder.check.setChecked(selectedCode.equalsIgnoreCase(item.code));
        }

        return convertView;
    }
}
