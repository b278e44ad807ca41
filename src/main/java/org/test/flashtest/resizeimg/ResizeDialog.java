/*
 * Shows a settings dialog for image resizing with four rows summarising output size, fit mode,
 * save folder and custom width/height, each opening its own sub-dialog. Choices are held in this
 * object's public fields. Each sub-dialog updates the matching field, swaps the row at the same
 * list position for a freshly built two-line summary, and notifies the adapter. Nothing reaches
 * the ImagePreViewActivity until OK, which copies every field onto it and runs the callback with
 * {true}. Cancel and dismissal run the callback with null. create fills the fields and sets the
 * callback before showing.
 */
package org.test.flashtest.resizeimg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class ResizeDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Index into R.array.image_resizes. Indexes 0 to 4 map to fixed sizes in getSizeFromOption;
     * any other index is shown with the custom size label.
     */
    public int sizeOption = 0;
    /**
     * Fit mode index. Values 0 to 2 are labelled by getFitModeText; other values show an empty
     * label.
     */
    public int scaleOption = 0;
    /**
     * Custom output size in pixels. It is edited only through showCustomSizeDialog, which accepts
     * 10 to 2048 for each side.
     */
    public int width = 0;
    public int height = 0;
    /**
     * No row of this dialog edits it; OK copies it unchanged to activity.saveToMediaStore.
     */
    public boolean keepAspect;
    /**
     * Output folder, replaced only by a folder that passes the write check in
     * showSaveFolderChoice.
     */
    public String savePath = "";

    private ImagePreViewActivity activity;
    /**
     * Receives {true} on OK and null on Cancel or dismissal. create sets it; the constructor alone
     * leaves it null.
     */
    private TaskWithExtras<Boolean[]> callback;

    public String title;


    public ResizeDialog(ImagePreViewActivity context) {
        activity = context;
    }

    /**
     * Builds and shows the main dialog from the current field values. Later changes rebuild rows
     * in place through the sub-dialogs rather than reopening this dialog.
     */
    public void show() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(android.R.layout.simple_list_item_1, null);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(title);

        String sizeStr = activity.getString(R.string.img_res_custom_size);
        int[] size = getSizeFromOption();
        if (size != null) {
            sizeStr = size[0] + " x " + size[1];
        }
        String fitModeStr = getFitModeText();
        String customSizeStr = width + " x " + height;
        // Row order is fixed: the click switch below and each sub-dialog's index argument rely on
        // size, fit, folder and custom size sitting at positions 0 to 3.
        final CharSequence[] opst = new CharSequence[] {buildSummary(activity.getString(R.string.img_res_image_size), sizeStr),
                                            buildSummary(activity.getString(R.string.img_res_fit_opt), fitModeStr),
                                            buildSummary(activity.getString(R.string.img_res_save_folder), savePath),
                                            buildSummary(activity.getString(R.string.img_res_custom_size), customSizeStr)
                                           };
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // sub-dialogs remove and re-add rows.
        final ArrayList<CharSequence> summaryList = new ArrayList<CharSequence>(Arrays.asList(opst));

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, summaryList);
        // Tapping a row opens its sub-dialog on top without closing this one; row 0 starts
        // checked.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //size
                        showSizeChoice(adapter, summaryList, which);
                        break;
                    case 1: //fit mode
                        showScaleChoice(adapter, summaryList, which);
                        break;
                    case 2: //folder
                        showSaveFolderChoice(adapter, summaryList, which, savePath);
                        break;
                    case 3: //custom size
                        showCustomSizeDialog(adapter, summaryList, which);
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every choice is copied to the activity before the callback runs, so the callback
                // can read the new settings from it.
                try {
                    activity.sizeOption = sizeOption;
                    activity.fitOption = scaleOption;
                    activity.customWidth = width;
                    activity.customHeight = height;
                    activity.workingDir = savePath;
                    activity.saveToMediaStore = keepAspect;
                    callback.run(new Boolean[] {true});
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
        // Dismissal by back press or an outside touch is handled the same as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    callback.run(null);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });

        builder.show();
    }

    /**
     * Seeds a new dialog with the previous settings and the callback, then shows it at once. The
     * returned object remains the live holder of the choices.
     */
    public static ResizeDialog create(ImagePreViewActivity context, String title, String lastSaveFolder, int width, int height, int sizeOption, int scaleOption, boolean keepAspectCheck, TaskWithExtras<Boolean[]> callback) {
        ResizeDialog createDialog = new ResizeDialog(context);
        createDialog.width = width;
        createDialog.height = height;
        createDialog.sizeOption = sizeOption;
        createDialog.scaleOption = scaleOption;
        createDialog.savePath = lastSaveFolder;
        createDialog.keepAspect = keepAspectCheck;
        createDialog.title = title;
        createDialog.callback = callback;
        createDialog.show();
        return createDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Lists the preset sizes with the current sizeOption preselected. Picking one closes the list,
     * stores the index and rewrites the size row.
     */
    private void showSizeChoice(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> items, final int index) {
        String sizeOptStr = activity.getString(R.string.img_res_image_size);

        AlertDialog.Builder dg = new RoundCornerAlertDialogBuilder(activity);
        dg.setTitle(sizeOptStr);
        dg.setSingleChoiceItems(activity.getResources().getStringArray(R.array.image_resizes), sizeOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sizeOption = which;
                String sizeStr = activity.getString(R.string.img_res_custom_size);
                // An index with no preset size yields null, so the row falls back to the custom
                // size label.
                int[] size = getSizeFromOption();
                if (size != null) {
                    sizeStr = size[0] + " x " + size[1];
                }
                CharSequence sc = buildSummary(activity.getString(R.string.img_res_image_size), sizeStr);
                if (sc != null) {
                    // Removing and then inserting at the same index keeps the row order that the
                    // click switch depends on.
                    synchronized (items) {
                        items.remove(index);
                        items.add(index, sc);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        dg.show();
    }

    /**
     * Follows the same pattern as showSizeChoice for the fit mode; the row text comes from
     * getFitModeText.
     */
    private void showScaleChoice(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> items, final int index) {
        String scaleOptStr = activity.getString(R.string.img_res_scale_opt);

        AlertDialog.Builder dg = new RoundCornerAlertDialogBuilder(activity);
        dg.setTitle(scaleOptStr);
        dg.setSingleChoiceItems(activity.getResources().getStringArray(R.array.scale_option), scaleOption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                scaleOption = which;
                switch (scaleOption) {
                    case 0: //No aspect
                        break;
                    case 1: //keep aspect
                        break;
                    case 2: //crop and fill
                        break;
                }
                String fitModeStr = getFitModeText();
                CharSequence sc = buildSummary(activity.getString(R.string.img_res_fit_opt), fitModeStr);
                if (sc != null) {
                    synchronized (items) {
                        items.remove(index);
                        items.add(index, sc);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        dg.show();
    }

    /**
     * path is a local copy; the savePath field changes only after a folder is chosen and passes
     * the write check.
     */
    private void showSaveFolderChoice(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> items, final int index, String path) {
        if (path == null || path.length() == 0) {
            // With no previous folder, browsing starts at a Temp folder on external storage.
            path = Environment.getExternalStorageDirectory() + "/Temp";
        }
        File initPath = new File(path);
        // The start folder is created if missing so the browser has a real directory to open. If
        // creation throws, no browser is shown.
        if (!initPath.exists() || !initPath.isDirectory()) {
            try {
                FileUtils.createDirectory(activity, initPath.getParentFile(), initPath.getName());
            } catch (Exception e) {
                ErrorLogger.logError(e);
                return;
            }
        }
        //Show folder select dialog
        CmdBrowserDialog.show(activity, activity.getString(R.string.img_res_save_folder), initPath.getAbsolutePath(), 4, "", false, new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] extra) {
                handleSelection(extra);
            }

            // data[0] holds the chosen path. A null or empty array means nothing was chosen, and
            // the settings stay unchanged.
            public void handleSelection(String[] data) {
                if (data == null || data.length < 1)
                    return;
                File destDir = new File(data[0]);
                boolean canWrite = false;
                do {
                    // A folder that exists, is a directory and passes File.canWrite is accepted
                    // directly. Anything else is checked through FileUtils.canWriteToDirectory,
                    // and an exception there leaves canWrite false.
                    if (!destDir.exists() || !destDir.isDirectory() || !destDir.canWrite()) {
                        //isn't writable
                        try {
                            canWrite = FileUtils.canWriteToDirectory(activity, destDir);
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    } else {
                        canWrite = true;
                    }
                } while (false);
                // An unwritable choice is rejected with a toast, and the previous savePath is
                // kept.
                if (!canWrite) {
                    ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                    return;
                }
                savePath = destDir.getAbsolutePath();
                //update ui
                CharSequence sc = buildSummary(activity.getString(R.string.img_res_save_folder), savePath);
                if (sc != null) {
                    synchronized (items) {
                        items.remove(index);
                        items.add(index, sc);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Builds two labelled numeric fields in a vertical layout, prefilled with the current width
     * and height.
     */
    private void showCustomSizeDialog(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> items, final int index) {
        String title = activity.getString(R.string.img_res_image_size);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 dp to pixels. Each child gets left and top margins of that size, half of it
        // on the right, and none below.
        int margin = (int) DisplayUtil.toPixels(activity, 12);
        ViewGroup.MarginLayoutParams linlp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linlp.setMargins(margin, margin, margin / 2, 0);


        AlertDialog.Builder dlg_builder = new RoundCornerAlertDialogBuilder(activity);
        dlg_builder.setTitle(title);

        // Index 0 is the width field and index 1 the height field, matching values[0] and
        // values[1] in the OK handler.
        final ArrayList<TextView> inputs = new ArrayList<TextView>();

        TextView tview = new TextView(activity);
        tview.setText(activity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
        tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tview.setLayoutParams(new LinearLayout.LayoutParams(linlp));
        linearLayout.addView(tview);

        String w = String.valueOf(this.width);
        String h = String.valueOf(this.height);

        AppCompatEditText etWidth = new AppCompatEditText(activity);
        etWidth.setText(w);
        // Selecting the whole prefilled number lets typing replace it directly.
        if (w.length() > 0)
            etWidth.setSelection(0, w.length());
        etWidth.setSingleLine(true);
        etWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        etWidth.setLayoutParams(new LinearLayout.LayoutParams(linlp));
        inputs.add(etWidth);//0 -width
        linearLayout.addView(etWidth);

        TextView tview2 = new TextView(activity);
        tview2.setText(activity.getString(R.string.img_res_height) + ": (10 ~ 2048)");
        tview2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tview2.setLayoutParams(new LinearLayout.LayoutParams(linlp));
        linearLayout.addView(tview2);

        AppCompatEditText etHeight = new AppCompatEditText(activity);
        etHeight.setText(h);
        if (h.length() > 0)
            etHeight.setSelection(0, h.length());
        etHeight.setSingleLine(true);
        etHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        etHeight.setLayoutParams(new LinearLayout.LayoutParams(linlp));
        inputs.add(etHeight);//1 - height
        linearLayout.addView(etHeight);

        dlg_builder.setView(linearLayout);

        // Shared by OK and Cancel; only BUTTON1, the positive button, applies the values.
        DialogInterface.OnClickListener dlg_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON1) {
                    int[] values = new int[2];
                    try {
                        for (int i = 0; i < values.length; i++) {
                            // Empty or non-numeric text throws NumberFormatException, which is
                            // logged below and leaves width and height unchanged.
                            values[i] = Integer.parseInt(inputs.get(i).getText().toString());
                            // Both sides must lie in 10 to 2048 before either is stored. For
                            // example, 800 and 4000 changes nothing, while 800 and 600 sets the
                            // row to "800 x 600".
                            if (values[i] < 10 || values[i] > 2048) {
                                return;
                            }
                        }
                        width = values[0];
                        height = values[1];
                        String customSizeStr = width + " x " + height;
                        CharSequence sc = buildSummary(activity.getString(R.string.img_res_custom_size), customSizeStr);
                        if (sc != null) {
                            synchronized (items) {
                                items.remove(index);
                                items.add(index, sc);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
                // Drops the references to the two fields once a button has been handled.
                inputs.clear();
            }
        };

        dlg_builder.setPositiveButton(R.string.ok, dlg_listener);
        dlg_builder.setNegativeButton(R.string.cancel, dlg_listener);
        dlg_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });
        int iconType = 0;
        // On a light theme, the icon from getInfoIcon(2) replaces the one for iconType.
        int iconResId = DialogHelper.getInfoIcon(iconType);
        if (ThemeUtils.isLightTheme(activity))
            iconResId = DialogHelper.getInfoIcon(2);
        dlg_builder.setIcon(iconResId);
        dlg_builder.show();
    }

    /**
     * Returns title on the first line and sub on the second, with only the second line grey and at
     * a size of 12 converted to pixels. For title "Size" and sub "640 x 480", len is 5, so both
     * spans cover characters 5 to 14.
     */
    private CharSequence buildSummary(String title, String sub) {
        StringBuilder summary = new StringBuilder(title);
        summary.append("\n");
        int len = summary.length();
        summary.append(sub);
        SpannableStringBuilder ssb = new SpannableStringBuilder(summary.toString());
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#7f8c8d")), len, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.toPixels(12.0F)), len, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Maps sizeOption to a preset {width, height}: 0 gives 160x120, 2 gives 640x480 and 4 gives
     * 1024x768. Any other index returns null, which callers show as the custom size.
     */
    private int[] getSizeFromOption() {
        int[] ret = null;
        int srcWidth = 0;
        int srcHeight = 0;
        do {
            switch (sizeOption) {
                case 0: //160x120 (qqvga)
                    srcWidth = 160;
                    srcHeight = 120;
                    break;
                case 1: //320x240 (qvga)
                    srcWidth = 320;
                    srcHeight = 240;
                    break;
                case 2: //640x480 (vga)
                    srcWidth = 640;
                    srcHeight = 480;
                    break;
                case 3: //800x600 (svga)
                    srcWidth = 800;
                    srcHeight = 600;
                    break;
                case 4: //1024x768 (xga)
                    srcWidth = 1024;
                    srcHeight = 768;
                    break;
                default:
                    break;
            }
            if (srcWidth > 0 && srcHeight > 0) {
                ret = new int[] {srcWidth, srcHeight};
                break;
            }
        } while (false);

        return ret;
    }

    /**
     * Returns the label for scaleOption. The cast holds because both getString and the empty
     * default are Strings.
     */
    private String getFitModeText() {
        CharSequence text = "";
        switch (scaleOption) {
            case 0: //no asp
                text = activity.getString(R.string.img_res_fit_no_aspect);
                break;
            case 1: //keepp asp
                text = activity.getString(R.string.img_res_fit_aspect);
                break;
            case 2: //center-crop
                text = activity.getString(R.string.img_res_fit_crop_fit);
                break;
        }
        return (String) text;
    }
}
