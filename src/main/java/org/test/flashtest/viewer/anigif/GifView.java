package org.test.flashtest.viewer.anigif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/*
 * Draws animated gif on your screen.
 */
public class GifView extends View {
	/**
	 * state: 0 means not decoded, 1 means decoding gave no size, 2 means decoded. loadState: 0
	 * means idle, 1 means decoding, 2 means done.
	 */
	public int state = 0;
	public int loadState = 0;
	private GifDecoder animation;
	private Bitmap staticImage;
	private String filePath;
	private int resId;
	private boolean animated = false;
	private int frameIndex;
	private int gifWidth;
	private int gifHeight;
	private long lastFrameTime;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The file path wins over the resource. If the file cannot be opened, the resource is used, or
	 * null when resId is 0.
	 */
	private InputStream getInputStream() {
		if (filePath != null) {
			try {
				return new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
			}
		}
		return resId > 0 ? getContext().getResources().openRawResource(resId) : null;
	}

	/**
	 * Caution: decode image from file will take some time depending on size.
	 */
	public void setGif(String path) {
		// Decodes the first frame on the calling thread.
		Bitmap firstFrame = BitmapFactory.decodeFile(path);
		if (firstFrame == null) {
			return;
		}
		setGif(path, firstFrame);
	}

	/**
	 * Sets the GIF file and its first frame which will be used for static display, before the animation loads.
	 * 
	 * @param filePath The path of the GIF file.
	 * @param staticImage A bitmap to be displayed before the animation starts.
	 */
	public void setGif(String filePath, Bitmap staticImage) {
		resId = 0;
		this.filePath = filePath;
		state = 0;
		loadState = 0;
		animated = true;
		this.staticImage = staticImage;
		// staticImage must be non-null. Its size becomes the view's layout size.
		gifWidth = this.staticImage.getWidth();
		gifHeight = this.staticImage.getHeight();
		this.setLayoutParams(new LinearLayout.LayoutParams(gifWidth, gifHeight));
	}

	public void setGif(int resId) {
		setGif(resId, BitmapFactory.decodeResource(this.getResources(), resId));
	}

	/**
	 * Sets the GIF resource and its first frame which will be used for static display, before the animation loads.
	 * 
	 * @param resId The id of the GIF resource.
	 * @param staticImage A bitmap to be displayed before the animation starts.
	 */
	public void setGif(int resId, Bitmap staticImage) {
		this.filePath = null;
		this.resId = resId;
		state = 0;
		loadState = 0;
		animated = true;
		this.staticImage = staticImage;
		gifWidth = this.staticImage.getWidth();
		gifHeight = this.staticImage.getHeight();
		this.setLayoutParams(new LinearLayout.LayoutParams(gifWidth, gifHeight));
	}

	private void startDecoding() {
		releaseAnimation();
		frameIndex = 0;
		loadState = 1;
		// Decoding runs on a new thread. animation, state and loadState are written there without
		// synchronization and read in onDraw.
		new Thread() {
			@Override
			public void run() {
				animation = new GifDecoder();
				animation.read(getInputStream());
				if (animation.width != 0 && animation.height != 0) {
					state = 2;
				} else {
					state = 1;
				}
				GifView.this.postInvalidate();
				// Frame timing starts when decoding ends, not when it began.
				lastFrameTime = System.currentTimeMillis();
				loadState = 2;
			}
		}.start();
	}

	public void releaseAnimation() {
		animation = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (loadState == 0) {
			canvas.drawBitmap(staticImage, 0, 0, null);
			if (animated) {
				startDecoding();
				invalidate();
			}
		} else if (loadState == 1) {
			canvas.drawBitmap(staticImage, 0, 0, null);
			// While decoding, each draw requests another, so onDraw keeps polling until the thread
			// finishes.
			invalidate();
		} else if (loadState == 2) {
			if (state == 1) {
				canvas.drawBitmap(staticImage, 0, 0, null);
			} else if (state == 2) {
				if (animated) {
					long currentTime = System.currentTimeMillis();
					// Advances at most one frame per draw. lastFrameTime moves by the delay
					// instead of jumping to now, so timing does not drift. With delay 100, last
					// 1000 and now 1150, last becomes 1100.
					if (lastFrameTime + animation.getDelay(frameIndex) < currentTime) {
						lastFrameTime += animation.getDelay(frameIndex);
						advanceFrame();
					}
					Bitmap bm = animation.getFrame(frameIndex);
					if (bm != null) {
						canvas.drawBitmap(bm, 0, 0, null);
					}
					invalidate();
				} else {
					canvas.drawBitmap(animation.getFrame(frameIndex), 0, 0, null);
				}
			} else {
				canvas.drawBitmap(staticImage, 0, 0, null);
			}
		}

	}

	private void advanceFrame() {
		// Wraps to the first frame after the last.
		frameIndex++;
		if (frameIndex >= animation.getFrameCount()) {
			frameIndex = 0;
		}
	}

}
