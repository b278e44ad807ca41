/*
 * Turns horizontal flings into page-by-page vertical scrolling of a list of text rows, lines each
 * page up on a text line, and covers each jump with a sliding snapshot of the list.
 * setSwipeEnabled installs or removes a touch listener that feeds a GestureDetector. A qualifying
 * fling stops any running list fling and, 100 ms later, scrolls by one padded list height,
 * adjusted so the line cut at the old edge becomes the new edge line. Before each scroll,
 * startSnapshotTask copies the list into the hosting ActText's snapshotView and slides that image
 * off sideways; for any other context the effect is skipped.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.LongText.ActText;

@Deprecated
public class SwipeEffectListView extends ListView {
	private final String TAG = SwipeEffectListView.class.getSimpleName();
	
	private TranslateAnimation slideAnimation;
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	
	/**
	 * Pixels of the line just above the new page that stay visible at the top edge after each
	 * jump.
	 */
	private final int scrollPadding = 5;
	
	private SnapshotTask snapshotTask;
	/**
	 * Bitmap kept between captures so that a capture of the same size can be drawn into it instead
	 * of allocating a new one.
	 */
	private Bitmap snapshot;
	
	public SwipeEffectListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SwipeEffectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeEffectListView(Context context) {
		super(context);
	}
	
	/**
	 * Builds the detector and listener only once, so later calls while swiping is enabled do
	 * nothing.
	 */
	private void setupTouch() {
		if (touchListener == null) {
			gestureDetector = new GestureDetector(new SwipeFlingListener());
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					// When the detector reports a handled fling, a copy of the event marked as
					// cancel goes to the list so it ends its own touch handling, and the event is
					// consumed. With a missing or empty adapter the list handles touches normally.
					if (getAdapter() != null && getAdapter().getCount() > 0 && gestureDetector.onTouchEvent(event)) {
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
						v.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
						
						handled = true;
					}
					return handled;
				}
			};
			setOnTouchListener(touchListener);
		}
	}
	
	class SwipeFlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float deltaY = e2.getY() - e1.getY();
				float deltaX = e2.getX() - e1.getX();
				
				if (Math.abs(deltaX) > Math.abs(deltaY)) {
					if (Math.abs(deltaX) > 100 && Math.abs(velocityX) > 100) {
						if (deltaX > 0) {
							// already at the top
							if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
								return false;
							}
							scrollPageUp();
						} else {
							// already at the bottom
							if (getLastVisiblePosition() == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() <= getHeight()) {
								return false;
							}
							scrollPageDown();
						}
					}
					return true;
				}
			} catch (Exception e) { 
				ErrorLogger.log(e);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * Halts momentum first so the page step starts from a still list, then measures the rows after
	 * 100 ms.
	 */
	private void scrollPageDown() {
		if (!stopFling(this)) {
			smoothScrollBy(0, 0);
		}
		postDelayed( new Runnable() {
			public void run() {
				if (!stopFling(SwipeEffectListView.this)) {
					smoothScrollBy(0, 0);
				}
				
				// Gap between the bottom of the last fully visible text line and the visible
				// bottom edge; it stays 0 when no row holds a TextView with id text.
				int lastViewBottom = 0;

				Rect rect = new Rect();
				Rect parentRect = new Rect();

				SwipeEffectListView.this.getLocalVisibleRect(parentRect);
				// Scans rows from the bottom and lines from the last one up; setting i to -1
				// together with the break leaves both loops at the first line that fits.
				for (int i = getChildCount() - 1; i >= 0; --i) {
					View view = SwipeEffectListView.this.getChildAt(i);
					View hodingView = view.findViewById(R.id.text);
					if (hodingView != null && hodingView instanceof TextView) {
						TextView tv = (TextView) hodingView;
						// find the last line that is fully visible
						for (int xVisibleChars = tv.getLineCount() - 1; xVisibleChars >= 0 ; --xVisibleChars) {
							tv.getLayout().getLineBounds(xVisibleChars, rect);
							// Converts the line bounds from the TextView's layout into the list's
							// coordinates.
							rect.offset(0, view.getTop() + tv.getTop());
							if (rect.bottom <= parentRect.bottom) {
								lastViewBottom = parentRect.bottom - rect.bottom;
								i = -1;
								break;
							}
						}
					}
				}
				
				// Captures the list before it moves; this copy slides off to the left.
				startSnapshotTask(true);
				// Scrolls so the first cut line starts scrollPadding px below the top; for
				// example, height 1000, no padding and a last full line ending at 980 give a gap
				// of 20 and a scroll of 1000 - 20 - 5 = 975, so that line now ends at 5.
				SwipeEffectListView.this.smoothScrollBy(getHeight() - (getPaddingTop() + getPaddingBottom()) - lastViewBottom - scrollPadding, 0);
			}
		}, 100);
	}

	/**
	 * Pages back one padded list height, then corrects once the list moves so the top edge does
	 * not cut through a line.
	 */
	private void scrollPageUp() {
		if (!stopFling(this)) {
			smoothScrollBy(0, 0);
		}
		postDelayed(new Runnable() {
			public void run() {
				if (!stopFling(SwipeEffectListView.this)) {
					smoothScrollBy(0, 0);
				}
				
				startSnapshotTask(false);
				
				int pageHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
				SwipeEffectListView.this.smoothScrollBy(-pageHeight, 0);
				
				ViewTreeObserver vto = SwipeEffectListView.this.getViewTreeObserver();
		        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						// Removes itself first so the correction runs only on the first scroll
						// change and its own smoothScrollBy does not trigger it again.
						vto.removeOnScrollChangedListener(this);
						
						ErrorLogger.debug(TAG, "onScrollChanged");

						View view = SwipeEffectListView.this.getChildAt(0);
						View hodingView = view.findViewById(R.id.text);
						int bottomLeave = 0;
						
						Rect rect = new Rect();
						Rect parentRect = new Rect();

						SwipeEffectListView.this.getLocalVisibleRect(parentRect);
						if (hodingView != null && hodingView instanceof TextView) {
							TextView tv = (TextView) hodingView;
							int xFirstVisibleChar = 0;
							int lastChar = tv.getLineCount();
							// find the line that is cut by the top edge
							for (; xFirstVisibleChar < lastChar; ++xFirstVisibleChar) {
								tv.getLayout().getLineBounds(xFirstVisibleChar, rect);
								rect.offset(0, view.getTop() + tv.getTop());
								// bottomLeave is how much of the cut line lies below the top edge;
								// for example, a line spanning -10 to 30 gives 30, and the scroll
								// of 25 leaves 5 px of it showing with the next line starting just
								// under it.
								if (rect.top < parentRect.top && rect.bottom >= parentRect.top) {
									bottomLeave = rect.bottom - parentRect.top;
									break;
								}
							}
						}
						
						if (bottomLeave > 0) {
							bottomLeave = bottomLeave - scrollPadding;
							SwipeEffectListView.this.smoothScrollBy(bottomLeave, 0);
						}
					}
				});
			}
		}, 100);
	}
	
	// stops a running fling through reflection; returns true if one was stopped
	private boolean stopFling(AbsListView listView) {
		boolean handled = true;
		try {
			// Reads AbsListView's private fling runnable and calls its endFling; any reflection
			// failure counts as no fling stopped, so callers fall back to a zero-distance smooth
			// scroll.
			Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
			f.setAccessible(true);
			Object flingRunnable = f.get(listView);
			if (flingRunnable != null) {
			    Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
			    m.setAccessible(true);
			    m.invoke(flingRunnable);
			} else {
				handled = false;
			}
		} catch (Exception e) {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * Disabling drops the listener and detector, so enabling again builds fresh ones.
	 */
	public void setSwipeEnabled(boolean enabled) {
		if (enabled) {
			setupTouch();
		} else {
			if (touchListener != null) {
				setOnTouchListener(null);
				touchListener = null;
			}
			gestureDetector = null;
		}
	}
	
	/*
	 * effect
	 */
	class SnapshotTask extends CommonTask<Void, Void, Void> {
        /**
         * True for page-down, whose snapshot slides left.
         */
        private boolean slideLeft = false;
        /**
         * Set once the slide has started or the task was cancelled; after that, capture and slide
         * are skipped.
         */
        private boolean finished = false;
        /**
         * Set by cancelSnapshot so that this task's slide end no longer hides the view, which a
         * newer task may be using.
         */
        private boolean dismissed = false;
        
        public SnapshotTask(boolean slideLeft) {
            this.slideLeft = slideLeft; 
        }
        
		/**
		 * Capture happens in the pre-execute hook and the slide in the post-execute hook; the
		 * background step does no work.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			captureSnapshot();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
        
		@Override
        protected void onPostExecute(Void result) {
			slideOut(result);
		}

        private void captureSnapshot() {
            ActText actText = (ActText) SwipeEffectListView.this.getContext();
            actText.snapshotView.setVisibility(View.VISIBLE);
            actText.snapshotView.setImageDrawable(null);
            actText.textListView.setDrawingCacheEnabled(true);
            // Shows an empty snapshotView and stops any slide still running from an earlier task
            // before capturing.
            resetSlide(actText.snapshotView);
            try {
                if (isDoneOrCancelled()) {
                    return;
                }
                
                Bitmap snapShot = actText.textListView.getDrawingCache();
                Bitmap recycledBitmap = null;
                // On KitKat and later, an earlier snapshot of the same size is redrawn in place
                // instead of allocated anew; setConfig and setPremultiplied need that API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && snapshot != null && !snapshot.isRecycled() && snapShot.getWidth() == snapshot.getWidth() && snapShot.getHeight() == snapshot.getHeight()) {
                    try {
                    	recycledBitmap = snapshot;
						Canvas canvas = new Canvas();
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						paint.setAntiAlias(true);
						canvas.setBitmap(snapshot);
						int left = 0;
						canvas.drawBitmap(snapShot, left, 0, paint);
						canvas.setBitmap(null);
						 
						// set the other properties of the bitmap to be the same as the one we cache
						recycledBitmap.setConfig(snapShot.getConfig());
						recycledBitmap.setPremultiplied(snapShot.isPremultiplied());
						recycledBitmap.setHasAlpha(snapShot.hasAlpha());
                    } catch (Exception e) {
                    	// A failed redraw falls back to a fresh copy.
                    	recycledBitmap = null;
                    	ErrorLogger.log(e);
                    }
                } 

                if (recycledBitmap == null) {
                	// A copy is needed because the drawing cache is turned off in the finally
                	// block.
                	recycledBitmap = Bitmap.createBitmap(snapShot);    
                }
                
                //The next time we create a bitmap, pass this one to it.
                snapshot = recycledBitmap;
                
                if (snapshot != null && !snapshot.isRecycled()) {
                    actText.snapshotView.setImageBitmap(snapshot);
                }
            } catch (NullPointerException ex) {
                ErrorLogger.log(ex);
            } catch (OutOfMemoryError ome) {
                ErrorLogger.log(ome);
            } finally {
                actText.textListView.setDrawingCacheEnabled(false);
            }
        }

        /**
         * Slides the snapshot one list width left or right over 100 ms with deceleration, then
         * hides and clears it unless dismissed; nothing happens if the task has already finished
         * or been cancelled.
         */
        protected void slideOut(Void result) {
            super.onPostExecute(result);
            final ActText actText = (ActText) SwipeEffectListView.this.getContext();
            if (!isDoneOrCancelled()) {
                try {
                	int toXDelta;
                	if (slideLeft) {
                		toXDelta = 0 - actText.textListView.getWidth();
                	} else {
                		toXDelta = 0 + actText.textListView.getWidth();
                	}
                    slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toXDelta,
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
                    slideAnimation.setInterpolator(new DecelerateInterpolator(0.515f));
                    slideAnimation.setDuration(100);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!dismissed) {
                                actText.snapshotView.setVisibility(View.GONE);
                                actText.snapshotView.setImageDrawable(null);
                            }
                        }
                    });
                    actText.snapshotView.startAnimation(slideAnimation);
                    
                } finally {
                    finished = true;
                }
            }
        }

        /**
         * slideAnimation is a field of the list shared by all tasks, so this also stops a slide
         * started by an earlier task.
         */
        private void resetSlide(ImageView snapshot) {
            snapshot.clearAnimation();
            snapshot.setAnimation(null);
            if (slideAnimation != null) {
                slideAnimation.cancel();
                slideAnimation.setAnimationListener(null);
            }
        }

        /**
         * Marks the task dismissed even when it has finished, so a slide still in flight leaves
         * the view alone at its end; only an unfinished task is cancelled and reset.
         */
        public void cancelSnapshot() {
            dismissed = true;
            if (!finished) {
                finished = true;
                cancel(false);
                resetSlide(((ActText) SwipeEffectListView.this.getContext()).snapshotView);
            }
        }
        
        private boolean isDoneOrCancelled() {
            return finished || isCancelled();
        }
	}
	
    /**
     * Runs one task at a time by dismissing the previous one before starting the new one; a
     * context that is not an ActText gets no effect.
     */
    private void startSnapshotTask(boolean slideLeft) {
        if (getContext() instanceof ActText) {
            if (snapshotTask != null) {
                snapshotTask.cancelSnapshot();
            }

            snapshotTask = new SnapshotTask(slideLeft);
            snapshotTask.startTask((Void) null);
        }
    }
}
