/*
 * Callback receiving the tapped View and the tap's x and y.
 */
package net.velneno.uanews.gui.controls.photoview;

import android.view.View;

interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}
