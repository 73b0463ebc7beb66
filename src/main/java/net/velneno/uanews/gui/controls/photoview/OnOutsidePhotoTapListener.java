package net.velneno.uanews.gui.controls.photoview;

import android.widget.ImageView;

/**
 * Receives taps that land on the view but outside the photo.
 */
interface OnOutsidePhotoTapListener {

    /**
     * A callback to receive where the user taps on the outside of a photo.
     *
     * @param imageView - ImageView that was outside tapped.
     */
    void onOutsidePhotoTap(ImageView imageView);
}
