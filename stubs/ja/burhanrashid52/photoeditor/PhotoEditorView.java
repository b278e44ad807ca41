/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The editing surface: the picture (getSource) under a drawing layer, with texts and emojis laid
 * over both.
 */
public class PhotoEditorView extends FrameLayout {

    private ImageView source;
    private DrawingView drawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        source = new ImageView(getContext());
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        source.setAdjustViewBounds(true);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        drawingView = new DrawingView(getContext());
        drawingView.setVisibility(GONE);
        addView(drawingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }

    DrawingView getDrawingView() {
        return drawingView;
    }
}
