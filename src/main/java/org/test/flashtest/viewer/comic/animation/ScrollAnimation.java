/*
 * Animates a translation whose offset grows from zero to (toX - fromX, toY - fromY) as
 * interpolated time goes from 0 to 1, so fromX and fromY set only the distance, not a starting
 * position. Callers poll it instead of attaching it to a view. getCurrentMatrix samples the
 * animation at the current animation clock. getDelta turns successive samples into movement per
 * call by remembering the last translation in lastX and lastY. reset clears the range, so setRange
 * must be called again before reuse.
 */
package org.test.flashtest.viewer.comic.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.nio.FloatBuffer;

public class ScrollAnimation extends Animation {
    private float fromX, toX, fromY, toY;
    private Transformation transform = new Transformation();
    private FloatBuffer matrixValues;
    private float lastX, lastY;

    public ScrollAnimation(float fromX, float toX, float fromY, float toY) {
        setRange(fromX, toX, fromY, toY);
        matrixValues = FloatBuffer.wrap(new float[9]);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // An axis whose ends are equal stays at 0. Example: fromX 0, toX 200 and interpolatedTime
        // 0.25 give moveX 50.
        float moveX = 0, moveY = 0;
        if (fromX != toX) {
            moveX = (toX - fromX) * interpolatedTime;
        }
        if (fromY != toY) {
            moveY = (toY - fromY) * interpolatedTime;
        }
        t.getMatrix().setTranslate(moveX, moveY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    public Matrix getCurrentMatrix() {
        return getMatrixAt(AnimationUtils.currentAnimationTimeMillis());
    }

    /**
     * The returned matrix belongs to the shared transform field and is overwritten by the next
     * sample.
     */
    public Matrix getMatrixAt(long currentTime) {
        transform.clear();
        getTransformation(currentTime, transform);
        return transform.getMatrix();
    }

    public void setRange(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    public void reset() {
        super.reset();
        fromX = fromY = toX = toY = 0;
        transform.clear();
        lastX = lastY = 0;
    }

    public void getDelta(float[] delta) {
        // Indices 2 and 5 of the 3x3 matrix values are the X and Y translation. Example: if the
        // last call saw 30 and the matrix now holds 50, delta[0] becomes 20. delta needs at least
        // two slots.
        getCurrentMatrix().getValues(matrixValues.array());
        float x = matrixValues.array()[2] - lastX;
        float y = matrixValues.array()[5] - lastY;
        lastX = matrixValues.array()[2];
        lastY = matrixValues.array()[5];
        delta[0] = x;
        delta[1] = y;
    }
}
