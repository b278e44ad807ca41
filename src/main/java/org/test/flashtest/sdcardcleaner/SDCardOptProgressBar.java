/*
 * A horizontal bar built from two children: a full-size background view, and a left-aligned fill
 * image whose width is set to progress/max of the bar's own width. setMax only stores the divisor,
 * so it must be called before setProgress to take effect. setProgress resizes the fill right away
 * once the bar has a width. Before the bar has been measured, it defers the resize to a one-shot
 * pre-draw listener.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class SDCardOptProgressBar extends RelativeLayout {

    /**
     * Carries the progress entirely through its layout width. Its height always matches the
     * parent.
     */
    ImageView fillImage;

    int progress = 0;
    /**
     * Divisor for the width ratio. A zero max gives a width of 0 when progress is 0 (NaN cast to
     * int), and Integer.MAX_VALUE when progress is positive (Infinity cast to int).
     */
    int max = 100;

    public SDCardOptProgressBar(Context context) {
        super(context);

        initViews(context);
    }

    public SDCardOptProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        View bg = new View(context);
        bg.setBackgroundResource(R.drawable.sdopt_pb_background);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // -1 is RelativeLayout.TRUE, so the rule is switched on.
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        addView(bg, lp);

        fillImage = new ImageView(context);
        fillImage.setBackgroundResource(R.drawable.sdopt_pb_fill_blue);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        addView(fillImage, lp);
    }

    public void setMax(int max) {
        // Does not resize the fill; the new max applies at the next setProgress.
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (getWidth() > 0) {
            ViewGroup.LayoutParams lp = fillImage.getLayoutParams();
            // For example, progress 40, max 100 and width 500 give 0.4 * 500 = 200 pixels of fill.
            lp.width = (int) (this.progress / (double) max * getWidth());
            fillImage.requestLayout();
        } else {
            // Not measured yet: size the fill once the view is about to be drawn
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        // The listener removes itself first, so it runs for a single draw only.
                        getViewTreeObserver().removeOnPreDrawListener(this);

                        ViewGroup.LayoutParams lp = fillImage.getLayoutParams();
                        // Reads the progress field at draw time, so every listener queued before
                        // layout applies the latest value.
                        lp.width = (int) (SDCardOptProgressBar.this.progress / (double) max * getWidth());
                        fillImage.requestLayout();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }
}
