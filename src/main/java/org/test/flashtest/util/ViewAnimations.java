/*
 * Fades a view out over the given duration on an accelerating curve, then hides it and restores
 * full opacity.
 */
package org.test.flashtest.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class ViewAnimations {

    public static void fadeOut(final View view, long duration) {
        // Stops any running view Animation first so it does not play alongside the property fade.
        view.clearAnimation();
        view.animate()
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        // Resetting alpha after hiding means a later setVisibility(VISIBLE) shows
                        // the view fully opaque instead of invisible at alpha 0.
                        view.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .setDuration(duration)
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }
}
