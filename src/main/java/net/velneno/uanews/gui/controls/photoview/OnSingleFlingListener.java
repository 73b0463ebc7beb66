/*
 * Callback for a fling between two motion events, returning a boolean.
 */
package net.velneno.uanews.gui.controls.photoview;

import android.view.MotionEvent;

interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
