/*
 * Draws a filled card shape whose left and right edges are two vertical guides the user drags,
 * each with a round handle at the card's bottom edge. The spacing between the guides is turned
 * into pixels per unit of card side. setUserDensity places the guides symmetrically for a given
 * density and side length. Touch events bind pointer ids to guides on down and move them sideways
 * through clamping setters, and getUserSetDensity reads the spacing back. setCardSideSize keeps
 * the current scale while changing the side length by reading the density before it changes the
 * length.
 */
package tools.ruler;

import org.dalvero.zippertools.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

public class CalibrateCreditCardView extends View {
    private int cardColor = 0xFF0000FF;
    private int guideColor = 0xFF888888;
    private int activeGuideColor = 0xFF444444;
    private int noPointerId = -1;
    /**
     * Horizontal reach in pixels within which a touch grabs a guide; set to 40 dp in
     * initAttributes.
     */
    private float touchSlop;

    /**
     * Distance from a guide to the finger at touch-down, subtracted on move so the guide does not
     * jump under the finger.
     */
    private float leftTouchOffset;
    private float rightTouchOffset;

    private Paint cardPaint;
    private Paint guideLinePaint;
    private float leftGuideX;
    private float rightGuideX;
    /**
     * Bottom edge of the card and the vertical centre of both handles.
     */
    private float guideY;
    private float cornerRadius;

    private float handleRadius;
    private float activeHandleRadius;
    /**
     * Smallest allowed pixel distance between the guides, 200 dp.
     */
    private float minGuideSpacing;

    private int leftPointerId;
    private int rightPointerId;
    private float userDensity;
    /**
     * Display width from the display metrics, not the view's width; the guides are clamped against
     * it.
     */
    private int screenWidth;
    private int screenHeight;

    private float cardSideInches = 3.37f;


    public CalibrateCreditCardView(Context context) {
        super(context);
        initAttributes(null, 0);
    }


    public CalibrateCreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }


    public CalibrateCreditCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }


    /**
     * Attributes are read by position in the styleable array; colours fall back to the field
     * initialisers and dimensions to zero. The right guide starts at the display's right edge, so
     * the first setLeftGuideX call clamps against the display width rather than zero.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalibrateCreditCardView, defStyle, 0);

        screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;

        guideY = a.getDimension(5, guideY);
        cornerRadius = a.getDimension(6, cornerRadius);

        handleRadius = a.getDimension(2, handleRadius);
        activeHandleRadius = a.getDimension(3, activeHandleRadius);

        cardColor = a.getColor(0, cardColor);
        guideColor = a.getColor(1, guideColor);
        activeGuideColor = a.getColor(4, activeGuideColor);

        leftPointerId = noPointerId;
        rightPointerId = noPointerId;

        leftGuideX = 0.0f;
        rightGuideX = screenWidth;

        touchSlop = 40.0f * this.getContext().getResources().getDisplayMetrics().density;
        minGuideSpacing = 200.0f * this.getContext().getResources().getDisplayMetrics().density;

        cardPaint = new Paint();
        cardPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        cardPaint.setColor(cardColor);
        cardPaint.setStyle(Paint.Style.FILL);

        guideLinePaint = new Paint();
        guideLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        guideLinePaint.setColor(guideColor);
        guideLinePaint.setStyle(Paint.Style.FILL);

        a.recycle();
    }


    /**
     * Draws the handles first, then the card. The card is a rectangle between the two corner
     * columns reaching down to guideY, two strips of cornerRadius width ending above the corners,
     * and two circles that round the bottom corners. Casting to int truncates, so edges can sit up
     * to a pixel off the float guide positions.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float currentRadius;

        if (leftPointerId != noPointerId) {
            guideLinePaint.setColor(activeGuideColor);
            currentRadius = activeHandleRadius;
        } else {
            guideLinePaint.setColor(guideColor);
            currentRadius = handleRadius;
        }
        canvas.drawCircle(leftGuideX, guideY, currentRadius, guideLinePaint);

        if (rightPointerId != noPointerId) {
            guideLinePaint.setColor(activeGuideColor);
            currentRadius = activeHandleRadius;
        } else {
            guideLinePaint.setColor(guideColor);
            currentRadius = handleRadius;
        }
        canvas.drawCircle(rightGuideX, guideY, currentRadius, guideLinePaint);

        Rect leftRect = new Rect((int)leftGuideX, 0, (int)(leftGuideX + cornerRadius), (int)(guideY - cornerRadius));
        canvas.drawRect(leftRect, cardPaint);

        Rect rightRect = new Rect((int)(rightGuideX - cornerRadius), 0, (int)rightGuideX, (int)(guideY - cornerRadius));
        canvas.drawRect(rightRect, cardPaint);

        Rect mainRect = new Rect((int)(leftGuideX + cornerRadius), 0, (int)(rightGuideX - cornerRadius), (int)guideY);
        canvas.drawRect(mainRect, cardPaint);

        canvas.drawCircle(leftGuideX + cornerRadius, guideY - cornerRadius, cornerRadius, cardPaint);
        canvas.drawCircle(rightGuideX - cornerRadius, guideY - cornerRadius, cornerRadius, cardPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        boolean didHandle = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                didHandle = onPointerDown(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                didHandle = onPointerDown(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                didHandle = onPointerMove(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                didHandle = onPointerUp(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                didHandle = onPointerUp(event);
                break;
            }
            // Releases both guides and reports the event handled only if one was held.
            case MotionEvent.ACTION_CANCEL: {
                didHandle = (leftPointerId != noPointerId) || (rightPointerId != noPointerId);
                leftPointerId = noPointerId;
                rightPointerId = noPointerId;
                this.invalidate();
                break;
            }
        }

        return didHandle;
    }


    /**
     * Touches at or below guideY + handleRadius are ignored. When both guides are within
     * touchSlop, the left one is taken only if it is strictly nearer and free, otherwise the right
     * one if free. That touch counts as handled even if neither guide was free. With only one
     * guide in reach, it is taken only if free.
     */
    public boolean onPointerDown(MotionEvent event) {
        boolean didHandle = false;

        int pointerId = event.getPointerId(event.getActionIndex());
        int index = event.getActionIndex();
        float touchLeft = event.getX(index) - leftGuideX;
        float touchRight = event.getX(index) - rightGuideX;

        if (event.getY(index) >= (guideY + handleRadius)) {
            // Do nothing
        } else if ((Math.abs(touchLeft) < touchSlop) && (Math.abs(touchRight) < touchSlop)) {
            if ((Math.abs(touchLeft) < Math.abs(touchRight)) && (leftPointerId == noPointerId)) {
                leftPointerId = pointerId;
                leftTouchOffset = touchLeft;
            } else if (rightPointerId == noPointerId) {
                rightPointerId = pointerId;
                rightTouchOffset = touchRight;
            }
            didHandle = true;
            this.invalidate();
        } else if ((Math.abs(touchLeft) < touchSlop) && (leftPointerId == noPointerId)) {
            leftPointerId = pointerId;
            leftTouchOffset = touchLeft;
            didHandle = true;
            this.invalidate();
        } else if ((Math.abs(touchRight) < touchSlop) && (rightPointerId == noPointerId)) {
            rightPointerId = pointerId;
            rightTouchOffset = touchRight;
            didHandle = true;
            this.invalidate();
        }
        // Else ignore

        return didHandle;
    }


    /**
     * Each pointer in the event is matched against both held ids. The new guide position is the
     * pointer's x minus the offset captured at touch-down, and the setter clamps it.
     */
    public boolean onPointerMove(MotionEvent event) {
        boolean didHandle = false;

        // Reposition any active guides
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            int pointerId = event.getPointerId(i);

            if (leftPointerId == pointerId) {
                setLeftGuideX(event.getX(i) - leftTouchOffset);
                this.invalidate();
                didHandle = true;
            }
            if (rightPointerId == pointerId) {
                setRightGuideX(event.getX(i) - rightTouchOffset);
                this.invalidate();
                didHandle = true;
            }
        }

        return didHandle;
    }


    /**
     * Frees whichever guide the lifted pointer held; a pointer that held none returns false.
     */
    public boolean onPointerUp(MotionEvent event) {
        boolean didHandle = false;
        int pointerId = event.getPointerId(event.getActionIndex());

        if (leftPointerId == pointerId) {
            leftPointerId = noPointerId;
            this.invalidate();
            didHandle = true;
        }
        if (rightPointerId == pointerId) {
            rightPointerId = noPointerId;
            this.invalidate();
            didHandle = true;
        }

        return didHandle;
    }



    /**
     * Clamps in three steps: at least 1.1 handle radii from the display's left edge, at most 1.1
     * radii from its right edge, then at least minGuideSpacing left of rightGuideX. The spacing
     * step runs last, so it wins over the edge margins when they conflict.
     */
    public void setLeftGuideX(float guideX) {
        ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at " + guideX);
        if (guideX < (handleRadius * 1.1)) {
            guideX = handleRadius * 1.1f;
            ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 1 " + guideX);
        }

        if (guideX > (screenWidth - (handleRadius * 1.1f))) {
            guideX = screenWidth - (handleRadius * 1.1f);
            ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 2 " + guideX);
        }

        if (guideX > (rightGuideX - minGuideSpacing)) {
            guideX = rightGuideX - minGuideSpacing;
            ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 3 " + guideX);
        }

        leftGuideX = guideX;
    }


    /**
     * Applies the same three clamps mirrored, with the spacing measured from leftGuideX, so the
     * right guide is pushed right when the left one is too close.
     */
    public void setRightGuideX(float guideX) {
        if (guideX < (handleRadius * 1.1)) {
            guideX = handleRadius * 1.1f;
        }

        if (guideX > (screenWidth - (handleRadius * 1.1f))) {
            guideX = screenWidth - (handleRadius * 1.1f);
        }

        if (guideX < (leftGuideX + minGuideSpacing)) {
            guideX = leftGuideX + minGuideSpacing;
        }

        rightGuideX = guideX;
    }


    /**
     * Guide spacing in pixels divided by cardSideInches: guides 680 pixels apart with a side of
     * 2.125 give 320.
     */
    public float getUserSetDensity() {
        return (rightGuideX - leftGuideX) / cardSideInches;
    }


    /**
     * Centres a span of userDensity * cardSideInches pixels on the display. With density 320, side
     * 2.125 and width 1080 the span is 680, so the guides go to 200 and 880. The left guide is set
     * first and clamps against the previous right guide, which starts at the display width.
     */
    public void setUserDensity(float density) {
        userDensity = density;

        int side = (int)(userDensity * cardSideInches);
        // This local shadows the field of the same name; the field changes only inside
        // setRightGuideX below.
        int rightGuideX = (screenWidth/2) + (side/2);

        this.setLeftGuideX((screenWidth/2) - (side/2));
        this.setRightGuideX(rightGuideX);

        this.invalidate();
    }


    /**
     * The density must be read before cardSideInches changes, because getUserSetDensity divides by
     * it. The guides are then re-spaced for the new side at that density. Guides 1078 pixels apart
     * at side 3.37 give about 319.9, and switching to 2.125 re-spaces them 679 apart.
     */
    public void setCardSideSize(float inches) {
        userDensity = this.getUserSetDensity();
        cardSideInches = inches;
        this.setUserDensity(userDensity);
        this.invalidate();
    }

}
