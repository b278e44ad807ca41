/*
 * Draws a calibration screen with a circle inside a dashed square, and turns the square's side in
 * pixels into a density value. The square's top-left and bottom-right corners are handles the user
 * can drag. setUserDensity or setCoinDiameter place the square through updateRadius. onTouchEvent
 * passes touches to the pointer handlers: a pointer is bound to a handle on down, moves that
 * handle along the square's diagonal on move, and releases it on up or cancel. getUserDensity
 * reads the result back from the handles' spacing, and onDraw renders the shared handle points,
 * rectangle and pointer ids on each invalidate.
 */
package tools.ruler;

import org.dalvero.zippertools.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

public class CalibrateCoinView extends View{
    private final String tag = "CalibrateCoinView";

    private int fillColor;
    private int lineColor;
    private float strokeWidth;
    private float coinDiameter;
    /**
     * Stored by setUserDensity and used by updateRadius; getUserDensity does not return it but
     * recomputes a value from the handles.
     */
    private float userDensity;
    /**
     * Half the square's side in pixels, set by updateRadius; onMeasure asks for twice this as its
     * preferred size.
     */
    private float radius;

    private int handleColor;
    private int activeHandleColor;
    private float handleRadius;
    private float activeHandleRadius;

    /**
     * Marks a handle that no pointer holds; MotionEvent pointer ids are never negative, so -1
     * cannot match a real pointer.
     */
    private int INVALID_POINTER_ID = -1;
    /**
     * Pixel values derived in initAttributes from the dp fields below.
     */
    private float touchRadius;
    private float minSeparation;
    private float handleMargin;

    // Dimensions set in DIPs
    private float touchRadiusDp = 40.0f;
    private float minSeparationDp = 100.0f;
    private float handleMarginDp = 20.0f;



    private Paint fillPaint;
    private Paint linePaint;
    private Paint handlePaint;

    private RectF rect;
    /**
     * Handle centres in view coordinates; they are also the corners of rect and define the circle
     * drawn in onDraw.
     */
    private PointF topLeft;
    private PointF bottomRight;

    private int topLeftPointerId;
    /**
     * Vector from the top-left handle centre to the finger at touch-down. It is subtracted on
     * every move so the handle keeps its distance from the finger instead of jumping under it.
     */
    private PointF touchOffset;

    private int bottomRightPointerId;
    private PointF bottomRightOffset;


    // ------------------------------------------------

    public CalibrateCoinView(Context context) {
        super(context);
        initAttributes(null, 0);
    }


    public CalibrateCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }


    public CalibrateCoinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }


    /**
     * Reads the styleable attributes by position, each falling back to the field's current value,
     * which is still the Java default of zero here. It then builds the paints and converts the dp
     * constants to pixels.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalibrateCoinView, defStyle, 0);

        fillColor = a.getColor(2, fillColor);
        lineColor = a.getColor(0, lineColor);
        strokeWidth = a.getFloat(1, strokeWidth);

        handleRadius = a.getDimension(4, handleRadius);
        activeHandleRadius = a.getDimension(6, activeHandleRadius);

        handleColor = a.getColor(3, handleColor);
        activeHandleColor = a.getColor(5, activeHandleColor);

        // Once recycled, the TypedArray must not be read again.
        a.recycle();


        fillPaint = new Paint();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        linePaint = new Paint();
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 pixels with 20-pixel gaps, starting at phase 0.
        linePaint.setPathEffect(new DashPathEffect(new float[] {10,20}, 0));

        handlePaint = new Paint();
        handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        rect = new RectF();
        topLeft = new PointF();
        touchOffset = new PointF();
        topLeftPointerId = INVALID_POINTER_ID;

        bottomRight = new PointF();
        bottomRightOffset = new PointF();
        bottomRightPointerId = INVALID_POINTER_ID;

        // density is the display's pixels per dp, so on a display with density 2.0 the 40 dp touch
        // radius becomes 80 pixels.
        touchRadius = touchRadiusDp * this.getContext().getResources().getDisplayMetrics().density;
        minSeparation = minSeparationDp * this.getContext().getResources().getDisplayMetrics().density;
        handleMargin = handleMarginDp * this.getContext().getResources().getDisplayMetrics().density;
    }


    /**
     * Dispatches by masked action, so pointer down and up events for extra fingers share handlers
     * with the first finger's events. Returning false for ACTION_DOWN makes the framework withhold
     * the rest of that gesture, so a first touch away from both handles ignores the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        boolean didHandle = false;
        ErrorLogger.debug(tag, "Event!");

        switch (action) {
            case (MotionEvent.ACTION_DOWN) : {
                ErrorLogger.debug(tag, "Something Down");
                didHandle = onPointerDown(event);
                break;
            }
            case (MotionEvent.ACTION_POINTER_DOWN) : {
                ErrorLogger.debug(tag, "Something Down");
                didHandle = onPointerDown(event);
                break;
            }
            case (MotionEvent.ACTION_MOVE) : {
                ErrorLogger.debug(tag, "Move");
                didHandle = onPointerMove(event);
                break;
            }
            case (MotionEvent.ACTION_UP) : {
                ErrorLogger.debug(tag, "Something up");
                didHandle = onPointerUp(event);
                break;
            }
            case (MotionEvent.ACTION_POINTER_UP) : {
                ErrorLogger.debug(tag, "Something up");
                didHandle = onPointerUp(event);
                break;
            }
            // A cancel releases every pointer of the gesture, so no handle stays
            // active.
            case (MotionEvent.ACTION_CANCEL) : {
                ErrorLogger.debug(tag, "Something up");
                topLeftPointerId = INVALID_POINTER_ID;
                bottomRightPointerId = INVALID_POINTER_ID;
                this.invalidate();
                didHandle = true;
                break;
            }

        }

        return didHandle;
    }


    /**
     * Gives the new pointer to whichever free handle lies within touchRadius of it. The top-left
     * handle is tested first, so it wins when both are in reach. A pointer that reaches only a
     * handle already held is not claimed, and the method returns false.
     */
    public boolean onPointerDown(MotionEvent event) {
        boolean didHandle = true;

        // getActionIndex gives the index of the pointer that changed. Its id stays stable across
        // later events, while indices can shift as other fingers lift.
        int pointerId = event.getPointerId(event.getActionIndex());
        int index = event.getActionIndex();

        // Offsets from each handle centre to the touch; their lengths are the distances compared
        // with touchRadius.
        PointF touchPosition = new PointF(
                event.getX(index) - topLeft.x,
                event.getY(index) - topLeft.y
                );

        PointF touchPosition2 = new PointF(
                event.getX(index) - bottomRight.x,
                event.getY(index) - bottomRight.y
                );

        ErrorLogger.debug(tag, "Registering pointer ID: " + pointerId);

        if (touchPosition.length() < touchRadius && topLeftPointerId == INVALID_POINTER_ID) {
            topLeftPointerId = pointerId;
            touchOffset = touchPosition;
            this.invalidate();
        } else if(touchPosition2.length() < touchRadius && bottomRightPointerId == INVALID_POINTER_ID) {
            bottomRightPointerId = pointerId;
            bottomRightOffset = touchPosition2;
            this.invalidate();
        } else {
            didHandle = false;
        }

        return didHandle;
    }


    /**
     * A move event carries every pointer still down, so each one is checked against both held ids.
     * The handle setters may reject a position, yet the view is still invalidated and the event
     * reported as handled.
     */
    public boolean onPointerMove(MotionEvent event) {
        boolean didHandle = false;

        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            int pointerId = event.getPointerId(i);
            PointF touchPosition = new PointF(event.getX(i), event.getY(i));

            if (topLeftPointerId == pointerId) {
                setTopLeftHandlePosition(touchPosition);
                this.invalidate();
                didHandle = true;
            }
            if (bottomRightPointerId == pointerId) {
                setBottomRightHandlePosition(touchPosition);
                this.invalidate();
                didHandle = true;
            }
        }

        return didHandle;
    }


    /**
     * Frees whichever handle the lifted pointer held; a pointer that held none leaves both ids
     * unchanged and returns false.
     */
    public boolean onPointerUp(MotionEvent event) {
        boolean didHandle = false;
        int pointerId = event.getPointerId(event.getActionIndex());

        if (topLeftPointerId == pointerId) {
            topLeftPointerId = INVALID_POINTER_ID;
            this.invalidate();
            didHandle = true;
        }
        if (bottomRightPointerId == pointerId) {
            bottomRightPointerId = INVALID_POINTER_ID;
            this.invalidate();
            didHandle = true;
        }

        return didHandle;
    }


    /**
     * Moves the top-left handle toward the finger position minus touchOffset, projected onto the
     * line through both handles. The move is dropped entirely, not clamped, if the result comes
     * within handleMargin of the left or top edge. It is also dropped if it comes closer than
     * minSeparation to the other handle on either axis.
     */
    public void setTopLeftHandlePosition(PointF newPosition) {
        // Direction from bottomRight to topLeft; projecting onto it keeps topLeft on the diagonal
        // through bottomRight, so a square stays square.
        PointF constraintDirection = new PointF(topLeft.x - bottomRight.x,
                topLeft.y - bottomRight.y);

        // Enforce circle
        PointF adjustedPosition = this.projectOntoLine(
                constraintDirection,
                topLeft,
                new PointF(newPosition.x - touchOffset.x,
                        newPosition.y - touchOffset.y));

        float minY = handleMargin;

        if ((adjustedPosition.x >= handleMargin) &&
                (adjustedPosition.y >= minY) &&
                (Math.abs(adjustedPosition.x - bottomRight.x) >= minSeparation) &&
                (Math.abs(adjustedPosition.y - bottomRight.y) >= minSeparation)) {
            // Everything is fine
            topLeft = adjustedPosition;
            updateRectangle();
        }
    }


    /**
     * Mirrors setTopLeftHandlePosition for the other corner. The projected point is kept only if
     * it stays handleMargin inside the view's right and bottom edges and at least minSeparation
     * from topLeft on both axes.
     */
    public void setBottomRightHandlePosition(PointF newPosition) {
        PointF constraintDirection = new PointF(topLeft.x - bottomRight.x,
                topLeft.y - bottomRight.y);

        // Enforce circle
        PointF adjustedPosition = this.projectOntoLine(
                constraintDirection,
                bottomRight,
                new PointF(newPosition.x - bottomRightOffset.x,
                        newPosition.y - bottomRightOffset.y));

        float maxY = this.getHeight() - handleMargin;

        if ((adjustedPosition.x <= this.getWidth() - handleMargin) &&
                (adjustedPosition.y <= maxY) &&
                (Math.abs(adjustedPosition.x - topLeft.x) >= minSeparation) &&
                (Math.abs(adjustedPosition.y - topLeft.y) >= minSeparation)) {
            // Everything is fine
            bottomRight = adjustedPosition;
            updateRectangle();
        }
    }


    /**
     * Returns the foot of the perpendicular from point onto the line through linePoint along
     * lineDirection. The dot product divided by the direction's length gives a signed distance,
     * which is then applied along the unit direction. For direction (-100,-100), linePoint (50,50)
     * and point (60,60), the dot product is -2000, the distance -14.14 and the result (60,60);
     * point (60,40) gives a dot product of 0 and maps to (50,50).
     */
    public PointF projectOntoLine(PointF lineDirection, PointF linePoint, PointF point) {
        double lineLength = Math.sqrt((lineDirection.x * lineDirection.x) +
                (lineDirection.y * lineDirection.y));
        double unnormedProjectedDistance = (lineDirection.x * (point.x - linePoint.x)) +
                (lineDirection.y * (point.y - linePoint.y));
        unnormedProjectedDistance /= lineLength;

        PointF projectedPoint = new PointF(
                (float) (linePoint.x +
                        unnormedProjectedDistance * lineDirection.x / lineLength),
                (float) (linePoint.y +
                        unnormedProjectedDistance * lineDirection.y / lineLength)
        );

        return projectedPoint;
    }


    /**
     * Copies the handle positions into rect, which onDraw strokes as the dashed bounds; it must
     * follow any change to topLeft or bottomRight.
     */
    public void updateRectangle() {
        rect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }


    /**
     * Paints a fixed light grey background, then the circle inscribed in the square using half its
     * width as radius, then the dashed bounds. Each handle is drawn last, larger and in the active
     * colour while a pointer holds it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background
        canvas.drawARGB(255, 245, 245, 245);

        // Draw the example circle
        canvas.drawCircle((bottomRight.x + topLeft.x) * 0.5f,
                (bottomRight.y + topLeft.y) * 0.5f,
                (bottomRight.x - topLeft.x) * 0.5f,
                fillPaint
                );

        // Draw the bounds
        canvas.drawRect(rect, linePaint);

        float currentRadius;

        // Draw the handles
        if (topLeftPointerId == INVALID_POINTER_ID) {
            handlePaint.setColor(handleColor);
            currentRadius = handleRadius;
        } else {
            handlePaint.setColor(activeHandleColor);
            currentRadius = activeHandleRadius;
        }
        canvas.drawCircle(topLeft.x, topLeft.y, currentRadius, handlePaint);

        if (bottomRightPointerId == INVALID_POINTER_ID) {
            handlePaint.setColor(handleColor);
            currentRadius = handleRadius;
        } else {
            handlePaint.setColor(activeHandleColor);
            currentRadius = activeHandleRadius;
        }
        canvas.drawCircle(bottomRight.x, bottomRight.y, currentRadius, handlePaint);
    }


    /**
     * Prefers a square of twice radius on each side. An EXACTLY spec takes the given size, AT_MOST
     * takes the smaller of the two, and UNSPECIFIED keeps the preferred size. With radius 100.4
     * the preference is 201, so an AT_MOST limit of 180 yields 180.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = Math.round(radius * 2);
        int height = Math.round(radius * 2);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = width;
        int chosenHeight = height;
        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(width, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(height, heightSize);
        }

        ErrorLogger.debug(tag, "Setting width and height to: " + chosenWidth + " " + chosenHeight);
        setMeasuredDimension(chosenWidth, chosenHeight);
    }


    /**
     * Rebuilds the square at once, using whatever coin diameter was set last.
     */
    public void setUserDensity(float in) {
        ErrorLogger.debug(tag, "Setting user density: " + Float.toString(in));
        userDensity = in;
        updateRadius();
    }

    /**
     * Inverse of updateRadius, where the square's side equals userDensity * coinDiameter / 25.4.
     * With coinDiameter 24 and density 320 the side is about 302.4 pixels, and 302.4 / 24 * 25.4
     * gives back 320.
     */
    public float getUserDensity() {
        float actualLength = Math.abs(bottomRight.x - topLeft.x);
        float rawDensity = actualLength / coinDiameter * 25.4f;

        return rawDensity;
    }

    public void setCoinDiameter(float in) {
        ErrorLogger.debug(tag, "Setting coin diameter: " + Float.toString(in));
        coinDiameter = in;
        updateRadius();
    }


    /**
     * Centres a square of side userDensity * coinDiameter / 25.4 on the view; density 320 and
     * diameter 24 give a radius of about 151.2 pixels. The midpoint uses integer division of the
     * view size, so a width of 1081 centres at 540. Placing both corners here discards any
     * dragging the user has done.
     */
    public void updateRadius() {
        radius = 0.5f * userDensity * coinDiameter / 25.4f;
        ErrorLogger.debug(tag, "Computing circle radius: " + radius);
        float midpointX = getWidth() / 2;
        float midpointY = getHeight() / 2;
        topLeft.set(midpointX - radius, midpointY - radius);
        bottomRight.set(midpointX + radius, midpointY + radius);
        updateRectangle();
        this.invalidate();
    }

}
