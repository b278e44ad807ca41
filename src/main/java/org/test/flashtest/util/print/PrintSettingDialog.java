/*
 * Collects a print mode and, when setShowMargins(true) was called before the dialog was first
 * created, four margins. When OK is tapped, the dialog reports them through the listener's
 * onSettingSelected. The radio group's checked button maps onto PdfPrinter's MODE constants.
 * Cancel just closes the dialog without a callback.
 */
package org.test.flashtest.util.print;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.dalvero.zippertools.R;

/**
 * Asks how to print: the page's orientation and, where shown, its margins in dp.
 */
public class PrintSettingDialog extends Dialog {

    /**
     * This dialog only calls onSettingSelected; margins arrive as whole numbers, never negative.
     */
    public interface OnSettingListener {
        void onSettingSelected(int left, int top, int right, int bottom, int printMode);

        void onCustomSizeSelected(int left, int top, int right, int bottom, int width, int height);
    }

    /**
     * Used for a margin field left empty or holding text that is no integer.
     */
    private static final int DEFAULT_MARGIN_DP = 10;

    /**
     * Read once in onCreate, so changing it after the dialog has been created doesn't change which
     * fields are shown.
     */
    private boolean showMargins = false;
    private OnSettingListener listener;

    private EditText leftEdit;
    private EditText topEdit;
    private EditText rightEdit;
    private EditText bottomEdit;
    private RadioGroup modeGroup;

    public PrintSettingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setShowMargins(boolean showMargins) {
        this.showMargins = showMargins;
    }

    public void setOnSettingListener(OnSettingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.print_setting_title);
        setContentView(R.layout.print_setting_dialog);

        leftEdit = (EditText) findViewById(R.id.printMarginLeft);
        topEdit = (EditText) findViewById(R.id.printMarginTop);
        rightEdit = (EditText) findViewById(R.id.printMarginRight);
        bottomEdit = (EditText) findViewById(R.id.printMarginBottom);
        modeGroup = (RadioGroup) findViewById(R.id.printModeGroup);
        findViewById(R.id.printMarginLayout).setVisibility(showMargins ? View.VISIBLE : View.GONE);

        Button okButton = (Button) findViewById(R.id.printOkBtn);
        Button cancelButton = (Button) findViewById(R.id.printCancelBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; its views stay readable, so the mode and margins
                // are still taken from them afterwards.
                dismiss();
                if (listener != null) {
                    // With no radio button checked, or one other than portrait and landscape, the
                    // mode stays MODE_AUTO.
                    int mode = PdfPrinter.MODE_AUTO;
                    int checked = modeGroup.getCheckedRadioButtonId();
                    if (checked == R.id.printModePortrait) {
                        mode = PdfPrinter.MODE_PORTRAIT;
                    } else if (checked == R.id.printModeLandscape) {
                        mode = PdfPrinter.MODE_LANDSCAPE;
                    }
                    if (showMargins) {
                        listener.onSettingSelected(marginOf(leftEdit), marginOf(topEdit), marginOf(rightEdit),
                                marginOf(bottomEdit), mode);
                    } else {
                        // With the margin fields hidden the margins are all 0, not the default of
                        // 10.
                        listener.onSettingSelected(0, 0, 0, 0, mode);
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The margin typed in a field; an empty or broken one is the default.
     */
    private int marginOf(EditText edit) {
        // For example "  25 " gives 25, "-5" gives 0, an empty field gives 10, and "12.5" or "abc"
        // give 10.
        String text = edit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return DEFAULT_MARGIN_DP;
        }
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return DEFAULT_MARGIN_DP;
        }
    }
}
