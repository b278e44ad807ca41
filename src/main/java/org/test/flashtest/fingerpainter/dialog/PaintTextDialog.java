/*
 * Shows a dialog for entering text to paint and choosing its font and direction, then reports the
 * choice through a callback. show() inflates the layout, fills the font spinner with the sorted
 * names from the given name-to-path map and preselects the entry whose path matches the current
 * font. The Ok button sends a four-element String array, while the Cancel button and a back-press
 * cancel send null. Every exit path then calls dismissDialog(), which also clears the map the
 * caller passed in. Two tab icons flip a ViewSwitcher between the text page and the settings page,
 * and left/right buttons step through the fonts.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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

public class PaintTextDialog implements View.OnClickListener {
    private AlertDialog dialog;
    private EditText inputEdit;
    private EditText fontPreviewEdit;
    private Spinner fontSpinner;
    private RadioGroup directionGroup;

    private TextView leftButton;
    private TextView rightButton;
    private ViewSwitcher switcher;
    private ImageView textInputButton;
    private ImageView textSettingButton;

    /**
     * Receives the result array on Ok, or null on Cancel and on back-press cancel; show() must be
     * given a non-null callback because every close path calls it.
     */
    private TaskWithExtras<String[]> callback;

    /**
     * Display name to font file path; this is the caller's own map object, and it is emptied when
     * the dialog closes.
     */
    private HashMap<String, String> fontPaths;


    public void show(Context context, String currentFontPath, boolean freeMode, String previewSampleText, HashMap<String, String> fontsWithNames, TaskWithExtras<String[]> callback) {
        this.callback = callback;
        this.fontPaths = fontsWithNames;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.paint_text_dialog, (ViewGroup) null, false);
        textInputButton = (ImageView) view.findViewById(R.id.textInputIv);
        textSettingButton = (ImageView) view.findViewById(R.id.textSettingIv);
        switcher = (ViewSwitcher) view.findViewById(R.id.textSwitcher);
        inputEdit = (EditText) view.findViewById(R.id.inputEdit);
        fontSpinner  = (Spinner) view.findViewById(R.id.fontSpinner);
        leftButton = (TextView) view.findViewById(R.id.leftBtn);
        rightButton = (TextView) view.findViewById(R.id.rightBtn);
        directionGroup = (RadioGroup) view.findViewById(R.id.directionRG);
        fontPreviewEdit = (EditText) view.findViewById(R.id.fontPreviewTv);

        textInputButton.setOnClickListener(this);
        textSettingButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Start with the text-input tab highlighted, using the same dark/light pair that onClick
        // applies for child 0.
        textInputButton.setBackgroundColor(Color.parseColor("#80000000"));
        textSettingButton.setBackgroundColor(Color.parseColor("#20000000"));

        // Each spinner selection change reapplies the matching typeface to the preview field.
        fontSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //init fonts
        if (fontPaths != null && fontPaths.size() > 0) {
            // Names are sorted so that spinner order, and therefore left/right stepping, is
            // alphabetical regardless of HashMap iteration order.
            ArrayList<String> fontNames = new ArrayList<String>();
            Set<String> names = fontPaths.keySet();
            if (names != null && names.size() > 0) {
                for (String name : names) {
                    fontNames.add(name);
                }
            }
            Collections.sort(fontNames);

            // Stays -1 when no path equals currentFontPath, which leaves the spinner at its
            // default position.
            int sel = -1;
            if (!TextUtils.isEmpty(currentFontPath)) {
                for (int i=0;i<fontNames.size();i++) {
                    String path = fontPaths.get(fontNames.get(i));
                    if (path.equals(currentFontPath)) {
                        sel = i;
                        break;
                    }
                }
            }
            ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, fontNames);
            fontSpinner.setAdapter(fontAdapter);
            if (sel >= 0) {
                fontSpinner.setSelection(sel);
            }
            
            // Applies the selected font to the preview immediately instead of relying only on the
            // selection listener.
            updatePreview();
        }

        if (freeMode) {
            directionGroup.check(R.id.freeRadio);
        } else {
            directionGroup.check(R.id.horizontalRadio);
        }

        fontPreviewEdit.setText(previewSampleText);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // result: input text, free-direction flag, font path, preview text
                String[] infos = new String[4];
                infos[0] = inputEdit.getText().toString().trim();
                // The free-direction flag is encoded as "1" for the free radio button and "0" for
                // anything else, including horizontal.
                if (directionGroup.getCheckedRadioButtonId() == R.id.freeRadio) {
                    infos[1] = "1";
                } else {
                    infos[1] = "0";
                }
                infos[2] = null;
                if (fontPaths != null) {
                    try {
                        // getSelectedItem() returns the name shown in the spinner, so this looks
                        // up its path; with an empty spinner it yields null and infos[2] stays
                        // null.
                        infos[2] = fontPaths.get(fontSpinner.getSelectedItem());
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // The map is emptied once the path has been read; dismissDialog() clears it
                    // again, which is harmless.
                    fontPaths.clear();
                }
                infos[3] = fontPreviewEdit.getText().toString();

                // The callback runs before the dialog is dismissed, so it can still read the
                // dialog's state.
                callback.run(infos);
                dismissDialog();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null tells the caller that nothing was chosen.
                callback.run(null);
                dismissDialog();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // A back-press or outside-touch cancel is reported the same way as the Cancel
                // button.
                callback.run(null);
                dismissDialog();
            }
        });


        // Icon variant 0 is the default, and variant 2 replaces it when the theme is light.
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        dialog = builder.show();
        // The soft keyboard is forced visible only when the text field actually took focus.
        if (inputEdit.requestFocus()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Looks up the path for the current spinner name and applies that font to the preview only
     * when the path names an existing regular file. Any exception, such as a null map or a font
     * file that cannot be parsed, is logged and leaves the previous typeface in place.
     */
    private void updatePreview() {
        try {
            String path = fontPaths.get(fontSpinner.getSelectedItem());
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    fontPreviewEdit.setTypeface(Typeface.createFromFile(f.getAbsolutePath()));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Can be called more than once: the dialog reference is nulled after the first dismiss.
     * dismiss() does not fire the OnCancelListener, so the callback is not run a second time.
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

    @Override
    public void onClick(View v) {
        if (textInputButton == v) {
            // Repaints the tab highlights only when the page actually changes.
            if (switcher.getDisplayedChild() != 0) {
                switcher.setDisplayedChild(0);
                textInputButton.setBackgroundColor(Color.parseColor("#80000000"));
                textSettingButton.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (textSettingButton == v) {
            if (switcher.getDisplayedChild() != 1) {
                switcher.setDisplayedChild(1);
                textSettingButton.setBackgroundColor(Color.parseColor("#80000000"));
                textInputButton.setBackgroundColor(Color.parseColor("#20000000"));
            }
        } else if (leftButton == v) {
            if (fontSpinner.getCount() > 0) {
                int sel = fontSpinner.getSelectedItemPosition();
                // Stops at the first font with no wrap-around, so with sel 0 the click does
                // nothing.
                if (sel != Spinner.INVALID_POSITION && sel > 0) {
                    fontSpinner.setSelection(sel - 1);
                }
            }
        } else if (rightButton == v) {
            if (fontSpinner.getCount() > 0) {
                int sel = fontSpinner.getSelectedItemPosition();
                // Stops at the last font, so with 5 fonts and sel 4 the click does nothing.
                if (sel != Spinner.INVALID_POSITION && sel >= 0 && sel < fontSpinner.getCount() - 1) {
                    fontSpinner.setSelection(sel + 1);
                }
            }
        }
    }
}
