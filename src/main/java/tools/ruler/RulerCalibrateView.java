package tools.ruler;

import org.dalvero.zippertools.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.ErrorLogger;

/**
 * Draws a ruler between two draggable guide lines. The distance between the guides, read in cm or
 * inches, gives a user-set screen density.
 */
public class RulerCalibrateView extends View {

	// The color used to draw text labels on the ruler.
	private int textColor = 0xFF0000FF;
	private int primaryColor;		// The normal fill color for the guide handles.
	private int dragColor;			// The fill color for the guide handles while they're dragged.
	private int guideColor = 0xFF888888;	// The color used to draw the guide lines
	private int handleStrokeColor;			// The color used to stroke the draggable handles at the ends of the guide lines.
	private int screenWidth;
	private int screenHeight;

	private float tickTextSize;		// The size of the text used on the ruler.
	private float minorTickLength;	// The length of the smallest tick marks on the ruler.
	private float mediumTickLength;	// The length of medium tick marks on the ruler.
	private float majorTickLength;	// The length of the longest tick marks on the ruler.
	private float lineWidth;		// The width of the guide lines when users aren't interacting with them.
	private float activeLineWidth;	// The width of the guide lines when the user is interacting with them.
	private float handleRadius;		// The radius of the circle that the user can drag to move the guide line.
	private float handleY;			// The y-coordinate for the center of each draggable handle at the end of the guide lines.
	private int numTicks;			// The number of units shown on the ruler.
	private int numTicksInches;		// The number of units shown on the ruler when using inches.
	private int numTicksCentimeters;// The number of units shown on the ruler when using centimeters.
	private TextPaint tickTextPaint;// The paint object to use when drawing tick text.
	private Paint tickPaint;		// The paint object to use when drawing ticks.
	private String units;			// Equals "cm" or "in", depending on what units to use for displaying guide values.


	private float leftGuideX;		// The x-coordinate for the left guide line.
	private float rightGuideX;		// The x-coordinate for the right guide line.

	private int NO_POINTER = -1;	// Represents that no pointer is currently interacting with this view.
	private int leftPointerId;		// Identifier for the pointer that is currently dragging the left guide.
	private int rightPointerId;		// Identifier for the pointer that is currently dragging the right guide.
	private float leftTouchOffset;	// Horizontal offset from the left guide at the start of a drag.
	private float rightTouchOffset;	// Horizontal offset from the right guide at the start of a drag.
	private float touchRadius;		// The maximum distance away from a guide that the user can touch to interact with that guide.

	private Paint guidePaint;		// The paint object to use when drawing guides.
	private Paint handlePaint;		// The paint object to use when drawing the guide handles.
	private TextPaint endLabelPaint;// The paint object to use when drawing the labels at the ends of the guides.

	private float minGuideGap;		// The minimum distance that can be between the guides.


	public RulerCalibrateView(Context context) {
		super(context);
		initAttributes(null, 0);
	}

	public RulerCalibrateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs, 0);

	}

	public RulerCalibrateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs, defStyle);
	}

	/**
	 * Initializes attributes.
	 *
	 * @param attrs attributes to handle
	 * @param defStyle style to apply
	 */
	private void initAttributes(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.RulerCalibrateView, defStyle, 0);

		// The guide limits use the display width, not this view's measured width.
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		// Each index is a position in the styleable array, and the field's current value is the
		// fallback.
		textColor = a.getColor(13, textColor);
		tickTextSize = a.getDimension(14, tickTextSize);
		guideColor = a.getColor(6, guideColor);
		handleY = a.getDimension(7, handleY);
		handleRadius = a.getDimension(2, handleRadius);
		dragColor = a.getColor(1, dragColor);
		primaryColor = a.getColor(0, primaryColor);
		handleStrokeColor = a.getColor(3, handleStrokeColor);
		lineWidth = a.getDimension(4, lineWidth);
		activeLineWidth = a.getDimension(5, activeLineWidth);

		minorTickLength = a.getDimension(12, minorTickLength);
		mediumTickLength = a.getDimension(11, mediumTickLength);
		majorTickLength = a.getDimension(10, majorTickLength);

		numTicksCentimeters = a.getInteger(8, numTicksCentimeters);
		numTicksInches = a.getInteger(9, numTicksInches);

		tickTextPaint = new TextPaint();
		tickTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		tickTextPaint.setTextAlign(Paint.Align.CENTER);
		tickTextPaint.setColor(textColor);
		tickTextPaint.setTextSize(tickTextSize);

		leftPointerId = NO_POINTER;
		rightPointerId = NO_POINTER;

		// Place the guide lines at the screen edges.
		leftGuideX = 0;
		// The right guide starts at the very edge and is only clamped by the setters once it is
		// moved.
		rightGuideX = screenWidth;

		// dp values are scaled by density. For example, at density 2 the reach is 80 px and the
		// minimum gap is 400 px.
		touchRadius = 40 * getContext().getResources().getDisplayMetrics().density;

		minGuideGap = 200 * getContext().getResources().getDisplayMetrics().density;

		guidePaint = new Paint();
		guidePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		guidePaint.setColor(guideColor);

		handlePaint = new Paint();
		handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		endLabelPaint = new TextPaint();
		endLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		endLabelPaint.setColor(textColor);
		// The end label's text size equals the handle radius so the label fits inside the circle.
		endLabelPaint.setTextSize(handleRadius);
		endLabelPaint.setTextAlign(Paint.Align.CENTER);

		tickPaint = new Paint();
		tickPaint.setStrokeWidth(1);

		// The TypedArray must not be read after recycling, so every attribute is read above.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		ErrorLogger.debug("RulerCalibrateView", leftGuideX + " " + rightGuideX);

		Rect bounds = new Rect();
		// The guides span numTicks units, each split into 10 ticks. For example, guides at 100 and
		// 700 with numTicks 6 give a gap of 600 / 60 = 10 px. setUnits must have set numTicks
		// before this runs.
		float gap = (rightGuideX - leftGuideX) / (float)(numTicks * 10);	// The gap between each tick mark.
		float tickLength;

		for(int loop = 0; loop <= 10 * numTicks; loop++) {
			// Draw tickmarks.
			tickLength = minorTickLength;

			// Major is checked after medium, so every tenth tick, which is also a multiple of 5,
			// ends up major.
			if(loop % 5 == 0) {
				tickLength = mediumTickLength;
			}

			if(loop % 10 == 0) {
				tickLength = majorTickLength;
			}

			canvas.drawLine(leftGuideX + (float) loop * gap, 0,
					leftGuideX + (float) loop * gap, tickLength, tickPaint);

			// The two end ticks get no label because the handles already show 0 and numTicks
			// there.
			if(loop % 10 == 0 && loop != 0 && loop != 10 * numTicks) {
				canvas.drawText(String.valueOf(loop / 10), leftGuideX + (float) loop * gap,
						tickLength - tickTextPaint.getFontMetrics().ascent, tickTextPaint);
			}
		}

		// Draw left guide line.
		if(leftPointerId == NO_POINTER) {
			guidePaint.setStrokeWidth(lineWidth);
			handlePaint.setStrokeWidth(lineWidth + 1);
			handlePaint.setColor(primaryColor);
		} else {
			guidePaint.setStrokeWidth(activeLineWidth);
			handlePaint.setStrokeWidth(activeLineWidth + 1);
			handlePaint.setColor(dragColor);
		}
		canvas.drawLine(leftGuideX, 0, leftGuideX, handleY, guidePaint);
		// The handle is filled, then stroked in handleStrokeColor. That leaves the paint's colour
		// changed, which is why each guide resets it.
		handlePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(leftGuideX, handleY, handleRadius, handlePaint);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setColor(handleStrokeColor);
		canvas.drawCircle(leftGuideX, handleY, handleRadius, handlePaint);
		endLabelPaint.getTextBounds("0", 0, 1, bounds);
		// Shifting the baseline down by half the glyph height centres the digit on the handle.
		canvas.drawText("0", leftGuideX, handleY + bounds.height() / 2, endLabelPaint);


		// Draw right guide line.
		if(rightPointerId == NO_POINTER) {
			guidePaint.setStrokeWidth(lineWidth);
			handlePaint.setStrokeWidth(lineWidth + 1);
			handlePaint.setColor(primaryColor);
		} else {
			guidePaint.setStrokeWidth(activeLineWidth);
			handlePaint.setStrokeWidth(activeLineWidth + 1);
			handlePaint.setColor(dragColor);
		}
		canvas.drawLine(rightGuideX, 0, rightGuideX, handleY, guidePaint);
		handlePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(rightGuideX, handleY, handleRadius, handlePaint);
		handlePaint.setStyle(Paint.Style.STROKE);
		handlePaint.setColor(handleStrokeColor);
		canvas.drawCircle(rightGuideX, handleY, handleRadius, handlePaint);
		endLabelPaint.getTextBounds(String.valueOf(numTicks), 0, String.valueOf(numTicks).length(), bounds);
		canvas.drawText(String.valueOf(numTicks), rightGuideX, handleY + bounds.height() / 2, endLabelPaint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Masking strips the pointer index bits, so secondary pointers match ACTION_POINTER_DOWN
		// and ACTION_POINTER_UP.
		final int action = MotionEventCompat.getActionMasked(ev);
		boolean touchHandled = false;

		// Determine if the user has touched any of the guides.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				touchHandled = onPointerDown(ev);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				touchHandled = onPointerUp(ev);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				touchHandled = onPointerMove(ev);
			}
		}
		return touchHandled;
	}

	/**
	 * Handler for ACTION_DOWN and ACTION_POINTER_DOWN.
	 * @param ev MotionEvent object
	 * @return True if some event in the MotionEvent is handled, false otherwise.
	 */
	public boolean onPointerDown(MotionEvent ev) {
		// Ids stay stable for a pointer across events while indices can change, so the guides
		// remember ids.
		int pointerId = ev.getPointerId(ev.getActionIndex());
		final int pointerIndex = ev.getActionIndex();
		float leftDelta = ev.getX(pointerIndex) - leftGuideX;
		float rightDelta = ev.getX(pointerIndex) - rightGuideX;
		boolean actionPerformed = false;

		// If user touched below the handles, ignore event.
		if(ev.getY(pointerIndex) >= handleY + handleRadius) {
			return false;
		}
		// If the user has touched a spot that is close to both guides, guess which one they
		// want to move by seeing which is closest.
		if(Math.abs(leftDelta) < touchRadius && Math.abs(rightDelta) < touchRadius) {
			if(Math.abs(leftDelta) < Math.abs(rightDelta) && leftPointerId == NO_POINTER) {
				leftPointerId = pointerId;
				// The offset keeps the guide from jumping to the finger. For example, touching at
				// 105 with the guide at 100 stores 5, and a later move to 150 puts the guide at
				// 145.
				leftTouchOffset = leftDelta;
			} else if(rightPointerId == NO_POINTER) {
				rightPointerId = pointerId;
				rightTouchOffset = rightDelta;
			}
			invalidate();
			actionPerformed = true;
		} else if(Math.abs(leftDelta) < touchRadius && leftPointerId == NO_POINTER) {
			leftPointerId = pointerId;
			leftTouchOffset = leftDelta;
			invalidate();
			actionPerformed = true;
		} else if(Math.abs(rightDelta) < touchRadius && rightPointerId == NO_POINTER) {
			rightPointerId = pointerId;
			rightTouchOffset = rightDelta;
			invalidate();
			actionPerformed = true;
		}

		return actionPerformed;
	}

	/**
	 * Handler for ACTION_MOVE.
	 * @param ev MotionEvent object
	 * @return True if some event in the MotionEvent is handled, false otherwise.
	 */
	public boolean onPointerMove(MotionEvent ev) {
		int pointerId;
		boolean actionPerformed = false;

		final int pointerCount = ev.getPointerCount();

		// ACTION_MOVE carries every active pointer, so each one is checked against both guide
		// owners.
		for(int loop = 0; loop < pointerCount; loop++) {
			pointerId = ev.getPointerId(loop);
			// Check to see if one of the pointers is currently dragging one of the guides.
			if(leftPointerId == pointerId) {
				setLeftGuideX(ev.getX(loop) - leftTouchOffset);
				invalidate();
				actionPerformed = true;
			}
			if(rightPointerId == pointerId) {
				setRightGuideX(ev.getX(loop) - rightTouchOffset);
				invalidate();
				actionPerformed = true;
			}

		}

		return actionPerformed;
	}

	/**
	 * Handler for ACTION_UP, ACTION_CANCEL and ACTION_POINTER_UP.
	 * @param ev MotionEvent object
	 * @return True if some event in the MotionEvent is handled, false otherwise.
	 */
	public boolean onPointerUp(MotionEvent ev) {
		int pointerId = ev.getPointerId(ev.getActionIndex());
		boolean actionPerformed = false;
		// A cancelled gesture ends every pointer, not only the one at the action index.
		boolean cancelled = MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_CANCEL;

		if(leftPointerId == pointerId || (cancelled && leftPointerId != NO_POINTER)) {
			leftPointerId = NO_POINTER;
			invalidate();
			actionPerformed = true;
		}
		if(rightPointerId == pointerId || (cancelled && rightPointerId != NO_POINTER)) {
			rightPointerId = NO_POINTER;
			invalidate();
			actionPerformed = true;
		}

		return actionPerformed;
	}

	/**
	 * Sets the position of the left guide line.  The value is kept away from the screen edges
	 * and at least the minimum gap to the left of the right guide.
	 * @param guideX The x-coordinate of the center of the left guide.
	 */
	public void setLeftGuideX(float guideX) {
		ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at " + guideX);

		// A margin of 1.1 handle radii keeps the whole handle circle on screen.
		if(guideX < handleRadius * 1.1) {
			guideX = handleRadius * 1.1f;
			ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 1 " + guideX);
		}

		if(guideX > screenWidth - handleRadius *1.1f) {
			guideX = screenWidth - handleRadius * 1.1f;
			ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 2 " + guideX);
		}

		// The gap rule is applied last, so it wins over the edge margin when the two conflict.
		if(guideX > rightGuideX - minGuideGap) {
			guideX = rightGuideX - minGuideGap;
			ErrorLogger.debug("RulerCalibrateView", "Setting left guide X at 3 " + guideX);
		}

		leftGuideX = guideX;
	}

	/**
	 * Sets the position of the right guide line.  The value is kept away from the screen edges
	 * and at least the minimum gap to the right of the left guide.
	 * @param guideX The x-coordinate of the center of the right guide.
	 */
	public void setRightGuideX(float guideX) {
		if(guideX < handleRadius * 1.1)
			guideX = handleRadius * 1.1f;
		if(guideX > screenWidth - handleRadius * 1.1f) {
			guideX = screenWidth - handleRadius * 1.1f;
		}
		if(guideX < leftGuideX + minGuideGap) {
			guideX = leftGuideX + minGuideGap;
		}
		rightGuideX = guideX;
	}

	/**
	 * Gets the density set by the user by moving the guides around.  The units used depends on
	 * whether "cm" or "in" units are being used.
	 * @return User-set screen density in dpi units.
	 */
	public float getUserSetDensity() {
		float guideDistance = rightGuideX - leftGuideX;

		if(units.equals("cm")) {
			// Pixels per centimetre times 2.54 gives pixels per inch. For example, 10 cm across
			// 630 px gives 63 * 2.54 = 160.02 dpi.
			return (guideDistance / (float) numTicksCentimeters) * 2.54f;	// 2.54 cm per inch.
		} else if(units.contains("in")) {
			return guideDistance / (float) numTicksInches;
		} else {
			// Units that are neither "cm" nor contain "in" report a fixed 320.
			return 320f;
		}
	}

	/**
	 * Sets the density to a position where the user can adjust it.
	 * @param desiredDPI The desired density, in dpi, or "dots per inch".
	 */
	public void setUserDensity(float desiredDPI) {
		float guideDistance = 0;

		if(units.equals("cm")) {
			// This is the inverse of getUserSetDensity. For example, 160 dpi over 10 cm gives 1600
			// / 2.54 ≈ 629.9 px.
			guideDistance = ((float) numTicksCentimeters * desiredDPI) / 2.54f;		// There are 2.54 cm per inch.
		} else if(units.contains("in")) {
			guideDistance = (float) numTicksInches * desiredDPI;
		}
		// The left guide is placed first, then the right guide is measured from where the left one
		// actually landed after clamping. If units are neither kind, the distance is 0 and the gap
		// rule separates the guides.
		setLeftGuideX(screenWidth / 2 - guideDistance / 2f);
		setRightGuideX(guideDistance + leftGuideX);

		invalidate();
	}

	/**
	 * Sets the units and the matching number of units shown on the ruler.
	 */
	public void setUnits(String units) {
		this.units = units;
		// Units that match neither kind leave numTicks unchanged.
		if(this.units.equals("cm"))
			numTicks = numTicksCentimeters;
		else if(this.units.contains("in"))
			numTicks = numTicksInches;
		invalidate();
	}

	public int getNumTicksCentimeters() {
		return numTicksCentimeters;
	}

	public int getNumTicksInches() {
		return numTicksInches;
	}
}
