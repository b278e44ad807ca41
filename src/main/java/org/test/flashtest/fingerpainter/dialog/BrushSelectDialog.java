/*
 * Shows a four-page picker for the paint tool (brush 0, shape 1, custom 2, stamp 3) and reports
 * one BrushSelection to the caller. show() builds the brush, shape and stamp rows from the
 * caller's BrushItem lists into a ViewFlipper and opens the dialog. The same onClick handles the
 * four tab icons, which flip pages, and the item rows, whose Integer tags carry the item id. A
 * result reaches the caller through the callback as a BrushSelection, or null on cancel, and
 * dismissDialog() then closes the dialog and empties the views. Items 25 and 29 first go through
 * an SVG file load and an SvgPickerDialog before anything is reported.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback3;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.fingerpainter.model.BrushItem;
import org.test.flashtest.fingerpainter.model.BrushSelection;
import org.test.flashtest.fingerpainter.brush.BrushSettings;
import org.test.flashtest.shortcutmake.SVGLoadTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class BrushSelectDialog implements View.OnClickListener {

    private Context context;
    /**
     * Set by show() and nulled by dismissDialog(); the SVG callbacks test it for null to tell
     * whether this dialog is still open.
     */
    private AlertDialog dialog;
    /**
     * Static, so the grid position of the last picked SVG lasts across instances within the
     * process and becomes SvgPickerDialog's initially checked cell; -1 means none.
     */
    private static int lastSvgIndex = -1;

    private LinearLayout brushContainer;
    private LinearLayout shapeContainer;
    private LinearLayout stampContainer;
    private ViewFlipper typeFlipper;
    private CheckBox fillCheckBox;
    /**
     * Receives selections from the OK button, the rows and the SVG path; the cancel paths call the
     * captured result parameter, which is the same object.
     */
    private TaskWithExtras<BrushSelection> resultCallback;
    private BrushPanel brushPanel;

    private ImageView brushMenu;
    private ImageView shapeMenu;
    private ImageView customMenu;
    private ImageView stampMenu;

    /**
     * Kept so that a second pickSvgFile() call can cancel a load that is still running.
     */
    private SVGLoadTask svgLoadTask;

    /**
     * Builds the whole view tree and shows the dialog. initSelectionType picks the starting tab; a
     * value outside 0..3 clicks no tab and leaves the flipper on its first page. The three lists
     * are cleared once their rows are built, so callers find them empty afterwards. On page 2, OK
     * returns BrushPanel's settings.
     */
    public void show(Context context, BrushSettings settings, int initSelectionType, ArrayList<BrushItem> brush, ArrayList<BrushItem> shape,
                     ArrayList<BrushItem> stamp, boolean bFillShape, TaskWithExtras<BrushSelection> result) {
        this.context = context;
        this.resultCallback = result;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog, null, false);
        brushContainer = (LinearLayout) root.findViewById(R.id.brushContainerLayout);
        shapeContainer = (LinearLayout) root.findViewById(R.id.shapeContainerLayout);
        stampContainer = (LinearLayout) root.findViewById(R.id.stampContainerLayout);
        typeFlipper = (ViewFlipper) root.findViewById(R.id.typeFlipper);

        brushMenu = (ImageView) root.findViewById(R.id.brushMenu);
        shapeMenu = (ImageView) root.findViewById(R.id.shapeMenu);
        customMenu = (ImageView) root.findViewById(R.id.customMenu);
        stampMenu = (ImageView) root.findViewById(R.id.stampMenu);

        // The brush tab starts with the stronger 0x80 tint and the others with 0x20, matching page
        // 0; onClick repeats this pattern for whichever tab becomes active.
        brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
        shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
        customMenu.setBackgroundColor(Color.parseColor("#20000000"));
        stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
        brushMenu.setOnClickListener(this);
        shapeMenu.setOnClickListener(this);
        customMenu.setOnClickListener(this);
        stampMenu.setOnClickListener(this);

        // Each row is tagged with its item id, so onClick can tell rows from tab icons and report
        // the id without keeping the BrushItem.
        for (int i = 0; i < brush.size(); i++) {
            BrushItem t = brush.get(i);
            ViewGroup vv = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
            TextView title = (TextView) vv.findViewById(R.id.paintTitle);
            // Only brush rows get a SelectBrushView preview; shape and stamp rows show just a
            // title.
            SelectBrushView paintView = (SelectBrushView) vv.findViewById(R.id.paintView);
            title.setText(t.title);
            paintView.setBrush(t);
            vv.setTag(t.id);
            vv.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            brushContainer.addView(vv, layoutParams);
        }

        for (int i = 0; i < shape.size(); i++) {
            BrushItem t = shape.get(i);
            ViewGroup vv = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_shape, null, false);
            TextView title = (TextView) vv.findViewById(R.id.paintTitle);
            title.setText(t.title);
            vv.setTag(t.id);
            vv.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            shapeContainer.addView(vv, layoutParams);
        }

        // Appended after the shape rows, so it ends the shape page; its state is read only while
        // page 1 is displayed.
        fillCheckBox = new CheckBox(context);
        fillCheckBox.setButtonDrawable(R.drawable.paint_checkbox_selector);
        fillCheckBox.setText(this.context.getString(R.string.paint_fill));
        fillCheckBox.setTextColor(Color.BLACK);
        fillCheckBox.setChecked(bFillShape);
        // Truncated to whole pixels before use: at a density of 2.0, 10 dp gives a 20 px left
        // margin for the check box.
        float mm = (int) DisplayUtil.dpToPx(context, 10.0F);
        ViewGroup.MarginLayoutParams layoutParams1 = new ViewGroup.MarginLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        layoutParams1.setMargins((int) mm, 0, 0, 0);
        shapeContainer.addView(fillCheckBox, new LinearLayout.LayoutParams(layoutParams1));

        for (int i = 0; i < stamp.size(); i++) {
            BrushItem t = stamp.get(i);
            ViewGroup vv = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_stamp, null, false);
            TextView title = (TextView) vv.findViewById(R.id.paintTitle);
            title.setText(t.title);
            vv.setTag(t.id);
            vv.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stampContainer.addView(vv, layoutParams);
        }

        // BrushPanel gets this dialog and the root view; its settings field is what OK returns on
        // the custom page.
        brushPanel = new BrushPanel(this, root, settings);

        // The caller's lists are emptied only after every row has been built from them.
        brush.clear();
        shape.clear();
        stamp.clear();

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setView(root);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK reports only on the custom page (BrushPanel settings) and the shape page (the
                // fill flag), both with id -1. On the brush and stamp pages OK closes the dialog
                // without calling back; a choice there is made by tapping a row.
                if (typeFlipper.getDisplayedChild() == 2) {
                    resultCallback.run(new BrushSelection(typeFlipper.getDisplayedChild(), -1,
                            false, brushPanel.settings));
                } else if (typeFlipper.getDisplayedChild() == 1) {
                    boolean fillCheck = fillCheckBox.isChecked();
                    resultCallback.run(new BrushSelection(typeFlipper.getDisplayedChild(), -1,
                            fillCheck, null));
                }
                dismissDialog();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reports null, as does the cancel listener below for back or outside
                // touches.
                result.run(null);
                dismissDialog();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.run(null);
                dismissDialog();
            }
        });
        int iconResId = DialogHelper.getInfoIcon(0);
        // The light theme uses info icon variant 2, otherwise variant 0.
        iconResId = ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconResId;
        builder.setIcon(iconResId);
        // builder.show() returns the dialog that dismissDialog() later closes; it is shown before
        // the starting tab is clicked below.
        dialog = builder.show();

        // performClick goes through onClick, which does nothing if that page is already shown. The
        // flipper starts on page 0, so type 0 shows no toast.
        switch (initSelectionType) {
            case 0:
                brushMenu.performClick();
                break;

            case 1:
                shapeMenu.performClick();
                break;

            case 2:
                customMenu.performClick();
                break;

            case 3:
                stampMenu.performClick();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A tab branch acts only when its page is not already shown: it flips to that page, moves
        // the stronger tint to its own icon and shows a short toast naming the mode.
        if (v == brushMenu) {
            if (typeFlipper.getDisplayedChild() != 0) {
                typeFlipper.setDisplayedChild(0);
                brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
                shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
                customMenu.setBackgroundColor(Color.parseColor("#20000000"));
                stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
                ToastUtil.showToastWithDuration(context, context.getString(R.string.brush_type_select), Toast.LENGTH_SHORT);
            }
        } else if (v == shapeMenu) {
            if (typeFlipper.getDisplayedChild() != 1) {
                typeFlipper.setDisplayedChild(1);
                brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
                shapeMenu.setBackgroundColor(Color.parseColor("#80000000"));
                customMenu.setBackgroundColor(Color.parseColor("#20000000"));
                stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
                ToastUtil.showToastWithDuration(context, context.getString(R.string.paint_select_shape), Toast.LENGTH_SHORT);
            }
        } else if (v == customMenu) {
            if (typeFlipper.getDisplayedChild() != 2) {
                typeFlipper.setDisplayedChild(2);
                brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
                shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
                customMenu.setBackgroundColor(Color.parseColor("#80000000"));
                stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
                ToastUtil.showToastWithDuration(context, context.getString(R.string.paint_custom), Toast.LENGTH_SHORT);
            }
        } else if (v == stampMenu) {
            if (typeFlipper.getDisplayedChild() != 3) {
                typeFlipper.setDisplayedChild(3);
                brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
                shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
                customMenu.setBackgroundColor(Color.parseColor("#20000000"));
                stampMenu.setBackgroundColor(Color.parseColor("#80000000"));
                ToastUtil.showToastWithDuration(context, context.getString(R.string.paint_stamp), Toast.LENGTH_SHORT);
            }
        } else {
            // Any other view is an item row; a view without an Integer tag is ignored.
            Object obj = v.getTag();
            if (obj == null || !(obj instanceof Integer)) {
                return;
            }
            int brushIndex = (Integer) obj;
            // these two types pick their shape from an SVG file
            if (brushIndex == 29 || brushIndex == 25) {
                // The dialog stays open while files load; pickSvgFile's callback reports the
                // choice later.
                pickSvgFile(brushIndex);
                return;
            }

            // The fill flag is true only for a shape tapped on page 1 with the box checked; brush
            // and stamp rows send false.
            boolean bFillCheck = false;
            if (typeFlipper.getDisplayedChild() == 1) {
                bFillCheck = fillCheckBox.isChecked();
            }
            // The page index tells the caller which list the id came from; e.g. tapping stamp id 7
            // on page 3 sends (3, 7, false, null).
            resultCallback.run(new BrushSelection(typeFlipper.getDisplayedChild(), (Integer) obj, bFillCheck, null));
            dismissDialog();
        }
    }

    /**
     * Can run more than once: after the first call dialog is null, so later calls only repeat
     * removeAllViews on containers that are already empty. Nulling dialog is what makes pending
     * SVG callbacks return without reporting.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            dialog = null;
        }
        try {
            if (typeFlipper != null) {
                typeFlipper.removeAllViews();
            }
            if (brushPanel != null) {
                brushPanel = null;
            }
            // Failures while tearing down views are logged and do not stop the close.
            brushContainer.removeAllViews();
            shapeContainer.removeAllViews();
            stampContainer.removeAllViews();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Cancels any earlier load, then starts an SVGLoadTask whose result arrives in onFilesLoaded.
     * A null or empty file array opens nothing and leaves this dialog open.
     */
    private void pickSvgFile(final int brushType) {
        if (svgLoadTask != null) svgLoadTask.cancelLoad();
        svgLoadTask = new SVGLoadTask(context, new TaskWithExtras<File[]>() {
            @Override
            public void run(File[] object) {
                onFilesLoaded(object);
            }

            public void onFilesLoaded(File[] result) {
                if (dialog == null) {
                    // dialog has been cancelled/destroyed while loading files
                    return;
                }
                // With files, SvgPickerDialog opens on top with lastSvgIndex as its checked cell.
                if (result != null && result.length > 0) {
                    new SvgPickerDialog(BrushSelectDialog.this.context,
                            result, lastSvgIndex, new Callback3<Bitmap, Integer[], String>() {
                        @Override
                        public void accept(Bitmap bitmap, Integer[] values, String fname) {
                            // The picker can outlive this dialog, so a null dialog drops the
                            // choice.
                            if (dialog != null) {
                                if (values != null && values.length == 3) {
                                    // values[2] is the picker's selected grid position; keeping it
                                    // makes the next picker open with the same cell checked.
                                    lastSvgIndex = values[2];
                                }
                                // SVG selections never fill; the chosen file travels in
                                // stampValue.
                                BrushSelection brushSelection = new BrushSelection(typeFlipper.getDisplayedChild(), brushType, false, null);
                                brushSelection.stampValue = fname;
                                // brushType is the tapped id (25 or 29) and the displayed page
                                // becomes the selection type.
                                resultCallback.run(brushSelection);
                                dismissDialog();
                            }
                        }
                    }).show();
                }
            }
        });
        // Loading is asynchronous; the callback above can run after this method returns.
        svgLoadTask.startTask((Void) null);
    }

}
