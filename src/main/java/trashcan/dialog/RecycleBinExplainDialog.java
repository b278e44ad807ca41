/*
 * Shows an informational dialog explaining the recycle bin: an inflated layout whose message view
 * holds HTML-formatted instructions, a theme-dependent icon, a title and an OK button that only
 * closes it. Nothing is kept; each call builds and shows a new dialog.
 */
package trashcan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class RecycleBinExplainDialog {

    /**
     * show recycle bin explain dialog
     */
    public void showExplainDialog(Context context) {
        // A finishing Activity cannot host a new window, so the dialog is skipped instead of
        // shown.
        if ((context instanceof Activity) && ((Activity) context).isFinishing())
            return;
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.recyclebin_explain_dialog, null, false);
        TextView tv  = (TextView) contentView.findViewById(R.id.msgTv);
        tv.setText(Html.fromHtml(context.getString(R.string.recyclebin_instructions_text)));
        builder.setView(contentView);
        builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });
        // Light themes get the dark gray icon, any other theme the white one.
        if (ThemeUtils.isLightTheme(context)) {
            builder.setIcon(R.drawable.recycle_dark_gray_32);
        } else {
            builder.setIcon(R.drawable.recycle_trashcan_white_32);
        }
        builder.setTitle(R.string.recycle_bin);
        try {
            // show() can still throw BadTokenException when the window token is no longer valid;
            // it is logged instead of crashing.
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            ErrorLogger.logError(e);
        }
    }
}
