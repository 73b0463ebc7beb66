package net.velneno.uanews.gui.activities.newsticker.categoryview.entity;

import net.velneno.uanews.data.database.model.NewsItem;

public class NewsListItem extends ShortListItem
{
    public NewsListItem(NewsItem data)
    {
        // News rows always carry their NewsItem as data.
        this.data = data;
        viewType = VIEW_TYPE_NEWS;
    }
}
