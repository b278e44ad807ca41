/*
 * Opens an AlertDialog with a text field and the shared colour row, seeded with the given text and
 * colour. The returned object keeps the colour last chosen in its color field, starting at
 * colorCode. A swatch tap updates that field, recolours the field's text and reports the colour at
 * once. Done passes the text and that colour on only when a listener is set and the text is not
 * blank; Cancel just closes the dialog.
 */
package com.tortarel.bottomtab.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for the text to lay over the picture and its colour. Done hands both to the listener; each
 * colour chosen is reported at once.
 */
public class TextEditorDialog {

    /** The starting value of the text colour. */
    public enum TextProperty {
        TextColor(Color.WHITE);

        private final int value;

        TextProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface TextDialogListener {
        void onTextConfirmed(String inputText, int colorCode);

        void onTextColorChanged(int textColor);
    }

    private TextDialogListener listener;
    /**
     * This is the colour sent with onTextConfirmed; the swatch callback writes it and the Done
     * button reads it.
     */
    private int color;

    public void setListener(TextDialogListener listener) {
        this.listener = listener;
    }

    public static TextEditorDialog showTextEditor(Activity activity, String text, int colorCode) {
        // The editor is created before the dialog so that the callbacks can reach its listener,
        // which the caller sets only after this method returns.
        final TextEditorDialog editor = new TextEditorDialog();
        editor.color = colorCode;
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        final EditText input = new EditText(activity);
        input.setText(text);
        input.setTextColor(colorCode);
        input.setBackgroundColor(Color.DKGRAY);
        content.addView(input);
        content.addView(DrawingPropertiesBottomSheet.colorRow(activity, new DrawingPropertiesBottomSheet.ColorChoice() {
            @Override
            public void onColor(int color) {
                editor.color = color;
                input.setTextColor(color);
                if (editor.listener != null) {
                    editor.listener.onTextColorChanged(color);
                }
            }
        }));
        new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // Blank input such as "   " confirms nothing, but non-blank text is passed
                        // on untrimmed, surrounding spaces included.
                        if (editor.listener != null && value.trim().length() > 0) {
                            editor.listener.onTextConfirmed(value, editor.color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return editor;
    }
}
