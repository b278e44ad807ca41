package org.test.flashtest.showcase;

import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.ErrorLogger;

import java.io.File;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

/**
 * Listens to the start page's storage-list showcase. When the user closes it with "stop", the
 * marker file .startPageTutorial is left in StoragePaths.checkDir, which the start page checks
 * before it shows the showcase again.
 */
public class ShowcaseListener implements MaterialShowcaseSequence.OnSequenceItemDismissedListener {

    private final String markerName;

    public ShowcaseListener() {
        this(".startPageTutorial");
    }

    protected ShowcaseListener(String markerName) {
        this.markerName = markerName;
    }

    @Override
    public void onDismiss(MaterialShowcaseView showcaseView, int position) {
        if (showcaseView == null || !showcaseView.wasSkipped()) {
            return;
        }
        try {
            File dir = new File(StoragePaths.checkDir);
            if (dir.isDirectory() || dir.mkdirs()) {
                new File(dir, markerName).createNewFile();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
