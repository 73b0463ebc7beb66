/*
 * Feeds a two-level expandable list in the navigation view, where each group is a Pair of a title
 * (first) and its channels with unread counters (second). The group list is kept by reference, and
 * the channels of the first group are sorted by name in place, both when the adapter is built and
 * before every notifyDataSetChanged, so the caller's own list is reordered too. A group header
 * shows the upper-cased title, a theme arrow for the expanded state, and a "children/total"
 * counter whose total is every feed in DataHolder. Tapping that counter opens the ticker
 * configuration screen when the context is a NewsTickerActivity. Child rows show the channel icon,
 * its name and its unread count.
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

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.velneno.uanews.R;
import net.velneno.uanews.data.datamanager.DataHolder;
import net.velneno.uanews.glide.GlideApp;
import net.velneno.uanews.glide.GlideImageDownloader;
import net.velneno.uanews.gui.activities.base.BaseActivity;
import net.velneno.uanews.gui.activities.entity.FeedWithCounter;
import net.velneno.uanews.gui.activities.newsticker.NewsTickerActivity;
import net.velneno.uanews.gui.activities.newsticker.helpers.StartActivityHelper;
import net.velneno.uanews.gui.controls.SmallTextView;

public class NavigationViewChannelsListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<Pair<String, List<FeedWithCounter>>> groups;

    public NavigationViewChannelsListAdapter(Context context, List<Pair<String, List<FeedWithCounter>>> groups) {
        this.context = context;
        this.groups = groups;

        // Sorting here means the first display is already ordered, before any notifyDataSetChanged
        // call.
        sortChannels();
    }

    // Sorts the channels of the first group by name
    private void sortChannels() {
        // Only group 0 is sorted; any later groups keep the order they were given in. An empty or
        // null list, or a null first channel list, skips the sort.
        if (groups != null && !groups.isEmpty() && groups.get(0).second != null) {
            // String.compareTo is case-sensitive, so upper-case letters sort before lower-case
            // ones: "Zeta" comes before "alpha". Each channel name must be non-null.
            Collections.sort(groups.get(0).second, (counter, counter1) -> counter.getChannel().getName().compareTo(counter1.getChannel().getName()));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before super ensures the views rebuilt after the notification read the list
        // already in order.
        sortChannels();
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group's second list must be non-null; only the outer list is checked.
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
        // Child ids are the position within the group alone, so the same id repeats across groups.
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
        // If the theme lacks the attribute, a recycled header keeps the arrow it had before.
        if (context.getTheme().resolveAttribute(isExpanded ? R.attr.expand_arrow : R.attr.collapse_arrow, value, true)) {
            groupIndicator.setImageDrawable(ContextCompat.getDrawable(context, value.resourceId));
        }

        TextView title = convertView.findViewById(R.id.text);
        title.setTypeface(SmallTextView.getGlobalTypeface());
        // getGroup must not return null here, since toString is called on it.
        title.setText(getGroup(groupPosition).toString().toUpperCase());

        TextView counter = convertView.findViewById(R.id.channels_counter);
        // Shows channels in this group against all feeds in DataHolder, e.g. 5 of 40 gives "5/40".
        counter.setText(String.format(Locale.getDefault(), "%d/%d", getChildrenCount(groupPosition), DataHolder.getInstance().getFeeds().size()));

        // The listener is set on every bind, replacing the one a recycled view carried.
        convertView.findViewById(R.id.channels_counter_container).setOnClickListener(v -> {
            if (context instanceof NewsTickerActivity) {
                // The false flag opens the configuration in channel mode, where the categories
                // adapter passes true.
                StartActivityHelper.startTickerConfigurationActivity((BaseActivity) context, false);
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches its child views in a ViewHolder stored as its tag; a recycled row reads
        // it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_channel_view, parent, false);

            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.child_icon);
            holder.title = convertView.findViewById(R.id.text);
            holder.counter = convertView.findViewById(R.id.counter);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FeedWithCounter feedWithCounter = (FeedWithCounter) getChild(groupPosition, childPosition);
        // A null child leaves a recycled row showing the icon, name and count it held before.
        if (feedWithCounter != null) {
            // With a null or empty icon URL, a recycled row's image view is cleared of the icon it
            // showed before.
            if (feedWithCounter.getChannel().getIconUrl() != null && !feedWithCounter.getChannel().getIconUrl().isEmpty()) {
                // Glide loads the icon into the image view asynchronously.
                GlideImageDownloader.getInstance().load(context, feedWithCounter.getChannel().getIconUrl(), holder.imageView);
            } else {
                GlideApp.with(context).clear(holder.imageView);
            }

            holder.title.setTypeface(SmallTextView.getGlobalTypeface());
            holder.title.setText(feedWithCounter.getChannel().getName());
            // A null unread count is shown as "0".
            holder.counter.setText(feedWithCounter.getUnreaded() != null ? String.valueOf(feedWithCounter.getUnreaded()) : "0");
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the looked-up views of one channel row so rebinding does not repeat findViewById.
     */
    static private class ViewHolder {
        ImageView imageView;
        TextView title;
        TextView counter;
    }
}
