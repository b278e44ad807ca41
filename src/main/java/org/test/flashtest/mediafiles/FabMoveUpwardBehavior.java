/*
 * A CoordinatorLayout behavior that slides its view up while a snackbar is showing and eases it
 * back down when the snackbar goes away.
 */
package org.test.flashtest.mediafiles;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FabMoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

	public FabMoveUpwardBehavior() {
		super();
	}

	public FabMoveUpwardBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		// Shift the view up by the visible height of the snackbar
		float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
		ViewCompat.setTranslationY(child, translationY);
		// True tells the parent that the child's position changed.
		return true;
	}

	@Override
	public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
		ViewCompat.animate(child).translationY(0).start();
	}
}
