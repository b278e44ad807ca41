package org.dalvero.zipperplus.photocalendar.fastloader;

/**
 * The screen that holds image pages: it hands out the loader threads that the pages queue their
 * images on, and hears of each page's zoom and rotation.
 */
public interface FastLoaderHost {

    /**
     * @return the loader thread for the next page
     */
    ImageLoaderThread nextLoader();

    /**
     * @param zoom the page's zoom factor, 1 for the fitted image
     * @param position the page
     */
    void onZoomChanged(float zoom, int position);

    /**
     * @param rotation the page's new angle in degrees
     * @param position the page
     */
    void onRotationChanged(int rotation, int position);
}
