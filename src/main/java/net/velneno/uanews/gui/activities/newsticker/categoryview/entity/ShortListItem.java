package net.velneno.uanews.gui.activities.newsticker.categoryview.entity;

/**
 * One row of the category overview: a category header or a news item. ShortListAdapter picks
 * the row layout by getViewType.
 */
public abstract class ShortListItem
{
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_NEWS = 1;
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
