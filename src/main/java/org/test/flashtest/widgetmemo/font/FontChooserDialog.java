/*
 * Lets the user pick one font from a map of font names to font file paths, previewing it on
 * editable sample text, and reports the choice through a callback. The spinner lists the names
 * sorted, the left and right buttons step the selection, and each selection change loads that file
 * into the preview. OK passes name, path and preview text; Cancel, back or an outside tap pass
 * null. Every way of closing clears the caller's map, so it cannot be reused after show.
 */
package org.test.flashtest.widgetmemo.font;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class FontChooserDialog implements View.OnClickListener {
    /**
     * Set by show and nulled by dismissDialog, so the dialog is dismissed at most once.
     */
    private AlertDialog dialog;
    private Spinner fontSpinner = null;
    private TextView leftButton = null;
    private TextView rightButton = null;
    private EditText previewText = null;
    private TaskWithExtras<String[]> callback;
    /**
     * The caller's own map, held by reference; dismissDialog and the OK handler empty it.
     */
    private HashMap<String, String> fontPaths;

    /**
     * fontName is matched against the map's paths, not its names, to choose the initial spinner
     * entry.
     */
    public void show(Context context, String fontName, String previewString, HashMap<String, String> fontPaths, TaskWithExtras<String[]> callback) {
        this.callback = callback;
        this.fontPaths = fontPaths;
        ViewGroup fontChooserView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_font_chooser, null, false);

        fontSpinner = (Spinner) fontChooserView.findViewById(R.id.fontSpinner);
        leftButton = (TextView) fontChooserView.findViewById(R.id.leftBtn);
        rightButton = (TextView) fontChooserView.findViewById(R.id.rightBtn);
        previewText = (EditText) fontChooserView.findViewById(R.id.fontPreviewTv);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Registered before the adapter is set so later selection changes, including setSelection
        // below, refresh the preview.
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }

            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                updatePreview();
            }
        });

        //build the custom font list
        if (fontPaths != null && fontPaths.size() > 0) {
            ArrayList<String> fontNames = new ArrayList<String>();
            Set<String> keys = fontPaths.keySet();
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    fontNames.add(key);
                }
            }
            // Sorted in String's natural, case-sensitive order, which fixes the spinner order and
            // what the left and right buttons step through.
            Collections.sort(fontNames);

            int selectedIdx = -1;
            // With map {"A": "/f/a.ttf", "B": "/f/b.ttf"} and fontName "/f/b.ttf", the sorted list
            // is ["A", "B"] and selectedIdx becomes 1; if no path matches, the spinner stays on
            // its first entry.
            if (!TextUtils.isEmpty(fontName)) {
                for (int i = 0; i < fontNames.size(); i++) {
                    String savedFontPath = fontPaths.get(fontNames.get(i));
                    if (savedFontPath.equals(fontName)) {
                        selectedIdx = i;
                        break;
                    }
                }
            }

            ArrayAdapter<String> custonFontAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, fontNames);
            fontSpinner.setAdapter(custonFontAdapter);
            if (selectedIdx >= 0) {
                fontSpinner.setSelection(selectedIdx);
            }

            // Called directly so the starting entry's font shows in the preview at once.
            updatePreview();
        }

        previewText.setText(previewString);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(R.string.select_a_font);
        builder.setView(fontChooserView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result layout: [0] chosen font name, [1] its file path, [2] the preview text.
                String[] params = new String[3];
                params[0] = "";
                params[1] = "";
                if (FontChooserDialog.this.fontPaths != null) {
                    try {
                        // With an empty map the spinner has no adapter and no selected item, so
                        // both entries can end up null instead of "".
                        params[0] = (String) fontSpinner.getSelectedItem();
                        params[1] = FontChooserDialog.this.fontPaths.get(fontSpinner.getSelectedItem());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    FontChooserDialog.this.fontPaths.clear();
                }
                params[2] = previewText.getText().toString();
                FontChooserDialog.this.callback.run(params);
                dismissDialog();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FontChooserDialog.this.callback.run(null);
                dismissDialog();
            }
        });
        // Back and outside taps report the same null result as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FontChooserDialog.this.callback.run(null);
                dismissDialog();
            }
        });

        // Picks info icon variant 0 on light themes and variant 2 otherwise.
        int iconId = DialogHelper.getInfoIcon(0);
        if (!ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);

        dialog = builder.show();
    }

    /**
     * Loads the selected name's file as a Typeface only when the path names an existing regular
     * file; any failure, such as a file that is not a valid font, is logged and the preview keeps
     * its earlier typeface.
     */
    private void updatePreview() {
        try {
            String fontFilePath = fontPaths.get(fontSpinner.getSelectedItem());
            if (!TextUtils.isEmpty(fontFilePath)) {
                File file = new File(fontFilePath);
                if (file.exists() && file.isFile()) {
                    Typeface font = Typeface.createFromFile(file.getAbsolutePath());
                    previewText.setTypeface(font);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Also empties fontPaths, so both the OK and cancel paths leave the caller's map empty.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (fontPaths != null) {
            fontPaths.clear();
        }

    }

    /**
     * Left stops at the first entry and right stops at the last; with three fonts and entry 2
     * selected, right does nothing.
     */
    @Override
    public void onClick(View v) {
        if (leftButton == v) {
            if (fontSpinner.getCount() > 0) {
                int currentSelection = fontSpinner.getSelectedItemPosition();
                if (currentSelection != Spinner.INVALID_POSITION && currentSelection > 0) {
                    fontSpinner.setSelection(currentSelection - 1);
                }
            }
        } else if (rightButton == v) {
            if (fontSpinner.getCount() > 0) {
                int currentSelection = fontSpinner.getSelectedItemPosition();
                if (currentSelection != Spinner.INVALID_POSITION && currentSelection >= 0 && currentSelection < (fontSpinner.getCount() - 1)) {
                    fontSpinner.setSelection(currentSelection + 1);
                }
            }
        }
    }
}
