package org.test.flashtest.level.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;

import org.test.flashtest.level.config.DisplayType;
import org.test.flashtest.level.config.Viscosity;
import org.test.flashtest.level.model.Body;

/**
 * Moves and draws the level's bubble on the surface of a LevelView. applyForce takes each
 * accelerometer reading; the bubble glides towards the high side at the pace of the viscosity, one
 * step a frame, while frames run on the handler (slower in economy mode). With the lock enabled, a
 * touch holds the reading shown until the next touch.
 */
public class LevelRenderer implements Runnable {
	/** tilt, in degrees, that takes the bubble to the end of its vial */
	private static final float MAX_ANGLE = 30f;

	private final SurfaceHolder holder;
	private final Handler handler;
	private final boolean showAngle;
	private final DisplayType displayType;
	private final Viscosity viscosity;
	private final boolean lockEnabled;
	private final long frameDelay;

	private int width, height;
	private boolean paused;
	private boolean stopped;
	private boolean locked;

	private Body body = Body.LYING;
	/** standing on its short edge (portrait) rather than its long one */
	private boolean upright = true;
	private float angleX, angleY;
	private float targetX, targetY;
	private float bubbleX, bubbleY;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LevelRenderer(SurfaceHolder holder, Context context, Handler handler, int width, int height, boolean showAngle,
			DisplayType displayType, Viscosity viscosity, boolean lockEnabled, boolean economy) {
		this.holder = holder;
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.showAngle = showAngle;
		this.displayType = displayType;
		this.viscosity = viscosity;
		this.lockEnabled = lockEnabled;
		this.frameDelay = economy ? 100 : 20;
		paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
		handler.post(this);
	}

	public synchronized void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPaused(boolean paused) {
		boolean resume = this.paused && !paused;
		this.paused = paused;
		if (resume && !stopped) {
			handler.post(this);
		}
	}

	public void stop() {
		stopped = true;
		handler.removeCallbacks(this);
	}

	/**
	 * One accelerometer reading: x and y are its parts along the screen's axes, force its whole
	 * size.
	 */
	public synchronized void applyForce(Body b, float x, float y, float force) {
		if (locked || force <= 0) {
			return;
		}
		body = b;
		if (b == Body.LYING) {
			angleX = (float) Math.toDegrees(Math.asin(clamp(x / force, 1)));
			angleY = (float) Math.toDegrees(Math.asin(clamp(y / force, 1)));
		} else if (upright = Math.abs(y) >= Math.abs(x)) {
			// upright: the tube lies along the screen's x axis
			angleX = (float) Math.toDegrees(Math.atan2(x, Math.abs(y)));
			angleY = 0;
		} else {
			// on its side: the tube lies along the screen's y axis
			angleX = 0;
			angleY = (float) Math.toDegrees(Math.atan2(y, Math.abs(x)));
		}
		// the bubble goes up: to the side that the reading's upward pull points at (screen y runs down)
		targetX = clamp(angleX / MAX_ANGLE, 1);
		targetY = clamp(-angleY / MAX_ANGLE, 1);
	}

	public void handleTouch(int x, int y) {
		if (lockEnabled) {
			locked = !locked;
		}
	}

	public synchronized Body getBody() {
		return body;
	}

	public synchronized float getAngleX() {
		return angleX;
	}

	public synchronized float getAngleY() {
		return angleY;
	}

	public String getAngleText() {
		if (getBody() == Body.LYING) {
			return displayType.format(getAngleX()) + "  " + displayType.format(getAngleY());
		}
		return displayType.format(getAngleX() + getAngleY());
	}

	@Override
	public void run() {
		if (paused || stopped) {
			return;
		}
		synchronized (this) {
			bubbleX += (targetX - bubbleX) * viscosity.coefficient;
			bubbleY += (targetY - bubbleY) * viscosity.coefficient;
		}
		draw();
		handler.postDelayed(this, frameDelay);
	}

	private void draw() {
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				drawLevel(canvas);
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	private synchronized void drawLevel(Canvas canvas) {
		canvas.drawColor(Color.rgb(38, 50, 56));
		float cx = width / 2f;
		float cy = height / 2f;
		float bubbleRadius = Math.min(width, height) / 12f;
		float reach;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(197, 225, 165));
		if (body == Body.LYING) {
			float radius = Math.min(width, height) * 0.4f;
			canvas.drawCircle(cx, cy, radius, paint);
			reach = radius - bubbleRadius;
		} else if (upright) {
			float halfLength = width * 0.45f;
			canvas.drawRoundRect(new RectF(cx - halfLength, cy - bubbleRadius * 1.5f, cx + halfLength, cy + bubbleRadius * 1.5f),
					bubbleRadius, bubbleRadius, paint);
			reach = halfLength - bubbleRadius;
		} else {
			float halfLength = height * 0.45f;
			canvas.drawRoundRect(new RectF(cx - bubbleRadius * 1.5f, cy - halfLength, cx + bubbleRadius * 1.5f, cy + halfLength),
					bubbleRadius, bubbleRadius, paint);
			reach = halfLength - bubbleRadius;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(cx, cy, bubbleRadius * 1.2f, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx + bubbleX * reach, cy + bubbleY * reach, bubbleRadius, paint);
		if (showAngle || locked) {
			String text = showAngle ? getAngleText() : "";
			if (locked) {
				text += "  [LOCK]";
			}
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, cx, height - paint.getTextSize(), paint);
		}
	}

	private static float clamp(float value, float limit) {
		return Math.max(-limit, Math.min(limit, value));
	}
}
