/*
 * Placeholder feed row with no data, typed as the empty view.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity;

@SuppressWarnings("CanBeFinal")
public class EmptyFeedItem extends FeedListItem
{
    public EmptyFeedItem()
    {
        data = null;
        viewType = VIEW_TYPE_EMPTY;
    }
}
