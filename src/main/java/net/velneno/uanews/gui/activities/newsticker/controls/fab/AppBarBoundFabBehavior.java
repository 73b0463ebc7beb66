/*
 * Binds a FAB in a CoordinatorLayout to any AppBarLayout sibling, so the FAB slides down as the
 * app bar scrolls away. When the layout asks about dependencies, the behavior hooks an
 * AppBarOffsetChangeListener onto the app bar, and that listener moves the FAB.
 */
package net.velneno.uanews.gui.activities.newsticker.controls.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AppBarBoundFabBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

	public AppBarBoundFabBehavior() {
	}

	/**
	 * This constructor is the one CoordinatorLayout uses when the behavior is named in layout XML.
	 */
	public AppBarBoundFabBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
		boolean isAppbar = dependency instanceof AppBarLayout;
		if (isAppbar) {
			((AppBarLayout) dependency).addOnOffsetChangedListener(new AppBarOffsetChangeListener(parent, child));
		}
		return isAppbar || super.layoutDependsOn(parent, child, dependency);
	}

	@Override
	public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
		if (dependency instanceof AppBarLayout) {
			return true;
		}
		return super.onDependentViewChanged(parent, child, dependency);
	}

}
