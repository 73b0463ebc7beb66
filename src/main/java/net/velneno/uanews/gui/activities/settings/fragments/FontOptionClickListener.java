package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.res.AssetManager;
import android.view.View;
import android.widget.RadioButton;

import net.velneno.uanews.gui.activities.settings.entity.font.FontDescriptor;

/**
 * Click listener holding the references passed to its constructor. On each click it hands them,
 * plus the clicked view, to FontConfigurationFragment.onOutlineClick.
 */
public final class FontOptionClickListener implements View.OnClickListener {

    private final FontConfigurationFragment instance;
    private final RadioButton rbfcnda;
    private final RadioButton rbfcndb;
    private final RadioButton rbfcnwa;
    private final RadioButton rbfcnui;
    private final AssetManager am;
    private final FontDescriptor fd;
    private final View v;

    public FontOptionClickListener(FontConfigurationFragment instance,
                                   RadioButton rbfcnda,
                                   RadioButton rbfcndb,
                                   RadioButton rbfcnwa,
                                   RadioButton rbfcnui,
                                   AssetManager am,
                                   FontDescriptor fd,
                                   View v) {
        super();
        this.instance = instance;
        this.rbfcnda = rbfcnda;
        this.rbfcndb = rbfcndb;
        this.rbfcnwa = rbfcnwa;
        this.rbfcnui = rbfcnui;
        this.am = am;
        this.fd = fd;
        this.v = v;
    }

    @Override
    public final void onClick(View clickedView) {
        // Arguments go in constructor order with the clicked view last. This order must match the
        // parameter list of onOutlineClick.
        instance.onOutlineClick(
                this.rbfcnda,
                this.rbfcndb,
                this.rbfcnwa,
                this.rbfcnui,
                this.am,
                this.fd,
                this.v,
                clickedView
        );
    }
}
