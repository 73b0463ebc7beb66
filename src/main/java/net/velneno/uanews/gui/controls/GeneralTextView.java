package net.velneno.uanews.gui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for normal text. Each new view takes the global typeface and size (in sp) that the splash and the font
 * settings set; a style given in the layout (bold, italic) is kept.
 */
public class GeneralTextView extends AppCompatTextView {
    private static Typeface globalTypeface = null;
    private static float globalTextSize = 16f;

    public GeneralTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGlobals(this, globalTypeface, globalTextSize);
    }

    /** Gives a new view of either class its class's global typeface, keeping the view's style, and size. */
    static void applyGlobals(TextView view, Typeface typeface, float size) {
        if (typeface != null) {
            view.setTypeface(typeface, view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static Typeface getGlobalTypeface() {
        return globalTypeface;
    }

    public static void setGlobalTypeface(Typeface typeface) {
        globalTypeface = typeface;
    }

    public static float getGlobalTextSize() {
        return globalTextSize;
    }

    public static void setGlobalSize(float size) {
        globalTextSize = size;
    }
}
