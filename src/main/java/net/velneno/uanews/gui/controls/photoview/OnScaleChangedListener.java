/*
 * Callback receiving a scale factor and its focus point's x and y.
 */
package net.velneno.uanews.gui.controls.photoview;

interface OnScaleChangedListener {

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
