/*
 * Shows a page's image under a matrix and turns raw touches into drag, pinch zoom, double-tap zoom
 * and horizontal page turns. At angle 0 the image is drawn with suppMatrix alone, which
 * clampMatrix keeps filling or centered in the view; with a positive angle the drawn matrix is
 * baseMatrix, a centered fit of the BitmapRotator, followed by suppMatrix, bounded by zoomTo and
 * centerMatrix. onTouch rebuilds suppMatrix from savedMatrix on every move, then passes non-pinch
 * events to a GestureHandler whose listener sets the fling flags that its onTouchUp turns into
 * page changes on the hosting activity.
 */
package org.test.flashtest.viewer.zoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import com.gif.drawable.core.AnimatedGifDrawable;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.AniImageViewerActivity;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

public class ViewTouchImage extends ImageView implements View.OnTouchListener {

	private int position;
	/**
	 * One of NONE, DRAG or ZOOM; onTouch sets it from the masked action and toggleZoom puts it
	 * back to NONE.
	 */
	private int touchMode;
	/**
	 * The user's pan and zoom: the whole image matrix at angle 0, applied after baseMatrix
	 * otherwise.
	 */
	private Matrix suppMatrix;
	/**
	 * Snapshot taken at each finger down; every move restarts from it, so offsets count from the
	 * gesture start instead of piling up per event.
	 */
	private Matrix savedMatrix;
	/**
	 * Holds the last result of clampMatrix, which is restored when a scale above 10 appears.
	 */
	private Matrix fitMatrix;
	private PointF startPoint;
	private PointF midPoint;
	/**
	 * Finger spacing when the pinch began; the pinch scale is current spacing divided by this.
	 */
	private float oldDist;
	/**
	 * Cap used by zoomAround; only resetMatrix sets it, and only when angle is positive.
	 */
	protected float maxZoom;
	/**
	 * Cleared whenever the drawable or size changes, so the next onLayout refits once, after the
	 * view has real dimensions.
	 */
	private boolean layoutDone;
	/**
	 * Scale of suppMatrix right after resetMatrix; isZoomedIn and toggleZoom compare against it.
	 */
	private float baseScaleX;
	private float baseScaleY;
	/**
	 * flingLeft and flingRight gate nextImage and previousImage in onTouchUp. flingPending
	 * makes a zoomed-in image need a second fling at the edge.
	 */
	private boolean flingLeft;
	private boolean flingRight;
	private boolean flingPending;
	/**
	 * When set, onDraw paints aniBitmap over the drawable each frame.
	 */
	boolean aniGifMode;
	Bitmap aniBitmap;

	/**
	 * Returned by getFitZoom without a bitmap or size, and the floor initBaseMatrix uses for
	 * fitZoom.
	 */
	private float minZoom;
	private float fitZoom;
	/**
	 * A non-null rotator enables the rotated path; setAngle does nothing without one.
	 */
	private BitmapRotator rotateBitmap;
	protected Matrix baseMatrix;
	/**
	 * getImageViewMatrix returns this same instance, so its contents change on the next call.
	 */
	protected final Matrix drawMatrix;
	/**
	 * Scratch array reused by getMatrixValue.
	 */
	protected final float[] matrixValues;
	private GestureHandler gestureHandler;

	private int angle;
	/**
	 * True from onDoubleTap until the double tap's ACTION_UP; onTouch skips its clamping
	 * meanwhile.
	 */
	private boolean doubleTapping;
	/**
	 * When false, onTouch never changes the parent's intercept state and onTouchUp may page; when
	 * true, the parent may take horizontal swipes.
	 */
	private boolean allowParentIntercept;
	/**
	 * Set true on the first detach so the bitmap is cleared only once; onAttachedToWindow sets it
	 * back to false.
	 */
	public AtomicBoolean attached;
	public boolean animating;

	private Activity activity;

	public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		attached = new AtomicBoolean(false);

		this.touchMode = 0;
		this.suppMatrix = new Matrix();
		this.savedMatrix = new Matrix();
		this.fitMatrix = new Matrix();
		this.startPoint = new PointF();
		this.midPoint = new PointF();
		this.oldDist = 1.0F;
		this.layoutDone = false;
		this.baseScaleX = 1.0F;
		this.baseScaleY = 1.0F;
		this.flingLeft = false;
		this.flingRight = false;
		this.flingPending = false;
		this.aniGifMode = false;
		this.aniBitmap = null;
		this.minZoom = 2.0F;
		this.fitZoom = 2.0F;

		this.baseMatrix = new Matrix();
		this.drawMatrix = new Matrix();
		this.matrixValues = new float[9];
		this.angle = 0;
		this.doubleTapping = false;
		this.allowParentIntercept = false;
		this.touchMode = NONE;

		this.animating = false;

		// All touches go to onTouch, which returns true to keep the whole gesture.
		setOnTouchListener(this);

		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);

		gestureHandler = new GestureHandler(context, new ZoomGestureListener());

		// The context must be an Activity; the cast throws otherwise.
		activity = (Activity) context;
	}

	public ViewTouchImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewTouchImage(Context context) {
		this(context, null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Before the first layout getWidth and getHeight are 0, so the fit is computed here rather
		// than when the drawable is set.
		if (!layoutDone) {
			resetMatrix();

			layoutDone = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A new size invalidates the fit, so it is redone right away with the new dimensions.
		layoutDone = false;

		resetMatrix();

		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap, int rotation) {
		angle = rotation;

		// The previous rotator is recycled before being replaced.
		if (rotateBitmap != null) {
			rotateBitmap.recycle();
		}

		rotateBitmap = new BitmapRotator(bitmap, rotation);

		setImageBitmap(bitmap);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A GIF drawable being replaced is released first.
		if (getDrawable() != null && getDrawable() instanceof AnimatedGifDrawable) {
			((AnimatedGifDrawable) getDrawable()).release();
		}

		super.setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (getDrawable() != null && getDrawable() instanceof AnimatedGifDrawable) {
			((AnimatedGifDrawable) getDrawable()).release();
		}

		super.setImageDrawable(drawable);

		// Makes the next onLayout refit for the new drawable.
		layoutDone = false;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);

		layoutDone = false;

		resetMatrix();
	}

	/**
	 * Only takes effect when a rotator exists; the matrix is refit for the new angle.
	 */
	public void setAngle(int degrees) {
		if (rotateBitmap != null) {
			angle = degrees;
			rotateBitmap.setRotation(degrees);
			resetMatrix();
		}
	}

	public int getAngle() {
		return angle;
	}

	/**
	 * Rotated: suppMatrix becomes identity plus centering, so the base scale is 1 and maxZoom is
	 * at least fitZoom. Unrotated: clampMatrix with resized true fits the drawable into the view.
	 * Either way the fling state starts over.
	 */
	public void resetMatrix() {
		suppMatrix.reset();

		if (angle > 0) {
			maxZoom = getFitZoom();

			if (rotateBitmap != null) {
				baseMatrix.reset();
				initBaseMatrix(rotateBitmap, baseMatrix);

				maxZoom = Math.max(maxZoom, fitZoom);
			}

			centerMatrix(suppMatrix, true, true);

			setImageMatrix(getImageViewMatrix());
		} else {
			// Example: drawable 2000x1000 in a 1000x800 view gives scale 0.5, size 1000x500, and a
			// vertical offset of 400 - 250 = 150.
			clampMatrix(suppMatrix, this, true);

			setImageMatrix(suppMatrix);
		}

		// Entries 0 and 4 are the x and y scales recorded as the base for later zoom checks.
		float[] valueArray = new float[9];
		suppMatrix.getValues(valueArray);

		baseScaleX = valueArray[0];
		baseScaleY = valueArray[4];
		flingLeft = false;
		flingRight = false;
		flingPending = false;
	}

	/**
	 * Shrinks the drawable to fit only if it overflows the view; a smaller drawable keeps its
	 * scale and is just centered.
	 */
	public void setImageFit() {
		float[] valueArray = new float[9];
		suppMatrix.getValues(valueArray);

		int viewWidth = getWidth();
		int viewHeight = getHeight();
		Drawable drawable = getDrawable();

		if (drawable != null) {
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();

			// Translation starts at 0 so each axis is either left at the edge or centered below.
			valueArray[2] = 0.0F;
			valueArray[5] = 0.0F;

			// Taller drawables are scaled by height, others by width; a second pass rescales by
			// the other axis if that side still overflows. Example: 1000x2000 in 800x1200 gives
			// 0.6, size 600x1200, x offset 400 - 300 = 100.
			if (drawableWidth > viewWidth || drawableHeight > viewHeight) {
				boolean bLandscape;

				if (drawableWidth >= drawableHeight) {
					bLandscape = false;
				} else {
					bLandscape = true;
				}

				if (bLandscape == false) {
					valueArray[0] = valueArray[4] = (float) viewWidth
							/ drawableWidth;
				}

				if (bLandscape == true) {
					valueArray[0] = valueArray[4] = (float) viewHeight
							/ drawableHeight;
				}

				int width = (int) (drawableWidth * valueArray[0]);
				int height = (int) (drawableHeight * valueArray[4]);

				if (width > viewWidth) {
					valueArray[0] = valueArray[4] = (float) viewWidth
							/ drawableWidth;
				}

				if (height > viewHeight) {
					valueArray[0] = valueArray[4] = (float) viewHeight
							/ drawableHeight;
				}
			}

			int width = (int) (drawableWidth * valueArray[0]);
			int height = (int) (drawableHeight * valueArray[4]);

			if (width < viewWidth) {
				valueArray[2] = viewWidth / 2.0F - width / 2.0F;
			}

			if (height < viewHeight) {
				valueArray[5] = viewHeight / 2.0F - height / 2.0F;
			}

			suppMatrix.setValues(valueArray);
			setImageMatrix(suppMatrix);
		}
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	public boolean onTouch(View view, MotionEvent motionEvent) {
		ImageView imageView = (ImageView) view;
		try {
			Drawable drawable = getDrawable();
			ViewParent vParent = view.getParent();
			// A null parent disables every intercept request below.
			if (!allowParentIntercept)
				vParent = null;

			// Masking strips the pointer index, so second-finger events match their cases.
			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_UP:
			// A lifted second finger also ends the pinch; the finger left down then does nothing
			// until a new ACTION_DOWN, since touchMode is NONE.
			case MotionEvent.ACTION_UP: {
				this.touchMode = NONE;
				// The fast viewer is told the current scale and page on each release.
				if (activity instanceof AniImageViewerFastActivity) {
					AniImageViewerFastActivity viewerWindow = (AniImageViewerFastActivity) activity;
					viewerWindow.showZoomLevel(getScale(), position);
				}
			}
				break;
			case MotionEvent.ACTION_POINTER_DOWN: {
				oldDist = spacing(motionEvent);

				// Spacing of 10 px or less is ignored, since nearly touching fingers would give
				// extreme scale ratios.
				if (oldDist > 10.0F) {
					savedMatrix.set(suppMatrix);
					midPoint(midPoint, motionEvent);
					touchMode = ZOOM;
				}
			}
				break;
			case MotionEvent.ACTION_DOWN: {
				// The drag offset is measured from this point against this snapshot.
				savedMatrix.set(suppMatrix);
				startPoint.set(motionEvent.getX(), motionEvent.getY());
				touchMode = DRAG;
				if (getDrawable() != null) {
					if (vParent != null)
						vParent.requestDisallowInterceptTouchEvent(true);
				}
			}
				break;
			case MotionEvent.ACTION_MOVE: {
				if (touchMode == DRAG) {
					// Each move restarts from the snapshot so offsets do not pile up.
					suppMatrix.set(savedMatrix);
					if (vParent != null && drawable != null) {
						// The image's on-screen bounds decide whether the parent may take the
						// swipe.
						RectF displayRect = new RectF();
						if (angle > 0) {
							displayRect.set(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							getImageViewMatrix().mapRect(displayRect);
						} else {
							displayRect.set(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							suppMatrix.mapRect(displayRect);
						}
						int displayHeight = (int) displayRect.height();
						int displayWidth = (int) displayRect.width();
						int viewWidth = getWidth() - getPaddingLeft()
								- getPaddingRight();

						// 2 means the image is no wider than the view, 0 its left edge is at or
						// inside the view, 1 its right edge is, -1 neither.
						int edge = 0;
						if (displayWidth <= viewWidth) {
							edge = 2;
						} else if (displayRect.left >= 0) {
							edge = 0;
						} else if ((int) displayRect.right <= viewWidth){
							edge = 1;
						} else {
							edge = -1;
						}
						int dx = (int) (motionEvent.getX() - startPoint.x);
						int dy = (int) (motionEvent.getY() - startPoint.y);

						// The parent may intercept when the image fits, or at the left edge
						// dragging right at least 10 px, or at the right edge dragging left at
						// least 10 px. Example: left 0 and dx 25 releases the gesture.
						if (edge == 2
								|| (edge == 0 && dx >= 10)
								|| (edge == 1 && dx <= -10)) {
							vParent.requestDisallowInterceptTouchEvent(false);
						} else {
							vParent.requestDisallowInterceptTouchEvent(true);
						}
					}

					// The image moves 1.5 times the finger: a 40 px drag pans 60 px.
					float tx = 1.5F * (motionEvent.getX() - startPoint.x);
					float ty = 1.5F * (motionEvent.getY() - startPoint.y);

					suppMatrix.postTranslate(tx, ty);
				} else if (touchMode == ZOOM) {
					float dist = spacing(motionEvent);

					if (dist > 10.0F) {
						suppMatrix.set(savedMatrix);

						// Example: fingers 200 px apart at start and 300 px now scale the snapshot
						// by 1.5 around the midpoint.
						float scale = dist / oldDist;

						suppMatrix.postScale(scale, scale, midPoint.x,
								midPoint.y);
					}
					if (vParent != null && drawable != null) {
						vParent.requestDisallowInterceptTouchEvent(true);
					}
				} else {
					if (vParent != null && drawable != null) {
						vParent.requestDisallowInterceptTouchEvent(true);
					}
				}
			}
				break;

			}
			// After every event the rotated path keeps the scale between 1 and maxZoom and
			// recenters; the unrotated path runs clampMatrix. Both wait while a double tap is in
			// progress.
			if (angle > 0) {
				if (!doubleTapping) {
					float currentZoom = this.getScale();

					if (currentZoom < 1.0F) {
						zoomTo(1.0F);
					} else if (currentZoom > maxZoom) {
						zoomTo(maxZoom);
					}

					centerMatrix(suppMatrix, true, true);
					setImageMatrix(getImageViewMatrix());
				}
			} else {
				if (!doubleTapping) {
					clampMatrix(suppMatrix, imageView, false);
					setImageMatrix(suppMatrix);
				}
			}

			// Events during a pinch are kept from the detector, so pinching never counts as a
			// fling or tap; the POINTER_UP that ends it still passes because touchMode was already
			// reset.
			if (touchMode != ZOOM) {
				gestureHandler.handleTouchEvent(motionEvent);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return true;
	}

	/**
	 * Distance between the first two pointers; only reached while two are down.
	 */
	private float spacing(MotionEvent motionEvent) {
		float x = motionEvent.getX(0) - motionEvent.getX(1);
		float y = motionEvent.getY(0) - motionEvent.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent motionEvent) {
		float x = motionEvent.getX(0) + motionEvent.getX(1);
		float y = motionEvent.getY(0) + motionEvent.getY(1);

		point.set(x / 2, y / 2);
	}

	/**
	 * Turns detector callbacks into zoom toggles, tap forwarding and page-turn decisions.
	 */
	class ZoomGestureListener extends GestureHandler.GestureCallback {

		/**
		 * swipeThreshold is the minimum horizontal travel for a page turn, flingVelocity the
		 * minimum horizontal speed in px/s, maxYOffset the largest vertical drift allowed.
		 */
		final int swipeThreshold = 130;
		final int flingVelocity = 200;
		final int maxYOffset = 250;
		private float lastVelocity = 0.0F;
		/**
		 * Travel of the last fling that passed the drift and speed checks; onTouchUp reads dx.
		 */
		private int dx = 0;
		private int dy = 0;

		ZoomGestureListener() {
		}

		/**
		 * doubleTapping keeps onTouch from clamping the toggled zoom until the tap's ACTION_UP.
		 */
		public boolean onDoubleTap(MotionEvent event) {
			toggleZoom();

			doubleTapping = true;

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			boolean consumed = super.onDoubleTapEvent(event);

			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				doubleTapping = false;
				break;
			}

			return consumed;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// Each new touch clears the direction flags so an earlier fling cannot page on a plain
			// tap.
			flingRight = false;
			flingLeft = false;

			return super.onDown(event);
		}

		/**
		 * GestureHandler runs the detector before onTouchUp, so this sets the flags that onTouchUp
		 * reads for the same release. Always returns false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			flingRight = false;
			flingLeft = false;

			// Rejects flings drifting more than 250 px vertically, slower than 200 px/s, or more
			// vertical than horizontal.
			if (Math.abs(e1.getY() - e2.getY()) > maxYOffset)
				return false;
			if (Math.abs(velocityX) < flingVelocity)
				return false;

			dx = Math.abs((int) e2.getX() - (int) e1.getX());
			dy = Math.abs((int) e2.getY() - (int) e1.getY());

			if (dx < dy)
				return false;

			lastVelocity = velocityX;
			// Zoomed in, a fling counts only once the image edge in that direction is reached.
			if (isZoomedIn()) {
				int vwidth = getWidth();
				Drawable drawable = getDrawable();

				if (drawable != null) {
					float[] values = new float[9];
					suppMatrix.getValues(values);
					int imgwidth = (int) (drawable.getIntrinsicWidth() * values[0]);

					if (angle > 0) {
						RectF displayRect = getBitmapRect();
						if (velocityX < 0.0F && !flingLeft) {
							if (vwidth >= displayRect.right) {
								if (flingPending) {
									flingLeft = true;
								} else {
									flingPending = true;
								}
							}
						} else if (velocityX > 0.0F && !flingRight) {
							if (displayRect.left <= 0) {
								if (flingPending) {
									flingRight = true;
								} else {
									flingPending = true;
								}
							}
						}
					} else {
						if (velocityX < 0.0F && !flingLeft) {
							// Right edge reached when translation is at most view width minus
							// image width: view 1000 and image 2000 needs x at or below -1000.
							if (values[2] <= vwidth - imgwidth) {
								if (flingPending) {
									flingLeft = true;
								} else {
									flingPending = true;
								}
							}
						} else if (velocityX > 0.0F && !flingRight) {
							// The left edge counts only when the translation is exactly 0, as
							// clampMatrix leaves it.
							if (values[2] == 0.0F) {
								if (flingPending) {
									flingRight = true;
								} else {
									flingPending = true;
								}
							}
						}
					}
				}
			} else {
				// not zoomed in: a fling may move in either direction
				flingLeft = true;
				flingRight = true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			super.onLongPress(event);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		/**
		 * Single taps go to whichever viewer activity hosts the view.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (activity instanceof AniImageViewerActivity) {
				((AniImageViewerActivity) activity).handleTap(event);
			} else if (activity instanceof AniImageViewerFastActivity) {
				((AniImageViewerFastActivity) activity).handleTap(event);
			}
			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		/**
		 * Pages only with intercept off, more than 130 px of horizontal travel, and a flag
		 * matching the velocity sign: leftward goes to nextImage, rightward to previousImage.
		 */
		@Override
		public void onTouchUp(MotionEvent event) {
			if (!allowParentIntercept) {
				if (dx > swipeThreshold) {
					if (lastVelocity < 0.0D && flingLeft) {
						if (activity instanceof AniImageViewerActivity) {
							AniImageViewerActivity viewerActivity = (AniImageViewerActivity) activity;
							viewerActivity.nextImage();
						}
					} else if (lastVelocity > 0.0D && flingRight) {
						if (activity instanceof AniImageViewerActivity) {
							AniImageViewerActivity viewerActivity = (AniImageViewerActivity) activity;
							viewerActivity.previousImage();
						}
					}
				}
			}

		}
	}

	/**
	 * Keeps the image covering the view: translation between view size minus image size and 0.
	 * Scales above 10 revert to fitMatrix; an image smaller than the view on both axes is refit; a
	 * drawable that fits at its natural size keeps a scale of at least 1.
	 */
	private void clampMatrix(Matrix matrix, ImageView imgView, boolean resized) {
		float[] valueArray = new float[9];
		matrix.getValues(valueArray);

		float[] fit = new float[9];
		fitMatrix.getValues(fit);

		int viewWidth = imgView.getWidth();
		int viewHeight = imgView.getHeight();
		Drawable drawable = imgView.getDrawable();

		if (drawable != null) {
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			int width = (int) (drawableWidth * valueArray[0]);
			int height = (int) (drawableHeight * valueArray[4]);

			// Example: view 1000, image 2000 wide, x -1500 is raised to -1000; x 30 is then
			// lowered to 0.
			if (valueArray[2] < viewWidth - width) {
				valueArray[2] = viewWidth - width;
			}

			if (valueArray[5] < viewHeight - height) {
				valueArray[5] = viewHeight - height;
			}

			if (valueArray[2] > 0.0F) {
				valueArray[2] = 0.0F;
			}

			if (valueArray[5] > 0.0F) {
				valueArray[5] = 0.0F;
			}

			// The rollback is to the previous clamp result, translation included.
			if (valueArray[0] > 10.0F || valueArray[4] > 10.0F) {
				valueArray[0] = fit[0];
				valueArray[4] = fit[4];
				valueArray[2] = fit[2];
				valueArray[5] = fit[5];
			}

			// width and height were computed before the rollback above.
			if (resized == false) {
				if (drawableWidth <= viewWidth && drawableHeight <= viewHeight) {
					if (width < viewWidth && height < viewHeight) {
						resized = true;
					} else {
						if (valueArray[0] < 1.0F) {
							valueArray[0] = 1.0F;
						}

						if (valueArray[4] < 1.0F) {
							valueArray[4] = 1.0F;
						}
					}
				} else {
					if (width < viewWidth && height < viewHeight) {
						resized = true;
					}
				}
			}

			// Same fit as setImageFit: taller drawables scale by height, others by width, then
			// shrink further if still overflowing.
			if (resized == true) {
				boolean bLandscape;

				if (drawableWidth >= drawableHeight) {
					bLandscape = false;
				} else {
					bLandscape = true;
				}

				if (bLandscape == false) {
					valueArray[0] = valueArray[4] = (float) viewWidth
							/ drawableWidth;
				}

				if (bLandscape == true) {
					valueArray[0] = valueArray[4] = (float) viewHeight
							/ drawableHeight;
				}

				width = (int) (drawableWidth * valueArray[0]);
				height = (int) (drawableHeight * valueArray[4]);

				if (width > viewWidth) {
					valueArray[0] = valueArray[4] = (float) viewWidth
							/ drawableWidth;
				}

				if (height > viewHeight) {
					valueArray[0] = valueArray[4] = (float) viewHeight
							/ drawableHeight;
				}
			}

			// Any axis still smaller than the view is centered, overriding the edge clamp.
			width = (int) (drawableWidth * valueArray[0]);
			height = (int) (drawableHeight * valueArray[4]);

			if (width < viewWidth) {
				valueArray[2] = viewWidth / 2.0F - width / 2.0F;
			}

			if (height < viewHeight) {
				valueArray[5] = viewHeight / 2.0F - height / 2.0F;
			}

			matrix.setValues(valueArray);
			// Every clamped result is saved, not only fits.
			fitMatrix.set(matrix);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Drawable drawable = getDrawable();

		// Drawing a recycled bitmap throws, so drawing is skipped.
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && bitmap.isRecycled()) {
				return;
			}
		}

		super.onDraw(canvas);

		// The GIF frame is drawn over the drawable with the same matrix as the image.
		if (aniGifMode == true && aniBitmap != null
				&& aniBitmap.isRecycled() == false) {
			if (angle > 0) {
				canvas.drawBitmap(aniBitmap, getImageViewMatrix(), null);
			} else {
				canvas.drawBitmap(aniBitmap, suppMatrix, null);
			}
		}
	}

	/**
	 * Clearing the bitmap also releases any GIF drawable through setImageBitmap.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (!attached.get()) {
			attached.set(true);
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached.set(false);
	}

	/**
	 * invalidateSelf asks the GIF drawable to redraw.
	 */
	public void startGifAnimation() {
		animating = true;
		if (getDrawable() != null && getDrawable() instanceof AnimatedGifDrawable)
			((AnimatedGifDrawable) getDrawable()).invalidateSelf();
	}

	/**
	 * Only the flag changes here.
	 */
	public void stopGifAnimation() {
		animating = false;
	}

	/**
	 * Called when this view's page becomes the one shown: a GIF drawable in it plays.
	 */
	public void onSelected() {
		startGifAnimation();
	}

	/**
	 * Called when this view's page is left: a GIF stops and the zoom goes back to the fit.
	 */
	public void onUnselected() {
		stopGifAnimation();
		resetMatrix();
		invalidate();
	}

	/**
	 * Rotated: above scale 1 goes back to 1, otherwise 2, capped at maxZoom, about the view
	 * center. Unrotated: past the base it returns to base and refits, otherwise it doubles the
	 * base, e.g. 0.5 to 1.0.
	 */
	private void toggleZoom() {
		boolean resetToFit = false;

		if (angle > 0) {
			if (getScale() > 1.0F) {
				zoomTo(1.0F);
				centerMatrix(suppMatrix, true, true);
				setImageMatrix(getImageViewMatrix());
			} else {
				zoomTo(2.0F);
				centerMatrix(suppMatrix, true, true);
				setImageMatrix(getImageViewMatrix());
			}

			savedMatrix.set(suppMatrix);
			touchMode = NONE;
		} else {
			float[] valueArray = new float[9];
			suppMatrix.getValues(valueArray);

			if (valueArray[0] > baseScaleX || valueArray[4] > baseScaleY) {
				suppMatrix.setScale(baseScaleX, baseScaleY);

				resetToFit = true;
			} else {
				// setScale zeroes the translation, so the doubled image starts from the top-left
				// before clampMatrix recenters axes narrower than the view.
				suppMatrix.setScale(baseScaleX * 2.0F, baseScaleY * 2.0F);
			}

			// The next drag starts from the toggled zoom.
			savedMatrix.set(suppMatrix);
			clampMatrix(suppMatrix, this, false);
			setImageMatrix(suppMatrix);

			touchMode = NONE;

			if (resetToFit) {
				setImageFit();
			}
		}
	}

	/**
	 * Compared with the base scale from the last resetMatrix.
	 */
	private boolean isZoomedIn() {
		float[] valueArray = new float[9];
		suppMatrix.getValues(valueArray);

		if (valueArray[0] > baseScaleX || valueArray[4] > baseScaleY) {
			return true;
		}

		return false;
	}

	public BitmapRotator getRotateBitmap() {
		return rotateBitmap;
	}

	public void setAllowParentTouchIntercept(boolean enable) {
		allowParentIntercept = enable;
	}

	/**
	 * Like the two-argument setImageBitmap but leaves the drawable alone and refits immediately.
	 */
	public void setGifInitBitmap(Bitmap bitmap, int angle) {
		this.angle = angle;

		if (rotateBitmap != null) {
			rotateBitmap.recycle();
		}

		rotateBitmap = new BitmapRotator(bitmap, angle);

		resetMatrix();
		invalidate();
	}

	/**
	 * Switching mode drops any frame held.
	 */
	public void setAniGifMode(boolean aniGifMode) {
		aniBitmap = null;
		this.aniGifMode = aniGifMode;
	}

	/**
	 * postInvalidate lets frames arrive from a non-UI thread; frames outside GIF mode are ignored.
	 */
	public void setAniBitmap(Bitmap bitmap) {
		if (aniGifMode == true) {
			aniBitmap = bitmap;

			postInvalidate();
		}
	}

	/**
	 * Rotator matrix, then uniform scale, then centering. fitZoom becomes the larger of the two
	 * scales if either exceeds minZoom, else minZoom. Example: view 1000x2000, 500x500 crop:
	 * scales 2 and 4, fitZoom 4, scale 2, offset (0, 500).
	 */
	protected void initBaseMatrix(BitmapRotator rec, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		// Width is read from getDisplayHeight and height from getDisplayWidth.
		float cropWidth = rec.getDisplayHeight();
		float cropHeight = rec.getDisplayWidth();

		// A zero dimension leaves the matrix untouched.
		if (cropWidth == 0 || cropHeight == 0) {
			return;
		}

		matrix.reset();

		float widthScale = viewWidth / cropWidth;
		float heightScale = viewHeight / cropHeight;

		if (widthScale > minZoom || heightScale > minZoom) {
			fitZoom = Math.max(widthScale, heightScale);
		} else {
			fitZoom = minZoom;
		}

		float scale = Math.min(Math.min(widthScale, fitZoom),
				Math.min(heightScale, fitZoom));

		matrix.postConcat(rec.getMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - cropWidth * scale) / 2.0F,
				(viewHeight - cropHeight * scale) / 2.0F);
	}

	/**
	 * Base first, then suppMatrix, so user pan and zoom act in view pixels.
	 */
	protected Matrix getImageViewMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	/**
	 * Bitmap bounds mapped into view coordinates; null without a bitmap.
	 */
	protected RectF getBitmapRect() {
		if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
			return null;
		}

		Matrix matrix = getImageViewMatrix();
		RectF rect = new RectF(0, 0, rotateBitmap.getBitmap().getWidth(),
				rotateBitmap.getBitmap().getHeight());

		matrix.mapRect(rect);

		return rect;
	}

	/**
	 * Returns the needed translation in left and top; right and bottom are always 0. Each axis is
	 * centered when smaller than the view, else its gap at the start or end is closed. Example:
	 * width 800 in 1000 at left 50 gives deltaX 50.
	 */
	protected RectF getContentRect(boolean horizontal, boolean vertical) {
		if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
			return new RectF(0, 0, 0, 0);
		}

		RectF displayRect = getBitmapRect();

		float deltaX = 0;
		float deltaY = 0;

		float height = displayRect.height();
		float width = displayRect.width();

		if (vertical) {
			int bottomLimit = getHeight();

			if (height < bottomLimit) {
				deltaY = (bottomLimit - height) / 2 - displayRect.top;
			} else if (displayRect.top > 0) {
				deltaY = -displayRect.top;
			} else if (displayRect.bottom < bottomLimit) {
				deltaY = getHeight() - displayRect.bottom;
			}
		}

		if (horizontal) {
			int rightLimit = getWidth();

			if (width < rightLimit) {
				deltaX = (rightLimit - width) / 2 - displayRect.left;
			} else if (displayRect.left > 0) {
				deltaX = -displayRect.left;
			} else if (displayRect.right < rightLimit) {
				deltaX = rightLimit - displayRect.right;
			}
		}

		return new RectF(deltaX, deltaY, 0, 0);
	}

	/**
	 * Applies the correction as a post-translation, so it is in view pixels.
	 */
	protected void centerMatrix(Matrix matrix, boolean horizontal,
			boolean vertical) {
		if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
			return;
		}

		RectF rect = getContentRect(horizontal, vertical);

		if (rect.left != 0 || rect.top != 0) {
			matrix.postTranslate(rect.left, rect.top);
		}

	}

	protected float getMatrixValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);

		return matrixValues[whichValue];
	}

	protected float getMatrixScale(Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	/**
	 * X scale of suppMatrix alone, so in rotated mode 1 means the base fit.
	 */
	public float getScale() {
		return getMatrixScale(suppMatrix);
	}

	protected void zoomTo(float scale) {
		float cx = getWidth() / 2.0F;
		float cy = getHeight() / 2.0F;

		zoomAround(scale, cx, cy);
	}

	/**
	 * Only an upper cap applies. Example: scale 1.5 to target 2 posts a factor of about 1.333
	 * around the given point.
	 */
	protected void zoomAround(float scale, float centerX, float centerY) {
		float oldScale = getScale();

		if (scale > maxZoom) {
			scale = maxZoom;
		}

		float mult = scale / oldScale;

		suppMatrix.postScale(mult, mult, centerX, centerY);
	}

	/**
	 * Four times the larger ratio of rotated bitmap size to view size. Example: ratios 3000/1000
	 * and 2000/2000 give 12; resetMatrix uses it for maxZoom.
	 */
	protected float getFitZoom() {

		if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
			return minZoom;
		}

		int viewWidth = getWidth();
		int viewHeight = getHeight();

		if (viewWidth == 0 || viewHeight == 0) {
			return minZoom;
		}

		float scaleX = (float) rotateBitmap.getDisplayHeight() / viewWidth;
		float scaleY = (float) rotateBitmap.getDisplayWidth() / viewHeight;

		return Math.max(scaleX, scaleY) * 4;
	}
}
