/*
 * Callback taking the tapped ImageView and the tap's x and y.
 */
package net.velneno.uanews.gui.controls.photoview;

import android.widget.ImageView;

interface OnPhotoTapListener {

    void onPhotoTap(ImageView imageView, float x, float y);

}
