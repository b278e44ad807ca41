package com.renvanix.control;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while a RecyclerView scrolls or flings, and resumes it once the list
 * is idle: the RecyclerView form of the library's PauseOnScrollListener, which only serves
 * AbsListView.
 */
public class RecyclerPauseOnScrollListener extends RecyclerView.OnScrollListener {

	private final ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;

	public RecyclerPauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		switch (newState) {
		case RecyclerView.SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		case RecyclerView.SCROLL_STATE_DRAGGING:
			if (pauseOnScroll) {
				imageLoader.pause();
			}
			break;
		case RecyclerView.SCROLL_STATE_SETTLING:
			if (pauseOnFling) {
				imageLoader.pause();
			}
			break;
		}
	}
}
