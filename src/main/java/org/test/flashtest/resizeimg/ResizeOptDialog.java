/*
 * Options dialog for image resizing. The caller sets the public fields before showing it, and the
 * sub-dialogs edit those fields in place. These are list pickers for the size and scale options, a
 * numeric width and height dialog limited to 10 to 2048, and a folder browser for the save path.
 * OK copies the fields into the activity and calls the callback with {true}. The Cancel button and
 * a cancel by Back or touching outside both call it with null.
 */
package org.test.flashtest.resizeimg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.resizeimg.skin.SkinSelectDialog;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class ResizeOptDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Inclusive bounds, applied to both width and height in the custom size dialog.
     */
    private static final int MIN_IMAGE_SIZE = 10;
    private static final int MAX_IMAGE_SIZE = 2048;

    private TextView titleView;
    private Button imageSizeButton;
    private Button fitButton;
    private Button saveFolderButton;
    private Button customSizeButton;
    private Button okButton;
    private Button cancelButton;

    /**
     * dialogTitle is read in onCreate, which runs on the first show, so a later change to it is
     * not displayed.
     */
    public String dialogTitle;
    public int imageSizeIndex;
    public int scaleIndex;
    public int width;
    public int height;
    public String savePath;
    public boolean fitToScreen;

    private ImagePreViewActivity activity;
    /**
     * Receives {true} on OK and null on cancel. The Cancel button uses dismiss, which does not
     * fire the OnCancelListener, so each way out calls it exactly once.
     */
    private TaskWithExtras<Boolean[]> resultCallback;

    protected ResizeOptDialog(ImagePreViewActivity activity, TaskWithExtras<Boolean[]> resultCallback) {
        super(activity);
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_resize_opt);

        // Called after setContentView so the window spans the full screen width instead of the
        // default dialog width.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        titleView = (TextView) findViewById(R.id.popupTitle);
        imageSizeButton = (Button) findViewById(R.id.imgSizeBtn);
        fitButton = (Button) findViewById(R.id.fitBtn);
        saveFolderButton = (Button) findViewById(R.id.saveFolderBtn);
        customSizeButton = (Button) findViewById(R.id.customSizeBtn);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        titleView.setText(dialogTitle);

        bindListeners();
    }

    private void bindListeners() {
        this.setOnCancelListener(this);
        imageSizeButton.setOnClickListener(this);
        fitButton.setOnClickListener(this);
        saveFolderButton.setOnClickListener(this);
        customSizeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (imageSizeButton == v) {
            showImageSizeDialog();
        } else if (fitButton == v) {
            showScaleDialog();
        } else if (saveFolderButton == v) {
            chooseSaveFolder(savePath);
        } else if (customSizeButton == v) {
            showCustomSizeDialog();
        } else if (okButton == v) {
            // The activity sees the edited values only here; closing with Cancel leaves the
            // activity's fields as they were.
            activity.sizeOption = imageSizeIndex;
            activity.fitOption = scaleIndex;
            activity.customWidth = width;
            activity.customHeight = height;
            activity.workingDir = savePath;
            // The fitToScreen field is what gets copied into the activity's saveToMediaStore.
            activity.saveToMediaStore = fitToScreen;
            dismiss();
            // The dialog is dismissed before the callback runs.
            resultCallback.run(new Boolean[]{true});
        } else if (cancelButton == v) {
            dismiss();
            resultCallback.run(null);
        }
    }

    private void showCustomSizeDialog() {
        String title = activity.getString(R.string.img_res_image_size);

        final LinearLayout contentview = new LinearLayout(activity);
        contentview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentview.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) DisplayUtil.dpToPx(activity, 12);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With 12dp of padding the margins are 12dp on the left and top, 6dp on the right and 0 at
        // the bottom.
        lp.setMargins(padding, padding, padding / 2, 0);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);

        final ArrayList<TextView> inputs = new ArrayList<TextView>();

        TextView tv = new TextView(activity);
        tv.setText(activity.getString(R.string.img_res_width) + ": (" + MIN_IMAGE_SIZE + " ~ " + MAX_IMAGE_SIZE + ")");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Each child gets its own copy of lp, so the four views do not share one params object.
        tv.setLayoutParams(new LinearLayout.LayoutParams(lp));
        contentview.addView(tv);

        // The current values prefill the fields; a width that was never set shows as "0".
        String w = String.valueOf(width);
        String h = String.valueOf(height);

        final EditText edit1 = new EditText(activity);
        edit1.setText(w);
        if (w.length() > 0) {
            // Selecting the whole value lets typing replace it instead of appending to it.
            edit1.setSelection(0, w.length());
        }
        edit1.setSingleLine(true);
        // The plain number class accepts digits only, so an empty field or a value too large for
        // int makes parseInt throw. That is caught and logged, and width and height stay
        // unchanged.
        edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit1.setLayoutParams(new LinearLayout.LayoutParams(lp));
        inputs.add(edit1);
        contentview.addView(edit1);

        tv = new TextView(activity);
        tv.setText(activity.getString(R.string.img_res_height) + ": (" + MIN_IMAGE_SIZE + " ~ " + MAX_IMAGE_SIZE + ")");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setLayoutParams(new LinearLayout.LayoutParams(lp));
        contentview.addView(tv);

        final EditText edit2 = new EditText(activity);
        edit2.setText(h);
        if (h.length() > 0) {
            edit2.setSelection(0, h.length());
        }
        edit2.setSingleLine(true);
        edit2.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit2.setLayoutParams(new LinearLayout.LayoutParams(lp));
        inputs.add(edit2);
        contentview.addView(edit2);

        builder.setView(contentview);

        DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Both inputs are checked before either is assigned. Width "800" with
                        // height "5" returns at the height check, so neither value changes.
                        int[] nums = new int[2];
                        try {
                            for (int inx = 0; inx < nums.length; inx++) {
                                nums[inx] = Integer.parseInt(inputs.get(inx).getText().toString());
                                if (nums[inx] < MIN_IMAGE_SIZE || nums[inx] > MAX_IMAGE_SIZE) {
                                    return;
                                }
                            }
                            width = nums[0];
                            height = nums[1];
                        } catch(Exception e) {
                            ErrorLogger.logError(e);
                        }
                        break;
                    }
                }
                inputs.clear();
            }
        };
        builder.setPositiveButton(R.string.ok, dialogButtonClickListener);
        builder.setNegativeButton(R.string.cancel, dialogButtonClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });
        int defIcon = DialogHelper.getInfoIcon(0);
        // Uses a different info icon variant when the activity uses a light theme.
        builder.setIcon(ThemeUtils.isLightTheme(activity) ? DialogHelper.getInfoIcon(2) : defIcon);
        builder.show();
    }

    private void showScaleDialog() {
        String title = activity.getString(R.string.img_res_scale_opt);
        String[] optionlist = activity.getResources().getStringArray(R.array.scale_option);

        // The picker preselects the current scaleIndex, stores the tapped index and closes at
        // once; cancelling it leaves scaleIndex as it was.
        new SkinSelectDialog(activity).withTitle(title).withCancelable(true).withItems(optionlist, scaleIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SkinSelectDialog seldlg = (SkinSelectDialog) dialog;
                scaleIndex = which;
                switch (scaleIndex) {
                    default:
                        break;
                }
                seldlg.dismiss();
            }
        }).show();
    }

    private void showImageSizeDialog() {
        String title = activity.getString(R.string.img_res_image_size);
        String[] optionlist = activity.getResources().getStringArray(R.array.image_resizes);

        // Works like the scale picker, but over R.array.image_resizes, and stores the choice in
        // imageSizeIndex.
        new SkinSelectDialog(activity).withTitle(title).withCancelable(true).withItems(optionlist, imageSizeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SkinSelectDialog seldlg = (SkinSelectDialog) dialog;
                imageSizeIndex = which;
                switch (imageSizeIndex) {
                    default:
                        break;
                }
                seldlg.dismiss();
            }
        }).show();
    }

    private void chooseSaveFolder(String currentFolder) {
        String selPath = null;
        // Without a save path, the browser starts at a Temp folder under external storage, which
        // is created first if it does not exist.
        if(currentFolder != null && currentFolder.length() != 0) {
            selPath = currentFolder;
        } else {
            selPath = Environment.getExternalStorageDirectory() + "/Temp";
        }
        File selFile = new File(selPath);
        if (!(selFile.exists() && selFile.isDirectory())) {
            selFile.mkdirs();
        }
        CmdBrowserDialog.show(activity, activity.getString(R.string.img_res_save_folder), selFile.getAbsolutePath(), 4, "", false, new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] result) {
                handleSelection(result);
            }

            public void handleSelection(final String[] result) {
                // A null or empty selection leaves savePath unchanged.
                if (result == null || result.length < 1) {
                    return;
                } else {
                    File f = new File(result[0]);
                    // Only an existing, writable directory is accepted; anything else shows a
                    // toast and keeps the previous path.
                    if (f.exists() && f.isDirectory() && f.canWrite()) {
                        savePath = f.getAbsolutePath();
                    } else {
                        ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }
}
