/*
 * Shows a round menu button that displays an icon for a while, fades it out and then stays as a
 * transparent touch target, and can slide up or down by animating its RelativeLayout top margin.
 * scheduleIcon runs from the constructor and from each animateTopMargin call, and it restarts a
 * timeline of posted steps: the text icon at once, a plain icon fading out over 2 s from 2 s, and
 * a hide step at 6 s. A touch-down draws a thin ring for 1.2 s, which a Timer thread clears. The
 * detached flag keeps late callbacks from changing layout or images after the view leaves its
 * window.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class CustomHiddenMenuImageView extends ImageView {
	private Runnable hideRunnable;
	private Runnable showRunnable;
	
	private Animation slideAnimation;
	private Animation fadeAnimation;
	
	/**
	 * Set on detach and never reset, so the posted runnables and animation listeners stop touching
	 * the view for good.
	 */
	private AtomicBoolean detached = new AtomicBoolean(false);
	private boolean darkMode = false;
	
	private int topMarginTarget = 0;
	
	private Paint strokePaint;
	private Paint bitmapPaint;
	
	private Timer ringTimer;
	
	/**
	 * Last resource passed to setImageResource, so setDarkColor can tell whether the transparent
	 * image is showing.
	 */
	private int imageResId = 0;
	
	private boolean showRing;
	
	public CustomHiddenMenuImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomHiddenMenuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomHiddenMenuImageView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		setWillNotDraw(false);
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		// Translucent white ring stroke; setDarkColor swaps it for translucent gray.
		strokePaint.setColor(0x40FFFFFF);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 1f));
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		
		
		// At 6 s this moves the view to topMarginTarget and shows the transparent image. It runs
		// only if the fade below has not ended first, because that end removes it.
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				if (!detached.get()) {
					try {
						if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
							params.topMargin = topMarginTarget;
							setLayoutParams(params);
						}

						setImageResource(R.drawable.circle_menu_transparent);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		};
		
		// At 2 s this swaps in the plain icon and fades it out over 2 s. When the fade ends, the
		// transparent image replaces it and the pending hide step is dropped, so the margin is
		// left as it is.
		showRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					setImageResource(R.drawable.circle_menu_icon);
					fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) { }
						@Override public void onAnimationRepeat(Animation animation) { }
						
						@Override
						public void onAnimationEnd(Animation animation) {
							try {
								if (!detached.get()) {
									setImageResource(R.drawable.circle_menu_transparent);
									removeCallbacks(hideRunnable);
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					});
					fadeAnimation.setDuration(2000);
					startAnimation(fadeAnimation);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		};
		
		scheduleIcon();
	}
	
	/**
	 * Swaps the text icon and ring color only while the transparent image is not up; the mode is
	 * stored either way, so the next scheduleIcon uses it.
	 */
	public void setDarkColor(boolean dark) {
		darkMode = dark;
		if (imageResId != R.drawable.circle_menu_transparent) {
			if (darkMode) {
				setImageResource(R.drawable.circle_menu_text_icon_dark);
				strokePaint.setColor(0x40808080);
			} else {
				setImageResource(R.drawable.circle_menu_text_icon);
				strokePaint.setColor(0x40FFFFFF);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached.set(true);
		cancelRingTimer();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.imageResId = resId;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w > 0 && h > 0) {
			if (showRing) {
				int availableWidth = (w - (getPaddingLeft() + getPaddingRight()));
				int availableHeight = (h - (getPaddingTop() + getPaddingBottom()));

				// The ring is centred in the padded area with a radius of half the padded height
				// minus twice the stroke width; for example, 48 px tall, no padding and a 3 px
				// stroke give 24 - 6 = 18.
				int radiusWidth = (int) (availableHeight / 2 - strokePaint.getStrokeWidth() * 2);
				int targetWidth = availableWidth/2;
				int targetHeight = availableHeight/2;
				
				canvas.drawCircle(targetWidth + getPaddingLeft(), targetHeight + getPaddingTop(), radiusWidth, strokePaint);
				
			}
		}
	}
	
	/**
	 * Removes both pending steps before reposting them, so repeated calls restart the timeline
	 * instead of stacking it; the hide step is posted first but with the longer delay.
	 */
	private void scheduleIcon() {
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 6000);
		if (darkMode) {
			setImageResource(R.drawable.circle_menu_text_icon_dark);
		} else {
			setImageResource(R.drawable.circle_menu_text_icon);
		}
		postDelayed(showRunnable, 2000);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				showRing = true;
				invalidate();
				startRingTimer();
				break;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Cancels any running slide and fade and drops their listeners, so their end callbacks cannot
	 * overwrite the new margin. If the view sits in a RelativeLayout, it then slides from the
	 * current top margin to targetMargin over 1 s.
	 */
	public void animateTopMargin(final int targetMargin) {
		clearAnimation();
		setAnimation(null);
		try {
			if (slideAnimation != null) {
				slideAnimation.cancel();
				slideAnimation.setAnimationListener(null);
			}
			
			if (fadeAnimation != null) {
				fadeAnimation.cancel();
				fadeAnimation.setAnimationListener(null);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			this.topMarginTarget = targetMargin;
			scheduleIcon();
			try {
				final int startMargin = ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin;
				final int delta = targetMargin - startMargin;
				slideAnimation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						try {
							if (!detached.get()) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
								// Moves linearly with interpolated time; for example, start 0 and
								// target -120 give -60 halfway.
								int newValue = (int) (startMargin + delta * interpolatedTime);
								params.topMargin = newValue;
								setLayoutParams(params);
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				};
				
				slideAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {	}
					@Override public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							if (!detached.get()) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
								params.topMargin = targetMargin;
								setLayoutParams(params);
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				});
				slideAnimation.setDuration(1000);
				startAnimation(slideAnimation);
			} catch (Exception e) {
				// If building or starting the slide fails, the margin jumps straight to the
				// target.
				ErrorLogger.log(e);
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
					params.topMargin = targetMargin;
					setLayoutParams(params);
				} catch (Exception e1) {
					ErrorLogger.log(e1);
				}
			}
		}
	}
	
	/**
	 * Each touch-down restarts the 1.2 s countdown by cancelling the previous timer; the task runs
	 * off the UI thread, so it redraws with postInvalidate.
	 */
	private void startRingTimer() {
		cancelRingTimer();
		ringTimer = new Timer();
		ringTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				showRing = false;
				postInvalidate();
			}
		}, 1200);
	}
	
	/**
	 * Called on detach so no pending ring task fires after the view leaves its window.
	 */
	private void cancelRingTimer() {
		if (ringTimer != null) {
			ringTimer.cancel();
		}
	}
}
