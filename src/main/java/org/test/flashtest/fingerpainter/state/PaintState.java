package org.test.flashtest.fingerpainter.state;

import android.graphics.Canvas;

import java.util.ArrayList;

import org.test.flashtest.fingerpainter.shape.BaseShape;

/**
 * The shapes of the drawing in the order they were drawn, with undo and redo: undo hides the last
 * shown shape, redo shows it again, and adding a shape drops the undone ones.
 */
public class PaintState {
    private final ArrayList<BaseShape> shapes = new ArrayList<BaseShape>();
    /** How many shapes, from the first, are shown. */
    private int count = 0;

    public synchronized void add(BaseShape shape) {
        while (shapes.size() > count) {
            shapes.remove(shapes.size() - 1);
        }
        shapes.add(shape);
        count = shapes.size();
    }

    public synchronized boolean canUndo() {
        return count > 0;
    }

    public synchronized boolean canRedo() {
        return count < shapes.size();
    }

    public synchronized void undo() {
        if (canUndo()) {
            count--;
        }
    }

    public synchronized void redo() {
        if (canRedo()) {
            count++;
        }
    }

    /** Draws the shown shapes, oldest first. */
    public synchronized void draw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            shapes.get(i).draw(canvas);
        }
    }

    public synchronized void clear() {
        shapes.clear();
        count = 0;
    }

    public synchronized boolean hasContent() {
        return count > 0;
    }
}
