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

/**
 * Same expandable shape as the categories adapter, but the children are feeds, and the first
 * group's feeds are kept sorted by channel name.
 */
public class NavigationViewChannelsListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<Pair<String, List<FeedWithCounter>>> groups;

    public NavigationViewChannelsListAdapter(Context context, List<Pair<String, List<FeedWithCounter>>> groups) {
        this.context = context;
        this.groups = groups;

        // Sorting happens in place on the caller's list, because groups is held by reference.
        sortChannels();
    }

    // Sorts the channels of the first group by name
    private void sortChannels() {
        if (groups != null && !groups.isEmpty() && groups.get(0).second != null) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". Every channel
            // name must be non-null. Groups after the first keep the caller's order.
            Collections.sort(groups.get(0).second, (counter, counter1) -> counter.getChannel().getName().compareTo(counter1.getChannel().getName()));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Sort before notifying, so the rows rebuilt by the notification see the sorted order.
        sortChannels();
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
        if (context.getTheme().resolveAttribute(b ? R.attr.expand_arrow : R.attr.collapse_arrow, value, true)) {
            groupIndicator.setImageDrawable(ContextCompat.getDrawable(context, value.resourceId));
        }

        TextView title = view.findViewById(R.id.text);
        title.setTypeface(SmallTextView.getGlobalTypeface());
        title.setText(getGroup(i).toString().toUpperCase());

        TextView counter = view.findViewById(R.id.channels_counter);
        // The denominator is the total number of feeds, e.g. 12 of 30 gives "12/30".
        counter.setText(String.format(Locale.getDefault(), "%d/%d", getChildrenCount(i), DataHolder.getInstance().getFeeds().size()));

        view.findViewById(R.id.channels_counter_container).setOnClickListener(v -> {
            if (context instanceof NewsTickerActivity) {
                // Same as the categories counter, but passes false.
                StartActivityHelper.startTickerConfigurationActivity((BaseActivity) context, false);
            }
        });

        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.navigation_expandable_channel_view, viewGroup, false);

            holder = new ViewHolder();
            holder.imageView = view.findViewById(R.id.child_icon);
            holder.title = view.findViewById(R.id.text);
            holder.counter = view.findViewById(R.id.counter);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        FeedWithCounter feedWithCounter = (FeedWithCounter) getChild(i, i1);
        if (feedWithCounter != null) {
            // With a null or empty icon URL, a recycled row's image view is cleared of the icon it
            // showed before.
            if (feedWithCounter.getChannel().getIconUrl() != null && !feedWithCounter.getChannel().getIconUrl().isEmpty()) {
                GlideImageDownloader.getInstance().load(context, feedWithCounter.getChannel().getIconUrl(), holder.imageView);
            } else {
                GlideApp.with(context).clear(holder.imageView);
            }

            holder.title.setTypeface(SmallTextView.getGlobalTypeface());
            holder.title.setText(feedWithCounter.getChannel().getName());
            // A null unread count is shown as "0".
            holder.counter.setText(feedWithCounter.getUnreaded() != null ? String.valueOf(feedWithCounter.getUnreaded()) : "0");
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
