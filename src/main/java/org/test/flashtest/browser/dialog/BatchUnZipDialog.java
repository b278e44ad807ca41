/*
 * Shows a dialog that extracts a batch of archive FileItems into one chosen folder, optionally
 * inside a new subfolder, using the charset picked in a spinner. show() stores the items, folder,
 * encoding and callback on the instance before the first show, because onCreate reads them to
 * preselect the charset and check the folder. The open button starts extractNext. That method
 * either hands every item to UnZipServiceManager at once, or extracts them one at a time through
 * UnZipProgressDialogEx, where each success advances currentIndex and calls extractNext again. The
 * shared failed and cancelled flags end that chain, and onStop always reports to the caller's
 * callback.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ArchiveNames;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * Acts as its own click listener for the open, cancel and folder buttons and the folder-create
 * checkbox; onClick tells them apart by reference.
 */
public class BatchUnZipDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private Context context;
    private ScrollMain scrollMain;

    private TextView folderText = null;
    private Button folderButton = null;
    private TextView charsetText = null;
    private Spinner charsetSpinner = null;
    private CheckBox folderCreateCheck = null;
    private CheckBox backgroundCheck = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private boolean isTablet;

    private String folderPath;
    private String encoding;
    /**
     * Archives to extract, in order; currentIndex indexes into this list during foreground
     * extraction.
     */
    private ArrayList<FileItem> items;
    private ArrayList<String> extras;
    private TaskWithExtras<Boolean> callback;
    /**
     * Name of the subfolder created under folder when the checkbox is on; refreshFolderLabel
     * recomputes it whenever folder changes.
     */
    private String folderName;
    private File folder;
    /**
     * failed and cancelled are checked at the top of extractNext, so a failure or the cancel
     * button ends the foreground chain instead of starting the next item.
     */
    private boolean failed = false;
    private boolean cancelled = false;
    /**
     * Index of the next item to extract in the foreground; it only advances after a successful
     * extraction, so it also counts the completed items.
     */
    private int currentIndex = 0;
    private Handler handler;

    /**
     * Constructor
     *
     * @param context
     */
    public BatchUnZipDialog(Context context) {
        super(context);
        this.context = context;
        // Shows a short toast with the archive name for each foreground item; messages that arrive
        // after the dialog is hidden are dropped by the isShowing check.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // extractNext sends messages from Message.obtain without setting what, so what is
                // 0 and they pass this check.
                if (isShowing() && msg.what == 0 && msg.obj instanceof String) {
                    ToastUtil.showToastWithDuration(BatchUnZipDialog.this.context, (String) msg.obj, Toast.LENGTH_SHORT);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_unzip_dialog);
        // isTablet picks info icon variant 2 instead of 0 here, and it is also used later when the
        // dialog is built.
        isTablet = ThemeUtils.isLightTheme(getContext());

        int resId = DialogHelper.getInfoIcon(0);
        if (isTablet) {
            resId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        folderText = (TextView) findViewById(R.id.unzipFolderTv);
        folderButton = (Button) findViewById(R.id.unzipFolderBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        openButton = (Button) findViewById(R.id.openBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        folderCreateCheck = (CheckBox) findViewById(R.id.folderCreateChkbx);
        backgroundCheck = (CheckBox) findViewById(R.id.backGroundChkbx);

        folderButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ArrayList<String> encodingList = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodingList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        List<String> chars = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        encodingList.addAll(chars);
        charsetSpinner.setAdapter(adapter);
        // Each spinner entry is tested with contains against the encoding given to show(); the
        // first match is preselected, and entry 0 is used when none matches.
        int selPos = 0;
        for (int i = 0; i < chars.size(); i++) {
            String enc = chars.get(i);
            if (enc.contains(encoding)) {
                selPos = i;
                break;
            }
        }
        charsetSpinner.setSelection(selPos);

        folderCreateCheck.setChecked(true);
        folderCreateCheck.setOnClickListener(this);

        // Background extraction can only be chosen when a service manager instance exists;
        // extractNext checks the instance again before using it.
        if (UnZipServiceManager.getInstance() != null) {
            backgroundCheck.setEnabled(true);
        } else {
            backgroundCheck.setEnabled(false);
        }

        // An empty, missing, non-directory or unreadable folder falls back to Temp under external
        // storage; extractNext creates the target directory before extracting into it.
        if (folderPath == null || folderPath.length() == 0) {
            folderPath = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File f = new File(folderPath);
            if (!(f.exists() && f.isDirectory() && f.canRead())) {
                folderPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        folder = new File(folderPath);
        folderText.setText(folder.getAbsolutePath());

        // Must run after folder is set, because the label and folderName are derived from it.
        refreshFolderLabel();

        // The back key cancels the dialog, but touching outside does not.
        setCancelable(true);
        setOnCancelListener(this);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the dialog stops, whether after success, failure, cancel or the back key,
        // and always passes true regardless of failed or cancelled.
        callback.run(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            extractNext();
        } else if (cancelButton == v) {
            // Setting cancelled makes any later extractNext call dismiss instead of starting
            // another item.
            cancelled = true;
            dismiss();
        } else if (folderButton == v) {
            String currentFolder = folder.getAbsolutePath();
            String title = String.format(context.getString(R.string.explorer_select_target_folder), context.getString(R.string.unzip));
            CmdBrowserDialog.show(context, title, currentFolder, 4, "", new File("/"), false, new TaskWithExtras<String[]>() {

                @Override
                public void run(final String[] files) {
                    if (files == null || files.length < 1) {
                        return;
                    }
                    File temp = new File(files[0]);
                    // The picked path must exist, be a directory and be readable; otherwise a
                    // toast is shown and the previous folder stays selected.
                    if (!(temp.exists() && temp.isDirectory() && temp.canRead())) {
                        ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        return;
                    }

                    folderText.setText(files[0]);
                    folder = temp;
                    // The subfolder name is recomputed because it is made unique relative to the
                    // newly chosen folder.
                    refreshFolderLabel();
                }

            });
        } else if (folderCreateCheck == v) {
        }
    }

    private void refreshFolderLabel() {
        String baseName = "Extract";
        folderName = baseName;
        // The name is generated for the current folder, so the label shows the exact path that
        // extractNext will create when the checkbox is on.
        folderName = FileUtils2.generateUniqueName(folderName, folder);
        folderCreateCheck.setText("(" + getContext().getString(R.string.explorer_create_folder) + ") " + folder.getPath() + File.separator + folderName);
    }

    private void extractNext() {
        // Ends the batch once every item is done or cancel was pressed. With 3 items, the call
        // made after the third success sees currentIndex 3 and just dismisses.
        if (currentIndex >= items.size() || cancelled) {
            try {
                dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return;
        }
        if (failed || cancelled) {
            // Only dismisses when the context is not an activity that is already finishing.
            if (!(this.context instanceof Activity) || !((Activity) this.context).isFinishing()) {
                try {
                    dismiss();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            return;
        }

        File base, target;
        if (folderCreateCheck.isChecked()) {
            // With the checkbox on, base and target are the new subfolder; otherwise both are the
            // chosen folder itself.
            base = target = new File(folder.getPath() + File.separator + folderName);
        } else {
            base = folder;
            target = folder;
        }
        // Creates base, which is either the subfolder or the chosen folder. A failure marks the
        // batch failed and dismisses before any archive is touched.
        if (!FileUtils.createDirectory(context, base.getParentFile(), base.getName())) {
            failed = true;
            try {
                dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return;
        }

        // The charset is re-read from the spinner text on each call, and extractInsideParentheses
        // reduces it to the value passed to the extractor.
        String str = (String) charsetSpinner.getSelectedItem();
        encoding = ZipPreference.extractInsideParentheses(str);

        // Only the first item persists the charset to AppSettings and PreferenceStore, so a batch
        // writes the setting once.
        if (currentIndex == 0) {
            AppSettings.getInstance().charset = encoding;
            PreferenceStore.getInstance().setZipEncoding(this.context, String.valueOf(AppSettings.getInstance().charset));
        }

        boolean isBackground = false;
        // Background mode needs both the checkbox and a live service manager instance.
        if (backgroundCheck.isChecked() && UnZipServiceManager.getInstance() != null) {
            isBackground = true;
        }

        if (isBackground) {
            if (folderCreateCheck.isChecked()) {
                target = new File(folder.getPath() + File.separator + folderName);
            } else {
                target = folder;
            }
            // When the service is bound, all items are queued at once, regardless of currentIndex.
            // Each item gets a unique directory named after the archive without its extension. The
            // loop stops at the first directory lacking SD card access, and items queued before it
            // stay queued.
            if (UnZipServiceManager.getInstance().isBound()) {
                for (FileItem item : items) {
                    String name = ArchiveNames.stripExtension(item.name);
                    name = FileUtils2.generateUniqueName(name, target);
                    File td = new File(target, name);
                    if (!SdCardPermissionHelper.hasAccess(context, td)) {
                        failed = true;
                        try {
                            dismiss();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        return;
                    }
                    UnZipServiceManager.getInstance().extractArchive(item.file, td, item.fileType, encoding);
                }
            } else {
                // When the service is not bound, the items are queued after the rebind finishes.
                // The listener removes itself on either event, so it runs at most once, and
                // onDisconnected queues nothing.
                ToastUtil.showToastWithDuration(context, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                // final copy of target so the listener can use it after this method returns.
                final File td = target;
                UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
                    @Override
                    public void onDisconnected() {
                        UnZipServiceManager.getInstance().removeListener(this);
                    }

                    @Override
                    public void onConnected() {
                        UnZipServiceManager.getInstance().removeListener(this);
                        // Queues nothing if the activity is finishing by the time the connection
                        // comes back.
                        if (context instanceof Activity) {
                            if (((Activity) context).isFinishing()) {
                                return;
                            }
                        }
                        for (FileItem item : items) {
                            String name = ArchiveNames.stripExtension(item.name);
                            name = FileUtils2.generateUniqueName(name, td);
                            File td2 = new File(td, name);
                            if (!SdCardPermissionHelper.hasAccess(context, td2)) {
                                failed = true;
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                                return;
                            }
                            UnZipServiceManager.getInstance().extractArchive(item.file, td2, item.fileType, encoding);
                        }
                    }
                });
                // The listener is added before reconnect is called, so the connection event can
                // reach it.
                UnZipServiceManager.getInstance().reconnect();
            }

            // The dialog closes right after the hand-off; extraction then continues in the
            // service, and in the unbound case it waits for onConnected.
            try {
                dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else {
            // Foreground mode extracts only the item at currentIndex; the next one starts from the
            // progress callback.
            FileItem item = items.get(currentIndex);
            String name = ArchiveNames.stripExtension(item.name);
            // The archive name without its extension is made unique within base, so two archives
            // with the same stem land in separate directories.
            name = FileUtils2.generateUniqueName(name, base);
            File td = new File(base, name);
            // Creates the per-archive directory; a failure stops the batch the same way as a
            // failure to create base.
            if (!FileUtils.createDirectory(context, td.getParentFile(), td.getName())) {
                failed = true;
                try {
                    dismiss();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return;
            }

            // Toasts the archive name through the handler before the progress dialog opens.
            Message msg = Message.obtain();
            msg.obj = item.name;
            handler.sendMessage(msg);

            // The toast is already queued, but no progress dialog is started on a finishing
            // activity, which ends the chain here.
            if (this.context instanceof Activity) {
                if (((Activity) this.context).isFinishing()) {
                    return;
                }
            }

            // Captured once: the base directory is media-scanned after the last item succeeds, not
            // after each item.
            final File scanTarget = target;
            UnZipProgressDialogEx.showExtractDialog(this.context, this.context.getString(R.string.unzip), item.file, td,
                    item.fileType, encoding, true,
                    new TaskWithExtras<Boolean>() {

                        @Override
                        public void run(Boolean success) {
                            // A null or false result counts as failure.
                            if (success != null && success) {
                                // With 3 items, successes move currentIndex to 1, 2 and then 3.
                                // Only the third scans and dismisses; the others clear failed and
                                // recurse into extractNext.
                                currentIndex++;
                                if (currentIndex >= items.size()) {
                                    // finished extract process
                                    if (AppSettings.getInstance().showThumbnails) {
                                        MediaScanUtil.scanDirectory(context, scanTarget);
                                    }
                                    try {
                                        dismiss();
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                } else {
                                    failed = false;
                                    extractNext();
                                }
                            } else {
                                // Any failed item ends the batch, and the items after it are not
                                // extracted.
                                failed = true;
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }

                    });
        }
    }

    /**
     * Dialog launcher
     *
     * @param context
     * @param sm
     * @param title
     * @param items
     * @param folder
     * @param encoding
     * @param extras
     * @param callback
     * @return
     */
    public static BatchUnZipDialog show(final Context context, final ScrollMain sm,
                                        String title, final ArrayList<FileItem> items, String folder, String encoding,
                                        final ArrayList<String> extras, final TaskWithExtras<Boolean> callback) {
        // requestFeature is called before show(), because Android only accepts window features
        // before content is set, and onCreate sets the left icon drawable. The fields are assigned
        // before show() because onCreate reads encoding and folderPath.
        final BatchUnZipDialog ad = new BatchUnZipDialog(context);
        ad.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        ad.scrollMain = sm;
        ad.callback = callback;
        ad.encoding = encoding;
        ad.extras = extras;
        ad.folderPath = folder;
        ad.items = items;
        ad.setTitle(title);

        ad.show();
        return ad;
    }

}
