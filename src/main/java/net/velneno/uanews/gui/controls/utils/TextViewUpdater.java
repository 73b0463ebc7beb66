/*
 * Restyles a GeneralTextView with the current global text size in sp and the global typeface, then
 * sets its text.
 */
package net.velneno.uanews.gui.controls.utils;

import android.util.TypedValue;

import net.velneno.uanews.gui.controls.GeneralTextView;

public final class TextViewUpdater {

    public static void updateGeneralTextView(GeneralTextView view, String text) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, GeneralTextView.getGlobalTextSize());
        view.setTypeface(GeneralTextView.getGlobalTypeface());
        view.setText(text);
    }
}
