/*
 * Shows one comic page, choosing between an animated GIF view and a still image view by file
 * extension. newInstance keeps the host weakly and the position and zoom option in fields, and
 * puts the path and position in arguments that onCreate reads back. Once the activity exists,
 * onActivityCreated builds a LoadRequest for the visible view, gives it the host's current decoder
 * and queues it on the host's loader thread. onDestroy marks that request cancelled and detaches
 * both drawables.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.viewer.comic.ViewTouchGifImage;
import org.test.flashtest.viewer.comic.ViewTouchImage;

public class ImageFragment extends Fragment {

	private String imagePath;
	public int position;
	/**
	 * Set only by newInstance, so a fragment recreated by the system has a null host and loads
	 * nothing.
	 */
	private WeakReference<ImageLoaderHost> host;
	private LoadRequest request;
	private ViewTouchImage imageView;
	private ViewTouchGifImage gifView;
	private boolean isGif = false;
	/**
	 * Also set only by newInstance; a recreated fragment keeps the default 0.
	 */
	private int zoomOpt;

	public ImageFragment() {
	}

	public static ImageFragment newInstance(ImageLoaderHost host, String path, int pos, int zoomOpt) {
		ImageFragment t = new ImageFragment();
		t.host = new WeakReference<ImageLoaderHost>(host);
		t.position = pos;
		t.zoomOpt = zoomOpt;
		Bundle args = new Bundle();
		args.putString("image_data", path);
		args.putInt("position", pos);
		t.setArguments(args);
		return t;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			imagePath = getArguments().getString("image_data");
			position = getArguments().getInt("position");
		} else {
			imagePath = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.comicviewer_fast_fragment, container, false);

		imageView = (ViewTouchImage) rootView.findViewById(R.id.imageView);
		imageView.setImageZoomOpt(zoomOpt);
		gifView = (ViewTouchGifImage) rootView.findViewById(R.id.gifView);
		gifView.setImageZoomOpt(zoomOpt);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (host == null || host.get() == null)
			return;
		// The check is case-insensitive, so a path ending in .GIF also goes to the GIF view.
		if (imagePath.toLowerCase(Locale.ROOT).endsWith(".gif")) {
			isGif = true;
			gifView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			request = new LoadRequest(gifView, imagePath);
			// The request is queued only when the host has a loader; the decoder reference is
			// taken now, so a later decoder change does not affect this request.
			if (host.get() != null && host.get().getLoader() != null) {
				request.decoder = host.get().getDecoder();
				host.get().getLoader().enqueue(request);
			}
		} else {
			isGif = false;
			gifView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			request = new LoadRequest(imageView, imagePath);
			if (host.get() != null && host.get().getLoader() != null) {
				request.decoder = host.get().getDecoder();
				host.get().getLoader().enqueue(request);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageView != null) {
			if (request != null) {
				// The loader thread checks this flag before and after decoding, so a destroyed
				// page is not drawn.
				request.cancelled = true;
			}
			if (imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
			imageView.setImageDrawable(null);
		}
		if (gifView != null) {
			if (gifView.getDrawable() != null) {
				gifView.getDrawable().setCallback(null);
			}
			gifView.setImageDrawable(null);
		}
	}

	public ViewTouchImage getActiveView() {
		return isGif ? gifView : imageView;
	}

}
