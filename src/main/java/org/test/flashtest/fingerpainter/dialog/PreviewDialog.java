/*
 * Shows an image so the user can rotate it in 90-degree steps and, on confirmation, writes the
 * result to a target path and passes that path to a callback. show stores the three paths, loads a
 * bitmap into the view and builds the dialog. Tapping the button layout calls rotate, which
 * changes only the view's matrix. finish runs on OK and on cancel. When the rotation is not 0 it
 * saves the rotated bitmap as a PNG at the second path. It then copies whichever file is current
 * over the target. The Cancel button reports null instead. close recycles the views and dismisses
 * the dialog.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.fingerpainter.control.ZoomFitWidthImageView;
import org.test.flashtest.fingerpainter.fonts.ViewRecycler;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class PreviewDialog {

	private AlertDialog dialog;
	private ZoomFitWidthImageView imageView;
	private ViewGroup buttonLayout;
	private TaskWithExtras<String> callback;

	/**
	 * This is the file that finish copies. It switches to rotatedPath after a successful rotated
	 * save, and to targetPath after a copy that does not throw.
	 */
	private String currentPath;
	private String rotatedPath;
	private String targetPath;
	/**
	 * Kept at 0, 90, 180 or 270 by rotate.
	 */
	private int rotation = 0;
	
	/**
	 * Set only after a bitmap reaches the view, so a failed load turns rotate into a no-op.
	 */
	private AtomicBoolean loaded = new AtomicBoolean(false);
	
	public void show(final Context context, String orginalImagePath, String saveImagePath, String targetImagePath, TaskWithExtras<String> callback){
		this.callback = callback;
		this.currentPath = orginalImagePath;
		this.rotatedPath = saveImagePath;
		this.targetPath = targetImagePath;
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vgLayout = (ViewGroup) layoutInflater.inflate(R.layout.paint_preview_dlg, null, false);

		this.imageView = (ZoomFitWidthImageView) vgLayout.findViewById(R.id.previewIv);
		this.buttonLayout = (ViewGroup) vgLayout.findViewById(R.id.btnLayout);
		
		this.buttonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreviewDialog.this.rotate();
			}
		});
		
		this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
		this.loadImage(context, orginalImagePath);
		
		AlertDialog.Builder dialogBuilder = new RoundCornerAlertDialogBuilder(context);
		dialogBuilder.setView(vgLayout);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface _dialog, int _item) {
				PreviewDialog.this.finish(context, true);
				close();
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreviewDialog.this.callback.run(null);
				close();
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				PreviewDialog.this.finish(context, true);
				close();
			}
		});
		int defIcon = DialogHelper.getInfoIcon(0);
		dialogBuilder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : defIcon);
		this.dialog = dialogBuilder.show();
	}
	
	private void loadImage(Context context, String imagePath){
		try {
			
			// This decoded bitmap, made with the 800 argument, is the one that saveRotatedImage
			// later rotates, so a saved rotation comes from it and not from the file on disk.
			Bitmap bitmap = BitmapUtils.decodeFileOriented(context, imagePath, 800);
			
			this.imageView.setImageBitmap(bitmap);
			loaded.set(true);
		}
		catch (OutOfMemoryError e) {
			ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			ErrorLogger.log(e);
		} catch (Exception e) {
			ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			ErrorLogger.log(e);
		}
	}
	
	private void rotate() {
		if (loaded.get()) {
			// Four taps give 90, 180, 270 and then 0.
			this.rotation += 90;
			this.rotation %= 360;
			applyRotation(this.rotation);
		}
	}
	
	private void applyRotation(int degrees){
        // A fresh identity matrix gives a starting scale of 1 and zero translation.
        Matrix m = new Matrix();
        float[] invalues = new float[9];
        m.getValues(invalues);
        int imgviewwidth = imageView.getWidth();
        int imgviewheight = imageView.getHeight();
        Drawable drawable=imageView.getDrawable();
        if (drawable !=null)
        {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            int itemwidth = (int) (width * invalues[Matrix.MSCALE_X]);
            int itemheight = (int) (height * invalues[Matrix.MSCALE_Y]);
            invalues[Matrix.MTRANS_X]=0;
            invalues[Matrix.MTRANS_Y]=0;
            // Landscape and square images are fitted to the view width, and portrait images to the
            // view height. For example, an 800 by 400 image in a 600 by 800 view gets scale 0.75,
            // becoming 600 by 300.
            boolean isportrait = (width < height);
            if (!isportrait)
            {
                invalues[Matrix.MSCALE_X] = (float)imgviewwidth/(float)width;
                invalues[Matrix.MSCALE_Y] = invalues[Matrix.MSCALE_X];
            }
            if (isportrait)
            {
                invalues[Matrix.MSCALE_Y] = (float)imgviewheight/(float)height;
                invalues[Matrix.MSCALE_X] = invalues[Matrix.MSCALE_Y];
            }
            itemwidth = (int) (width * invalues[Matrix.MSCALE_X]);
            itemheight = (int) (height * invalues[Matrix.MSCALE_Y]);
            // If the first fit still overflows, the scale is clamped again so the image stays
            // inside the view.
            if(itemwidth > imgviewwidth)
            {
                invalues[Matrix.MSCALE_X] = (float)imgviewwidth/(float)width;
                invalues[Matrix.MSCALE_Y] = invalues[Matrix.MSCALE_X];
            }
            if(itemheight > imgviewheight)
            {
                invalues[Matrix.MSCALE_X] = (float)imgviewheight/(float)height;
                invalues[Matrix.MSCALE_Y] = invalues[Matrix.MSCALE_X];
            }
            itemwidth = (int) (width * invalues[Matrix.MSCALE_X]);
            itemheight = (int) (height * invalues[Matrix.MSCALE_Y]);
            // Any leftover space is split evenly. In the example, the Y offset is 800/2 - 300/2 =
            // 250.
            if (itemwidth < imgviewwidth){ invalues[Matrix.MTRANS_X] =   (float)imgviewwidth/2-(float)itemwidth/2;}
            if (itemheight < imgviewheight){invalues[Matrix.MTRANS_Y] =  (float)imgviewheight/2-(float)itemheight/2;}
            m.setValues(invalues);
            // The rotation is applied last, about the view's centre (integer halves), so the
            // centred image turns in place.
            m.postRotate(degrees, imgviewwidth/2, imgviewheight/2);
            imageView.setImageMatrix(m);//use the Matrix m to change the states of the ImageView
        }
	}

	private boolean saveRotatedImage(){
		// With rotation 0 there is nothing to save. Otherwise any old file is deleted first, so a
		// failed write leaves no earlier file at that path.
		if (rotation > 0) {
			File rotatedFile = new File(rotatedPath);
			if (rotatedFile.exists())
				rotatedFile.delete();
			Bitmap originBitmap = null;
			Bitmap rotatedBitmap = null;
			try {
				// Only a BitmapDrawable exposes a bitmap to rotate; any other drawable makes the
				// save fail.
				if (this.imageView.getDrawable() instanceof BitmapDrawable) {
					originBitmap = ((BitmapDrawable)this.imageView.getDrawable()).getBitmap();
				} else {
					return false;
				}
				if (originBitmap == null || originBitmap.isRecycled()) return false;
				
				Matrix matrix = new Matrix();
				matrix.postRotate(this.rotation);
				// Filtering is on; for 90 and 270 degrees the result has width and height swapped.
				rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
			
				FileOutputStream fos = null;
				boolean saved = false;
				try {
					fos = new FileOutputStream(rotatedFile);
					// saved stays false when compress returns false; PNG is lossless, so the
					// quality value of 100 has no effect.
					if (rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
						saved = true;
				} catch (Exception e) {
					ErrorLogger.log(e);
					return false;
				} finally {
					if (fos != null) 
						try {fos.close();} catch (Exception e) {}
				}
				return saved;
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
			} finally {
				// The identity check keeps the displayed bitmap from being recycled if
				// createBitmap returned the same object.
				if (originBitmap != rotatedBitmap && rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
					try {rotatedBitmap.recycle();} catch (Exception e) {
						ErrorLogger.log(e);
					} catch (OutOfMemoryError e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
		return false;
	}
	
	private void close(){
		if (this.imageView != null) {
			// The drawing cache is enabled and, if a bitmap for it exists, that bitmap is recycled
			// before the view goes to ViewRecycler.
			this.imageView.setDrawingCacheEnabled(true);
			if (this.imageView.getDrawingCache() != null && !this.imageView.getDrawingCache().isRecycled()) {
				this.imageView.getDrawingCache().recycle();
			}
			ViewRecycler.recycleView(this.imageView, true);
		}
		ViewRecycler.recycleView(this.buttonLayout, true);
		// A null check and reset make a second close call skip the dismissal.
		if (this.dialog != null){			
			this.dialog.dismiss();
			this.dialog = null;
		}
	}
	
	private void finish(Context context, boolean hasImage){
		if (hasImage) {
			// If the rotated save fails, currentPath stays the original, so the unrotated image is
			// what gets copied.
			if (this.rotation > 0) {
				if (saveRotatedImage())
					this.currentPath = this.rotatedPath;
			}
			try {
				File targetFile = new File(this.targetPath);
				// Only a regular file at the target is deleted; a directory there is left as it
				// is.
				if (targetFile.exists() && targetFile.isFile())
					targetFile.delete();
				
				File file = new File(this.currentPath);
				copyFile(file, targetFile, true);
				// If the copy throws, this line is skipped, and the callback receives the source
				// path instead of the target.
				this.currentPath = this.targetPath;
			} catch (Exception e) {
				ErrorLogger.log(e);
				if (e.getMessage() != null)
					ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			this.callback.run(this.currentPath);
		} else {
			this.callback.run(null);
		}
	}
	
	private void copyFile(File src, File dst, boolean overwrite) throws IOException {
		// new file stream from source file
	    InputStream inputStream = new FileInputStream(src);
	    // if target file exists, check if overwriting
	    if (dst.exists()) {
	        // With overwrite false and an existing destination, the method returns without
	        // copying.
	        if (!overwrite) {
	            return;
	        }
	    } else {
            // Parent directories are created only when the destination does not exist yet.
            dst.getParentFile().mkdirs();
        }
	    // copy new file stream
	    OutputStream outS;
	    try {
	        outS = new FileOutputStream(dst);
	    } catch (IOException e) {
	        // If the output cannot be opened, the input is closed before the exception is
	        // rethrown.
	        inputStream.close();
	        throw e;
	    }
	    // Data is copied in 4 KiB chunks until read returns -1, and both streams are closed in the
	    // finally block even if a write fails.
	    byte[] buf = new byte[1024 * 4];
	    int len;
	    try {
		    while ((len = inputStream.read(buf)) != -1) {
		        outS.write(buf, 0, len);
		    }
	    } finally {
	    	inputStream.close();
	    	outS.close();
	    }
	}
}
