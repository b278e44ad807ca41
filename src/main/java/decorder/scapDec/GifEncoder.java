/*
 * Writes a list of image files as an animated GIF through a native encoder: encode opens the
 * output at the first image's size, pushes each image's pixel array as a frame, and closes the
 * output.
 */
package decorder.scapDec;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;

public class GifEncoder {

	static {
		System.loadLibrary("gifflen");
	}

	private Bitmap bitmap;
	private int width, height;
	static GifEncoder giffle= null;

	private static final int COLOR = 256;   
	private int[] pixels;
	private static final int QUALITY = 100;
	public native int init(String destFile, int w, int h, int color,
                           int quality, int delay);

	public native int addFrame(int[] pixels);

	public native void close();

	private int length;
    public Context mContext;
	public void encode(Context context, String[] inFiles, int delay,
                       String outPath) {
		bitmap = BitmapUtils.decodeSubsampledFile(new File(inFiles[0]));
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// The delay is divided by 10 before it reaches init, e.g. 500 becomes 50.
		int result = init(outPath, width, height, COLOR, QUALITY, delay / 10);
		if (result == 0) {
			for (int k = 0; k < inFiles.length; k++) {
				try {
					if (k > 0) {
						bitmap = BitmapUtils.decodeSubsampledFile(new File(inFiles[k]));
					}
					// Every frame is read at the first image's size; a failure on one frame,
					// including running out of memory, is logged and the remaining frames still go
					// through.
					final int NEW_WIDTH = width;
					final int NEW_HEIGHT = height;
					pixels = new int[NEW_WIDTH * NEW_HEIGHT];
					bitmap.getPixels(pixels, 0, NEW_WIDTH, 0, 0, NEW_WIDTH,
							NEW_HEIGHT);
					addFrame(pixels);
					bitmap.recycle();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}catch (OutOfMemoryError e) {
					ErrorLogger.logError(e);
				}
			}
			close();
            DeviceUtil.requestGc();
		}
	}


}
