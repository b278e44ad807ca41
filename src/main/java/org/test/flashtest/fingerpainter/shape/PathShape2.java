/*
 * Holds a position and an on-path flag next to the path and paint passed to the base constructor;
 * no drawing or hit-testing is defined here.
 */
package org.test.flashtest.fingerpainter.shape;

import android.graphics.Paint;
import android.graphics.PointF;

import org.test.flashtest.fingerpainter.path.ShapePath;

public class PathShape2 extends BaseShape {
    public PointF position;
    public boolean onPath;
    public PathShape2(ShapePath path, Paint paint, boolean inOnPath, float x, float y) {
        super(path, paint);
        onPath = inOnPath;
        position = new PointF(x, y);
    }
}
