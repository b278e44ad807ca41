/*
 * Shows one image from an album pager: a fragment that reads its url, position and rotation angle
 * from arguments or saved state, inflates a zoomable image view, and once the activity exists
 * hands a LoadRequest to the host's next loader. The host is held only weakly and is reached both
 * for loading and to report rotation changes made with the rotate button. onDestroy marks the
 * request cancelled so a loader thread skips it, then drops the drawable. The host can only be set
 * through newInstance.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.dalvero.zippertools.R;

public class ImageDetailFragment extends Fragment implements View.OnClickListener {
    private String imageUrl;
    
    private TouchImageView imageView;

    /**
     * Weak so the fragment does not keep the host alive; every use checks get() for null first.
     */
    private WeakReference<FastLoaderHost> hostRef;
    private LoadRequest loadRequest;
    private int position;
    
    /**
     * -1 means the angle is unknown, and the loader then reads it from the file's EXIF data.
     */
    private int angle = -1;

    private TextView zoomValueView;
    private ImageView rotateButton;
    
    /**
     * Create a new instance of ImageDetailFragment, initialized to
     * show the image at 'imageUrl'.
     *
     * @param host host that provides the loader and receives rotation changes
     * @param imageUrl url of the image to show on this fragment
     * @param position position of the image
     * @param angle rotation angle of the image, or -1 if unknown
     * @return A new instance of ImageDetailFragment with imageUrl, position and
     *         angle extras appended.
     */
    public static ImageDetailFragment newInstance(FastLoaderHost host, String imageUrl, int position, int angle) {
        ImageDetailFragment f = new ImageDetailFragment();
        // Only newInstance sets this, so an instance made through the empty constructor has a null
        // hostRef, and onActivityCreated queues no load for it.
        f.hostRef = new WeakReference<FastLoaderHost>(host);

        final Bundle args = new Bundle();
        args.putString("extra_image_data", imageUrl);
        args.putInt("extra_position", position);
        args.putInt("extra_image_angle", angle);
        f.setArguments(args);
        return f;
    }

    public ImageDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageUrl = getArguments().getString("extra_image_data");
            position = getArguments().getInt("extra_position");
            angle = getArguments().getInt("extra_image_angle", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved values take priority over the arguments read in onCreate; each lookup falls back
        // to the current field so a missing key changes nothing.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_url", imageUrl);
            position = savedInstanceState.getInt("position", position);
            angle = savedInstanceState.getInt("angle", angle);
        }

        final View v = inflater.inflate(R.layout.show_album_detailpage_fast_fragment, container, false);
        imageView = (TouchImageView) v.findViewById(R.id.imageView);
        
        rotateButton = (ImageView) v.findViewById(R.id.rotateIv);
        zoomValueView = (TextView) v.findViewById(R.id.zoomValueTv);
        
        rotateButton.setOnClickListener(this);
        
        imageView.setPosition(position);
        imageView.setAllowParentTouchIntercept(true);
        
        // The rotate button starts hidden and the zoom label starts shown, until
        // setControlsVisible changes them.
        rotateButton.setVisibility(View.INVISIBLE);
        zoomValueView.setVisibility(View.VISIBLE);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is built only when a host is still reachable, so without one loadRequest
        // stays null and onDestroy has nothing to cancel.
        if (hostRef != null && hostRef.get() != null) {
            loadRequest = new LoadRequest(imageView, imageUrl, angle);
            if (hostRef.get() != null && hostRef.get().nextLoader() != null) {
                hostRef.get().nextLoader().enqueue(loadRequest);
            }
        }
    }

    /**
     * Cancels the pending load and releases the image of the imageView
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageView != null) {
            // Cancel any pending bitmap work
            if (loadRequest != null) {
                // The loader thread checks this flag before loading and again before setting the
                // bitmap on the UI thread, so a destroyed page is never filled in.
                loadRequest.cancelled = true;
            }
            if (imageView.getDrawable() != null) {
                // Clearing the callback stops the old drawable from holding on to the view after
                // it is removed.
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_url", imageUrl);
        outState.putInt("position", position);
        outState.putInt("angle", angle);
    }
    
    /**
     * Relies on onCreateView having run, because both views are null before then. Each view is
     * changed only if its visibility actually differs.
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
    
    public void setZoomText(String text) {
        zoomValueView.setText(text);
    }
    
    @Override
    public void onClick(View v) {
        if (rotateButton == v && hostRef != null && hostRef.get() != null) {
            // Adds a quarter turn to the view's current angle and wraps it, e.g. 270 becomes (270
            // + 90) % 360 = 0, then tells the host the new angle for this position.
            angle = (imageView.getAngle() + 90) % 360;
            imageView.setAngle(angle);
            hostRef.get().onRotationChanged(angle, position);
        }
    }
}
