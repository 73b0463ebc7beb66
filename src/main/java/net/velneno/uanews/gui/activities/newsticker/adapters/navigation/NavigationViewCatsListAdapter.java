package net.velneno.uanews.gui.activities.newsticker.adapters.navigation;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.entity.CatWithCounter;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.helpers.StartActivityHelper;
import net.velneno.uanews.gui.controls.SmallTextView;

/**
 * Expandable list of category groups. Each Pair holds a group title (first) and that group's
 * categories (second). The list is held by reference, so later changes made by the caller show up
 * after notifyDataSetChanged.
 */
public class NavigationViewCatsListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<Pair<String, List<CatWithCounter>>> groups;

    public NavigationViewCatsListAdapter(Context context, List<Pair<String, List<CatWithCounter>>> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int i) {
        // Only the outer list is null-checked, so every group's second list must be non-null.
        return groups != null ? groups.get(i).second.size() : 0;
    }

    @Override
    public Object getGroup(int i) {
        return groups != null ? groups.get(i).first : null;
    }

    @Override
    public Object getChild(int i, int i1) {
        return groups != null ? groups.get(i).second.get(i1) : null;
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions: the group index here, and the child index within its group
        // below.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_list_group_view, viewGroup, false);
        }

        ImageView groupIndicator = view.findViewById(R.id.group_icon);
        TypedValue value = new TypedValue();
        // b is the expanded flag and picks the arrow attribute. If the attribute does not resolve,
        // a recycled view keeps its previous icon.
        if (context.getTheme().resolveAttribute(b ? R.attr.expand_arrow : R.attr.collapse_arrow, value, true)) {
            groupIndicator.setImageDrawable(ContextCompat.getDrawable(context, value.resourceId));
        }

        TextView title = view.findViewById(R.id.text);
        title.setTypeface(SmallTextView.getGlobalTypeface());
        title.setText(getGroup(i).toString().toUpperCase());

        TextView counter = view.findViewById(R.id.channels_counter);
        // Shows this group's child count over the total number of categories, e.g. 5 of 40 gives
        // "5/40".
        counter.setText(String.format(Locale.getDefault(), "%d/%d", getChildrenCount(i),
                DataHolder.getInstance().getCats().size()));

        // Re-set on every bind. The screen opens only when the host is NewsTickerActivity, with
        // flag true; the channels adapter passes false.
        view.findViewById(R.id.channels_counter_container).setOnClickListener(v -> {
            if (context instanceof NewsTickerActivity) {
                StartActivityHelper.startTickerConfigurationActivity((BaseActivity) context, true);
            }
        });
        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and cached in the tag for recycled rows.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_cat_view, viewGroup, false);

            holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.child_icon);
            holder.title = view.findViewById(R.id.text);
            holder.counter = view.findViewById(R.id.counter);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // cat is null only when groups is null. The view is then returned with its old text.
        CatWithCounter cat = (CatWithCounter) getChild(i, i1);
        if (cat != null) {
            holder.title.setTypeface(SmallTextView.getGlobalTypeface());
            holder.title.setText(cat.getCategory().getName());
            // A null unread count is shown as "0".
            holder.counter.setText(cat.getUnreaded() != null ? String.valueOf(cat.getUnreaded()) : "0");
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    static private class ViewHolder {
        ImageView imageView;
        TextView title;
        TextView counter;
    }
}
