package org.test.flashtest.settings;

/**
 * Where a list was scrolled to: the first visible position and the pixel offset of that row's top,
 * kept on a stack while the user goes into a folder and restored on the way back.
 */
public class ScrollPosition {

    public int position;
    public int top;

    public ScrollPosition(int position, int top) {
        this.position = position;
        this.top = top;
    }
}
