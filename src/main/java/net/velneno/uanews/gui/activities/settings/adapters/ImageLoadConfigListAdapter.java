/*
 * Shows image-loading modes as radio-button rows and keeps the chosen mode code in the default
 * shared preferences. It works like the caching adapter. The constructor reads the stored code, or
 * the resource default, and reports it to the listener at once. A newly checked row saves its
 * code, notifies the listener and redraws the list so only that row stays checked. Rows come from
 * items, and the caching row layout is reused.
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

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.thesaurus.ImageLoadingConfigThesaurus;

public class ImageLoadConfigListAdapter extends ArrayAdapter<ImageLoadingConfigThesaurus.Item> {

    private final List<ImageLoadingConfigThesaurus.Item> items;

    /**
     * Currently chosen code; every comparison against it ignores case.
     */
    private String selectedCode;

    private final OnImageLoadingModeChangedListener listener;

    public ImageLoadConfigListAdapter(@NonNull Context context, List<ImageLoadingConfigThesaurus.Item> list, OnImageLoadingModeChangedListener listener) {
        // ArrayAdapter gets no list; getCount reports items instead.
        super(context, 0);
        items = list;
        selectedCode = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getString(getContext().getString(R.string.prefs_image_loading_value),
                        getContext().getString(R.string.prefs_image_loading_def_value));

        this.listener = listener;
        if (null != this.listener) {
            this.listener.onImageLoadingModeChange(selectedCode);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Listeners are attached once per inflated row. The position goes on the radio button's
        // tag at bind time, so a recycled row acts on its current item.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.caching_fragment_list_item, parent, false);
            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.text);
            holder.check = convertView.findViewById(R.id.check);
            holder.check.setOnCheckedChangeListener((view, isChecked) -> {
                // Unchecks are ignored. The bind in getView fires this only for the row matching
                // selectedCode, which is no change and is ignored below.
                if (!isChecked) {
                    return;
                }
                // The tag is null before the first bind; the size check guards against a shrunken
                // list.
                Integer index = (Integer) view.getTag();
                if ((index == null) || (index >= items.size())) {
                    return;
                }
                ImageLoadingConfigThesaurus.Item item = items.get(index);
                if (item.code.equalsIgnoreCase(selectedCode)) {
                    return;
                }
                // Saved with apply(), while selectedCode changes in memory at once, so the next
                // bind already uses the new code.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                        .edit().putString(getContext().getString(R.string.prefs_image_loading_value), item.code).apply();
                selectedCode = item.code;
                if (null != ImageLoadConfigListAdapter.this.listener) {
                    ImageLoadConfigListAdapter.this.listener.onImageLoadingModeChange(selectedCode);
                }
                // Rebinding unchecks the old row, and that uncheck is ignored above.
                notifyDataSetChanged();
            });
            // A tap on the row is forwarded to the radio button; tapping an already checked row
            // does nothing.
            convertView.setOnClickListener(view -> {
                ViewHolder vh = (ViewHolder) view.getTag();
                if (null == vh) {
                    return;
                }

                if (!vh.check.isChecked()) {
                    vh.check.setChecked(true);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions past the end leave the row unbound.
        if (items.size() > position) {
            ImageLoadingConfigThesaurus.Item item = items.get(position);
            holder.check.setTag(position);
            holder.text.setText(item.fullName);
            holder.check.setChecked(selectedCode.equalsIgnoreCase(item.code));
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView text;
        RadioButton check;
    }

    public interface OnImageLoadingModeChangedListener {
        void onImageLoadingModeChange(String code);
    }
}
