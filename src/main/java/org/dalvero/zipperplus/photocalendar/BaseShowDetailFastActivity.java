/*
 * Base activity for detail screens that show an overlay over the content. showOverlay makes
 * overlayView fully visible, scheduleHide queues a fade-out two seconds later on the app's UI
 * handler, and cancelHide stops both a pending hide and any running animation. Subclasses must
 * assign overlayView before calling showOverlay.
 */
package org.dalvero.zipperplus.photocalendar;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.ViewAnimations;

public class BaseShowDetailFastActivity extends AppCompatActivity {

  /**
   * Pattern for dates with a 12-hour clock and an AM/PM marker.
   */
  protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm");
  protected ViewGroup overlayView;
  private Runnable hideRunnable;

  protected void scheduleHide() {
    // Cancelling first keeps at most one hide pending, so each call restarts the two-second wait.
    cancelHide();
    hideRunnable = new Runnable() {
      @Override
      public void run() {
        if (ActivityUtils.isActivityAlive(BaseShowDetailFastActivity.this)) {
          return;
        }
        ViewAnimations.fadeOut(overlayView, 100);
      }
    };
    ImageViewerApp.getInstance().uiHandler.postDelayed(hideRunnable, 2000);
  }

  protected void cancelHide() {
    if (overlayView != null) {
      overlayView.clearAnimation();
    }
    if (hideRunnable != null) {
      ImageViewerApp.getInstance().uiHandler.removeCallbacks(hideRunnable);
    }
  }

  protected void showOverlay() {
    if (overlayView.getVisibility() != View.VISIBLE) {
      overlayView.setVisibility(View.VISIBLE);
    }
    // Resets alpha to fully opaque in case a fade-out left the overlay partly or fully
    // transparent.
    if (overlayView.getAlpha() != 1) {
      overlayView.setAlpha(1);
    }
  }
}
