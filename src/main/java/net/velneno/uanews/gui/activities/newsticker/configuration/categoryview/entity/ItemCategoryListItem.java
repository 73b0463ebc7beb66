/*
 * Builds a category row that carries a Category, typed active or hidden by the given flag.
 */
package net.velneno.uanews.gui.activities.newsticker.configuration.categoryview.entity;

import net.velneno.uanews.data.database.model.Category;

public class ItemCategoryListItem extends CategoryListItem
{
    public ItemCategoryListItem(Category data, boolean isActive)
    {
        this.data = data;
        viewType = isActive ? VIEW_TYPE_ACTIVE : VIEW_TYPE_HIDDEN;
    }
}
