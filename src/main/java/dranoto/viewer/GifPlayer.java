package dranoto.viewer;

import dranoto.giflib.ZoomGifImageView;

/**
 * Plays a loaded GIF in a ZoomGifImageView: update fits it to the view afresh and starts it,
 * cleanup stops it.
 */
public class GifPlayer {

    private ZoomGifImageView view;

    public GifPlayer(ZoomGifImageView view) {
        this.view = view;
    }

    public void update() {
        if (view != null && view.getMovie() != null) {
            view.resetZoom();
            view.startAnimation();
        }
    }

    public void cleanup() {
        if (view != null) {
            view.stopAnimation();
            view = null;
        }
    }
}
