package net.velneno.uanews.gui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for small text (dates, captions). Each new view takes the global typeface and size
 * (in sp) that the splash and the font settings set; a style given in the layout (bold, italic)
 * is kept.
 */
public class SmallTextView extends AppCompatTextView {
    private static Typeface globalTypeface = null;
    private static float globalTextSize = 13f;

    public SmallTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GeneralTextView.applyGlobals(this, globalTypeface, globalTextSize);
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
