/*
 * Draws a fixed grid of colour swatches, 13 columns by 9 rows, into an offscreen bitmap and lets a
 * caller pick one by touch coordinates. The grid is rebuilt whenever the view size changes, and
 * onDraw only copies the bitmap to the screen. setSelection() maps an x/y point to a cell and
 * re-renders the grid, which outlines that cell in red and records its colour for getColor().
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class ColorPaletteView extends View {
    private final int columns = 13;
    private final int rows = 9;
    /**
     * Pixel spacing between neighbouring swatches, both horizontally and vertically.
     */
    private final float gap = 4;
    private float cellWidth;
    private float cellHeight;
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    private int selectedColumn;
    private int selectedRow;
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private int viewWidth;
    private int viewHeight;
    /**
     * Null until a cell has been rendered as selected; afterwards it keeps the last selected
     * colour even if a later touch misses the grid.
     */
    private Integer selectedColor;
    private boolean darkBackground;

    public ColorPaletteView(Context context) {
        super(context);
        initColors();
    }

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    private void initColors() {
        paint = new Paint(Paint.DITHER_FLAG);
        // 117 colours, laid out row by row with 13 per row so they form exactly 9 rows; each row
        // ends with a grey that runs from black to white.
        String[] cols = {
                "#330000", "#331900", "#333300", "#193300", "#003300", "#003319", "#003333",
                "#001933", "#000033", "#190033", "#330033", "#330019", "#000000", "#660000",
                "#663300", "#666600", "#336600", "#006600", "#006633", "#006666", "#003366",
                "#000066", "#330066", "#660066", "#660033", "#202020", "#990000", "#994C00",
                "#999900", "#4C9900", "#009900", "#00994C", "#009999", "#004C99", "#000099",
                "#4C0099", "#990099", "#99004C", "#404040", "#cc0000", "#cc6600", "#cccc00",
                "#66cc00", "#00cc00", "#00cc66", "#00cccc", "#0066cc", "#0000cc", "#6600cc",
                "#cc00cc", "#cc0066", "#606060", "#ff0000", "#ff8000", "#ffff00", "#80ff00",
                "#00ff00", "#00ff80", "#00ffff", "#0080ff", "#0000ff", "#7f00ff", "#ff00ff",
                "#ff007f", "#808080", "#ff3333", "#ff9933", "#ffff33", "#99ff33", "#33ff33",
                "#33ff99", "#33ffff", "#3399ff", "#3333ff", "#9933ff", "#ff33ff", "#ff3399",
                "#a0a0a0", "#ff6666", "#ffb266", "#ffff66", "#b2ff66", "#66ff66", "#66ffb2",
                "#66ffff", "#66b2ff", "#6666ff", "#b266ff", "#ff66ff", "#ff66b2", "#c0c0c0",
                "#ff9999", "#ffcc99", "#ffff99", "#ccff99", "#99ff99", "#99ffcc", "#99ffff",
                "#99ccff", "#9999ff", "#cc99ff", "#ff99ff", "#ff99cc", "#e0e0e0", "#ffcccc",
                "#ffe5cc", "#ffffcc", "#e5ffcc", "#ccffcc", "#ccffe5", "#ccffff", "#cce5ff",
                "#ccccff", "#e5ccff", "#ffcccc", "#ffcce5", "#FFFFFF" };
        for (int i=0;i<cols.length;i++) {
            colors.add(Color.parseColor(cols[i]));
        }
        selectedColumn = -1;
        selectedRow = -1;

        // When the theme is light, onDraw paints a translucent grey under the swatches.
        darkBackground = ThemeUtils.isLightTheme(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (darkBackground) {
            canvas.drawColor(0x80cccccc);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips zero sizes, which Bitmap.createBitmap would reject; each real size gets a new
        // bitmap, and any selection is kept and redrawn.
        if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            renderPalette();
        }
    }

    private void renderPalette() {
        try {
            if (canvas != null) {
                // 48 and 32 reserve room for the gaps: 12 gaps between 13 columns and 8 gaps
                // between 9 rows, each 4 px.
                int currentWidth = viewWidth - 48;
                int currentHeight = viewHeight - 32;
                // Integer division, so the cell size is truncated: a 480 px wide view gives
                // (480-48)/13 = 33 px cells.
                cellWidth = currentWidth / columns;
                cellHeight = currentHeight / rows;

                Paint cp = new Paint();
                cp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Clears the bitmap to transparent so a previous selection outline does not
                // remain.
                canvas.drawPaint(cp);

                Paint selPen = new Paint();
                selPen.setStyle(Paint.Style.STROKE);
                selPen.setColor(Color.RED);
                selPen.setStrokeWidth(4);
                
                Paint pen = new Paint();
                pen.setStyle(Paint.Style.FILL_AND_STROKE);
                pen.setDither(true);
                
                int rowCount = colors.size() / columns;
                float top = 0;
                for (int i=0;i<rowCount;i++) {
                    if (i > 0) {
                        top += cellHeight + gap;
                    }
                    float left = 0;
                    for (int j=0;j<columns;j++) {
                        int index = i * columns + j;
                        if (index >= colors.size()) {
                            break;
                        }
                        if (j > 0) {
                            left += cellWidth + gap;
                        }
                        pen.setColor(colors.get(index));
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, pen);
                        
                        // Rendering is also where the selected colour is recorded, so getColor()
                        // reflects a selection only after this loop has run.
                        if (selectedColumn == j && selectedRow == i) {
                            selectedColor = new Integer(colors.get(index));
                            if (selectedColumn == 0) {
                                // In the first column the outline starts gap+2 px inside the
                                // cell's left edge instead of at the edge.
                                canvas.drawRect(left + gap + 2, top, left + cellWidth, top + cellHeight, selPen);
                            } else {
                                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, selPen);
                            }
                        }
                    }
                }
                // Schedules onDraw so the updated bitmap reaches the screen.
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Picks the first column whose right edge is at or beyond x, and likewise the first row for y.
     * A point in a gap therefore belongs to the next cell: with 33 px cells, x=35 gives column 1
     * because its right edge is 70. Points past the last column or row leave the selection at -1,
     * and no re-render happens.
     */
    public void setSelection(int x, int y) {
        selectedColumn = -1;
        selectedRow = -1;
        // An int accumulator, so each step of cellWidth+gap is truncated to whole pixels by the
        // compound assignment.
        int left = 0;
        for (int i=0;i<columns;i++) {
            if (i>0) {
                left += cellWidth + gap;
            }
            if (x <= (left + cellWidth)) {
                selectedColumn = i;
                break;
            }
        }
        int top = 0;
        for (int i=0;i<rows;i++) {
            if (i > 0) {
                top += cellHeight + gap;
            }
            if (y <= top + cellHeight) {
                selectedRow = i;
                break;
            }
        }

        if (selectedColumn >= 0 && selectedRow >= 0) {
            renderPalette();
        }
    }

    public Integer getColor() {
        return selectedColor;
    }
}
