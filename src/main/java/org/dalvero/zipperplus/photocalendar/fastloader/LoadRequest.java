package org.dalvero.zipperplus.photocalendar.fastloader;

import java.lang.ref.WeakReference;

/**
 * One image for ImageLoaderThread to decode: the file, the view that shows it and the rotation
 * angle (-1 while unknown). The view is held weakly, so a queued request does not keep a closed
 * page alive.
 */
public class LoadRequest {
    public final WeakReference<TouchImageView> imageView;
    public final String path;
    public int position;
    public volatile boolean cancelled = false;

    public LoadRequest(TouchImageView imageView, String path, int angle) {
        this.imageView = new WeakReference<TouchImageView>(imageView);
        this.path = path;
        this.position = angle;
    }
}
