/*
 * Lists the app languages as radio-button rows, reusing the font row layout. The constructor finds
 * the selected index by comparing each descriptor's preference value to the stored language. This
 * start-up match is exact, while the check listener compares ignoring case. A newly checked row is
 * passed to the handler, and only then does the check move and the list redraw. The adapter never
 * writes the preference itself, so saving it is up to the handler.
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
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.gui.activities.settings.entity.language.LanguageDescriptor;

public class LanguageListAdapter extends ArrayAdapter<LanguageDescriptor> {

    private final List<LanguageDescriptor> items;

    private final OnLanguageChanged handler;

    public LanguageListAdapter(Context context, List<LanguageDescriptor> list, OnLanguageChanged handler) {
        // ArrayAdapter gets an empty list; the overrides below read items instead.
        super(context, 0, new ArrayList<>());
        items = list;
        this.handler = handler;
        String crtValue = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getString(getContext().getString(R.string.language_key), getContext().getString(R.string.default_lang_value));

        // The first descriptor whose value equals the stored one exactly, case included, becomes
        // selectedItem.
        for (int i = 0; i < items.size(); ++i) {
            LanguageDescriptor ld = items.get(i);
            if (ld.getPrefsValue().equals(crtValue)) {
                this.selectedItem = i;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Nullable
    @Override
    public LanguageDescriptor getItem(int position) {
        // Returns null for positions at or past the end.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id -1.
        return -1;
    }

    /**
     * The initializer runs before the constructor body, so the -1 does not overwrite the index the
     * constructor's loop finds.
     */
    private int selectedItem = -1;

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.font_type_list_item, parent, false);
            holder = new ViewHolder();
            holder.font = convertView.findViewById(R.id.font_name);
            holder.check = convertView.findViewById(R.id.check);
            // Also fires when binding checks the selected row; that row's value matches the stored
            // language, so it returns early.
            holder.check.setOnCheckedChangeListener((view, isChecked) -> {
                if (isChecked) {
                    // With no handler, a tap changes nothing and the check does not move.
                    if (null == handler) {
                        return;
                    }
                    Integer index = (Integer) view.getTag();
                    if (null == index) {
                        return;
                    }
                    // Re-reads the stored language on each tap, so the result reflects what the
                    // handler last saved.
                    String crtValue = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                            .getString(getContext().getString(R.string.language_key),
                                    getContext().getString(R.string.default_lang_value));
                    LanguageDescriptor ld = items.get(index);
                    if (ld.getPrefsValue().equalsIgnoreCase(crtValue)) {
                        return;
                    }

                    // The handler runs before the check moves. If it recreates the activity, as
                    // SettingsActivity does on a language change, this list is rebuilt from the
                    // preference anyway.
                    handler.onLanguageChanged(ld);
                    selectedItem = index;
                    LanguageListAdapter.this.notifyDataSetChanged();
                }
            });
            // A tap on the row is forwarded to the radio button.
            convertView.setOnClickListener(view -> {
                ViewHolder holderDialog = (ViewHolder) view.getTag();
                if (null == holderDialog) {
                    return;
                }
                if (!holderDialog.check.isChecked()) {
                    holderDialog.check.setChecked(true);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (items.size() > position) {
            LanguageDescriptor ld = items.get(position);
            holder.check.setTag(position);
            holder.font.setText(ld.getLanguageString());
            // Only selectedItem is checked; other rows are unchecked here, and the listener
            // ignores unchecks.
            holder.check.setChecked(selectedItem == position);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView font;
        RadioButton check;
    }

    public interface OnLanguageChanged {
        void onLanguageChanged(LanguageDescriptor language);
    }
}
