/*
 * Pairs a Category with an unread count that stays null until set; equals and hashCode look only
 * at the category, so two wrappers with different counts compare equal.
 */
package net.velneno.uanews.gui.activities.entity;

import net.velneno.uanews.data.database.model.Category;

public class CatWithCounter {
    private final Category category;
    /**
     * Null means no count has been set yet, which is distinct from a count of zero.
     */
    private Integer unreaded = null;

    public CatWithCounter(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public Integer getUnreaded() {
        return unreaded;
    }

    public void setUnreaded(Integer unreaded) {
        this.unreaded = unreaded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CatWithCounter)) return false;
        CatWithCounter that = (CatWithCounter) o;
        return category != null ? category.equals(that.category) : that.category == null;
    }

    @Override
    public int hashCode() {
        return category != null ? category.hashCode() : 0;
    }
}
