/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The drawing layer: strokes drawn with the finger, in the brush's size, colour and opacity, or erasing. */
class DrawingView extends View {

    static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    final List<Stroke> strokes = new ArrayList<Stroke>();
    final List<Stroke> undone = new ArrayList<Stroke>();
    private float size = 25f;
    private int color = Color.BLACK;
    private int opacity = 255;
    private boolean erasing;
    private Stroke current;
    Runnable onStrokeAdded;

    DrawingView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setBrushSize(float size) {
        this.size = size;
        erasing = false;
    }

    void setBrushColor(int color) {
        this.color = color;
        erasing = false;
    }

    void setOpacity(int opacity) {
        this.opacity = opacity;
        erasing = false;
    }

    void erase() {
        erasing = true;
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size);
        if (erasing) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(color);
            paint.setAlpha(opacity);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(newPaint());
                current.path.moveTo(event.getX(), event.getY());
                strokes.add(current);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(event.getX(), event.getY());
                }
                break;
            // Here every action other than down and move ends the stroke and reports it, including
            // cancel and a second finger touching down. The library's brush view ends and reports
            // a stroke on finger-up only.
            default:
                current = null;
                if (onStrokeAdded != null) {
                    onStrokeAdded.run();
                }
                break;
        }
        invalidate();
        return true;
    }
}
