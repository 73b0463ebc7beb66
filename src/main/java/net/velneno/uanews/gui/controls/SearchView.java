package net.velneno.uanews.gui.controls;

import android.content.Context;
import android.view.KeyEvent;

/**
 * The search action view of the main menu. It reports Back pressed while the keyboard is up
 * (before the IME handles it) and keeps a flag telling MenuHelper whether the next collapse of
 * the search item should restore the list shown before the search.
 */
public class SearchView extends androidx.appcompat.widget.SearchView {

    /**
     * True by default: a collapse restores the previous list unless a submit cleared it.
     */
    private boolean needRestoreOnCollapse = true;

    private OnImeBackPressedListener onImeBackPressedListener = null;

    public SearchView(Context context) {
        super(context);
    }

    public boolean isNeedRestoreOnCollapse() {
        return needRestoreOnCollapse;
    }

    public void setNeedRestoreOnCollapse(boolean needRestoreOnCollapse) {
        this.needRestoreOnCollapse = needRestoreOnCollapse;
    }

    public void setOnImeBackPressedListener(OnImeBackPressedListener onImeBackPressedListener) {
        this.onImeBackPressedListener = onImeBackPressedListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back reaches this view before the keyboard closes; the release is handed to the
        // listener and consumed, the press is left to the text field.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                !event.isCanceled() && onImeBackPressedListener != null) {
            onImeBackPressedListener.onImeBackPressed();
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public interface OnImeBackPressedListener {
        void onImeBackPressed();
    }
}
