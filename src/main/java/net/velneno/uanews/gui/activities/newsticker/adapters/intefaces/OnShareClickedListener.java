/*
 * Callback receiving the news item whose share button was clicked in a row.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters.intefaces;

import net.velneno.uanews.data.database.model.NewsItem;

public interface OnShareClickedListener {
    void onShareClicked(NewsItem newsItem);
}
