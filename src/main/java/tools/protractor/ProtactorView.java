/*
 * Draws an interactive protractor over an ImageView: the user drags round handles, and the view
 * shows the angle between lines with a filled wedge marking it, reporting the value when hosted by
 * a ProtactorActivity. One layout has a vertex handle A with arms to B and C; the other has two
 * independent segments, each with two labelled handles, measured at their crossing. twoLineMode
 * selects the four-handle layout when true and the three-handle layout when false, for both
 * drawing and touch routing. Both layouts are built on the first onDraw with a nonzero size, which
 * also sets initialized; touch handling and the mode switches wait on that flag. Each touch event
 * moves the dragged handle, refreshes the segments, recomputes the angle (which also refreshes
 * baseAngle and currentAngle) and repositions the wedge, then invalidate leads to a redraw through
 * an offscreen bitmap.
 */
package tools.protractor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import tools.protractor.geometry.GeometryUtil;
import tools.protractor.geometry.ProtractorModel;

public class ProtactorView extends ImageView {
    private String logTag = "ProtactorView";

    private Handle pointA;
    private Handle pointB;
    private Handle pointC;

    private LineSegment lineAB;
    private LineSegment lineAC;
    private ArcSector arcAtA;

    /**
     * Direction in degrees, in [0, 360), from the first reference point toward the vertex; written
     * by computeAngle and angleBetweenPoints and read when placing the four-handle wedge.
     */
    private double baseAngle;

    /**
     * Same as baseAngle for the second reference point (C, or label2B); turning it by 180 gives
     * the direction from the vertex outward, which is where the wedge starts.
     */
    private double currentAngle;

    /**
     * Handle grabbed on ACTION_DOWN, shared by both layouts; cleared on UP or CANCEL, or when DOWN
     * hits no handle.
     */
    private Handle dragged;
    private boolean dragging;

    /**
     * Angle last computed, also used as the wedge sweep; in the four-handle layout it keeps its
     * previous value while no intersection is found.
     */
    private double displayAngle;

    /**
     * Created once at the first drawn size and reused; every frame is painted here, then copied to
     * the view canvas in one drawBitmap.
     */
    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;
    private Paint paint;

    /**
     * Set only after both layouts exist; guards touch handling and the mode switches, which
     * dereference the handles.
     */
    private boolean initialized = false;

    /**
     * true selects the four-handle layout (drawFourPoint, handleFourPointTouch), false the
     * three-handle one.
     */
    private boolean twoLineMode = true;

    private LabelHandle label1A;
    private LabelHandle label1B;
    private LineSegment line1;
    private LabelHandle label2A;
    private LabelHandle label2B;
    private LineSegment line2;
    private ArcSector arc4;

    /**
     * Created by the first updateFourPointAngle and reused; supplies the wedge centre and the
     * intersection test for the four-handle layout.
     */
    private ProtractorModel model;

    public ProtactorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProtactorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProtactorView(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    /**
     * Converts density-independent pixels to pixels and truncates to int, so fractional results
     * round toward zero.
     */
    int dpToPx(double d) {
        return (int) DisplayUtil.dpToPx(getContext(), (float) d);
    }

    public boolean isTwoLineMode() {
        return twoLineMode;
    }

    public void setTwoLineMode(boolean use) {
        this.twoLineMode = use;
        // Only requests a redraw; the angle is not recomputed here, which the enter and exit
        // methods do themselves.
        invalidate();
    }

    /**
     * Shows the two-line (four-handle) layout and reports its angle, once the handles exist.
     */
    public void enterTwoLineMode() {
        setTwoLineMode(true);
        // The handles are built in the first sized onDraw; before that the update methods would
        // dereference null handles.
        if (initialized) {
            updateFourPointAngle();
        }
    }

    /**
     * Shows the three-handle layout and reports its angle, once the handles exist.
     */
    public void exitTwoLineMode() {
        setTwoLineMode(false);
        if (initialized) {
            updateTwoLineAngle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero-sized view cannot back a bitmap, so nothing is drawn and the layouts stay unbuilt
        // until a later pass.
        if (getWidth() > 0 && getHeight() > 0) {
            if (offscreenBitmap == null) {
                ErrorLogger.debug(logTag, "Height: " + getHeight() + "Width: " + getWidth());
                // Create offscreen bitmap to draw on.
                offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                // Create a default canvas to draw on.
                offscreenCanvas = new Canvas(offscreenBitmap);
                paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                // Both layouts are built here because their positions depend on getWidth and
                // getHeight, which are only known after layout.
                initTwoLineViews();

                initFourPointViews();

                initialized = true;
            }

            // Clearing to transparent each frame removes the previous positions so moved handles
            // leave no trail.
            offscreenBitmap.eraseColor(Color.TRANSPARENT);
            if (twoLineMode) {
                drawFourPoint(offscreenCanvas);
            } else {
                drawTwoLine(offscreenCanvas);
            }
            canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
        }
    }

    private void initTwoLineViews() {
        final int handleRadius = dpToPx(20);
        int handle1Size = dpToPx(100);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        int colorA = Color.parseColor("#80ff0000");
        int colorB = Color.parseColor("#800000ff");
        int colorArc = Color.parseColor("#8000ff00");
        pointA = new Handle(centerX - handle1Size / 2, centerY + handle1Size / 2, handleRadius,
                colorA);
        pointB = new Handle(centerX + handle1Size / 2, centerY + handle1Size / 2, handleRadius,
                colorB);
        // Screen y grows downward, hence the minus: with B.x - A.x = 100dp, C lands at A +
        // (70.7dp, -70.7dp).
        pointC = new Handle((int) (pointA.centerX + Math.cos(Math.toRadians(45))
                * (pointB.centerX - pointA.centerX)), (int) (pointA.centerY - Math.sin(Math
                .toRadians(45)) * (pointB.centerX - pointA.centerX)), handleRadius, colorB);

        lineAB = new LineSegment(pointA.centerX, pointA.centerY, pointB.centerX, pointB.centerY,
                Color.DKGRAY);
        lineAC = new LineSegment(pointA.centerX, pointA.centerY, pointC.centerX, pointC.centerY,
                Color.DKGRAY);

        // Fills displayAngle and currentAngle, which the wedge needs below. Example: the direction
        // from C toward A is 135 degrees, so the wedge starts at 315 and sweeps 45 to reach 0, the
        // ray toward B.
        updateTwoLineAngle();
        int arcRadius = dpToPx(30);
        // currentAngle points from C toward A; turning it by 180 gives A toward C while staying
        // within [0, 360).
        double arcStartAngle = currentAngle >= 180 ? currentAngle - 180 : currentAngle + 180;
        arcAtA = new ArcSector(pointA.centerX, pointA.centerY, arcRadius, colorArc, arcStartAngle,
                displayAngle);
    }

    private void initFourPointViews() {
        // Two 200dp-wide segments crossing at the view centre: segment 1 runs from upper left to
        // lower right, segment 2 from lower left to upper right, each spanning 100dp vertically.
        int line1Size = dpToPx(200);
        int line2Size = dpToPx(100);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        int radius = dpToPx(20);
        int bgcolor;
        int fgcolor = Color.parseColor("#80ffffff");

        bgcolor = Color.parseColor("#800000ff");
        label1A = new LabelHandle("1", centerX - line1Size / 2, centerY - line2Size / 2, radius,
                bgcolor, fgcolor);

        bgcolor = Color.parseColor("#8000ff00");
        label1B = new LabelHandle("1", centerX + line1Size / 2, centerY + line2Size / 2, radius,
                bgcolor, fgcolor);

        line1 = new LineSegment(label1A.centerX, label1A.centerY, label1B.centerX, label1B.centerY,
                Color.DKGRAY);

        bgcolor = Color.parseColor("#800000ff");
        label2A = new LabelHandle("2", centerX - line1Size / 2, centerY + line2Size / 2, radius,
                bgcolor, fgcolor);

        bgcolor = Color.parseColor("#8000ff00");
        label2B = new LabelHandle("2", centerX + line1Size / 2, centerY - line2Size / 2, radius,
                bgcolor, fgcolor);

        line2 = new LineSegment(label2A.centerX, label2A.centerY, label2B.centerX, label2B.centerY,
                Color.DKGRAY);

        // Builds the model and sets displayAngle and currentAngle read below; the model's
        // intersection then centres the wedge.
        updateFourPointAngle();
        int arcRadius = dpToPx(30);
        int arcColor = Color.parseColor("#80ff0000");
        double arcSweep = displayAngle;
        double arcStartAngle = currentAngle >= 180 ? currentAngle - 180 : currentAngle + 180;

        arc4 = new ArcSector(model.getIntersectionX(), model.getIntersectionY(), arcRadius,
                arcColor, arcStartAngle, arcSweep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Routes by mode only once the handles exist; before that every event goes to ImageView.
        boolean needToCallSuperClass = false;
        if (initialized) {
            if (twoLineMode) {
                needToCallSuperClass = handleFourPointTouch(event);
            } else {
                needToCallSuperClass = handleTwoLineTouch(event);
            }
        }
        // True only when ACTION_DOWN landed on a handle; claiming that DOWN keeps the following
        // MOVE and UP events of the gesture coming to this view, while other events still pass to
        // the superclass.
        if (needToCallSuperClass) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean handleTwoLineTouch(MotionEvent event) {
        boolean needToCallSuperClass = false;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tested in the order A, B, C, so where hit areas overlap the first
                // one listed wins.
                if (pointA.containsPoint(event.getX(), event.getY())) {
                    dragged = pointA;
                    dragging = true;
                    needToCallSuperClass = true;
                } else if (pointB.containsPoint(event.getX(), event.getY())) {
                    dragged = pointB;
                    dragging = true;
                    needToCallSuperClass = true;
                } else if (pointC.containsPoint(event.getX(), event.getY())) {
                    dragged = pointC;
                    dragging = true;
                    needToCallSuperClass = true;
                } else {
                    dragged = null;
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging && dragged != null) {
                    // moveTo clamps the handle inside the view; both segments are rebuilt because
                    // A is an end of each.
                    dragged.moveTo((int) event.getX(), (int) event.getY());

                    lineAB.setEndpoints(pointA.centerX, pointA.centerY, pointB.centerX,
                            pointB.centerY);
                    lineAC.setEndpoints(pointA.centerX, pointA.centerY, pointC.centerX,
                            pointC.centerY);

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP and CANCEL both end the drag; the redraw happens even if nothing moved.
                dragged = null;
                dragging = false;
                invalidate();
                break;

            default:
                break;
        }

        // Runs after every event, dragging or not, so the reported angle and the wedge follow the
        // current handle positions.
        updateTwoLineAngle();

        double arcSweep = displayAngle;
        double arcStartAngle = currentAngle >= 180 ? currentAngle - 180 : currentAngle + 180;

        if (arcAtA != null) {
            arcAtA.updateGeometry(pointA.centerX, pointA.centerY, arcStartAngle, arcSweep);
        }

        return needToCallSuperClass;
    }

    private boolean handleFourPointTouch(MotionEvent event) {
        boolean needToCallSuperClass = false;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Same first-match order as the three-handle layout: 1A, 1B, 2A, 2B.
                if (label1A.containsPoint(event.getX(), event.getY())) {
                    dragged = label1A;
                    dragging = true;
                    needToCallSuperClass = true;
                } else if (label1B.containsPoint(event.getX(), event.getY())) {
                    dragged = label1B;
                    dragging = true;
                    needToCallSuperClass = true;
                } else if (label2A.containsPoint(event.getX(), event.getY())) {
                    dragged = label2A;
                    dragging = true;
                    needToCallSuperClass = true;
                } else if (label2B.containsPoint(event.getX(), event.getY())) {
                    dragged = label2B;
                    dragging = true;
                    needToCallSuperClass = true;
                } else {
                    dragged = null;
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging && dragged != null) {
                    // Each segment is rebuilt from its two labelled handles after the move.
                    dragged.moveTo((int) event.getX(), (int) event.getY());

                    line1.setEndpoints(label1A.centerX, label1A.centerY, label1B.centerX,
                            label1B.centerY);
                    line2.setEndpoints(label2A.centerX, label2A.centerY, label2B.centerX,
                            label2B.centerY);

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragged = null;
                dragging = false;
                invalidate();
                break;

            default:
                break;
        }
        // Refreshes baseAngle (label1B toward the crossing), currentAngle (label2B toward the
        // crossing) and displayAngle, which the wedge placement below compares.
        updateFourPointAngle();

        double arcSweep = displayAngle;
        // Picks the ray the wedge starts on: if currentAngle plus the sweep lands nearer baseAngle
        // than currentAngle minus the sweep, the clockwise sweep starts from the label2B ray and
        // reaches the label1B ray; otherwise it starts from the label1B ray.
        double modAngle = currentAngle + displayAngle;
        // Wraps into range: 400 becomes 40 and -30 becomes 360 - 30 = 330; exactly 360 is left as
        // is.
        if (modAngle > 360) {
            modAngle = modAngle % 360;
        } else if (modAngle < 0) {
            modAngle = 360.0 - Math.abs(modAngle) % 360.0;
        }
        double modAngleDiff = Math.abs(modAngle - baseAngle);
        modAngle = currentAngle - displayAngle;
        if (modAngle > 360) {
            modAngle = modAngle % 360;
        } else if (modAngle < 0) {
            modAngle = 360.0 - Math.abs(modAngle) % 360.0;
        }
        // Worked case: baseAngle 200, currentAngle 150, sweep 50 gives 200 against 200 (diff 0)
        // and 100 against 200 (diff2 100), so the wedge starts at 150 + 180 = 330.
        double modAngleDiff2 = Math.abs(Math.abs(modAngle - baseAngle));
        double arcStartAngle;
        if (modAngleDiff2 < Math.abs(modAngleDiff)) {
            // Turns the reference direction by 180 so the start points from the crossing outward
            // along that segment.
            arcStartAngle = baseAngle >= 180 ? baseAngle - 180 : 180 + baseAngle;
        } else {
            arcStartAngle = currentAngle >= 180 ? currentAngle - 180 : 180 + currentAngle;
        }
        if (arc4 != null) {
            arc4.updateGeometry(model.getIntersectionX(), model.getIntersectionY(), arcStartAngle,
                    arcSweep);
        }

        return needToCallSuperClass;
    }

    /**
     * Lines are painted first so the handles cover their ends, and the wedge last, over everything
     * else.
     */
    private void drawTwoLine(Canvas canvas) {
        lineAB.drawLine(canvas);
        lineAC.drawLine(canvas);
        pointA.drawHandle(canvas);
        pointB.drawHandle(canvas);
        pointC.drawHandle(canvas);
        arcAtA.drawSector(canvas);
    }

    /**
     * Each segment is drawn before its own handles so the handle circles cover its ends.
     */
    private void drawFourPoint(Canvas canvas) {
        line1.drawLine(canvas);
        label1A.drawHandle(canvas);
        label1B.drawHandle(canvas);
        line2.drawLine(canvas);
        label2A.drawHandle(canvas);
        label2B.drawHandle(canvas);
        // the arc is only drawn when the two lines intersect
        if (model != null && model.computeIntersection()) {
            arc4.drawSector(canvas);
        }
    }

    /**
     * A round, draggable point in view pixel coordinates; the enclosing view reads its fields
     * directly for geometry.
     */
    class Handle {
        /**
         * Extra 5dp around the circle that still counts as a hit, making small handles easier to
         * grab.
         */
        protected final int touchSlop;

        protected int centerX;
        protected int centerY;
        protected int radius;
        protected int color;

        public Handle(int centerX, int centerY, int radius, int color) {
            super();
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.color = color;
            this.touchSlop = dpToPx(5);
        }

        /**
         * Clamps each axis separately so the whole circle stays inside the view. Example: radius
         * 20 in a 300-wide view, x = 290 becomes 280 and x = 5 becomes 20.
         */
        public void moveTo(int x, int y) {
            // bounds check
            if (x - radius < 0) {
                x = radius;
            } else if (x + radius > getWidth()) {
                x = getWidth() - radius;
            }

            if (y - radius < 0) {
                y = radius;
            } else if (y + radius > getHeight()) {
                y = getHeight() - radius;
            }
            this.centerX = x;
            this.centerY = y;
        }

        public void drawHandle(Canvas canvas) {
            // Draws a filled disc in the handle colour; the layouts use colours with alpha 0x80,
            // so lines beneath show through.
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStrokeWidth(4);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }

        /**
         * Hit test uses a square box rather than the circle, with half-side radius + touchSlop and
         * strict bounds; with radius 20dp the box reaches 25dp from the centre on each axis,
         * corners included.
         */
        public boolean containsPoint(float x, float y) {
            return (x > centerX - radius - touchSlop && x < centerX + radius + touchSlop
                    && y > centerY - radius - touchSlop && y < centerY + radius + touchSlop);
        }

    }

    /**
     * A Handle that also prints a short text centred on its disc; the four-handle layout uses the
     * labels to show which handles pair into a segment.
     */
    class LabelHandle extends Handle {
        private String label;
        private int labelColor;

        protected final int labelRadius = 20;

        public LabelHandle(String label, int centerX, int centerY, int radius, int color,
                int labelColor) {
            super(centerX, centerY, radius, color);
            this.label = label;
            this.labelColor = labelColor;
        }

        @Override
        public void drawHandle(Canvas canvas) {
            super.drawHandle(canvas);

            // draw label
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.BLACK);
            // Text size is 20sp, converted with the device display metrics so it follows the
            // user's font scale.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                    getResources().getDisplayMetrics()));
            // Horizontal centring: start half the measured text width left of the centre.
            int sx = centerX - (int) ((paint.measureText(label) / 2.0f));
            // ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down by about half the glyph height, centring the text vertically.
            int sy = (int) (centerY - ((paint.descent() + paint.ascent()) / 2.0f));
            canvas.drawText(label, sx, sy, paint);
        }

    }

    /**
     * Straight segment between integer pixel endpoints; the view rewrites the endpoints after each
     * drag, since the segment holds no link to the handles.
     */
    class LineSegment {
        private int startX, startY, endX, endY;
        private int color;

        public LineSegment(int startX, int startY, int endX, int endY, int color) {
            super();
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.color = color;
        }

        public void drawLine(Canvas canvas) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStrokeWidth(2.0f);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        public void setEndpoints(int startX, int startY, int endX, int endY) {

            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }
    }

    /**
     * Filled pie wedge of fixed radius whose centre and angles the view updates on touch.
     */
    class ArcSector {
        // note: 0 degrees is right, going clockwise, this is the 4th quadrant in the cartesian
        // plane.

        private int centerX;
        private int centerY;
        private int color;
        /**
         * Reused across draws and refilled from the centre and radius before each drawArc.
         */
        private RectF bounds;
        private int radius;
        private double startAngle;
        private double sweepAngle;

        public ArcSector(int centerX, int centerY, int radius, int color, double startAngle,
                double sweepAngle) {
            super();
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.color = color;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.bounds = new RectF();
        }

        public void updateGeometry(int centerX, int centerY, double startAngle, double sweepAngle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }

        public void drawSector(Canvas canvas) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);

            bounds.left = centerX - radius;
            bounds.top = centerY - radius;
            bounds.right = centerX + radius;
            bounds.bottom = centerY + radius;
            // useCenter true joins both arc ends to the centre, giving a filled sector rather than
            // an open arc; the double angles are cast to float here.
            canvas.drawArc(bounds, (float) startAngle, (float) sweepAngle, true, paint);
        }
    }

    /**
     * Three-handle angle with A as vertex, measured clockwise on screen from the ray toward C to
     * the ray toward B.
     */
    public void updateTwoLineAngle() {
        // Skips work while the view has no size, since the handles are only laid out against a
        // real size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        displayAngle = computeAngle(pointB, pointC, pointA);
        ErrorLogger.debug(logTag, "angle=" + displayAngle);

        // Reported only when the view's context is a ProtactorActivity; otherwise the value is
        // just stored and logged.
        if (getContext() instanceof ProtactorActivity) {
            ((ProtactorActivity) getContext()).showAngle(displayAngle);
        }
    }

    /**
     * Four-handle angle at the crossing of the two segments, taken between the directions from the
     * crossing toward label1B and toward label2B.
     */
    public void updateFourPointAngle() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The model is refreshed from the handles on every call, and also serves the wedge centre
        // and the intersection test in drawFourPoint.
        if (model == null) {
            model = new ProtractorModel(label1A.centerX, label1A.centerY, label1B.centerX,
                    label1B.centerY, label2A.centerX, label2A.centerY, label2B.centerX,
                    label2B.centerY);
        } else {
            model.setLines(label1A.centerX, label1A.centerY, label1B.centerX, label1B.centerY,
                    label2A.centerX, label2A.centerY, label2B.centerX, label2B.centerY);
        }
        model.computeIntersection();

        // A separate intersection is computed with GeometryUtil into this array; a negative result
        // takes the clearAngle branch and leaves displayAngle unchanged.
        double[] intersections = { -1, -1 };
        GeometryUtil util = new GeometryUtil();
        int r = util.lineIntersection(label1A.centerX, label1A.centerY, label1B.centerX,
                label1B.centerY, label2A.centerX, label2A.centerY, label2B.centerX,
                label2B.centerY, intersections);
        if (r >= 0) {
            // Positions become 3-element vectors with z = 0: v1 the crossing, v2 label1B, v3
            // label2B.
            double[] v1 = new double[] { intersections[0], intersections[1], 0 };

            double[] v2 = new double[] { label1B.centerX, label1B.centerY, 0 };
            double[] v3 = new double[] { label2B.centerX, label2B.centerY, 0 };

            double angle = Math.toDegrees(GeometryUtil.angleBetween(v1, v2, v3));
            displayAngle = angle;
            // Called for its side effect of updating baseAngle and currentAngle, which the wedge
            // placement needs; its return value is only logged.
            double angle2 = angleBetweenPoints(v1, v2, v3);
            ErrorLogger.debug(logTag, "angle_WithATan=" + angle2);
            if (getContext() instanceof ProtactorActivity) {
                ((ProtactorActivity) getContext()).showAngle(angle);
            }
        } else {
            if (getContext() instanceof ProtactorActivity) {
                ((ProtactorActivity) getContext()).clearAngle();
            }
        }
    }

    /**
     * Directions from each end point toward the crossing, in degrees normalised to [0, 360),
     * stored as baseAngle and currentAngle; returns their signed difference. Example: crossing
     * (0,0) and v2 (100,50) give atan2(-50,-100) = -153.4, stored as 206.6.
     */
    private double angleBetweenPoints(double[] v1, double[] v2, double[] v3) {
        double angle1 = Math.toDegrees(Math.atan2(v1[1] - v2[1], v1[0] - v2[0]));
        if (angle1 < 0) {
            angle1 = 360.0 - Math.abs(angle1);
        }
        baseAngle = angle1;

        double angle2 = Math.toDegrees(Math.atan2(v1[1] - v3[1], v1[0] - v3[0]));
        if (angle2 < 0) {
            angle2 = 360.0 - Math.abs(angle2);
        }
        currentAngle = angle2;
        return angle1 - angle2;
    }

    /**
     * this method calculates the angle at point C between the directions of point A and
     * point B, in degrees
     * 
     * @param a
     *            point A
     * @param b
     *            point B
     * @param c
     *            point C
     * @return the angle at point C between A and B
     */
    public double computeAngle(Handle a, Handle b, Handle c) {
        // As called by updateTwoLineAngle, a is B, b is C and c is A: angle1 is the direction from
        // a toward c, angle2 from b toward c, each mapped from atan2's (-180, 180] into [0, 360).
        double angle1 = Math.atan2(c.centerY - a.centerY, c.centerX - a.centerX);
        angle1 = Math.toDegrees(angle1);
        if (angle1 < 0) {
            angle1 = 360.0 - Math.abs(angle1);
        }
        baseAngle = angle1;

        double angle2 = Math.atan2(c.centerY - b.centerY, c.centerX - b.centerX);
        angle2 = Math.toDegrees(angle2);
        if (angle2 < 0) {
            angle2 = 360.0 - Math.abs(angle2);
        }
        currentAngle = angle2;

        // Both directions are rays reversed through c, so this difference equals the clockwise
        // screen angle from the c-to-b ray to the c-to-a ray, kept in (0, 360]; equal directions
        // give 360. Example: 180 and 135 give 45.
        if (angle2 < angle1) {
            return angle1 - angle2;
        } else {
            return 360.0 - (angle2 - angle1);
        }
    }
}
