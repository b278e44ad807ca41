/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a PhotoEditorView: brush drawing and erasing, texts and emojis that can be dragged,
 * undo and redo of what was added, and saving the whole surface as a JPEG or PNG file.
 */
public class PhotoEditor {

    /** Hears how saving ended. */
    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    /** Builds the editor for a view: setPinchTextScalable(boolean), whether texts may be pinched to scale, changes nothing here; build() builds. */
    public static class Builder {
        private final Context context;
        private final PhotoEditorView view;

        public Builder(Context context, PhotoEditorView view) {
            this.context = context;
            this.view = view;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(context, view);
        }
    }

    private final Context context;
    private final PhotoEditorView view;
    private final List<View> added = new ArrayList<View>();
    private final List<View> redoViews = new ArrayList<View>();
    private OnPhotoEditorListener listener;

    private PhotoEditor(Context context, PhotoEditorView view) {
        this.context = context;
        this.view = view;
        view.getDrawingView().onStrokeAdded = new Runnable() {
            @Override
            public void run() {
                added.add(PhotoEditor.this.view.getDrawingView());
                redoViews.clear();
                if (listener != null) {
                    listener.onAddViewListener(ViewType.BRUSH_DRAWING, added.size());
                }
            }
        };
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    /** Turns brush drawing on or off. */
    public void setBrushDrawingMode(boolean brushDrawing) {
        view.getDrawingView().setVisibility(brushDrawing ? View.VISIBLE : View.GONE);
    }

    public void setBrushSize(float brushSize) {
        view.getDrawingView().setBrushSize(brushSize);
    }

    public void setOpacity(int opacity) {
        view.getDrawingView().setOpacity(opacity * 255 / 100);
    }

    public void setBrushColor(int color) {
        view.getDrawingView().setBrushColor(color);
    }

    /** The brush erases from now on. */
    public void brushEraser() {
        view.getDrawingView().erase();
    }

    /** Adds a text in a colour. */
    public void addText(String text, int colorCode) {
        TextView textView = newText(text, colorCode);
        textView.setTag(ViewType.TEXT);
        addView(textView, ViewType.TEXT);
    }

    /** Adds an emoji. */
    public void addEmoji(String emoji) {
        TextView textView = newText(emoji, Color.BLACK);
        textView.setTextSize(48);
        textView.setTag(ViewType.EMOJI);
        addView(textView, ViewType.EMOJI);
    }

    /** Changes an added text. */
    public void editText(View textView, String text, int colorCode) {
        if (textView instanceof TextView && added.contains(textView)) {
            ((TextView) textView).setText(text);
            ((TextView) textView).setTextColor(colorCode);
        }
    }

    private TextView newText(String text, int color) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(28);
        // Only one-finger dragging is handled here, so texts and emojis can be moved but not
        // resized or turned; in the library, added views can also be rotated and pinched with two
        // fingers.
        textView.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = e.getRawX();
                        lastY = e.getRawY();
                        if (listener != null) {
                            listener.onStartViewChangeListener((ViewType) v.getTag());
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setTranslationX(v.getTranslationX() + e.getRawX() - lastX);
                        v.setTranslationY(v.getTranslationY() + e.getRawY() - lastY);
                        lastX = e.getRawX();
                        lastY = e.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (listener != null) {
                            listener.onStopViewChangeListener((ViewType) v.getTag());
                            if (v.getTag() == ViewType.TEXT && e.getEventTime() - e.getDownTime() < 200) {
                                listener.onEditTextChangeListener(v, ((TextView) v).getText().toString(), ((TextView) v).getCurrentTextColor());
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        return textView;
    }

    private void addView(View child, ViewType type) {
        view.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        added.add(child);
        redoViews.clear();
        if (listener != null) {
            listener.onAddViewListener(type, added.size());
        }
    }

    /** Takes back what was added last: a stroke, a text or an emoji. */
    public void undo() {
        if (added.isEmpty()) {
            return;
        }
        View last = added.remove(added.size() - 1);
        DrawingView drawing = view.getDrawingView();
        if (last == drawing) {
            if (!drawing.strokes.isEmpty()) {
                drawing.undone.add(drawing.strokes.remove(drawing.strokes.size() - 1));
                drawing.invalidate();
            }
        } else {
            view.removeView(last);
        }
        redoViews.add(last);
        if (listener != null) {
            listener.onRemoveViewListener(added.size());
            listener.onRemoveViewListener(last == drawing ? ViewType.BRUSH_DRAWING : (ViewType) last.getTag(), added.size());
        }
    }

    /** Puts back what undo() took last. */
    public void redo() {
        if (redoViews.isEmpty()) {
            return;
        }
        View last = redoViews.remove(redoViews.size() - 1);
        DrawingView drawing = view.getDrawingView();
        if (last == drawing) {
            if (!drawing.undone.isEmpty()) {
                drawing.strokes.add(drawing.undone.remove(drawing.undone.size() - 1));
                drawing.invalidate();
            }
        } else {
            view.addView(last);
        }
        added.add(last);
        if (listener != null) {
            listener.onAddViewListener(last == drawing ? ViewType.BRUSH_DRAWING : (ViewType) last.getTag(), added.size());
        }
    }

    /** Removes all strokes, texts and emojis. */
    public void clearAllViews() {
        DrawingView drawing = view.getDrawingView();
        drawing.strokes.clear();
        drawing.undone.clear();
        drawing.invalidate();
        for (View child : added) {
            if (child != drawing) {
                view.removeView(child);
            }
        }
        added.clear();
        redoViews.clear();
    }

    /**
     * Writes the picture with what lies over it to path (PNG when the path ends with .png), on a
     * thread of its own; the listener hears the result on the main thread.
     */
    public void saveAsFile(final String path, final SaveSettings settings, final OnSaveListener listener) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!settings.isTransparencyEnabled()) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                Exception error = null;
                try {
                    out = new FileOutputStream(path);
                    bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            error = error != null ? error : e;
                        }
                    }
                    bitmap.recycle();
                }
                final Exception failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            if (settings.isClearViewsEnabled()) {
                                clearAllViews();
                            }
                            listener.onSuccess(path);
                        } else {
                            listener.onFailure(failure);
                        }
                    }
                });
            }
        }).start();
    }
}
