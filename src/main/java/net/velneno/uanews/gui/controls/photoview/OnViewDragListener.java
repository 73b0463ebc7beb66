/*
 * Callback receiving drag offsets along x and y as dx and dy.
 */
package net.velneno.uanews.gui.controls.photoview;

interface OnViewDragListener {

    void onDrag(float dx, float dy);

}
