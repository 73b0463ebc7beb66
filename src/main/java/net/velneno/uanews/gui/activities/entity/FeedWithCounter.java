/*
 * Wraps a Channel with an unread count that stays null until setUnreaded is called; equality and
 * hashing use only the channel, so the count never affects set or map lookups.
 */
package net.velneno.uanews.gui.activities.entity;

import net.velneno.uanews.data.database.model.Channel;

public class FeedWithCounter {

    /**
     * Null marks a count that has not been set, as opposed to zero unread items.
     */
    private Integer unreaded = null;
    private final Channel channel;

    public FeedWithCounter(Channel channel) {
        this.channel = channel;
    }

    public Integer getUnreaded() {
        return unreaded;
    }

    public void setUnreaded(Integer unreaded) {
        this.unreaded = unreaded;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeedWithCounter)) return false;
        FeedWithCounter feed = (FeedWithCounter) o;
        return channel != null ? channel.equals(feed.channel) : feed.channel == null;
    }

    @Override
    public int hashCode() {
        return channel != null ? channel.hashCode() : 0;
    }
}
