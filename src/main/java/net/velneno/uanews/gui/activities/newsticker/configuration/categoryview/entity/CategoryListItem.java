/*
 * Holds one row of the category list: a data object and a view type of header, active or hidden.
 * Rows sort by view type, so headers come first, then active rows, then hidden ones.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.categoryview.entity;

@SuppressWarnings("CanBeFinal")
public class CategoryListItem implements Comparable<CategoryListItem>
{
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ACTIVE = 1;
    public static final int VIEW_TYPE_HIDDEN = 2;
    Object data;
    int    viewType;
    /**
     * A value of -1 means no temporary view type has been set, since the real view types use 0 to
     * 2.
     */
    private int tempViewType = -1;

    public int getViewType()
    {
        return viewType;
    }

    public void setViewType(int viewType)
    {
        this.viewType = viewType;
    }

    public Object getData()
    {
        return data;
    }

    public int getTempViewType()
    {
        return tempViewType;
    }

    public void setTempViewType(int tempViewType)
    {
        this.tempViewType = tempViewType;
    }

    @Override
    public int compareTo(CategoryListItem o)
    {
        // Compares only the view types, so two rows with equal types compare as 0 whatever their
        // data.
        return Integer.compare(viewType, o.viewType);
    }
}
