/*
 * Shows a dialog that offers three ways to open a media file (copy then play, run directly, or
 * stream) and passes the chosen PlayMode to the caller's TaskWithExtras. showMediaExecDialog
 * inflates the chooser layout and wires the three buttons to one listener. It formats the
 * explanation text with the buttons' labels, bolds those labels through applyBoldLabels, and then
 * shows the dialog. The listener dismisses the dialog before running the task.
 */
package org.test.flashtest.util.otg;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

public class OtgMediaExecDialog {

    public static enum PlayMode {
        COPY_AFTER_EXEC, JUST_EXEC, STREAMING
    }

    public void showMediaExecDialog(Activity activity, final FileItem fileItem, final SafFile safFile, final TaskWithExtras<PlayMode> task) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.otg_media_exec_chooser, null, false);

        // A one-element array lets the anonymous listener reach the dialog, which exists only
        // after builder.show() below.
        final AlertDialog[] dialog = new AlertDialog[1];
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons can be clicked only after show() has filled dialog[0].
                dialog[0].dismiss();
                switch (v.getId()) {
                case R.id.streamingBtn:
                    task.run(PlayMode.STREAMING);
                    break;
                case R.id.execBtn:
                    task.run(PlayMode.JUST_EXEC);
                    break;
                case R.id.afterCopyExecBtn:
                    task.run(PlayMode.COPY_AFTER_EXEC);
                    break;
                }
            }
        };

        Button afterCopyExecBtn = (Button) rootLayout.findViewById(R.id.afterCopyExecBtn);
        Button execBtn = (Button) rootLayout.findViewById(R.id.execBtn);
        Button streamingBtn = (Button) rootLayout.findViewById(R.id.streamingBtn);
        TextView messageTv = (TextView) rootLayout.findViewById(R.id.messageTv);
        afterCopyExecBtn.setOnClickListener(onClick);
        execBtn.setOnClickListener(onClick);
        streamingBtn.setOnClickListener(onClick);
        // The explanation string is formatted with the three button labels, in the order
        // copy-and-play, run, streaming.
        String message = String.format(activity.getString(R.string.otg_mediafile_chooser_explain)
                , activity.getString(R.string.copy_and_play), activity.getString(R.string.run)
                , activity.getString(R.string.streaming));
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);
        applyBoldLabels(ssb, message);
        messageTv.setText(ssb);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
        builder.setTitle(R.string.streaming);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setCancelable(true);
        builder.setView(rootLayout);
        dialog[0] = builder.show();
    }

    /**
     * Bolds each span from a newline up to the next colon. In "Intro\nCopy: x\nRun: y" the spans
     * are "\nCopy" and "\nRun". The loop stops when no newline remains, or when the next colon
     * does not come after the newline.
     */
    private void applyBoldLabels(SpannableStringBuilder ssb, String message) {
        int startIdx = message.indexOf("\n");
        int endIdx = message.indexOf(":");
        while (startIdx != -1 && endIdx > startIdx) {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            startIdx = message.indexOf("\n", endIdx);
            if (startIdx > 0) {
                endIdx = message.indexOf(":", startIdx);
            }
        }
    }

}
