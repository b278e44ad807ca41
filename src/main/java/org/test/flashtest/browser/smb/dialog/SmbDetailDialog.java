package org.test.flashtest.browser.smb.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;

/**
 * Shows the details of a file on a share: one "label: value" line per entry, with the file's
 * thumbnail (or the given icon) beside the title.
 */
public class SmbDetailDialog {

    public void show(Context context, String title, List<String> labels, List<String> values, Drawable dlgIcon,
            Bitmap thumbnail) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.size() && i < values.size(); i++) {
            if (i > 0) {
                text.append('\n');
            }
            text.append(labels.get(i)).append(": ").append(values.get(i));
        }
        RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title).setMessage(text.toString()).setPositiveButton(R.string.ok, null);
        if (thumbnail != null) {
            builder.setIcon(new BitmapDrawable(context.getResources(), thumbnail));
        } else if (dlgIcon != null) {
            builder.setIcon(dlgIcon);
        }
        builder.create().show();
    }
}
