/*
 * Feed row that carries one Channel and uses the feed view type.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.feedsview.entity;

import net.velneno.uanews.data.database.model.Channel;

@SuppressWarnings("CanBeFinal")
public class EntityFeedItem extends FeedListItem
{
    public EntityFeedItem(Channel data)
    {
        this.data = data;
        viewType = VIEW_TYPE_FEED;
    }

}
