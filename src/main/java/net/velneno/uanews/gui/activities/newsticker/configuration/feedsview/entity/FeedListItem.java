/*
 * Base feed list row: an untyped data object plus a view type, which subclasses set to 0 for empty
 * or 1 for a feed.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity;

@SuppressWarnings("CanBeFinal")
public class FeedListItem
{
    public static final int VIEW_TYPE_EMPTY = 0;
    static final        int VIEW_TYPE_FEED  = 1;
    Object data;
    int    viewType;

    public int getViewType()
    {
        return viewType;
    }

    public Object getData()
    {
        return data;
    }
}
