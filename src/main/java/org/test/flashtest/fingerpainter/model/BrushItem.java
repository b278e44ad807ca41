package org.test.flashtest.fingerpainter.model;

import android.graphics.Paint;

import org.test.flashtest.fingerpainter.brush.Brush;

/**
 * An entry of the brush, shape and stamp lists and of the brush history: its id (the action that
 * selects it), its title and its paints (none for shapes and stamps).
 */
public class BrushItem extends Brush {
    public int id;
    public String title;

    public BrushItem(int id, String title, Paint paint, Paint blurPaint) {
        super(paint, blurPaint);
        this.id = id;
        this.title = title;
    }
}
