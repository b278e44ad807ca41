/*
 * Carries one page load from a fragment to the loader thread: a weakly held target view, the path,
 * the decoder and a cancel flag.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.test.flashtest.viewer.comic.archive.ComicSource;

public class LoadRequest {
	public WeakReference<ImageView> target;
	public ComicSource decoder;
	public String path = "";
	public boolean cancelled = false;

	public LoadRequest(ImageView target, String path) {
		this.target = new WeakReference<ImageView>(target);
		this.path = path;
	}
}
