/*
 * Pairs a category with its news items. Equality and hash code depend only on the category, so two
 * previews of one category with different news lists compare equal and collide in hashed
 * collections.
 */
package net.velneno.uanews.data.database.model.extend;

import java.util.List;

import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.data.database.model.NewsItem;

import org.jetbrains.annotations.Contract;

public class PreviewByCategoryItem {

    public final Category category;
    public final List<NewsItem> news;

    public PreviewByCategoryItem(Category category, List<NewsItem> news) {
        super();
        this.category = category;
        this.news = news;
    }


    @Override
    public int hashCode() {
        // A null category makes both hashCode and equals throw NullPointerException, so every
        // instance needs a category.
        return category.hashCode();
    }

    @Contract(pure = true, value = "null -> false")
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PreviewByCategoryItem)) {
            return false;
        }
        return category.equals(((PreviewByCategoryItem) other).category);
    }


}
