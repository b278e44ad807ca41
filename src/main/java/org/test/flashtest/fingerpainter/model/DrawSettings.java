package org.test.flashtest.fingerpainter.model;

/**
 * The current drawing settings: pen and eraser size, opacity (percent), color, the brush and the
 * shape in use (shape 16 is freehand), fill, stamp and text font.
 */
public class DrawSettings {
    public int penSize;
    public int eraseSize;
    public int opacity = 100;
    public int color;
    public int brushType;
    public int shapeType;
    public boolean filled;
    public int stampRes;
    public String stampValue;
    public String fontPath;
    public boolean fontFreeStyle;

    public DrawSettings(int penSize, int eraseSize, int color, int brushType, int shapeType, boolean filled) {
        this.penSize = penSize;
        this.eraseSize = eraseSize;
        this.color = color;
        this.brushType = brushType;
        this.shapeType = shapeType;
        this.filled = filled;
    }
}
