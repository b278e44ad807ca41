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
	public boolean a(CoordinatorLayout parent, View child, View dependency) {
		// Only a Snackbar layout counts as a dependency; other siblings never move the child.
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean b(CoordinatorLayout parent, View child, View dependency) {
		// Shift the view up by the visible height of the snackbar
		float translationY = Math.min(0, ViewCompat.j(dependency) - dependency.getHeight());
		ViewCompat.a(child, translationY);
		return true;
	}

	@Override
	public void d(CoordinatorLayout parent, View child, View dependency) {
		ViewCompat.m(child).b(0).c();
	}
}
