/*
 * Draws a ruler along the top and left edges of the view in centimetres, millimetres or inches
 * (decimal or fractional), plus one vertical and one horizontal guide that the user drags with up
 * to two fingers. Guide positions are kept in pixels and turned into lengths through the
 * pixels-per-inch value given to setDensityPreference, and those lengths drive both the readouts
 * and the enlarged scale label nearest each guide. onTouchEvent routes events to onPointerDown,
 * onPointerMove and onPointerUp, which bind pointer ids to guides, move the guides through the
 * clamping setters and request redraws. onDraw recomputes the readout widths that getXHandleRect
 * and getYHandleRect later read. The unit string starts empty and the density at zero, so setUnits
 * and setDensityPreference are needed before the scales mean anything.
 */
package tools.ruler;

import org.dalvero.zippertools.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

import org.test.flashtest.util.ErrorLogger;

/**
 * Ruler view with a horizontal and a vertical scale and two draggable guides whose positions
 * are shown as measured lengths in the selected units.
 */
public class RulerView extends View {
	/**
	 * Pixels per inch on each axis, both set by setDensityPreference, and the two guide positions
	 * in view pixels, kept within 0..viewWidth and 0..viewHeight by their setters.
	 */
	private float densityX, densityY, leftGuideX, topGuideY;
	/**
	 * Tick lengths in pixels read from the layout attributes; the cm set serves both cm and mm
	 * modes and the in set serves both inch modes. Any attribute left out keeps the field default
	 * of zero, which draws no visible tick.
	 */
	private float cmSmallTickLength, cmHalfTickLength, cmTickLength, inHalfTickLength, inSmallTickLength,
	 inEighthTickLength, inQuarterTickLength, inTickLength;
	/**
	 * Guide and handle stroke widths: the first while no pointer holds the guide, the second while
	 * one does.
	 */
	private float defaultStrokeWidth, activeStrokeWidth;
	private int labelColor = 0xFF0000FF;
	private int valueColor = Color.BLACK;
	private int fractionColor = Color.RED;
	private int unitTextColor = Color.BLACK;
	private int tickColor = Color.BLACK;
	private int handleOutlineColor = Color.BLUE;
	private int handleFillColor = Color.WHITE;
	private int activeHandleFillColor = Color.WHITE;
	private int guideColor = Color.GRAY;
	/**
	 * Copied from the view's background in initAttributes and used to paint the zero-corner
	 * square.
	 */
	private int backgroundColor;
    private Paint guidePaint, tickPaint, valuePaint, backgroundPaint, handlePaint, zeroPaint;
    private TextPaint textPaint, fractionPaint, unitTextPaint;
    /**
     * Tested with equals for "cm" and "mm" and with contains("in") for the inch modes, so both
     * "in" and "in-frac" take the inch scale; only "in-frac" shows whole-plus-fraction readouts.
     * initAttributes replaces this start value with an empty string.
     */
    private String units = "in-frac";
    /**
     * Compared to the literal "true" with equals; any other non-null string hides that
     * subdivision's fraction labels.
     */
    private String showHalves = "true";
    private String showQuarters = "true";
    private String showEighths = "true";
    /**
     * Set by setUnits to 5 for metric units and 2 for inch units.
     */
    private int unitStep;
    /**
     * xLabelWidth and yLabelWidth are recomputed on every onDraw as 1.3 times the width of a digit
     * template and serve as the handle circle radius and the edge margin for readouts.
     */
    private float textSize, xLabelWidth, yLabelWidth;
    /**
     * Taken from the display metrics, not from the laid-out size, so the scales and guide limits
     * span the whole screen.
     */
    private int viewWidth, viewHeight;
    /**
     * Distance in pixels within which a touch grabs a guide line.
     */
    private float touchSlop;
    /**
     * Pointer ids currently dragging the vertical and horizontal guides, or NO_POINTER while free;
     * one pointer may hold both.
     */
    private int leftPointerId, topPointerId;
    /**
     * Distance from the grabbing touch to the guide at the moment of the grab, subtracted on every
     * move so the guide keeps its offset from the finger instead of jumping under it.
     */
    private float leftTouchOffset, topTouchOffset;
    /**
     * MotionEvent pointer ids are never negative, so -1 cannot match a real pointer.
     */
    private int NO_POINTER = -1;

    /**
     * Each constructor forwards to initAttributes; without an AttributeSet the styled lookup
     * yields only the field defaults.
     */
    public RulerView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads styled attributes, takes the background colour, places both guides at the screen
     * centre and builds every Paint used by onDraw; it runs from each constructor, so the Paints
     * exist before any draw.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RulerView, defStyle, 0);

        // The numeric indices refer to positions in R.styleable.RulerView, so they must follow
        // that array's order; each call falls back to the current field value when the attribute
        // is absent.
        labelColor = a.getColor(17, labelColor);
        textSize = a.getDimension(18, textSize);
        tickColor = a.getColor(16, tickColor);
        cmSmallTickLength = a.getDimension(10, cmSmallTickLength);
        cmHalfTickLength = a.getDimension(9, cmHalfTickLength);
        cmTickLength = a.getDimension(8, cmTickLength);
        inTickLength = a.getDimension(15, inTickLength);
        inEighthTickLength = a.getDimension(13, inEighthTickLength);
        inQuarterTickLength = a.getDimension(12, inQuarterTickLength);
        inHalfTickLength = a.getDimension(11, inHalfTickLength);
        inSmallTickLength = a.getDimension(14, inSmallTickLength);
        valueColor = a.getColor(7, valueColor);
        fractionColor = a.getColor(0, fractionColor);
        unitTextColor = a.getColor(19, unitTextColor);
        guideColor = a.getColor(3, guideColor);
        handleOutlineColor = a.getColor(5, handleOutlineColor);
		activeHandleFillColor = a.getColor(6, activeHandleFillColor);
		handleFillColor = a.getColor(4, handleFillColor);
		defaultStrokeWidth = a.getDimension(1, defaultStrokeWidth);
		activeStrokeWidth = a.getDimension(2, activeStrokeWidth);

        // The TypedArray is released once all values are copied into fields, before any further
        // setup.
        a.recycle();

        // The cast requires the view's background to be a ColorDrawable; any other drawable throws
        // ClassCastException and a missing background throws NullPointerException.
        backgroundColor = ((ColorDrawable) this.getBackground()).getColor();
        
        // Set up a default display size
        units = new String();
        // Both guides start free.
        leftPointerId = NO_POINTER;
        topPointerId = NO_POINTER;
        viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        viewHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Places each guide at half the screen size, e.g. 1080 px wide gives 540. The setters
        // clamp against viewWidth and viewHeight, so those must be assigned first, as they are
        // just above.
        setLeftGuideX(viewWidth - viewWidth * 0.5f);
        setTopGuideY(viewHeight - viewHeight * 0.5f);

        // 40 density-independent pixels converted to pixels, e.g. 120 px at a display density of
        // 3.
        touchSlop = 40 * getContext().getResources().getDisplayMetrics().density;
        
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Top-scale labels are centred on their tick; onDraw switches to LEFT for the side scale
        // and back to CENTER at the next draw.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(labelColor);
        textPaint.setTextSize(textSize);
        
        guidePaint = new Paint();
        guidePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(guideColor);

        tickPaint = new Paint();
        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(1);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        
        zeroPaint = new Paint();
        zeroPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        zeroPaint.setColor(labelColor);
        // The corner "0" is 10% larger than the scale labels.
        zeroPaint.setTextSize(textSize * 1.1f);
        
        valuePaint = new Paint();
        // Readouts use 90% of the label size; the fraction paint starts at half of that (45% of
        // textSize) and is later resized by fitTextSize, and the unit paint uses three quarters of
        // it (67.5%).
        valuePaint.setTextSize(textSize * 0.9f);
        valuePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(valueColor);
		
        fractionPaint = new TextPaint();
        fractionPaint.setTextSize(valuePaint.getTextSize() * 0.5f);
        fractionPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fractionPaint.setColor(fractionColor);
        
        unitTextPaint = new TextPaint();
        unitTextPaint.setTextSize(valuePaint.getTextSize() * 0.75f);
        unitTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        unitTextPaint.setColor(unitTextColor);

        handlePaint = new Paint();
		// Only the stroke width is set here; onDraw sets colour, width and style before each
		// circle it draws.
		handlePaint.setStrokeWidth(defaultStrokeWidth);
        handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Draws in a fixed order: top scale, side scale, zero corner, both guide lines, then each
     * handle fill, readout and outline, so later items cover earlier ones. It also stores
     * xLabelWidth and yLabelWidth, which the handle-rect getters read, so those getters reflect
     * the last drawn frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Define lengths of each graduated marking
        int hRulerLength = 0;
        // Ruler lengths count ticks and spacings are pixels per tick: metric ticks are
        // millimetres, inch ticks are sixteenths. E.g. 1080 px at 160 dpi gives 1080 / 160 * 25.4
        // = 171.45, floored to 171 mm ticks, each 160 / 25.4 ≈ 6.3 px apart.
        double xMarkingSpacing = 0;
        int vRulerLength = 0;
        double yMarkingSpacing = 0;
        if (units.equals("cm") || units.equals("mm")) {
            hRulerLength = (int) Math.floor(viewWidth / densityX * 25.4);
            xMarkingSpacing = densityX / 25.4;
            vRulerLength = (int) Math.floor(viewHeight / densityY * 25.4);
            yMarkingSpacing = densityY / 25.4;
        }
        // The inch branch runs second, so its values win for any string that passes both tests; at
        // 160 dpi each sixteenth is 10 px apart.
        if (units.contains("in")) {
            hRulerLength = (int) Math.floor(viewWidth / densityX * 16);
            xMarkingSpacing = densityX / 16;
            vRulerLength = (int) Math.floor(viewHeight / densityY * 16);
            yMarkingSpacing = densityY / 16;
        }

        Rect textBounds = new Rect();
        float currentXTickLength = 0;
        float currentYTickLength = 0;
        
        // Tick spacings and lengths for the current units
        int tenthMarkingSpacingInt = 0;
        int halfMarkingSpacingInt = 0;
        int quarterMarkingSpacingInt = 0;
        int eighthMarkingSpacingInt = 0;
        int hundredthMarkingSpacingInt = 0;
        float inchMarkingLength = 0;
        float tenthMarkingLength = 0;
        float hundredthMarkingLength = 0;
        if (units.equals("cm") || units.equals("mm")) {
            tenthMarkingSpacingInt = 10;
            halfMarkingSpacingInt = 5;
            quarterMarkingSpacingInt = 1000000;
            eighthMarkingSpacingInt = 1000000;
            hundredthMarkingSpacingInt = 1;
            inchMarkingLength = cmTickLength;
            tenthMarkingLength = cmHalfTickLength;
            hundredthMarkingLength = cmSmallTickLength;
        }
        float quarterMarkingLength;
        float eighthMarkingLength;
        // In inch modes the spacings are in sixteenths: every 16 is an inch, 8 a half, 4 a
        // quarter, 2 an eighth and 1 a sixteenth.
        if (units.contains("in")) {
            inchMarkingLength = inTickLength;
            tenthMarkingLength = inHalfTickLength;
            quarterMarkingLength = inQuarterTickLength;
            eighthMarkingLength = inEighthTickLength;
            hundredthMarkingLength = inSmallTickLength;
            hundredthMarkingSpacingInt = 1;
            eighthMarkingSpacingInt = 2;
            quarterMarkingSpacingInt = 4;
            halfMarkingSpacingInt = 8;
            tenthMarkingSpacingInt = 16;
        } else {
            quarterMarkingLength = 0;
            eighthMarkingLength = 0;
        }
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label nearest the guide is enlarged: the factor is 1.65 when the measure sits on a
        // whole unit and falls linearly to 1.0 half a unit away. E.g. 2.9 in rounds to 3, and the
        // gap 0.1 gives 1 + 0.65 * (1 - 0.2) = 1.52 for label 3.
        int roundedXMeasure = Math.round(getMeasuredLengthX());
        float xScaleFactor = 1.0f + 0.65f * (1.0f -
        	(float) Math.abs((getMeasuredLengthX() - roundedXMeasure) / 0.5));
        // In mm mode labels count centimetres (every 10 ticks), so the measure is divided by 10
        // before rounding; 47 mm gives label 5 with factor 1 + 0.65 * (1 - 0.6) = 1.26.
        if (units.equals("mm")) {
        	roundedXMeasure = Math.round(getMeasuredLengthX() / 10);
        	xScaleFactor = 1.0f + 0.65f * (1.0f -
            	(float) Math.abs((getMeasuredLengthX() / 10 - roundedXMeasure) / 0.5));
        }
        ErrorLogger.debug("RulerView", "Scale factor X = " + xScaleFactor);
        // The bound is inclusive so the last whole tick that fits on screen is drawn.
        for (int i = 0; i <= hRulerLength; i++) {
        	// The tests run from finest to coarsest and each later match overwrites the length, so
        	// a tick takes the length of the coarsest division it falls on. E.g. inch tick 8
        	// matches 1, 2, 4 and 8 and ends with the half length; tick 16 ends with the inch
        	// length.
        	if (i % hundredthMarkingSpacingInt == 0) {
        		currentXTickLength = hundredthMarkingLength;
        	}
        	if (i % eighthMarkingSpacingInt == 0) {
        		currentXTickLength = eighthMarkingLength;
        	}
        	if (i % quarterMarkingSpacingInt == 0) {
        		currentXTickLength = quarterMarkingLength;
        	}
        	if (i % halfMarkingSpacingInt == 0) {
        		currentXTickLength = tenthMarkingLength;
        	}
        	if (i % tenthMarkingSpacingInt == 0) {
        		currentXTickLength = inchMarkingLength;
        	}
        	// Tick 0 sits at the corner under the zero square and is drawn with zero length.
        	if (i == 0) {
        		currentXTickLength = 0;
        	}
        	canvas.drawLine(i * (float) xMarkingSpacing, 0, i * (float) xMarkingSpacing, currentXTickLength, tickPaint);
            // Labels go on every tenthMarkingSpacingInt tick except 0: whole centimetres in metric
            // modes and whole inches in inch modes.
            if ((i % tenthMarkingSpacingInt == 0) && (i > 0)) {
            	// Only the label whose number equals the rounded measure takes the enlarged size;
            	// every other label is reset to the base size, since textPaint keeps whatever size
            	// was set last.
            	if (roundedXMeasure * tenthMarkingSpacingInt == i) {
            		textPaint.setTextSize(textSize * xScaleFactor);
            	} else {
            		textPaint.setTextSize(textSize);
            	}
                // Subtracting the negative ascent puts the baseline one ascent below the tick end,
                // so the top of the label starts at the tick tip.
                canvas.drawText(i / tenthMarkingSpacingInt + "", i * (float) xMarkingSpacing,
                    currentXTickLength - textPaint.getFontMetrics().ascent, textPaint);
            }
            
            // Fraction labels are chosen by the tick's position within its inch (i modulo 16): 8
            // is a half, 4 and 12 quarters, and 2, 6, 10, 14 eighths. A match also changes
            // currentXTickLength, which here only shifts the text below the tick already drawn.
            if (units.contains("in")) {
    			String fractionChar = "";
    			float fractionTextScaleFactor = 0;
            	
            	if (showHalves.equals("true") && (i % tenthMarkingSpacingInt == tenthMarkingSpacingInt / 2)) {
            		fractionChar = "\u00bd";
            		fractionTextScaleFactor = 0.75f;
            		currentXTickLength = tenthMarkingLength;
            	}
            	// The half test is a separate if, so this quarter-and-eighth chain still runs
            	// after it; a tick at 8 matches none of these later tests.
            	if (showQuarters.equals("true") && (i % tenthMarkingSpacingInt == tenthMarkingSpacingInt / 4) && (i != tenthMarkingSpacingInt / 4)) {
            		fractionChar = "\u00bc";
            		fractionTextScaleFactor = 0.6f;
            		currentXTickLength = quarterMarkingLength;
            	} else if (showQuarters.equals("true") && (i % tenthMarkingSpacingInt == 3 * tenthMarkingSpacingInt / 4)) {
            		fractionChar = "\u00be";
            		fractionTextScaleFactor = 0.6f;
            		currentXTickLength = quarterMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 1 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215b";
            		fractionTextScaleFactor = 0.5f;
            		currentXTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 3 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215c";
            		fractionTextScaleFactor = 0.5f;
            		currentXTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 5 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215d";
            		fractionTextScaleFactor = 0.5f;
            		currentXTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 7 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215e";
            		fractionTextScaleFactor = 0.5f;
            		currentXTickLength = eighthMarkingLength;
            	}
                // When nothing matched, an empty string is drawn at size zero. The colour goes
                // back to labelColor afterwards because the next inch label uses the same paint.
                textPaint.setColor(unitTextColor);
        		textPaint.setTextSize(fractionTextScaleFactor * textSize);
                canvas.drawText(fractionChar, i * (float) xMarkingSpacing,
                    currentXTickLength - textPaint.getFontMetrics().ascent,
                    textPaint);
                textPaint.setColor(labelColor);
            }
        }
        // Side-scale labels start to the right of their tick, so alignment switches to LEFT; it
        // stays LEFT until the next onDraw sets CENTER again.
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Same enlargement rule as the top scale, using the horizontal guide's measure.
        int roundedYMeasure = Math.round(getMeasuredLengthY());
        float yScaleFactor = 1.0f + 0.65f * (1.0f -
            	(float) Math.abs((getMeasuredLengthY() - roundedYMeasure) / 0.5));
        if (units.equals("mm")) {
        	roundedYMeasure = Math.round(getMeasuredLengthY() / 10);
        	yScaleFactor = 1.0f + 0.65f * (1.0f -
                	(float) Math.abs((getMeasuredLengthY() / 10 - roundedYMeasure) / 0.5));
        }
        ErrorLogger.debug("RulerView", "Scale factor Y = " + yScaleFactor);
        // Same length cascade as the top scale, drawn as horizontal ticks from the left edge
        // downward.
        for (int i = 0; i <= vRulerLength; i++) {
        	if (i % hundredthMarkingSpacingInt == 0) {
        		currentYTickLength = hundredthMarkingLength;
        	}
        	if (i % eighthMarkingSpacingInt == 0) {
        		currentYTickLength = eighthMarkingLength;
        	}
        	if (i % quarterMarkingSpacingInt == 0) {
        		currentYTickLength = quarterMarkingLength;
        	}
        	if (i % halfMarkingSpacingInt == 0) {
        		currentYTickLength = tenthMarkingLength;
        	}
        	if (i % tenthMarkingSpacingInt == 0) {
        		currentYTickLength = inchMarkingLength;
        	}
        	if (i == 0) {
        		currentYTickLength = 0;
        	}
        	canvas.drawLine(0, i * (float) yMarkingSpacing, currentYTickLength, i * (float) yMarkingSpacing, tickPaint);
            if ((i % tenthMarkingSpacingInt == 0) && (i > 0)) {
            	if (roundedYMeasure * tenthMarkingSpacingInt == i) {
            		textPaint.setTextSize(textSize * yScaleFactor);
            	} else {
            		textPaint.setTextSize(textSize);
            	}
                String text = (i / tenthMarkingSpacingInt) + "";
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
    			// The label starts one third of the tick length past the tick end, and adding half
    			// the text height to the tick's y centres the digits on it.
    			canvas.drawText(text, currentYTickLength / 3 + currentYTickLength, i * (float) yMarkingSpacing + textBounds.height() / 2, textPaint);
            }
            
            if (units.contains("in")) {
    			String fractionChar = "";
    			float fractionTextScaleFactor = 0;
            	
            	// Unlike the top scale, the half test here heads the else-if chain, so at most one
            	// fraction test matches per tick.
            	if (showHalves.equals("true") && (i % tenthMarkingSpacingInt == tenthMarkingSpacingInt / 2)) {
            		fractionChar = "\u00bd";
            		fractionTextScaleFactor = 0.75f;
            		currentYTickLength = tenthMarkingLength;
            	} else if (showQuarters.equals("true") && (i % tenthMarkingSpacingInt == tenthMarkingSpacingInt / 4) && (i != tenthMarkingSpacingInt / 4)) {
            		fractionChar = "\u00bc";
            		fractionTextScaleFactor = 0.6f;
            		currentYTickLength = quarterMarkingLength;
            	} else if (showQuarters.equals("true") && (i % tenthMarkingSpacingInt == 3 * tenthMarkingSpacingInt / 4)) {
            		fractionChar = "\u00be";
            		fractionTextScaleFactor = 0.6f;
            		currentYTickLength = quarterMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 1 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215b";
            		fractionTextScaleFactor = 0.5f;
            		currentYTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 3 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215c";
            		fractionTextScaleFactor = 0.5f;
            		currentYTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 5 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215d";
            		fractionTextScaleFactor = 0.5f;
            		currentYTickLength = eighthMarkingLength;
            	} else if (showEighths.equals("true") && (i % tenthMarkingSpacingInt == 7 * tenthMarkingSpacingInt / 8)) {
            		fractionChar = "\u215e";
            		fractionTextScaleFactor = 0.5f;
            		currentYTickLength = eighthMarkingLength;
            	}
                textPaint.setColor(unitTextColor);
        		textPaint.setTextSize(fractionTextScaleFactor * textSize);
            	textPaint.getTextBounds(fractionChar, 0, fractionChar.length(), textBounds);
    			// The fraction glyph sits half an ascent to the right of the tick end and is
    			// centred vertically on the tick like the whole-unit labels.
    			canvas.drawText(fractionChar, currentYTickLength - textPaint.getFontMetrics().ascent / 2, i * (float) yMarkingSpacing + textBounds.height() / 2, textPaint);
                textPaint.setColor(labelColor);
            }
        }

        // Draw a "zero point" decoration
        zeroPaint.getTextBounds("0", 0, 1, textBounds);
        // The corner square is 1.5 times the height of the zero glyph on each side and is filled
        // with the background colour, covering tick ends near the origin before the zero is
        // centred in it.
        float zeroSquareWidth = textBounds.height() * 1.5f;
        float zeroSquareHeight = textBounds.height() * 1.5f;
		canvas.drawRect(0, 0, zeroSquareWidth - 1, zeroSquareHeight - 1, backgroundPaint);
        canvas.drawText("0", zeroSquareWidth / 2 - textBounds.width() / 2,
        	zeroSquareHeight / 2 + textBounds.height() / 2, zeroPaint);
        
        // Find where to draw X, Y rulers...
        Rect rul = new Rect();
        // Decimal readouts show two decimals; mm shows one decimal and at least two integer
        // digits, e.g. 5.3 mm becomes "05.3". DecimalFormat uses the default locale, so the
        // separator may be a comma.
        DecimalFormat df = new DecimalFormat("###0.00");
        if (units.equals("mm")) {
        	df = new DecimalFormat("##00.0");
        }

    	String xText = df.format(getMeasuredLengthX());
    	String yText = df.format(getMeasuredLengthY());

    	String unitString = "";
    	if (units.equals("cm")) {
    		unitString = "cm";
    	}
    	if (units.equals("mm")) {
    		unitString = "mm";
    	}
    	// Both "in" and "in-frac" show the unit "in"; a unit string matched by none of these tests
    	// leaves the suffix empty.
    	if (units.contains("in")) {
    		unitString = "in";
    	}
        
        Rect xValueBounds = new Rect();
        Rect yValueBounds = new Rect();
        
    	// Readout width is measured from a digit template picked by magnitude, not from the actual
    	// text, so it only changes when the value crosses 10 or 100 and the handles keep their
    	// size as digits change. E.g. 12.34 cm is sized from "00,00".
    	if (units.equals("cm") || units.contains("in")) {
            if (getMeasuredLengthX() < 10) {
            	valuePaint.getTextBounds("0,00", 0, 4, xValueBounds);
            } else if (!(getMeasuredLengthX() < 10) && !(getMeasuredLengthX() >= 100)) {
            	valuePaint.getTextBounds("00,00", 0, 5, xValueBounds);
            } else {
            	valuePaint.getTextBounds("000,00", 0, 6, xValueBounds);
            }
            if (getMeasuredLengthY() < 10) {
            	valuePaint.getTextBounds("0,00", 0, 4, yValueBounds);
            } else if (!(getMeasuredLengthY() < 10) && !(getMeasuredLengthY() >= 100)) {
            	valuePaint.getTextBounds("00,00", 0, 5, yValueBounds);
            } else {
            	valuePaint.getTextBounds("000,00", 0, 6, yValueBounds);
            }
    	} else if (units.equals("mm")) {
            // The mm templates for x carry one decimal digit to match the one-decimal format, and
            // values under 10 still use two integer digits because the mm format pads them.
            if (getMeasuredLengthX() < 10) {
            	valuePaint.getTextBounds("00,0", 0, 4, xValueBounds);
            } else if (!(getMeasuredLengthX() < 10) && !(getMeasuredLengthX() >= 100)) {
            	valuePaint.getTextBounds("00,0", 0, 4, xValueBounds);
            } else {
            	valuePaint.getTextBounds("000,0", 0, 5, xValueBounds);
            }
            if (getMeasuredLengthY() < 10) {
            	valuePaint.getTextBounds("0,00", 0, 4, yValueBounds);
            } else if (!(getMeasuredLengthY() < 10) && !(getMeasuredLengthY() >= 100)) {
            	valuePaint.getTextBounds("00,0", 0, 4, yValueBounds);
            } else {
            	valuePaint.getTextBounds("000,0", 0, 5, yValueBounds);
            }
    	}
    	
    	valuePaint.getTextBounds(unitString, 0, unitString.length(), textBounds);
    	
    	// The 1.3 factor leaves room around the digits; the result is both the handle radius and
    	// the edge margin. E.g. a 100 px template gives a 130 px radius.
    	xLabelWidth = 1.3f * xValueBounds.width();
    	yLabelWidth = 1.3f * yValueBounds.width();
    	
        // rul receives the width of the full readout with its unit, used to centre the text on the
        // handle.
        valuePaint.getTextBounds(xText + " " + unitString, 0, xText.length() + 1 + unitString.length(), rul);

        // Keep the X handle and its value inside the view
        float leftValueX;
        float xHandleX;
        // The handle centre is held at least xLabelWidth from each side so the half-circle and its
        // text stay on screen, while the guide line itself is still drawn at leftGuideX. E.g. with
        // xLabelWidth 130 and leftGuideX 50, the handle sits at 130.
        if (leftGuideX < xLabelWidth) {
    		leftValueX = xLabelWidth - rul.width() / 2;
    		xHandleX = xLabelWidth;
        } else if (leftGuideX > viewWidth - xLabelWidth) {
    		leftValueX = viewWidth - xLabelWidth - rul.width() / 2;
    		xHandleX = viewWidth - xLabelWidth;
        } else {
    		leftValueX = leftGuideX - rul.width() / 2;
    		xHandleX = leftGuideX;
        }

        // A guide held by a pointer is drawn with the active stroke; the paint is set again before
        // the second line so each guide gets its own width.
        if (leftPointerId == NO_POINTER) {
        	guidePaint.setStrokeWidth(defaultStrokeWidth);
        } else {
        	guidePaint.setStrokeWidth(activeStrokeWidth);
        }
        canvas.drawLine(leftGuideX, 0, leftGuideX, viewHeight, guidePaint);
        if (topPointerId == NO_POINTER) {
        	guidePaint.setStrokeWidth(defaultStrokeWidth);
        } else {
        	guidePaint.setStrokeWidth(activeStrokeWidth);
        }
        canvas.drawLine(0, topGuideY, viewWidth, topGuideY, guidePaint);
        Rect fractionArea = new Rect();
        
        // Fill inside of X label
		if (leftPointerId != NO_POINTER) {
			handlePaint.setColor(activeHandleFillColor);
        	// This stroke width also applies to the outline drawn after the readout, since that
        	// pass changes only colour and style.
        	handlePaint.setStrokeWidth(activeStrokeWidth + 2);
		} else {
			handlePaint.setColor(handleFillColor);
        	handlePaint.setStrokeWidth(defaultStrokeWidth + 1);
		}
		handlePaint.setStyle(Paint.Style.FILL);
    	// Centred on the bottom edge, so only the upper half of the circle is visible; it is drawn
    	// before the text so the readout sits on top.
    	canvas.drawCircle(xHandleX, viewHeight, xLabelWidth, handlePaint);
    	
        // Draw X value
    	if (units.equals("in-frac")) {
    		// Fractional readouts split the measure into a whole part and a reduced 32nds
    		// fraction. E.g. 2.3 in gives 0.3 * 32 = 9.6, rounded to 10 and reduced to "5/16",
    		// shown beside "2".
    		String fractionString = toFractionString(getMeasuredLengthX());
    		String wholePartTxt = Integer.toString((int) Math.floor(getMeasuredLengthX()));
    		
    		// A fraction rounding to 0/32 shows ".00"; one rounding up to 32/32 also shows ".00"
    		// and moves the whole part up, e.g. 2.99 gives 31.68, rounded to 32, so "3" and ".00".
    		if (fractionString.equals("0/1")) {
    			fractionString = ".00";
    		}
    		if (fractionString.equals("1/1")) {
    			wholePartTxt = Integer.toString((int) Math.ceil(getMeasuredLengthX()));
    			fractionString = ".00";
    		}
    		valuePaint.getTextBounds(wholePartTxt, 0, wholePartTxt.length(), textBounds);
	        canvas.drawText(wholePartTxt, leftValueX, viewHeight - 1.5f * valuePaint.descent(), valuePaint);
	        
	        // The fraction starts 15 px after the whole number and is fitted into the rest of the
	        // template width less 10 px.
	        float fractionTextX = leftValueX + textBounds.width() + 15;
	        float targetFractionWidth = xValueBounds.width() - textBounds.width() - 10;
	        // fitTextSize resizes fractionPaint in place, starting from the size left by the
	        // previous frame, and the result is capped at 80% of the readout size.
	        float optimumSize = fitTextSize(getMeasuredLengthX(), targetFractionWidth, fractionPaint);
	    	if (optimumSize >= 0.80f * valuePaint.getTextSize()) {
	    		optimumSize = 0.80f * valuePaint.getTextSize();
	    	}
	    	fractionPaint.setTextSize(optimumSize);
	    	fractionPaint.getTextBounds(fractionString, 0, fractionString.length(), fractionArea);
	        // Raising the baseline by the height difference aligns the top of the smaller fraction
	        // with the top of the whole number.
	        canvas.drawText(fractionString, fractionTextX, viewHeight - 1.5f * valuePaint.descent() - (textBounds.height() - fractionArea.height()), fractionPaint);
	        
	        // The unit is placed at the end of the template width rather than the actual text
	        // width, so its position stays fixed while digits change.
	        canvas.drawText("  " + unitString, leftValueX + xValueBounds.width(), viewHeight - 1.5f * valuePaint.descent(), unitTextPaint);
    	} else {
	        canvas.drawText(xText, leftValueX, viewHeight - 1.5f * valuePaint.descent(), valuePaint);
	        canvas.drawText("  " + unitString, leftValueX + xValueBounds.width(), viewHeight - 1.5f * valuePaint.descent(), unitTextPaint);
    	}
    	// Draw X slider outline
		handlePaint.setColor(handleOutlineColor);
		// The outline is drawn after the fill and readout so its ring stays on top of both.
		handlePaint.setStyle(Paint.Style.STROKE);
    	canvas.drawCircle(xHandleX, viewHeight, xLabelWidth, handlePaint);
    	
        // Compute vertical position in canvas
        float topValueY;
        // Same clamping as the X handle: the readout centre stays at least yLabelWidth from the
        // top and bottom edges.
        if (topGuideY < yLabelWidth) {
        	topValueY = yLabelWidth;
        } else if (topGuideY > viewHeight - yLabelWidth) {
        	topValueY = viewHeight - yLabelWidth;
        } else {
        	topValueY = topGuideY;
        }
        
		if (topPointerId != NO_POINTER) {
			handlePaint.setColor(activeHandleFillColor);
        	handlePaint.setStrokeWidth(activeStrokeWidth + 2);
		} else {
			handlePaint.setColor(handleFillColor);
        	handlePaint.setStrokeWidth(defaultStrokeWidth + 1);
		}
		handlePaint.setStyle(Paint.Style.FILL);
    	// Centred on the right edge, so only the left half of this circle is visible.
    	canvas.drawCircle(viewWidth, topValueY, yLabelWidth, handlePaint);
    	
        // Draw Y value
    	if (units.equals("in-frac")) {
    		String fractionString = toFractionString(getMeasuredLengthY());
    		String wholePartTxt = Integer.toString((int) Math.floor(getMeasuredLengthY()));
    		if (fractionString.equals("0/1")) {
    			fractionString = ".00";
    		}
    		if (fractionString.equals("1/1")) {
    			wholePartTxt = Integer.toString((int) Math.ceil(getMeasuredLengthY()));
    			fractionString = ".00";
    		}
    		valuePaint.getTextBounds(wholePartTxt, 0, wholePartTxt.length(), textBounds);
	        // The readout starts a little inside the left side of the visible half-circle, with
	        // its baseline on the clamped guide height.
	        canvas.drawText(wholePartTxt, viewWidth - yLabelWidth + valuePaint.descent() * 1.1f, topValueY, valuePaint);
	        
	        // The fraction starts 10 px after the whole number and may use the width up to 10 px
	        // before the right edge.
	        float fractionTextX = 10 + (viewWidth - yLabelWidth + valuePaint.descent() * 1.1f + textBounds.width());
	        float targetFractionWidth = viewWidth - fractionTextX - 10;
	        float optimumSize = fitTextSize(getMeasuredLengthY(), targetFractionWidth, fractionPaint);
	    	if (optimumSize >= 0.80f * valuePaint.getTextSize()) {
	    		optimumSize = 0.80f * valuePaint.getTextSize();
	    	}
	    	fractionPaint.setTextSize(optimumSize);
	    	fractionPaint.getTextBounds(fractionString, 0, fractionString.length(), fractionArea);
	        // The fraction top is aligned with the whole number's top and lifted 2 more pixels.
	        canvas.drawText(fractionString, fractionTextX, topValueY - (textBounds.height() - fractionArea.height()) - 2.0f, fractionPaint);
    	} else {
    		canvas.drawText(yText, viewWidth - yLabelWidth + valuePaint.descent() * 1.1f, topValueY, valuePaint);
    	}
    	// Draw Y units
    	unitTextPaint.getTextBounds(unitString, 0, unitString.length(), textBounds);
        // The unit is right-aligned near the right edge, one readout-template height below the
        // value.
        canvas.drawText(unitString, viewWidth - valuePaint.descent() * 1.1f - textBounds.width(), topValueY + yValueBounds.height(), unitTextPaint);
    	// Draw Y slider outline
		handlePaint.setColor(handleOutlineColor);
		handlePaint.setStyle(Paint.Style.STROKE);
    	canvas.drawCircle(viewWidth, topValueY, yLabelWidth, handlePaint);
        
        super.onDraw(canvas);
    }

    /**
     * Adjusts the text size of the given paint step by step until the fraction text of the
     * measure is about the target width, and returns the resulting size.
     */
    float fitTextSize(float currentRulerMeasure, float targetWidth, TextPaint fractionText) {
    	// Each step changes the size by one unit toward the target and re-measures, stopping when
    	// the width is within 2 px of the target or after 50 steps. E.g. a 40 px wide fraction
    	// against a 30 px target shrinks step by step until it measures 29 to 31 px. The paint
    	// keeps the final size, which is also the starting point of the next call.
    	Rect bounds = new Rect();
    	// Measures the raw fraction of the value, even when the caller later displays ".00"
    	// instead.
    	String tst = toFractionString(currentRulerMeasure);
    	int count = 0;
    	ErrorLogger.debug("RulerView", "Finding optimal size, target = " + targetWidth);
    	fractionText.getTextBounds(tst, 0, tst.length(), bounds);
    	float diffWidth = bounds.width() - targetWidth;
    	// The count cap ends the loop when a one-step size change jumps over the 2 px band, e.g.
    	// when widths alternate between 3 px too wide and 3 px too narrow.
    	while ((Math.abs(diffWidth) >= 2) && (count < 50)) {
    		if (diffWidth > 0) {
    			fractionText.setTextSize(fractionText.getTextSize() - 1);
    		} else {
    			fractionText.setTextSize(fractionText.getTextSize() + 1);
    		}
        	fractionText.getTextBounds(tst, 0, tst.length(), bounds);
        	diffWidth = bounds.width() - targetWidth;
        	count++;
        	ErrorLogger.debug("RulerView", "New diff = " + diffWidth);
    	}
    	return fractionText.getTextSize();
    }
    
    /**
     * ACTION_MASK strips the pointer index bits so a second finger's down and up reach the same
     * handlers as the first finger's. A first down that misses both guides returns false, so the
     * framework sends the rest of that gesture elsewhere.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	            handled = onPointerDown(event);
	            break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_UP:
	    	case MotionEvent.ACTION_CANCEL:
	            handled = onPointerUp(event);
	            break;
	    	case MotionEvent.ACTION_MOVE:
	            handled = onPointerMove(event);
	            break;
	        // Outside and scroll actions are ignored and reported as unhandled.
	        case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_SCROLL:
			default:
				break;
        }
        
        return handled;
    }

    /**
     * Distance is measured to the whole guide line, not only its handle, so a touch anywhere
     * within touchSlop of the line grabs it. Near the crossing both tests can pass, and one
     * pointer then drags both guides.
     */
    public boolean onPointerDown(MotionEvent event) {
    	// Assign the pointer to a guide if it is close enough to it and the guide is free
    	boolean foundHandle = false;
    	// getActionIndex picks the pointer that went down in this event; fingers already on screen
    	// are not re-tested.
    	int pointerId = event.getPointerId(event.getActionIndex());

    	int pointerIndex = event.getActionIndex();
		float xPos = event.getX(pointerIndex);
		float yPos = event.getY(pointerIndex);
		float xDelta = xPos - leftGuideX;
		float yDelta = yPos - topGuideY;
		
        if ((Math.abs(xDelta) < touchSlop) && (leftPointerId == NO_POINTER)) {
        	// Check if the X handle was selected
            leftPointerId = pointerId;
            // Stored with its sign, e.g. a touch 20 px right of the guide stores 20, and
            // onPointerMove subtracts it again.
            leftTouchOffset = xDelta;
            ErrorLogger.debug("RulerView", "Left pointer ID: " +  leftPointerId);
            invalidate();
            foundHandle = true;
        }
        if ((Math.abs(yDelta) < touchSlop) && (topPointerId == NO_POINTER)) {
        	// Check if the Y handle was selected
            topPointerId = pointerId;
            topTouchOffset = yDelta;
            invalidate();
            foundHandle = true;
        }
    	return foundHandle;
    }
    /**
     * A move event carries every pointer currently down, so all are scanned by index and matched
     * against the stored ids; each guide follows only its own pointer.
     */
    public boolean onPointerMove(MotionEvent event) {
    	boolean moveHandled = false;
		int pointerCount = event.getPointerCount();
		
		for (int p = 0; p < pointerCount; p++) {
			int pointerId = event.getPointerId(p);
			if (leftPointerId == pointerId) {
		        // The setter clamps the position to the view, so dragging past an edge pins the
		        // guide there.
		        setLeftGuideX(event.getX(p) - leftTouchOffset);
		        invalidate();
		        moveHandled = true;
			}
			if (topPointerId == pointerId) {
		        setTopGuideY(event.getY(p) - topTouchOffset);
		        invalidate();
		        moveHandled = true;
			}
		}
    	return moveHandled;
    }

    /**
     * Only the pointer that lifted, found by the action index, releases its guides; another finger
     * keeps dragging the other guide.
     */
    public boolean onPointerUp(MotionEvent event) {
    	// Release the guide claimed by this pointer
    	boolean released = false;
    	int pointerId = event.getPointerId(event.getActionIndex());
    	// A cancelled gesture ends every pointer, not only the one at the action index.
    	boolean cancelled = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
    	if (leftPointerId == pointerId || (cancelled && leftPointerId != NO_POINTER)) {
        	leftPointerId = NO_POINTER;
        	invalidate();
        	released = true;
    	}
    	if (topPointerId == pointerId || (cancelled && topPointerId != NO_POINTER)) {
        	topPointerId = NO_POINTER;
        	invalidate();
        	released = true;
    	}

    	return released;
    }

    /**
     * Builds the bounding box of the visible upper half of the X handle circle from leftGuideX and
     * the xLabelWidth stored by the last onDraw; before any draw that width is zero and the rect
     * is empty.
     */
    public Rect getXHandleRect() {
    	ErrorLogger.debug("RulerView", "Finding X handle rect...");
        Rect xRulerHandleRect = new Rect();
        xRulerHandleRect.set((int) (leftGuideX - xLabelWidth), (int) (viewHeight - xLabelWidth), (int) (leftGuideX + xLabelWidth), viewHeight);
    	ErrorLogger.debug("RulerView", xRulerHandleRect.toString());
        return xRulerHandleRect;
    }
    /**
     * Same for the Y handle: the box of the left half of the circle centred on the right edge at
     * topGuideY.
     */
    public Rect getYHandleRect() {
    	ErrorLogger.debug("RulerView", "Finding Y handle rect...");
    	Rect yRulerHandleRect = new Rect();
    	yRulerHandleRect.set((int) (viewWidth - yLabelWidth), (int) (topGuideY - yLabelWidth), viewWidth, (int) (topGuideY + yLabelWidth));
    	ErrorLogger.debug("RulerView", yRulerHandleRect.toString());
        return yRulerHandleRect;
    }

    /**
     * Clamps to 0..viewWidth, so a negative drag or a measurement beyond the screen pins the guide
     * at an edge, then invalidates so the change is drawn.
     */
    public void setLeftGuideX(float newLeftGuideX) {
    	if (newLeftGuideX < 0) {
    		newLeftGuideX = 0;
    	}
    	if (newLeftGuideX > viewWidth) {
    		newLeftGuideX = viewWidth;
    	}
        this.leftGuideX = newLeftGuideX;
        invalidate();
    }
    public float getLeftGuideX() {
        return this.leftGuideX;
    }

    public void setTopGuideY(float newTopGuideY) {
    	if (newTopGuideY < 0) {
    		newTopGuideY = 0;
    	}
    	if (newTopGuideY > viewHeight) {
    		newTopGuideY = viewHeight;
    	}
        this.topGuideY = newTopGuideY;
        invalidate();
    }
    public float getTopGuideY() {
        return this.topGuideY;
    }
    
    /**
     * Takes one pixels-per-inch value for both axes; every length conversion and tick spacing
     * divides or multiplies by it.
     */
    public void setDensityPreference(float newDensityPreference) {
    	ErrorLogger.debug("RulerView", "Setting new density " + newDensityPreference + " DPI");
    	this.densityX = newDensityPreference;
    	this.densityY = newDensityPreference;
        invalidate();
    }
    /**
     * Returns only the horizontal value; both axes hold the same number after
     * setDensityPreference.
     */
    public float getCurrentDensity() {
        return this.densityX;
    }
    
    /**
     * A unit string other than cm, mm or one containing "in" keeps the previous unitStep and makes
     * the measurement getters return zero.
     */
    public void setUnits(String newUnits) {
    	units = newUnits;
    	if (units.equals("cm") || units.equals("mm")) {
        	unitStep = 5;
    	}
    	if (units.contains("in")) {
        	unitStep = 2;
    	}
    	invalidate();
    }
    public String getUnits() {
    	return units;
    }
    
    /**
     * Each flag is compared to "true" in onDraw and affects only the fraction labels on the inch
     * scales, not the guides or readouts.
     */
    public void setSubdivisions(String halves, String quarters, String eighths) {
    	showHalves = halves;
    	showQuarters = quarters;
    	showEighths = eighths;
    	invalidate();
    }
    
    /**
     * Pixels divided by pixels per inch give inches; times 25.4 gives millimetres and a further
     * /10 centimetres. E.g. 320 px at 160 dpi is 2 in, 50.8 mm or 5.08 cm. Unrecognised units
     * return 0.
     */
    public float getMeasuredLengthX() {
    	float currentLength = 0;
        if (units.equals("cm")) {
        	currentLength = this.leftGuideX / densityX * 25.4f / 10;
        } else if (units.equals("mm")) {
        	currentLength = this.leftGuideX / densityX * 25.4f;
        } else if (units.contains("in")) {
        	currentLength = this.leftGuideX / densityX;
        }
		return currentLength;
    }
    /**
     * Inverse of getMeasuredLengthX; the result passes through setLeftGuideX, so lengths beyond
     * the screen are clamped, and unrecognised units move the guide to 0. E.g. 5.08 cm at 160 dpi
     * gives 160 * 50.8 / 25.4 = 320 px.
     */
    public void setMeasuredLengthX(float newMeasuredLengthX) {
    	float pixelsX = 0;
        if (units.equals("cm")) {
        	pixelsX = densityX * newMeasuredLengthX * 10 / 25.4f;
        } else if (units.equals("mm")) {
        	pixelsX = densityX * newMeasuredLengthX / 25.4f;
        } else if (units.contains("in")) {
        	pixelsX = densityX * newMeasuredLengthX;
        }
        setLeftGuideX(pixelsX);
    }
    /**
     * Same conversion as the horizontal length, from topGuideY and densityY.
     */
    public float getMeasuredLengthY() {
    	float currentHeight = 0;
        if (units.equals("cm")) {
        	currentHeight = this.topGuideY / densityY * 25.4f / 10;
        } else if (units.equals("mm")) {
        	currentHeight = this.topGuideY / densityY * 25.4f;
        } else if (units.contains("in")) {
        	currentHeight = this.topGuideY / densityY;
        }
		return currentHeight;
    }
    /**
     * Inverse of getMeasuredLengthY, clamped by setTopGuideY; unrecognised units move the guide to
     * 0.
     */
    public void setMeasuredLengthY(float newMeasuredLengthY) {
    	float pixelsY = 0;
        if (units.equals("cm")) {
        	pixelsY = densityY * newMeasuredLengthY * 10 / 25.4f;
        } else if (units.equals("mm")) {
        	pixelsY = densityY * newMeasuredLengthY / 25.4f;
        } else if (units.contains("in")) {
        	pixelsY = densityY * newMeasuredLengthY;
        }
        setTopGuideY(pixelsY);
    }
    
    /**
     * Returns the fractional part of the value in 1/32 steps, reduced, as "numerator/denominator".
     */
    public String toFractionString(float value) {
	    // value % 1 keeps only the fractional part, e.g. 2.3 gives about 0.3, and rounding its
	    // 32nds gives 32 when the value is just below a whole number.
	    int step = 32;
	    int num = Math.round(step * (value % 1));
		// Dividing both parts by their gcd reduces the fraction; a numerator of 0 gives gcd 32, so
		// the result is "0/1", and 32 gives "1/1".
		int gcd = gcd(step, num);
	    num = num / gcd;
	    step = step / gcd;
	    String numTxt = Integer.toString(num);
	    String stepTxt = Integer.toString(step);
	    return (numTxt + "/" + stepTxt);
	}
    /**
     * Euclid's algorithm by recursion: gcd(32, 10) calls gcd(10, 2), then gcd(2, 0), which returns
     * 2. With q zero it returns p unchanged.
     */
    public static int gcd(int p, int q) {
        if (q == 0) return p;
        int r = p % q;
        return gcd(q, r);
    }
}
