package net.velneno.uanews.gui.activities.newsticker.controls.fab;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.velneno.uanews.R;

import org.jetbrains.annotations.Contract;

class AppBarOffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {

	private final CoordinatorLayout parent;
	private final FloatingActionButton fab;

	@Contract(pure = true, value = "null -> !null; !null -> param1")
	private static Float coalesce(Float a) {
		return a == null ? 0f : a;
	}

	AppBarOffsetChangeListener(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton fab) {
		this.parent = parent;
		this.fab = fab;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Collapsed fraction: 0 when expanded, 1 when fully collapsed. E.g. height 200 and offset
		// -50 give 0.25.
		float p = -verticalOffset / (float) appBarLayout.getHeight();
		// The offset applied last time is kept in a tag so it can be replaced instead of added up
		float prevApplied = coalesce((Float) fab.getTag(R.id.fab_translationY_from_AppBarBoundFabBehavior));
		// FAB top without this listener's own shift, keeping any translation set by other code.
		float fabTop = fab.getTop() + fab.getTranslationY() - prevApplied;

		// E.g. parent height 1000, fabTop 800, p 0.25: target 50. At p 1 the FAB's top reaches the
		// parent's bottom. Both are in the parent's own coordinates.
		float targetPos = (parent.getHeight() - fabTop) * p;
		fab.setTag(R.id.fab_translationY_from_AppBarBoundFabBehavior, targetPos);
		fab.setTranslationY(targetPos - prevApplied + fab.getTranslationY());
	}

	@Contract(pure = true, value = "null -> false")
	@Override
	public boolean equals(Object o) {
		// Equality on parent and FAB makes listeners from repeated registrations compare equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AppBarOffsetChangeListener that = (AppBarOffsetChangeListener) o;
		return parent.equals(that.parent) && fab.equals(that.fab);
	}

	@Override
	public int hashCode() {
		int result = parent.hashCode();
		result = 31 * result + fab.hashCode();
		return result;
	}
}
