package org.test.flashtest.fingerpainter.model;

import org.test.flashtest.fingerpainter.brush.BrushSettings;

/**
 * What the brush dialog returns. selectionType: 0 brush, 1 shape, 2 custom brush, 3 stamp; id is
 * the chosen item (-1 when only the fill option or the custom brush changed). stampValue is the
 * image file of an SVG shape or stamp.
 */
public class BrushSelection {
    public int selectionType;
    public int id;
    public boolean filled;
    public BrushSettings settings;
    public String stampValue;

    public BrushSelection(int selectionType, int id, boolean filled, BrushSettings settings) {
        this.selectionType = selectionType;
        this.id = id;
        this.filled = filled;
        this.settings = settings;
    }
}
