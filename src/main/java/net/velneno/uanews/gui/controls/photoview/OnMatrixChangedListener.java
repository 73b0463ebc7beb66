package net.velneno.uanews.gui.controls.photoview;

import android.graphics.RectF;

/**
 * Notified with the Drawable's new on-screen bounds each time the display Matrix changes.
 */
interface OnMatrixChangedListener {

    /**
     * Callback for when the Matrix displaying the Drawable has changed.
     *
     * @param rect - Rectangle displaying the Drawable's new bounds.
     */
    void onMatrixChanged(RectF rect);

}
