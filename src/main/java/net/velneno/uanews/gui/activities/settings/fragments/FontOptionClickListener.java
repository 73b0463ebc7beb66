/*
 * Forwards a click on one font option to FontConfigurationFragment.onOutlineClick. It passes the
 * four style radio buttons, the asset manager, the font descriptor and the row view captured at
 * construction, plus the view that was actually clicked. The listener keeps no state of its own
 * beyond these references, so all selection handling stays in the fragment.
 */
package net.velneno.uanews.gui.activities.settings.fragments;

import android.content.res.AssetManager;
import android.view.View;
import android.widget.RadioButton;

import net.velneno.uanews.gui.activities.settings.entity.font.FontDescriptor;

public final class FontOptionClickListener implements View.OnClickListener {

    private final FontConfigurationFragment fragment;
    private final RadioButton regularCheck;
    private final RadioButton boldCheck;
    private final RadioButton italicCheck;
    private final RadioButton boldItalicCheck;
    private final AssetManager assets;
    private final FontDescriptor descriptor;
    /**
     * The view this listener was built for. It is passed alongside the clicked view, so the
     * fragment receives both even when they differ.
     */
    private final View selfView;

    /**
     * Takes every reference once, so one listener instance can be attached per font option and
     * reused across clicks.
     */
    public FontOptionClickListener(FontConfigurationFragment fragment,
                                   RadioButton regularCheck,
                                   RadioButton boldCheck,
                                   RadioButton italicCheck,
                                   RadioButton boldItalicCheck,
                                   AssetManager assets,
                                   FontDescriptor descriptor,
                                   View selfView) {
        super();
        this.fragment = fragment;
        this.regularCheck = regularCheck;
        this.boldCheck = boldCheck;
        this.italicCheck = italicCheck;
        this.boldItalicCheck = boldItalicCheck;
        this.assets = assets;
        this.descriptor = descriptor;
        this.selfView = selfView;
    }

    @Override
    public final void onClick(View clickedView) {
        // Arguments must follow onOutlineClick's parameter order exactly. The four RadioButtons
        // share a type, so swapping them would still compile but would hand the wrong button to
        // each style slot.
        fragment.onOutlineClick(
                this.regularCheck,
                this.boldCheck,
                this.italicCheck,
                this.boldItalicCheck,
                this.assets,
                this.descriptor,
                this.selfView,
                clickedView
        );
    }
}
