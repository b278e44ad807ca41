/*
 * One pager page showing a single image. The factory methods record the loader host, position,
 * angle and transition name, plus either a file path with type and region flag or a SafFile. Only
 * the path and angle also go into the arguments, which onCreate reads back. onCreateView inflates
 * the zoomable image view and progress bar, onActivityCreated wraps them in an ImageLoadTask
 * queued on the host's worker, and onDestroy cancels that task and detaches the image.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

public class ImageViewerFragment extends Fragment {
    /**
     * -1 means the rotation is unknown and is left to the worker to read from EXIF.
     */
    private int angle = -1;
    public org.test.flashtest.viewer.zoom.ViewTouchImage imageView;
    public org.test.flashtest.viewer.zoom.ViewTouchImage getImageView() {
        return imageView;
    }
    private ImageLoadTask loadTask;
    public String imageData;
    private SafFile otgFile = null;
    private int position = 0;
    private String transitionName = "";
    /**
     * Held weakly so a page does not keep its host alive; when the host is gone, no load is
     * queued.
     */
    private WeakReference<org.test.flashtest.viewer.imgfastloader.ImageLoaderHost> loaderRef;
    public ProgressBar loadingBar;
    public ViewGroup backLayout;
    private boolean regionDecode = false;
    /**
     * Type 21 gets a white background; types 20 and 21 are never region decoded by the worker.
     */
    private int imageType = -1;

    public static ImageViewerFragment newInstance(org.test.flashtest.viewer.imgfastloader.ImageLoaderHost loader, int imageType, String url, int position, int angle, String transitionName, boolean regionDecode) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.loaderRef = new WeakReference<org.test.flashtest.viewer.imgfastloader.ImageLoaderHost>(loader);
        fragment.position = position;
        fragment.angle = angle;
        fragment.transitionName = transitionName;
        fragment.regionDecode = regionDecode;
        fragment.imageType = imageType;

        Bundle args = new Bundle();
        args.putString("extra_image_data", url);
        args.putInt("extra_image_angle", angle);
        fragment.setArguments(args);
        return fragment;
    }

    public static ImageViewerFragment newOtgInstance(org.test.flashtest.viewer.imgfastloader.ImageLoaderHost loader, SafFile safFile, int position, int angle, String transitionName) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.loaderRef = new WeakReference<org.test.flashtest.viewer.imgfastloader.ImageLoaderHost>(loader);
        fragment.position = position;
        fragment.angle = angle;
        fragment.otgFile = safFile;
        fragment.transitionName = transitionName;

        Bundle args = new Bundle();
        // No path key is stored, so onCreate leaves imageData null, while regionDecode and
        // imageType keep their defaults.
        args.putInt("extra_image_angle", angle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the path is null and the angle is unknown.
        if (getArguments() != null) {
            imageData = getArguments().getString("extra_image_data");
            angle = getArguments().getInt("extra_image_angle");
        } else {
            imageData = null;
            angle = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ani_imageviewer_fast_fragment, container, false);
        imageView = (org.test.flashtest.viewer.zoom.ViewTouchImage) v.findViewById(R.id.imageView);
        loadingBar = (ProgressBar) v.findViewById(R.id.loadingBar);
        backLayout = (ViewGroup) v.findViewById(R.id.backLayout);
        imageView.setAllowParentTouchIntercept(true);
        if (AppSettings.isMarshmallowOrLater()) {
            // Lets a shared-element transition find this view by name.
            imageView.setTransitionName(transitionName);
        }
        if (imageType == 21) {
            imageView.setBackgroundColor(0xffffffff);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The task is built here, after onCreateView, because it captures the image view and
        // progress bar, which exist only from then on. A SafFile takes precedence over a path.
        if (loaderRef != null && loaderRef.get() != null) {
            if (otgFile != null) {
                loadTask = new ImageLoadTask(this.imageView, loadingBar, otgFile, angle, position);
            } else {
                loadTask = new ImageLoadTask(this.imageView, loadingBar, imageType, imageData, angle, position, regionDecode, ImageViewerFragment.this);
            }
            if (loaderRef.get() != null && loaderRef.get().getLoader() != null) {
                loaderRef.get().getLoader().enqueue(loadTask);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            if (loadTask != null) {
                // The worker polls this flag, so a pending or in-flight load is not shown after
                // the page is gone.
                loadTask.cancelled = true;
            }
            if (imageView.getDrawable() != null) {
                // Clearing the callback and the drawable drops the links between this view and the
                // image.
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }

    public int rotateNext() {
        // Adds 90 degrees to the view's current angle, wrapping at 360: 270 becomes 0.
        int angle = (imageView.getAngle() + 90) % 360;
        this.angle = angle;
        if (imageView != null && imageView.getAngle() != angle) {
            imageView.setAngle(angle);
        }
        return this.angle;
    }

    public int exifOrientation = -1;
}
