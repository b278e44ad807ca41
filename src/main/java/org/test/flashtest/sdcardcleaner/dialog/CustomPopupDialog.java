/*
 * Shows a dialog with a title and message from a fixed layout. Title and message come only through
 * the protected constructor and are copied into the views when onCreate binds them, so this class
 * offers no way to change them later. The OK button dismisses the dialog, and touching outside
 * does not close it.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class CustomPopupDialog extends AppCompatDialog implements View.OnClickListener {
    private String title;
    private CharSequence message;

    private TextView titleView;
    private TextView messageView;

    private Button okButton;
    private Button cancelButton;

    protected CustomPopupDialog(Context context, String title, CharSequence message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_common_dlg);
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the bound buttons, so only these two views are
        // handled.
        if (okButton == v) {
            dismiss();
        } else if (cancelButton == v) {

        }
    }
}
