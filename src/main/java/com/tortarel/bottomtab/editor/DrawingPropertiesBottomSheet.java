/*
 * Builds the brush settings sheet in code and reports each change to a listener.
 * showDrawingProperties creates the sheet object, lays out two SeekBars and a colour row inside a
 * BottomSheetDialog, shows the dialog and returns the object. The caller therefore attaches the
 * listener after the dialog is already up. Every callback reads sheet.listener at the moment of
 * the event and does nothing while it is null. colorRow, ColorChoice and PALETTE are
 * package-visible, and TextEditorDialog reuses the same swatches.
 */
package com.tortarel.bottomtab.editor;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The brush settings of the photo editor, in a sheet from the bottom: brush size, opacity and a
 * row of colours. Each change goes to the listener at once.
 */
public class DrawingPropertiesBottomSheet {

    /** Colours offered for the brush and for texts. */
    static final int[] PALETTE = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW, 0xFF4CAF50,
            Color.BLUE, 0xFF9C27B0, Color.GRAY};

    /** The starting values of the brush. */
    public enum DrawingProperty {
        /**
         * Size and opacity use the 0 to 100 scale of the seek bars below.
         */
        BrushSize(25),
        Opacity(100),
        BrushColor(Color.BLACK);

        private final int value;

        DrawingProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface DrawingPropertyListener {
        void onBrushColorChanged(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);
    }

    /**
     * The dialog itself is not kept; this listener is the only state the returned object carries.
     */
    private DrawingPropertyListener listener;

    public void setListener(DrawingPropertyListener listener) {
        this.listener = listener;
    }

    /** Shows the sheet with the current brush size (1 to 100), colour and opacity (0 to 100). */
    public static DrawingPropertiesBottomSheet showDrawingProperties(Activity activity, int brushSize, int brushColor, int opacity) {
        final DrawingPropertiesBottomSheet sheet = new DrawingPropertiesBottomSheet();
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // This is 16 dp in pixels; at a density of 2.0 it gives 32 px of padding on each side.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        content.addView(label(activity, "Brush size"));
        SeekBar size = new SeekBar(activity);
        size.setMax(100);
        size.setProgress(brushSize);
        size.setOnSeekBarChangeListener(new Change() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are reported, so the starting setProgress does not
                // fire the listener. A size of 0 is raised to 1, so the listener always gets a
                // value from 1 to 100.
                if (fromUser && sheet.listener != null) {
                    sheet.listener.onBrushSizeChanged(Math.max(1, progress));
                }
            }
        });
        content.addView(size);

        content.addView(label(activity, "Opacity"));
        SeekBar alpha = new SeekBar(activity);
        alpha.setMax(100);
        alpha.setProgress(opacity);
        alpha.setOnSeekBarChangeListener(new Change() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && sheet.listener != null) {
                    // Opacity is passed on unchanged, including 0.
                    sheet.listener.onOpacityChanged(progress);
                }
            }
        });
        content.addView(alpha);

        content.addView(colorRow(activity, new ColorChoice() {
            @Override
            public void onColor(int color) {
                // A swatch tap is reported whenever a listener is set, and the sheet stays open
                // for further changes.
                if (sheet.listener != null) {
                    sheet.listener.onBrushColorChanged(color);
                }
            }
        }));
        dialog.setContentView(content);
        dialog.show();
        return sheet;
    }

    interface ColorChoice {
        void onColor(int color);
    }

    static TextView label(Activity activity, String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        return label;
    }

    /** A row of colour swatches; a tap reports the swatch's colour. */
    static LinearLayout colorRow(Activity activity, final ColorChoice choice) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Swatches are 32 dp squares with a margin of one eighth of that on every side; at density
        // 3.0 that makes 96 px squares with 12 px margins, the integer division dropping any
        // fraction.
        int side = (int) (32 * activity.getResources().getDisplayMetrics().density);
        int gap = side / 8;
        for (final int color : PALETTE) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(color);
            // The alpha bits are masked off, so Color.RED is described as "#FF0000".
            swatch.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(gap, gap, gap, gap);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choice.onColor(color);
                }
            });
            row.addView(swatch, params);
        }
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The empty start and stop hooks let the listeners above implement only onProgressChanged.
     */
    abstract static class Change implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
