/*
 * Shows a file's name, path and size with Open, Delete and Close buttons, and reports the choice
 * through OnActionListener. Setters store values that bindViews copies into the views when
 * onCreate runs. They, and hideOpenButton, must therefore be called before the dialog is first
 * shown. Open and Delete dismiss the dialog and then send action codes 1 and 2; Close only
 * dismisses.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class FileOpenDeleteConfirmDialog extends Dialog implements View.OnClickListener {
    private String fileName;
    private CharSequence filePath;
    private String fileSize;
    private Context context;
    private TextView fileNameView;
    private TextView filePathView;
    private Button closeButton;
    private ViewGroup openButton;
    private ViewGroup deleteButton;
    private OnActionListener listener;
    private TextView fileSizeView;
    private boolean openHidden;

    public FileOpenDeleteConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    /**
     * Receives 1 when Open was tapped and 2 for Delete; Close sends nothing.
     */
    public interface OnActionListener {
        void onAction(int action);
    }

    /**
     * Name and path start empty; fileSize has no default and stays null until setFileSize is
     * called.
     */
    private void init(Context context) {
        this.context = context;
        fileName = "";
        filePath = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_open_delete_dlg);
        bindViews();
    }

    private void bindViews() {
        fileNameView = (TextView) findViewById(R.id.fileNameTv);
        filePathView = (TextView) findViewById(R.id.filePathTv);
        fileSizeView = (TextView) findViewById(R.id.fileSizeTv);
        closeButton = (Button) findViewById(R.id.closeBtn);
        openButton = (ViewGroup) findViewById(R.id.openBtn);
        deleteButton = (ViewGroup) findViewById(R.id.deleteBtn);
        closeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        setCanceledOnTouchOutside(false);

        fileNameView.setText(fileName);
        filePathView.setText(filePath);
        fileSizeView.setText(fileSize);

        // The Open button is removed with GONE rather than INVISIBLE, so it takes no space in the
        // layout.
        if (this.openHidden) {
            openButton.setVisibility(View.GONE);
        }
    }

    public FileOpenDeleteConfirmDialog setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileOpenDeleteConfirmDialog setFilePath(CharSequence filePath) {
        this.filePath = filePath;
        return this;
    }

    public FileOpenDeleteConfirmDialog setFileSize(String fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot end a chain.
     */
    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void hideOpenButton() {
        this.openHidden = true;
    }

    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            dismiss();
        } else if (openButton == v) {
            // The dialog is dismissed before the listener runs, and nothing is reported when no
            // listener is set.
            dismiss();
            if (listener != null) {
                listener.onAction(1);
            }
        } else if (deleteButton == v) {
            dismiss();
            if (listener != null) {
                listener.onAction(2);
            }
        }
    }
}
