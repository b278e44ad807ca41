/*
 * A drawing surface that turns touches into shapes and rasterizes them into an off-screen drawing
 * bitmap. Touch down, move and up run startShape, continueShape and finishShape. These share the
 * in-progress shape (newShape/activeShape), the last point and a dirty rectangle, and the tool
 * number set through setShape picks each step's branch. In-progress shapes are drawn each frame to
 * a transparent overlay bitmap that is composed over the drawing bitmap. Finished shapes are drawn
 * into the drawing bitmap and appended to the host's paint history, which undo, redo and clearAll
 * replay. Both constructors cast the context, so the host must be a FingerPaint.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.fingerpainter.path.ShapePath;
import org.test.flashtest.fingerpainter.shape.BaseShape;
import org.test.flashtest.fingerpainter.shape.BrushShape;
import org.test.flashtest.fingerpainter.shape.BrushStroke;
import org.test.flashtest.fingerpainter.shape.EraserShape;
import org.test.flashtest.fingerpainter.shape.FillShape;
import org.test.flashtest.fingerpainter.shape.ImageShape;
import org.test.flashtest.fingerpainter.shape.LineShape;
import org.test.flashtest.fingerpainter.shape.MarkerShape;
import org.test.flashtest.fingerpainter.shape.OvalShape;
import org.test.flashtest.fingerpainter.shape.PathShape;
import org.test.flashtest.fingerpainter.shape.PathShape2;
import org.test.flashtest.fingerpainter.shape.RectShape;
import org.test.flashtest.fingerpainter.shape.TextShape;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class MyView extends View {
	private final String TAG = MyView.class.getSimpleName();

	/**
	 * Owning activity. Its flags (eraserMode, selectionActive, cancelEnabled) steer drawing, and
	 * its paintState holds the committed shapes.
	 */
	private final FingerPaint host;

	public final boolean enabled = false;

	public MyView(Context c) {
		super(c);
		host = (FingerPaint) c;
		initPaints();
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = (FingerPaint) context;
		initPaints();
	}

	private void initPaints() {
		// Makes the view opt in to onDraw.
		setWillNotDraw(false);
		// Uses a hardware layer only on API 11 and later, and never in the layout editor preview.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isInEditMode()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);

		Xfermode x = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		// clearPaint is initialized at its declaration, before this runs, so it already exists
		// here. CLEAR mode wipes every pixel it covers, which is how the overlay and drawing
		// layers are emptied.
		clearPaint.setXfermode(x);

		selectionPaint = new Paint();
		selectionPaint.setARGB(255, 127, 127, 127);
		selectionPaint.setStyle(Paint.Style.STROKE);
		// Grey dashed outline 5px wide (10px dash, 20px gap), passed to drawSelection.
		selectionPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		selectionPaint.setStrokeWidth(5);
	}

	private Paint strokePaint;
	private Paint outlinePaint;
	private Paint textPaint;
	private Paint selectionPaint;

	int width;
	int height;
	private Bitmap backgroundBitmap;
	public Bitmap drawingBitmap;
	private Canvas drawCanvas;
	private Paint bitmapPaint;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The layers are created only on the first non-zero size. Later size changes keep both
		// bitmaps at that first size and keep their content.
		if (w > 0 && h > 0 && drawingBitmap == null) {
			drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			drawCanvas = new Canvas(drawingBitmap);

			overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			overlayCanvas = new Canvas(overlayBitmap);

			width = w;
			height = h;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The base image is copied into the drawing layer on the first frame after it is loaded.
		// The flag stops it from being painted again over strokes drawn later.
		if (beforeWorkImage != null && !beforeImageDrawn.get()) {
			drawCanvas.drawBitmap(beforeWorkImage, 0, 0, bitmapPaint);
			beforeImageDrawn.set(true);
		}

		// Drawing stops once the layer bitmap has been recycled.
		if (drawingBitmap != null && drawingBitmap.isRecycled()) {
			return;
		}

		// In eraser mode the current path is drawn straight into the drawing layer on every frame,
		// so the effect lands on the stored pixels rather than on the overlay. EraserShape then
		// draws its own overlay on top of the view.
		if (host.eraserMode) {
			if (overlayCanvas != null && activeShape != null && activeShape.mPath != null) {
				drawCanvas.drawPath(activeShape.mPath, strokePaint);
			}

			// view layer
			canvas.drawBitmap(drawingBitmap, 0, 0, bitmapPaint);

			// overlay layer
			if (activeShape != null && activeShape instanceof EraserShape)
				((EraserShape) activeShape).drawOverlay(canvas);
		} else {
			// view layer
			canvas.drawBitmap(drawingBitmap, 0, 0, bitmapPaint);

			// overlay layer
			if (overlayCanvas != null && activeShape != null) {
				// The overlay is wiped each frame so it holds only the current shape at its
				// current extent, with no traces from earlier frames.
				overlayCanvas.drawPaint(clearPaint);
				// A shape being moved draws itself. Otherwise each tool's branch mirrors how
				// finishShape will rasterize it, so the preview matches the result.
				if (host.selectionActive) {
					activeShape.draw(overlayCanvas);
				} else {
					switch (shapeType) {
					case 0:
					case 9:
						if (outlinePaint != null)
							overlayCanvas.drawPath(activeShape.mPath, outlinePaint);
						overlayCanvas.drawPath(activeShape.mPath, strokePaint);
						break;
					case 1:
						LineShape lineShape = (LineShape) activeShape;
						overlayCanvas.drawLine(lineShape.startPoint.x, lineShape.startPoint.y, lineShape.endPoint.x, lineShape.endPoint.y,
								strokePaint);
						break;
					case 2:
						RectShape rs = (RectShape) activeShape;
						overlayCanvas.drawRect(rs.startPoint.x, rs.startPoint.y, rs.endPoint.x, rs.endPoint.y, strokePaint);
						break;
					case 3:
						OvalShape os = (OvalShape) activeShape;
						overlayCanvas.drawOval(os.bounds, strokePaint);
						break;
					case 4:
						activeShape.draw(overlayCanvas);
						break;
					case 5:
						BrushShape bs = (BrushShape) activeShape;
						overlayCanvas.drawPath(bs.mPath, bs.mPaint);
						break;
					case 6:
						MarkerShape ms = (MarkerShape) activeShape;
						overlayCanvas.drawPath(ms.mPath, ms.mPaint);
						break;
					case 7:
						PathShape ps = (PathShape) activeShape;
						overlayCanvas.drawPath(ps.mPath, ps.mPaint);
						break;
					case 8:
						((BrushStroke) activeShape).draw(overlayCanvas);
						break;
					case 10:
						((FillShape) activeShape).draw(overlayCanvas);
						break;
					case 11:
						((ImageShape) activeShape).draw(overlayCanvas);
						break;
					}
				}

				// The selection outline is drawn after the shape so that it sits on top.
				activeShape.drawSelection(overlayCanvas, selectionPaint);
				canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
			}
		}
	}

	/**
	 * Commits the active shape: records it in the host's history, rasterizes it into the drawing
	 * layer, marks it committed so undo treats it as history, and drops both references.
	 */
	void deselectShape() {
		if (activeShape != null) {
			host.paintState.add(activeShape);
			activeShape.draw(drawCanvas);
			activeShape.committed = true;
			activeShape = newShape = null;
		}
	}

	/**
	 * Tool number set by setShape. startShape, continueShape, finishShape and onDraw all switch on
	 * it.
	 */
	private int shapeType = 0;
	/**
	 * Stamp resource for tool 8. When it is -1 and imagePath is non-empty, the stamp comes from
	 * that file instead.
	 */
	private int stampResId = R.drawable.paint_stamp_star1;
	/**
	 * Passed to PathShape2 for tool 4.
	 */
	private boolean filled = true;

	private Paint clearPaint = new Paint();

	/**
	 * newShape is the shape the current gesture builds. activeShape is the one shown on the
	 * overlay and targeted by hit tests, moves and undo. They usually refer to the same object.
	 */
	public BaseShape newShape;
	public BaseShape activeShape;

	/**
	 * Alias of the current shape's mBounds, so widening it widens the shape's bounds too. During a
	 * stroke, onTouchEvent invalidates only this area.
	 */
	private Rect dirtyRect;
	private Canvas overlayCanvas;
	private Bitmap overlayBitmap;

	/**
	 * With cancelEnabled off, any selection is forgotten and a new shape always starts. With it
	 * on, a touch on the active shape picks it up for moving and a miss commits it. In both of
	 * those cases this touch starts no shape.
	 */
	private void startShape(float x, float y) {
		boolean dirty = false;
		if (!host.cancelEnabled) {
			host.selectionActive = false;
		} else {
			if (activeShape != null) {
				dirty = true;
				if (activeShape.hitTest((int) x, (int) y)) {
					activeShape.beginMove(x, y);
					host.selectionActive = true;
					lastX = x;
					lastY = y;
				} else {
					deselectShape();
					host.selectionActive = false;
				}
			} else {
				host.selectionActive = false;
			}
		}

		// a new shape is only started when no shape was on screen to move or deselect
		if (!dirty) {
			switch (shapeType) {
			case 0:
			case 9:
				newShape = new BaseShape(new ShapePath(), strokePaint, outlinePaint);
				newShape.mPath.moveTo(x, y);
				activeShape = newShape;
				break;
			case 1:
				newShape = new LineShape(strokePaint);
				((LineShape) newShape).startPoint = new PointF(x, y);
				((LineShape) newShape).endPoint = new PointF(x, y);
				activeShape = newShape;
				break;
			case 2:
				newShape = new RectShape(strokePaint);
				((RectShape) newShape).startPoint = new PointF(x, y);
				((RectShape) newShape).endPoint = new PointF(x, y);
				activeShape = newShape;
				break;
			case 3:
				newShape = new OvalShape(strokePaint);
				((OvalShape) newShape).startPoint = new PointF(x, y);
				((OvalShape) newShape).endPoint = new PointF(x, y);
				((OvalShape) newShape).bounds = new RectF(x, y, x, y);
				activeShape = newShape;
				break;
			case 4:
				newShape = new PathShape2(new ShapePath(), strokePaint, filled, x, y);
				newShape.mPath.moveTo(x, y);
				activeShape = newShape;
				break;
			case 5:
				newShape = new BrushShape(x, y, brushSize, strokePaint);
				activeShape = newShape;
				break;
			case 6:
				newShape = new MarkerShape(x, y, strokePaint);
				activeShape = newShape;
				break;
			case 7:
				newShape = new PathShape(x, y, strokePaint);
				activeShape = newShape;
				break;
			case 20:
				newShape = new EraserShape(new ShapePath(), strokePaint);
				newShape.mPath.moveTo(x, y);
				activeShape = newShape;
				break;
			case 8: {
				// The stamp size is never below 6: a stroke width of 2 gives 6, and a width of 12
				// stays 12.
				float strokeWidth = Math.max(strokePaint.getStrokeWidth(), 6f);
				boolean created = false;
				if (stampResId == -1 && StringUtils.isNotEmpty(imagePath)) {
					newShape = new BrushStroke(host, strokePaint.getColor(), (int) strokeWidth, new File(imagePath), x, y, strokePaint);
					created = ((BrushStroke) newShape).getStamp() != null;
				} else {
					newShape = new BrushStroke(host, strokePaint.getColor(), (int) strokeWidth, stampResId, x, y, strokePaint);
					created = ((BrushStroke) newShape).getStamp() != null;
				}
				// If the stamp bitmap cannot be loaded, the touch is dropped and the later move
				// and up events find no active shape.
				if (created)
					activeShape = newShape;
				else {
					activeShape = newShape = null;
					return;
				}
			}
				break;
			case 10:
				// No fill shape is started from a touch here, so the touch is dropped.
				activeShape = newShape = null;
				return;
			// The image tool needs a non-empty imagePath and a decoded bitmap. Without both, the
			// touch is dropped.
			case 11: {
				boolean created = false;
				if (StringUtils.isNotEmpty(imagePath)) {
					newShape = new ImageShape(strokePaint.getColor(), strokePaint, new File(imagePath));
					created = ((ImageShape) newShape).getBitmap() != null;
					if (created) {
						((ImageShape) newShape).startPoint = new PointF(x, y);
						((ImageShape) newShape).endPoint = new PointF(x, y);
					}
				}
				if (created)
					activeShape = newShape;
				else {
					activeShape = newShape = null;
					return;
				}
			}
				break;
			}

			lastX = x;
			lastY = y;

			// The dirty area starts as a zero-size rectangle at the touch point and grows in
			// continueShape.
			dirtyRect = newShape.mBounds;
			dirtyRect.left = (int) x;
			dirtyRect.right = (int) x;
			dirtyRect.top = (int) y;
			dirtyRect.bottom = (int) y;
		}
	}

	private float lastX;
	private float lastY;

	private void continueShape(float x, float y) {
		// A picked-up shape follows the finger, and lastX/lastY are left unchanged.
		if (host.selectionActive && activeShape != null) {
			activeShape.move(x, y);
		} else if (activeShape != null) {
			switch (shapeType) {
			case 0:
			case 9:
			case 20:
				// Moves under 4px on both axes are skipped. Otherwise a quadratic segment uses the
				// previous point as control and ends halfway to the new one: from (10,10) to
				// (20,14) gives quadTo(10,10,15,12). finishShape's lineTo covers the remaining
				// half.
				float dx = Math.abs(x - lastX);
				float dy = Math.abs(y - lastY);
				if (dx >= 4 || dy >= 4) {
					newShape.mPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					lastX = x;
					lastY = y;
				}
				break;

			case 1:
				((LineShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 2:
				((RectShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 3:
				((OvalShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 4:
				dx = Math.abs(x - lastX);
				dy = Math.abs(y - lastY);
				if (dx >= 4 || dy >= 4) {
					newShape.mPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					lastX = x;
					lastY = y;
				}
				break;
			case 5:
				((BrushShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 6:
				((MarkerShape) newShape).setEndPoint(x, y);
				lastX = x;
				lastY = y;
				break;
			case 7:
				((PathShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 8:
				((BrushStroke) newShape).addPoint(x, y);
				lastX = x;
				lastY = y;
				break;
			case 10:
				((FillShape) newShape).update(x, y);
				lastX = x;
				lastY = y;
				break;
			case 11:
				((ImageShape) newShape).setEndPoint(x, y);
				lastX = x;
				lastY = y;
				break;
			}

			// Widens the dirty area with a 5px margin: with right at 100 and x at 98, 98 > 95, so
			// right becomes 103. Only left and top are clamped at 0.
			if (x > dirtyRect.right - 5) dirtyRect.right = (int) x + 5;
			else if (x < dirtyRect.left + 5) dirtyRect.left = (int) x - 5;
			if (y > dirtyRect.bottom - 5) dirtyRect.bottom = (int) y + 5;
			else if (y < dirtyRect.top + 5) dirtyRect.top = (int) y - 5;
			if (dirtyRect.left < 0) dirtyRect.left = 0;
			if (dirtyRect.top < 0) dirtyRect.top = 0;
		}
	}

	/**
	 * The up event's own coordinates are not used; each shape ends at the last point seen in
	 * continueShape, or at the touch-down point. A move of a selected shape simply ends. When
	 * activeState is false the geometry is completed, but the shape is not rasterized and stays
	 * active for selection.
	 */
	private void finishShape() {
		boolean activeState = true;
		if (host.cancelEnabled) {
			if (host.selectionActive) {
				if (activeShape != null)
					activeShape.endMove();
				return;
			} else {
				// a shape that can still be selected stays on screen instead of being committed
				if (activeShape != null && activeShape.isSelectable() && !activeShape.committed)
					activeState = false;
			}
		}
		if (activeShape != null) {
			switch (shapeType) {
			case 0:
			case 9:
				newShape.mPath.lineTo(lastX, lastY);
				if (activeState) {
					if (outlinePaint != null)
						drawCanvas.drawPath(activeShape.mPath, outlinePaint);
					drawCanvas.drawPath(newShape.mPath, strokePaint);
				}
				break;
			case 1:
				((LineShape) newShape).endPoint.x = lastX;
				((LineShape) newShape).endPoint.y = lastY;
				if (activeState) {
					LineShape shape = (LineShape) newShape;
					drawCanvas.drawLine(shape.startPoint.x, shape.startPoint.y, shape.endPoint.x, shape.endPoint.y, strokePaint);
				}
				break;
			case 2:
				((RectShape) newShape).endPoint.x = lastX;
				((RectShape) newShape).endPoint.y = lastY;
				if (activeState) {
					RectShape shape = (RectShape) newShape;
					drawCanvas.drawRect(shape.startPoint.x, shape.startPoint.y, shape.endPoint.x, shape.endPoint.y, strokePaint);
				}
				break;
			case 3:
				((OvalShape) newShape).bounds.right = lastX;
				((OvalShape) newShape).bounds.bottom = lastY;
				if (activeState) {
					OvalShape shape = (OvalShape) newShape;
					drawCanvas.drawOval(shape.bounds, strokePaint);
				}
				break;
			// The path goes to the host's font picker and is dropped here. The text is added later
			// through addTextShape, and activeState false keeps the commit step below from
			// running.
			case 4:
				newShape.mPath.lineTo(lastX, lastY);
				if (newShape instanceof PathShape2) {
					host.showFontPicker((PathShape2) newShape);
				}
				activeShape = newShape = null;
				activeState = false;
				break;
			case 5:
				((BrushShape) newShape).update(lastX, lastY);
				if (activeState) {
					BrushShape bs = (BrushShape) newShape;
					drawCanvas.drawPath(bs.mPath, bs.mPaint);
				}
				break;
			case 6:
				((MarkerShape) newShape).setEndPoint(lastX, lastY);
				if (activeState) {
					MarkerShape bs = (MarkerShape) newShape;
					drawCanvas.drawPath(bs.mPath, bs.mPaint);
				}
				break;
			case 7:
				((PathShape) newShape).update(lastX, lastY);
				if (activeState) {
					PathShape bs = (PathShape) newShape;
					drawCanvas.drawPath(bs.mPath, bs.mPaint);
				}
				break;
			case 8:
				((BrushStroke) newShape).addPoint(lastX, lastY);
				if (activeState) {
					((BrushStroke) newShape).draw(drawCanvas);
				}
				break;
			case 10:
				((FillShape) newShape).update(lastX, lastY);
				if (activeState) {
					((FillShape) newShape).draw(drawCanvas);
				}
				break;
			case 11:
				((ImageShape) newShape).setEndPoint(lastX, lastY);
				if (activeState) {
					((ImageShape) newShape).draw(drawCanvas);
				}
				break;
			}

			// Commits only when a shape is still active; tool 4 cleared it above.
			if (activeShape != null) {
				if (activeState) {
					activeShape.committed = true;
					host.paintState.add(newShape);
					newShape = activeShape = null;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// getAction is not masked, so actions carrying pointer-index bits, such as a second finger
		// going down, match no case and are ignored.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startShape(x, y);
			// The whole view is redrawn while a selection moves, since the shape may leave the
			// dirty area, and also when no dirty area exists yet.
			if (host.selectionActive || dirtyRect == null)
				invalidate();
			else
				invalidate(dirtyRect);
			break;
		case MotionEvent.ACTION_MOVE:
			continueShape(x, y);
			if (host.selectionActive || dirtyRect == null)
				invalidate();
			else
				invalidate(dirtyRect);
			break;
		case MotionEvent.ACTION_UP:
			finishShape();
			invalidate();
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private String imagePath;

	public void setShape(int shapeType) {
		this.shapeType = shapeType;
	}

	public void setShape(int shapeType, String imagePath) {
		this.shapeType = shapeType;
		this.imagePath = imagePath;
	}

	public void setShape(int shapeType, int stampResId2, String imagePath) {
		this.shapeType = shapeType;
		stampResId = stampResId2;
		this.imagePath = imagePath;
	}

	public void setPaint(Paint paint) {
		// copy
		strokePaint = new Paint(paint);
		// With no outline paint, tools 0 and 9 draw their path only once.
		outlinePaint = null;
	}

	public void setPaint(Paint paint, Paint paint2) {
		// copy
		strokePaint = new Paint(paint);
		outlinePaint = new Paint(paint2);
	}

	public Paint getPaint() {
		return strokePaint;
	}

	public void setTextPaint(Paint paint) {
		// copy
		textPaint = new Paint(paint);
	}

	public void setTextPaintColor(int color) {
		textPaint = new Paint(textPaint);
		textPaint.setColor(color);
	}

	public void setColor(int newColor) {
		// When host.lastBrushId is 3 and the tool is 0, only the outline paint, if there is one,
		// takes the new colour; otherwise the stroke paint does. Paints are replaced by fresh
		// copies rather than changed in place, so Paint objects handed to earlier shapes keep
		// their colour. The text paint always follows.
		if (host.lastBrushId == 3 && shapeType == 0) {
			if (outlinePaint != null) {
				outlinePaint = new Paint(outlinePaint);
				outlinePaint.setColor(newColor);
			}
		} else {
			strokePaint = new Paint(strokePaint);
			strokePaint.setColor(newColor);
		}

		textPaint = new Paint(textPaint);
		textPaint.setColor(newColor);
	}

	private int brushSize = 10;

	/**
	 * A selectable shape still waiting to be committed is simply discarded. Otherwise the drawing
	 * layer is cleared and the base image redrawn before the stepped-back history is replayed, so
	 * the replayed shapes land on top of it.
	 */
	public void undo() {
		host.selectionActive = false;
		if (activeShape != null && activeShape.isSelectable() && !activeShape.committed)
			activeShape = null;
		else if (host.paintState.canUndo()) {
			redrawLayers(false);
			host.paintState.undo();
			host.paintState.draw(drawCanvas);
		}
		invalidate();
	}

	public void redo() {
		host.selectionActive = false;
		activeShape = null;
		if (host.paintState.canRedo()) {
			redrawLayers(false);
			host.paintState.redo();
			host.paintState.draw(drawCanvas);
		}
		invalidate();
	}

	public void clearAll() {
		host.selectionActive = false;
		activeShape = null;
		// Passing true releases the base image, so it does not come back on a later undo.
		redrawLayers(true);
		host.paintState.clear();
		invalidate();
	}

	/**
	 * Empties the drawing layer. With beforeImage true the base image is recycled and dropped;
	 * otherwise it is painted back and marked drawn, so onDraw does not paint it a second time.
	 */
	private void redrawLayers(boolean beforeImage) {
		if (drawingBitmap != null && !drawingBitmap.isRecycled()) {
			drawCanvas.drawPaint(clearPaint);
		}
		if (beforeWorkImage != null && beforeImage) {
			if (!beforeWorkImage.isRecycled())
				beforeWorkImage.recycle();
			beforeWorkImage = null;
		}
		if (beforeWorkImage != null && !beforeWorkImage.isRecycled()) {
			drawCanvas.drawBitmap(beforeWorkImage, 0, 0, bitmapPaint);
			beforeImageDrawn.set(true);
		}
	}

	private String text = "Hello";

	/**
	 * Turns the picked path into a TextShape drawn along the path or at its position. With
	 * cancelEnabled the text stays active and unrasterized for selection; otherwise it is drawn
	 * and committed at once. An exception, such as one from loading the font file, is logged and
	 * no text is added.
	 */
	public void addTextShape(PathShape2 pathShape, String textString, float textSize, boolean drawOnPath, File fontFile) {
		if (pathShape != null) {
			try {
				text = textString;
				textPaint.setTextSize(textSize);
				if (fontFile != null)
					textPaint.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				else
					textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

				pathShape.onPath = drawOnPath;
				newShape = new TextShape(pathShape.mPath, textPaint, pathShape.onPath, pathShape.position.x, pathShape.position.y, text);
				newShape.mBounds.set(pathShape.mBounds);
				dirtyRect = newShape.mBounds;
				boolean activeState = true;
				if (host.cancelEnabled) {
					activeShape = newShape;
					activeState = false;
				}
				if (pathShape.onPath) {
					if (activeState)
						drawCanvas.drawTextOnPath(text, pathShape.mPath, 0, 0, textPaint);
					Rect bound = new Rect();
					textPaint.getTextBounds(text, 0, text.length(), bound);

					// The dirty area grows by the measured text size plus 14px: for text 40 by
					// 20px, left moves out 34, top 34, right 54 and bottom 24.
					dirtyRect.left -= bound.width() / 2 + 14;
					dirtyRect.top -= bound.height() + 14;
					dirtyRect.right += bound.width() + 14;
					dirtyRect.bottom += bound.height() / 2 + 14;
				} else {
					if (activeState)
						drawCanvas.drawText(text, pathShape.position.x, pathShape.position.y, textPaint);
					Rect bound = new Rect();
					textPaint.getTextBounds(text, 0, text.length(), bound);

					dirtyRect.left -= bound.width() / 2 + 14;
					dirtyRect.top -= bound.height() + 14;
					dirtyRect.right += bound.width() + 14;
					dirtyRect.bottom += bound.height() / 2 + 14;
				}
				if (newShape != null) {
					if (activeState) {
						newShape.committed = true;
						host.paintState.add(newShape);
						newShape = activeShape = null;
					}
				}
				invalidate();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	public void clearCurrent() {
		newShape = activeShape = null;
		invalidate();
	}

	private Bitmap beforeWorkImage;
	private AtomicBoolean beforeImageDrawn = new AtomicBoolean(false);

	/**
	 * Decodes the base image only from an existing regular file, and logs an exception or an
	 * out-of-memory error. onDraw copies the image into the drawing layer on its next frame.
	 */
	public void setBeforeWorkImg(String beforeWorkImgPath_) {
		if (!TextUtils.isEmpty(beforeWorkImgPath_)) {
			File f = new File(beforeWorkImgPath_);
			if (f.exists() && f.isFile()) {
				try {
					beforeWorkImage = BitmapFactory.decodeFile(beforeWorkImgPath_);
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * paint contents
	 * 
	 * @param canvas
	 */
	public void drawContent(Canvas canvas, boolean backImageOn) {
		// A background bitmap is centred with offsets clamped at 0: a view 1080 wide and a bitmap
		// 1200 wide give (1080-1200)/2 = -60, clamped to 0, so the bitmap is pinned to the left
		// edge.
		try {
			if (backImageOn) {
				if (backgroundBitmap != null) {
					int l = (width - backgroundBitmap.getWidth()) / 2;
					if (l < 0) l = 0;
					int t = (height - backgroundBitmap.getHeight()) / 2;
					if (t < 0) t = 0;
					canvas.drawBitmap(backgroundBitmap, l, t, bitmapPaint);
				} else {
					canvas.drawColor(host.bgColor);
				}
			}

			// The history is replayed from its shapes rather than copied from the drawing layer,
			// and the active shape is drawn on top.
			host.paintState.draw(canvas);

			if (activeShape != null) {
				activeShape.draw(canvas);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Composes white, then backView's background, then the view's drawing cache into a bitmap of
	 * the view's size, and writes it as JPEG or PNG at quality 100. The view must be laid out
	 * first, since width and height come from onSizeChanged. It returns true only when compress
	 * finished without an exception; any failure, including running out of memory, is logged and
	 * gives false.
	 */
	public boolean saveImage(File dest, boolean isJpeg, BackView backView) {
		boolean result = false;
		try {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);

				canvas.drawColor(Color.WHITE);

				setDrawingCacheEnabled(true);
				buildDrawingCache();
				Paint bitmapPaint2 = new Paint();
				bitmapPaint2.setDither(true);
				bitmapPaint2.setFilterBitmap(true);
				bitmapPaint2.setAntiAlias(true);

				backView.drawBackground(canvas, bitmapPaint2);
				canvas.drawBitmap(getDrawingCache(), 0, 0, bitmapPaint2);
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(dest);
					if (isJpeg) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
					}
					result = true;
				} catch (Exception e) {
					ErrorLogger.log(e);
				} finally {
					if (fo != null)
						try {
							fo.close();
						} catch (Exception ex) {
						}
				}
				// Once the file is written, the temporary bitmap is recycled and the drawing cache
				// is turned off again.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				setDrawingCacheEnabled(false);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.log(e);
		}

		return result;
	}

}
