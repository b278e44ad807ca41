// Stand-in for the settings of a showcase tour of the showcase-view library
// (uk.co.deanwild.materialshowcaseview, not served here; see MaterialShowcaseView): the pause
// between two steps and the colour of the buttons' text.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

public class ShowcaseConfig {

    long delay = 0;
    int color = Color.WHITE;

    /** The pause, in milliseconds, before each step shows. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** The colour of the buttons' text. */
    public void setDismissTextColor(int color) {
        this.color = color;
    }
}
