/*
 * Confirmation dialog for deleting files, with four text areas and OK and Cancel buttons. Callers
 * chain the setters to fill the texts and an OK action, then show the dialog. onCreate inflates
 * the layout, and bindViews copies the stored values into the views once. Values set after the
 * dialog has been created are therefore not shown until the views are bound again.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class FileDeleteConfirmDialog extends Dialog implements View.OnClickListener {
    private String title;
    private CharSequence message, subMessage, contentMessage;
    private Context context;
    private TextView titleView;
    private TextView messageView;
    private TextView contentMessageView;
    private Button okButton;
    private Button cancelButton;
    private TextView subMessageView;

    private Runnable onOkAction;

    public FileDeleteConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    /**
     * All four texts start as empty strings, so unset ones display empty rather than null.
     */
    private void init(Context context) {
        this.context = context;
        title = "";
        message = "";
        contentMessage = "";
        subMessage = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_delete_dlg);
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        subMessageView = (TextView) findViewById(R.id.subMessageTv);
        contentMessageView = (TextView) findViewById(R.id.contentMessageTv);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Only the buttons close the dialog; a tap outside is ignored.
        setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(message);
        contentMessageView.setText(contentMessage);
        subMessageView.setText(subMessage);
    }

    /**
     * Each setter returns this so calls can be chained before show.
     */
    public FileDeleteConfirmDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public FileDeleteConfirmDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public FileDeleteConfirmDialog setSubMessage(CharSequence subMessage) {
        this.subMessage = subMessage;
        return this;
    }

    public FileDeleteConfirmDialog setContentMessage(CharSequence contentMessage) {
        this.contentMessage = contentMessage;
        return this;
    }

    /**
     * The action is optional; with a null action, OK behaves like Cancel.
     */
    public FileDeleteConfirmDialog setOkAction(Runnable okAction) {
        this.onOkAction = okAction;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The OK action runs before dismiss, so it executes while the dialog is still showing;
        // Cancel only dismisses.
        if (okButton == v) {
            if (onOkAction != null) {
                onOkAction.run();
            }
            dismiss();
        } else if (cancelButton == v) {
            dismiss();
        }
    }
}
