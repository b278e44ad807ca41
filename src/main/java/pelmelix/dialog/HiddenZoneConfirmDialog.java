/*
 * Asks the user to confirm moving items into the hidden zone. It shows a custom view with a fixed
 * question, the caller's file description and HTML-formatted instructions. Only the OK button
 * reports back, by calling the callback with true; Cancel just closes the dialog, so the callback
 * hears nothing about a refusal.
 */
package pelmelix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

public class HiddenZoneConfirmDialog {

    public HiddenZoneConfirmDialog() {
    }

    /**
     * fileInfo is shown as plain text without formatting; callback may be null, in which case OK
     * only closes the dialog.
     */
    public void show(Context context, String fileInfo, final TaskWithExtras<Boolean> callback) {
        AlertDialog.Builder alertBuilder = new RoundCornerAlertDialogBuilder(context);

        View v = LayoutInflater.from(context).inflate(R.layout.hidden_zone_confirm_hide_dialog, null, false);
        TextView tvTitle = (TextView) v.findViewById(R.id.titleTv);
        tvTitle.setText(R.string.hidden_zone_question_move_to_hiddenzone);
        TextView tvFileInfo = (TextView) v.findViewById(R.id.fileInfoTv);
        tvFileInfo.setText(fileInfo);
        TextView tvMsg = (TextView) v.findViewById(R.id.msgTv);
        // The instructions string is parsed as HTML so that its markup renders as styled text
        // instead of showing literal tags.
        tvMsg.setText(Html.fromHtml(context.getString(R.string.hidden_zone_instructions_text)));
        alertBuilder.setView(v);


        alertBuilder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callback != null) {
                    callback.run(true);
                }
            }
        });

        // The empty listener still lets the button close the dialog, but nothing is reported, so
        // callers must treat silence as a refusal.
        alertBuilder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alertBuilder.setIcon(R.drawable.hidden_zone_white_lock_32_2);
        alertBuilder.setTitle(R.string.hidden_cabinet);
        alertBuilder.show();
    }
}
