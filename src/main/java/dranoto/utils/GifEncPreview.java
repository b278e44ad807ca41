/*
 * Cycles an ImageView through a copied list of image files. startPreview sets the delay and calls
 * run, which shows the file at index, recycles the bitmap shown before, advances index and posts
 * itself again after delay ms. The playing flag and the removeCallbacks calls in startPreview,
 * stopPreview and onDetachedFromWindow end that chain. setImageFileList swaps the list and
 * restarts from the first file without stopping the chain.
 */
package dranoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows how the GIF being made will move: the chosen image files in turn, each for the frame
 * delay, decoded at about the view's size.
 */
public class GifEncPreview extends ImageView implements Runnable {

    private final List<File> files = new ArrayList<File>();
    private int delay = 500;
    private int index;
    private boolean playing;
    /**
     * The bitmap now in the view, kept so it can be recycled once it is replaced.
     */
    private Bitmap shown;

    public GifEncPreview(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public GifEncPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public GifEncPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImageFileList(List<File> list) {
        files.clear();
        if (list != null) {
            files.addAll(list);
        }
        index = 0;
    }

    /** Starts, or restarts with a new delay, the turn through the files. */
    public void startPreview(int delay) {
        this.delay = Math.max(20, delay);
        // Drops a pending run, so a restart never leaves two chains posting.
        removeCallbacks(this);
        playing = !files.isEmpty();
        if (playing) {
            run();
        }
    }

    public void stopPreview() {
        playing = false;
        removeCallbacks(this);
        // The view lets go of the bitmap before it is recycled.
        setImageDrawable(null);
        if (shown != null) {
            shown.recycle();
            shown = null;
        }
    }

    @Override
    public void run() {
        if (!playing || files.isEmpty()) {
            return;
        }
        // Wraps round, and brings index back into range if the list was made shorter.
        index = index % files.size();
        Bitmap next = decode(files.get(index));
        setImageBitmap(next);
        // The old bitmap is recycled only after the view holds the new one.
        if (shown != null && shown != next) {
            shown.recycle();
        }
        shown = next;
        index++;
        postDelayed(this, delay);
    }

    private Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int target = Math.max(1, Math.max(getWidth(), getHeight()));
        // Before layout the view measures 0 by 0, so the screen's longer side stands in as the
        // target.
        if (getWidth() == 0 && getHeight() == 0) {
            target = Math.max(1, Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels));
        }
        int sample = 1;
        // Doubles the sample while the halved size still reaches target, so the bitmap is never
        // decoded smaller than target; e.g. 4000 px with target 1080 gives sample 2 (2000 px).
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= target) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        playing = false;
        removeCallbacks(this);
    }
}
