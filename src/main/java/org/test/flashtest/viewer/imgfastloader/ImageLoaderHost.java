/*
 * Exposes the shared loader thread that page fragments queue their image requests on.
 */
package org.test.flashtest.viewer.imgfastloader;

public interface ImageLoaderHost {
    ImageLoaderThread getLoader();
}
