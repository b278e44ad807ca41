package org.test.flashtest.startpage;

import android.view.View;

import org.test.flashtest.ImageViewerApp;

/**
 * One-shot layout listener that loads the recent files after the list is first laid out.
 */
class StartPageRecentFiles$1 implements View.OnLayoutChangeListener {
    final StartPageRecentFiles recentFiles;

    StartPageRecentFiles$1(StartPageRecentFiles recentFiles) {
        this.recentFiles = recentFiles;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // It removes itself at once so later layout passes do not trigger more loads.
        recentFiles.recentRecyclerView.removeOnLayoutChangeListener(this);
        ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The load runs 500 ms later and is skipped if the activity has gone or is
                // finishing by then.
                if (recentFiles.activityRef.get() != null && !recentFiles.activityRef.get().isFinishing()) {
                    recentFiles.loadRecentFiles();
                }
            }
        }, 500);
    }
}
