/*
 * Callback receiving a clicked news item together with its list position as a boxed Integer.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters.intefaces;

import net.velneno.uanews.data.database.model.NewsItem;

public interface OnNewsClickedListener {
    void onNewsClicked(NewsItem newsItem, Integer position);
}
