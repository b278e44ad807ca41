/*
 * Mutable record of one image request handed to ImageLoaderThread. It holds either a file path
 * with a type code and region-decode flag, or a SafFile, plus the target view and progress bar,
 * held weakly so a queued request does not keep them alive. The owning fragment sets cancelled,
 * and the worker checks it before and after decoding.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

public class ImageLoadTask {
    public String path = "";
    public boolean cancelled = false;
    /**
     * -1 means unknown; the worker then reads the EXIF rotation from path and falls back to 0.
     */
    public int exifAngle = 0;
    public SafFile source = null;
    public int position = 0;
    public boolean regionDecode = false;
    public int imageType = -1;

    public WeakReference<ImageViewerFragment> fragmentRef = null;
    public WeakReference<ViewTouchImage> imageRef = null;
    public WeakReference<ProgressBar> barRef = null;

    public ImageLoadTask(ViewTouchImage iv, ProgressBar bar, int imageType, String path, int angle, int position, boolean regionDecode, ImageViewerFragment fragment) {
        this.imageRef = new WeakReference<ViewTouchImage>(iv);
        this.barRef = new WeakReference<ProgressBar>(bar);
        this.imageType = imageType;
        this.path = path;
        this.exifAngle = angle;
        this.position = position;
        this.regionDecode = regionDecode;
        this.fragmentRef =new WeakReference<ImageViewerFragment>(fragment);
    }

    public ImageLoadTask(ViewTouchImage iv, ProgressBar bar, SafFile safFile, int angle, int position) {
        this.imageRef = new WeakReference<ViewTouchImage>(iv);
        this.barRef = new WeakReference<ProgressBar>(bar);
        this.source = safFile;
        this.exifAngle = angle;
        this.position = position;
    }
}
