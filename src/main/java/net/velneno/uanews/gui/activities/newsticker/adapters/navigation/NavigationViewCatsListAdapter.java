/*
 * Feeds a two-level expandable list in the navigation view, where each group is a Pair of a title
 * (first) and its categories with unread counters (second). The group list is kept by reference
 * from the constructor, so changes the caller makes to it show up once notifyDataSetChanged runs.
 * A group header shows the upper-cased title, a theme arrow matching the expanded state, and a
 * "children/total" counter whose total is every category in DataHolder. Tapping that counter opens
 * the ticker configuration screen, but only when the context is a NewsTickerActivity. Child rows
 * show a category name and its unread count.
 */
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

public class NavigationViewCatsListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * A null list makes the adapter report no groups and return null groups and children.
     */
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
    public int getChildrenCount(int groupPosition) {
        // Each group's second list must be non-null; only the outer list is checked for null.
        return groups != null ? groups.get(groupPosition).second.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups != null ? groups.get(groupPosition).first : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups != null ? groups.get(groupPosition).second.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the position within the group alone, so child 2 of group 0 and child 2 of
        // group 1 both return 2.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_list_group_view, parent, false);
        }

        ImageView groupIndicator = convertView.findViewById(R.id.group_icon);
        TypedValue value = new TypedValue();
        // isExpanded picks the arrow attribute. If the attribute does not resolve,
        // a recycled view keeps its previous icon.
        if (context.getTheme().resolveAttribute(isExpanded ? R.attr.expand_arrow : R.attr.collapse_arrow, value, true)) {
            groupIndicator.setImageDrawable(ContextCompat.getDrawable(context, value.resourceId));
        }

        TextView title = convertView.findViewById(R.id.text);
        title.setTypeface(SmallTextView.getGlobalTypeface());
        // getGroup must not return null here, since toString is called on it; upper-casing uses
        // the default locale.
        title.setText(getGroup(groupPosition).toString().toUpperCase());

        TextView counter = convertView.findViewById(R.id.channels_counter);
        // Shows the categories in this group against all categories DataHolder knows, e.g. 3 of 10
        // gives "3/10".
        counter.setText(String.format(Locale.getDefault(), "%d/%d", getChildrenCount(groupPosition),
                DataHolder.getInstance().getCats().size()));

        // The listener is set on every bind, replacing the one a recycled header view carried.
        convertView.findViewById(R.id.channels_counter_container).setOnClickListener(v -> {
            if (context instanceof NewsTickerActivity) {
                // The true flag sets this call apart from the channels adapter, which passes false
                // for the same screen.
                StartActivityHelper.startTickerConfigurationActivity((BaseActivity) context, true);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches its child views in a ViewHolder stored as the view's tag; a recycled
        // row reads it back instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_cat_view, parent, false);

            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.child_icon);
            holder.title = convertView.findViewById(R.id.text);
            holder.counter = convertView.findViewById(R.id.counter);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CatWithCounter cat = (CatWithCounter) getChild(groupPosition, childPosition);
        // If the child is null, a recycled row keeps the name and count of whatever it showed
        // before.
        if (cat != null) {
            holder.title.setTypeface(SmallTextView.getGlobalTypeface());
            holder.title.setText(cat.getCategory().getName());
            // A null unread count is shown as "0" rather than "null".
            holder.counter.setText(cat.getUnreaded() != null ? String.valueOf(cat.getUnreaded()) : "0");
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the looked-up views of one category row so rebinding does not repeat findViewById.
     */
    static private class ViewHolder {
        ImageView imageView;
        TextView title;
        TextView counter;
    }
}
