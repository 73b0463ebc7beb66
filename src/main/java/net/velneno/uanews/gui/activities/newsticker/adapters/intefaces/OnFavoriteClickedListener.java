/*
 * Callback receiving the news item whose favorite button a row reported.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters.intefaces;

import net.velneno.uanews.data.database.model.NewsItem;

public interface OnFavoriteClickedListener {
    void onFavoriteClicked(NewsItem newsItem);
}
