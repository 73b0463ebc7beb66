package net.velneno.uanews.gui.activities.newsticker.categoryview.entity;

import net.velneno.uanews.data.database.model.Category;

public class HeaderListItem extends ShortListItem
{
    public HeaderListItem(Category data)
    {
        // Header rows always carry their Category as data.
        this.data = data;
        viewType = VIEW_TYPE_HEADER;
    }
}
