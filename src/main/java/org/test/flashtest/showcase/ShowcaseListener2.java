package org.test.flashtest.showcase;

/**
 * Listens to the file browser's toolbar tour. When the user closes a step with "stop", the marker
 * file .scrollMainTutorial is left in StoragePaths.checkDir, which the browser checks before it
 * shows the tour again.
 */
public class ShowcaseListener2 extends ShowcaseListener {

    public ShowcaseListener2() {
        super(".scrollMainTutorial");
    }
}
