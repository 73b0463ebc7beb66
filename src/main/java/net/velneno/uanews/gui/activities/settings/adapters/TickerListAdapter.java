/*
 * Lists ticker items as radio rows, keeps the chosen code in default shared preferences and tells
 * a listener about it. The constructor loads the stored code, or the default value string, and
 * reports it to the listener at once, so the listener knows the current mode before any row is
 * drawn. Checking a row writes its code to preferences, updates selectedCode, notifies the
 * listener and redraws so that only the matching row stays checked. Codes are compared ignoring
 * case.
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
import net.velneno.uanews.gui.activities.settings.thesaurus.TickerThesaurus;

public class TickerListAdapter extends ArrayAdapter<TickerThesaurus.Item> {

    public interface OnTickerModeChangedListener {
        void onTickerModeChange(String code);
    }

    private static class ViewHolder {
        TextView text;
        RadioButton check;
    }

    private final List<TickerThesaurus.Item> items;
    /**
     * Code of the checked item. It matches a row's code without regard to letter case.
     */
    private String selectedCode;
    private final OnTickerModeChangedListener listener;

    public TickerListAdapter(@NonNull Context context, List<TickerThesaurus.Item> items, OnTickerModeChangedListener listener) {
        // No items are handed to the superclass. getCount is overridden to read the items field
        // directly.
        super(context, 0);

        this.items = items;
        this.selectedCode = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                .getString(getContext().getString(R.string.ticker_key), getContext().getString(R.string.ticker_default_value));
        this.listener = listener;

        // The listener is optional. When it is null, both this initial report and the later change
        // reports are skipped.
        if(this.listener != null)
            this.listener.onTickerModeChange(this.selectedCode);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup viewGroup) {
        ViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(getContext()).inflate(R.layout.caching_fragment_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.text = view.findViewById(R.id.text);
            holder.check = view.findViewById(R.id.check);
            // The listener is created once per inflated row and reads its position from the button
            // tag at the moment it fires.
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked) {
                    Integer index = (Integer) buttonView.getTag();
                    // Guards against a stale tag that points past the end of items. The bind in
                    // getView checks the row of the selected code, which is no change.
                    if(index != null && index < items.size() && !items.get(index).code.equalsIgnoreCase(selectedCode)) {
                        TickerThesaurus.Item item = items.get(index);

                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit()
                                .putString(getContext().getString(R.string.ticker_key), item.code)
                                .apply();

                        selectedCode = item.code;

                        if(listener != null)
                            listener.onTickerModeChange(selectedCode);

                        // The redraw rebinds every visible row, which unchecks the row that was
                        // selected before.
                        notifyDataSetChanged();
                    }
                }
            });

            // A tap anywhere on the row checks its radio button, which runs the listener above. A
            // row that is already checked is left alone.
            view.setOnClickListener((v) -> {
                ViewHolder h = (ViewHolder) v.getTag();
                if(h == null) return;
                if (!h.check.isChecked())
                    h.check.setChecked(true);
            });

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Positions past the end of items are not bound, so such a row keeps whatever it showed
        // before.
        if(items.size() > position) {
            TickerThesaurus.Item item = items.get(position);

            holder.check.setTag(position);
            holder.text.setText(item.fullName);
            // A stored code that differs from an item's code only in letter case still checks that
            // row.
            holder.check.setChecked(selectedCode.equalsIgnoreCase(item.code));
        }

        return view;
    }
}
