/*
 * Draws a horizontal progress bar from four bitmap resources. The background is stretched over the
 * whole view. Once progress is above zero, a left cap is drawn, then a centre piece stretched in
 * proportion to the progress, then a right cap placed at the centre's end. setProgress only stores
 * the value; the bar changes on the next onDraw, which refreshes the cached view size and calls
 * drawProgress.
 */
package org.test.flashtest.serviceback.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.Logger;

public class ProgressView extends View {
	private Context context;
	private Paint paint;

	private Bitmap backgroundBitmap = null;
	private Bitmap leftBitmap = null;
	private Bitmap centerBitmap = null;
	private Bitmap rightBitmap = null;

	private int viewWidth = 0;
	private int viewHeight = 0;

	private int progressWidth = 0;
	private double progress = 0;

	private int barStart = 1;
	private int endSpacing = 6;
	private int verticalMargin = 2;

	private int minSize = 1;
	private final int maxProgress = 100;
	private final int minProgress = 0;

	public ProgressView(Context context) {
		super(context);
		initResources(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	private void initResources(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// Full ARGB_8888 decodes with dithering; each bitmap keeps its intrinsic size, which sets
		// the cap widths used in drawProgress.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = true;
		try {
			backgroundBitmap = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.service_lms_down_bg, options);
			leftBitmap = BitmapFactory
					.decodeResource(context.getResources(),
							R.drawable.service_lms_downbar_left, options);
			centerBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.service_lms_downbar_center, options);
			rightBitmap = BitmapFactory
					.decodeResource(context.getResources(),
							R.drawable.service_lms_downbar_right, options);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		// minSize and barStart are converted from dp to pixels here, while endSpacing and
		// verticalMargin stay in raw pixels.
		minSize = (int) DisplayUtil.dpToPx(context, minSize);
		barStart = (int) DisplayUtil.dpToPx(context, barStart);
		setProgress(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size is read on each draw, so drawProgress always works with the current layout.
		viewWidth = getWidth();
		viewHeight = getHeight();
		drawProgress(canvas);
	}

	public void setProgress(int percent) {
		// Stored as a double without clamping, so the bar width scales linearly with whatever
		// percent is given.
		this.progress = percent;
	}

	private void drawProgress(Canvas canvas) {
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		srcRect.left = 0;
		srcRect.right = backgroundBitmap.getWidth();
		srcRect.top = 0;
		srcRect.bottom = backgroundBitmap.getHeight();
		dstRect.left = 0;
		dstRect.right = viewWidth;
		dstRect.top = 0;
		dstRect.bottom = viewHeight;
		canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, paint);

		int topAt = verticalMargin;
		// x2 is where the centre piece starts, right after the left cap. Example: a 10px left cap,
		// barStart of 2px and a 200px view give x2 = 12 and maxProgressPixels = 200 - (6 + 12) =
		// 182; progress 50 then gives 182 * 50 / 100 = 91px.
		int x2 = leftBitmap.getWidth() + barStart;
		int maxProgressPixels = viewWidth - (endSpacing + x2);
		// progress is a double, so the division keeps its fraction instead of truncating to 0 for
		// values below 100.
		progressWidth = (int) (maxProgressPixels * (progress / (maxProgress - minProgress)));

		// At zero only the background shows.
		if (progress > minProgress) {
			srcRect.left = 0;
			srcRect.right = leftBitmap.getWidth();
			srcRect.top = 0;
			srcRect.bottom = leftBitmap.getHeight();
			dstRect.left = barStart;
			dstRect.right = barStart + leftBitmap.getWidth();
			dstRect.top = topAt;
			dstRect.bottom = viewHeight - verticalMargin;
			canvas.drawBitmap(leftBitmap, srcRect, dstRect, paint);

			srcRect.left = 0;
			srcRect.right = centerBitmap.getWidth();
			srcRect.top = 0;
			srcRect.bottom = centerBitmap.getHeight();
			dstRect.left = x2;
			dstRect.right = x2 + progressWidth;
			dstRect.top = topAt;
			dstRect.bottom = viewHeight - verticalMargin;
			canvas.drawBitmap(centerBitmap, srcRect, dstRect, paint);

			srcRect.left = 0;
			srcRect.right = rightBitmap.getWidth();
			srcRect.top = 0;
			srcRect.bottom = rightBitmap.getHeight();
			// The right cap starts where the stretched centre ends, so its x position follows the
			// progress.
			dstRect.left = x2 + progressWidth;
			dstRect.right = x2 + progressWidth + rightBitmap.getWidth();
			dstRect.top = topAt;
			dstRect.bottom = viewHeight - verticalMargin;
			canvas.drawBitmap(rightBitmap, srcRect, dstRect, paint);
		}
	}

}
