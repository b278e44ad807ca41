package org.test.flashtest.settings;

/**
 * Where a list was scrolled to: the first visible position and the pixel offset of that row's top,
 * kept on a stack while the user goes into a folder and restored on the way back. extra carries
 * one more value for the lists that need it (the selected row), -1 when unused.
 */
public class ScrollPosition {

    public int position;
    public int top;
    public int extra = -1;

    public ScrollPosition(int position, int top) {
        this.position = position;
        this.top = top;
    }

    public ScrollPosition(int position, int top, int extra) {
        this(position, top);
        this.extra = extra;
    }
}
