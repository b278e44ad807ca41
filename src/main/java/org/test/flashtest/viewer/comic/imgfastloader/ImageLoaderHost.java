/*
 * Gives page fragments the shared loader thread and the current comic decoder.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import org.test.flashtest.viewer.comic.archive.ComicSource;

public interface ImageLoaderHost {
	ImageLoaderThread getLoader();

	ComicSource getDecoder();
}
