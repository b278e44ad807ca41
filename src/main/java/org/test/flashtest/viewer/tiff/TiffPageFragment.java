/*
 * Shows one page of a multi-page TIFF file in a zoomable image view, decoded off the main thread
 * at a size near a requested bound. newInstance packs the decode options, page index, starting
 * angle, file path and size bound into the arguments bundle, and keeps the host only through a
 * weak reference. onCreate unpacks the arguments, onCreateView binds the views, and
 * onActivityCreated starts the decode on a background executor. A shared destroyed flag is checked
 * before decoding and again before the bitmap is shown, so a page that has gone does no more work.
 * Rotation taps turn the image by 90 degrees and report the new angle and page to the host.
 */
package org.test.flashtest.viewer.tiff;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus.photocalendar.fastloader.FastLoaderHost;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.StringUtils;

public class TiffPageFragment extends Fragment implements OnClickListener {
    /**
     * Options object shared with whoever built the fragment; the decode writes into it in place,
     * setting the page number, sample size and memory limit.
     */
    private TiffBitmapFactory.Options opt;
    private int pagePosition;
    /**
     * -1 stands for no angle given; onCreate keeps it when the argument is absent, and onClick
     * overwrites it with each new angle.
     */
    private int rotationAngle = -1;
    /**
     * Atomic because onDestroy sets it on the main thread while the background decode task reads
     * it.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    private int bitmapSize;
    private String filePath;
    /**
     * Only newInstance fills this, so decoding and rotation reporting both need the fragment to
     * have been made there and the host to be still alive.
     */
    private WeakReference<FastLoaderHost> loaderRef;

    private TouchImageView imageView;
    private ImageView rotateButton;
    private TextView zoomValueView;

    public static TiffPageFragment newInstance(FastLoaderHost loader, TiffBitmapFactory.Options opt, int position, int imageAngle, String filePath, int bitmapSize) {
        TiffPageFragment pagerFragment = new TiffPageFragment();
        pagerFragment.loaderRef = new WeakReference<>(loader);
        Bundle args = new Bundle();
        args.putSerializable("extra_bitmap_options", opt);
        args.putInt("extra_position", position);
        args.putInt("extra_image_angle", imageAngle);
        args.putString("extra_file_path", filePath);
        args.putInt("extra_bitmap_size", bitmapSize);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    public TiffPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.opt = (TiffBitmapFactory.Options) getArguments().getSerializable("extra_bitmap_options");
            this.pagePosition = getArguments().getInt("extra_position");
            this.rotationAngle = getArguments().getInt("extra_image_angle", -1);

            this.filePath = getArguments().getString("extra_file_path");
            this.bitmapSize = getArguments().getInt("extra_bitmap_size");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_album_detailpage_fast_fragment, container, false);
        imageView = (TouchImageView) rootView.findViewById(R.id.imageView);
        rotateButton = (ImageView) rootView.findViewById(R.id.rotateIv);
        zoomValueView = (TextView) rootView.findViewById(R.id.zoomValueTv);

        rotateButton.setOnClickListener(this);

        // Tells the touch view which page it holds.
        imageView.setPosition(pagePosition);
        imageView.setAllowParentTouchIntercept(true);

        // Rotate button starts hidden and zoom label shown; setControlsVisible toggles both later.
        rotateButton.setVisibility(View.INVISIBLE);
        zoomValueView.setVisibility(View.VISIBLE);

        return rootView;
    }

    /**
     * True once onDestroy has run, or when the fragment is detached or its activity is closing;
     * both the worker and the UI post check it so neither touches the views of a dead page.
     */
    private boolean isUnavailable() {
        return destroyed.get() || getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a live host or a non-empty path nothing is decoded and the image view stays
        // empty.
        if (loaderRef != null && loaderRef.get() != null && StringUtils.isNotEmpty(filePath)) {
            ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    if (!isUnavailable()) {
                        try {
                            File file = new File(filePath);
                            if (file.exists()) {
                                final int size = bitmapSize;
                                final int reqWidth = size;
                                final int reqHeight = size;

                                // decodeFile is called twice on the same options: first to fill
                                // outWidth and outHeight for the chosen page, then again with the
                                // computed sample size to get the bitmap.
                                TiffBitmapFactory.Options options = opt;
                                options.inDirectoryNumber = pagePosition;
                                TiffBitmapFactory.decodeFile(file, options);

                                final int page = options.outCurDirectoryNumber;
                                final int realW = options.outWidth;
                                final int realH = options.outHeight;
                                // largest power-of-two sample size that keeps both halves above the requested size
                                int inSampleSize = 1;
                                // Example: bitmapSize 1000 and a 4000 by 3000 page give halves
                                // 2000 and 1500; both exceed 1000 at sample 1, so it doubles to 2,
                                // where 2000/2 = 1000 is no longer above 1000, and the page
                                // decodes at 2000 by 1500. A page no bigger than the bound keeps
                                // sample 1.
                                if (realH > reqHeight || realW > reqWidth) {
                                    final int halfHeight = realH / 2;
                                    final int halfWidth = realW / 2;
                                    while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                                        inSampleSize *= 2;
                                    }
                                }

                                options.inJustDecodeBounds = false;
                                options.inSampleSize = inSampleSize;
                                // The cast makes the 20,000,000 product a long before it is
                                // stored.
                                options.inAvailableMemory = (long)20 * 1000 * 1000;
                                final Bitmap bitmap = TiffBitmapFactory.decodeFile(file, options);
                                // A null or recycled result is dropped quietly, leaving the page
                                // blank.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the main thread, since the fragment
                                            // may have been destroyed while the decode ran.
                                            if (!isUnavailable()) {
                                                // rotationAngle may still be -1 here when no angle
                                                // was passed in.
                                                imageView.setImageBitmap(bitmap, rotationAngle);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Throwable t) {
                            // Any failure, out-of-memory errors included, is caught as Throwable
                            // and only logged.
                            Logger.log(t);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Raises the destroyed flag so a pending decode skips its work, then detaches the
        // drawable's callback and clears the image so the view no longer holds the bitmap.
        if (imageView != null) {
            destroyed.set(true);
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Needs onCreateView to have run, since both views are bound there; each visibility is only
     * written when it differs from the wanted state.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            if (zoomValueView.getVisibility() != View.VISIBLE) {
                zoomValueView.setVisibility(View.VISIBLE);
            }
            if (rotateButton.getVisibility() != View.VISIBLE) {
                rotateButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (zoomValueView.getVisibility() != View.INVISIBLE) {
                zoomValueView.setVisibility(View.INVISIBLE);
            }
            if (rotateButton.getVisibility() != View.INVISIBLE) {
                rotateButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Also needs the views bound by onCreateView.
     */
    public void setZoomText(String zoomText) {
        zoomValueView.setText(zoomText);
    }

    @Override
    public void onClick(View v) {
        if (rotateButton == v && loaderRef != null && loaderRef.get() != null) {
            // Adds 90 degrees to the view's current angle and wraps at 360, so 270 becomes 0; the
            // field is updated too, so an image that finishes loading later uses the same angle.
            int newAngle = (imageView.getAngle() + 90) % 360;
            this.rotationAngle = newAngle;
            imageView.setAngle(newAngle);
            loaderRef.get().onRotationChanged(newAngle, pagePosition);
        }
    }
}
