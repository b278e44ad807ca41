/*
 * Shows a slider dialog for choosing a brightness percentage from 0 to 100 beside a preview
 * bitmap, and applies each released slider value to the dialog window's screen brightness. The
 * static create sets the bitmap, starting brightness, callback and title and then calls show,
 * which reads those fields, so they must be set before show runs. The callback receives the last
 * released value when OK is pressed and null on Cancel or when the dialog is cancelled; any
 * exception it throws on those paths is logged and swallowed.
 */
package org.test.flashtest.viewer.comic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class BrightDialog implements DialogInterface.OnCancelListener, SeekBar.OnSeekBarChangeListener {

    private AlertDialog dialog;

    private Activity activity;

    private Bitmap bitmap;

    private TextView valueText;

    private ImageView brightImage;

    private SeekBar seekBar;

    private TaskWithExtras<Integer> callback;

    /**
     * Slider position in percent; starts as the value passed to create and changes only when a
     * slider drag ends, so OK reports the last released position.
     */
    private int brightness = 0;
    public String title;

    public BrightDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(org.dalvero.zippertools.R.layout.comicviewer_bright_dialog, null);
        brightImage = (ImageView) view.findViewById(R.id.brightIv);
        valueText = (TextView) view.findViewById(R.id.brightTv);
        seekBar = (SeekBar) view.findViewById(R.id.brightSeekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        // The starting value fills the slider and label only; the window brightness is left
        // unchanged until the user releases the slider.
        seekBar.setProgress(brightness);
        valueText.setText(brightness + "%");
        brightImage.setImageBitmap(bitmap);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);
        int icon = DialogHelper.getInfoIcon(0);
        builder.setIcon(ThemeUtils.isLightTheme(activity) ? DialogHelper.getInfoIcon(2) : icon);
        builder.setView(view);

        builder.setPositiveButton(org.dalvero.zippertools.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    callback.run(brightness);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });
        builder.setNegativeButton(org.dalvero.zippertools.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    callback.run(null);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    callback.run(null);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Intermediate positions are ignored; brightness and label are updated in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        applyBrightness(progress);
        valueText.setText(progress + "%");
    }

    /**
     * Creates and immediately shows the dialog, so the returned instance is already on screen.
     */
    public static BrightDialog create(Activity activity, String title, Bitmap bitmap, int brightness,
                                      TaskWithExtras<Integer> callback) {
        BrightDialog dialog = new BrightDialog(activity);
        dialog.bitmap = bitmap;
        dialog.brightness = brightness;
        dialog.callback = callback;
        dialog.title = title;
        dialog.show();
        return dialog;
    }

    /**
     * Maps percent to the 0..1 range of WindowManager.LayoutParams.screenBrightness, so 50 becomes
     * 0.5f; 0 is raised to 0.01f so the window is not set fully dark. The attributes are written
     * back with setAttributes, because changing the fetched object alone does not apply the
     * change.
     */
    private void applyBrightness(int progress) {
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        float bright = progress / 100f;
        if (bright == 0) {
            bright = 0.01f;
        }
        layoutParams.screenBrightness = bright;
        dialog.getWindow().setAttributes(layoutParams);
        brightness = progress;
    }

    /**
     * Runs the callback with null, the same result as the Cancel button, but without the exception
     * logging used there.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);
    }

}
