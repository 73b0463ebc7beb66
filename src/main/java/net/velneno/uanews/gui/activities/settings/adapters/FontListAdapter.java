/*
 * Lists the available fonts as radio-button rows, each name drawn in its own typeface from the app
 * assets. The constructor finds the selected index by matching each family, ignoring case, to the
 * stored font preference; selectedItem stays -1 if no family matches. Unlike the caching adapter,
 * it does not write the preference itself. A newly checked row is passed to the handler, and only
 * then does the check move and the list redraw. The check listener re-reads the preference each
 * time, so picking the stored font again does nothing.
 */
package net.velneno.uanews.gui.activities.settings.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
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
import net.velneno.uanews.gui.activities.settings.entity.font.FontDescriptor;
import net.velneno.uanews.gui.controls.GeneralTextView;

public class FontListAdapter extends ArrayAdapter<FontDescriptor> {

    private final List<FontDescriptor> items;

    private final OnFontSelected handler;

    /**
     * Index into items of the checked row; -1 means none, so no row is checked.
     */
    private int selectedItem = -1;

    public FontListAdapter(Context context, List<FontDescriptor> list, OnFontSelected handler) {
        // ArrayAdapter gets an empty list; getCount, getItem and getItemId are overridden to work
        // from items.
        super(context, 0, new ArrayList<FontDescriptor>());
        items = list;
        this.handler = handler;
        String crtValue = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getString(getContext().getString(R.string.font_key), getContext().getString(R.string.font_default));

        // The first match wins, so duplicate families select the earliest one.
        for (int i=0; i<items.size(); ++i) {
            FontDescriptor crtItem = items.get(i);
            if (crtItem.getFamily().equalsIgnoreCase(crtValue)) {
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
    public FontDescriptor getItem(int position) {
        // Returns null for positions at or past the end instead of throwing.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater
                    .inflate(R.layout.font_type_list_item, parent, false);
            holder = new ViewHolder();
            holder.font = convertView.findViewById(R.id.font_name);
            holder.check = convertView.findViewById(R.id.check);
            // Fires both for user taps and for setChecked during binding. During binding the
            // checked row matches the stored font, so it returns early.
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
                    // Compares against the stored preference, not selectedItem, so the result
                    // depends on what the handler saved.
                    String crtValue = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                            .getString(getContext().getString(R.string.font_key),
                                    getContext().getString(R.string.font_default));
                    FontDescriptor fd = items.get(index);
                    if (fd.getFamily().equalsIgnoreCase(crtValue)) {
                        return;
                    }

                    handler.onFontSelected(fd);
                    // In this lambda, this is the adapter; notifyDataSetChanged rebinds so only
                    // the new row stays checked.
                    this.selectedItem = index;
                    this.notifyDataSetChanged();
                }
            });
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
            FontDescriptor fd = items.get(position);
            holder.check.setTag(position);

            // Failures to load the font file are printed and skipped; the row keeps whatever
            // typeface it had, which for a recycled row is the previous font's.
            try {
                // style index as expected by FontDescriptor.getFontFilePath
                int fontStyle = -1;
                // The first matching style wins, in the order regular, bold, italic, bold italic.
                if (fd.isRegular()) {
                    fontStyle = FontDescriptor.REGULAR;
                } else if (fd.isBold()) {
                    fontStyle = FontDescriptor.BOLD;
                } else if (fd.isItalic()) {
                    fontStyle = FontDescriptor.ITALIC;
                } else if (fd.isBoldItalic()) {
                    fontStyle = FontDescriptor.BOLD_ITALIC;
                }

                // -1 means the descriptor has none of the four styles, so the typeface is left as
                // is.
                if (fontStyle > -1) {
                    holder.font.setTypeface(Typeface.createFromAsset(
                            getContext().getAssets(), fd.getFontFilePath(fontStyle)
                    ));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reads the global size at bind time, so a size change made in the settings applies
            // the next time the row is bound.
            holder.font.setTextSize(TypedValue.COMPLEX_UNIT_SP, GeneralTextView.getGlobalTextSize());
            holder.font.setText(fd.getFamily().toUpperCase());
            // Rows other than selectedItem are unchecked here; the check listener ignores
            // unchecks.
            holder.check.setChecked(selectedItem == position);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView font;
        RadioButton check;
    }

    /**
     * Gets the chosen descriptor; any saving of the preference is left to the handler.
     */
    public interface OnFontSelected {
        void onFontSelected(FontDescriptor fontDescriptor);
    }
}
