/*
 * Contract for a news list adapter that can toggle images and redraw.
 */
package net.velneno.uanews.gui.activities.newsticker.adapters.intefaces;

public interface NewsListAdapter {
    void setShowImages(boolean showImages);

    void update();
}
