/*
 * Shows a confirmation dialog for deleting a set of selected paths, listing each folder and file
 * with its size and counts, and reports the user's choice through the callback as (confirmed, use
 * recycle bin). setPaths must run before show: it splits the paths into files and folders and
 * decides from the first path whether the recycle-bin option is offered. show builds the views and
 * starts DeleteTask, which fills the row list in the background and then launches up to three
 * SizeCalculator threads over the folders plus a MediaScanThread. Those threads report back
 * through updateEntry, onFolderRead and showIncludeMedia, which post to MessageHandler so view
 * updates run on the handler's thread. release, reached from either button and from dismissal,
 * sets the shared cancelled flag that the handler and the workers poll.
 */
package org.test.flashtest.browser.dialog.confirm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

import trashcan.dialog.RecycleBinExplainDialog;

public class DeleteConfirmDialog {
    private final static String TAG = DeleteConfirmDialog.class.getSimpleName();
    private Context context;
    private Callback2<Boolean, Boolean> callback;
    private AlertDialog dialog;
    private LayoutInflater inflater;
    /**
     * Set to true by release and never reset afterwards, so an instance is single-use; the handler
     * drops messages and SizeCalculator threads stop once it is true.
     */
    private boolean cancelled;
    private String title;
    /**
     * Sum of plain file lengths only, computed in DeleteTask; folder sizes join the shown total
     * later, when updateTotalSize recomputes it from entries.
     */
    private long totalSize = 0;
    private TextView totalSizeView;
    private ProgressBar totalSizeProgress;
    private TextView warnMessageView;
    private TextView includeMediaView;
    private ViewSwitcher contentSwitcher;
    private ProgressBar loadingBar;
    private ListView deleteList;
    private FileListAdapter adapter;
    /**
     * Rows shown by the adapter: index 0 is an empty item drawn as the column header, then
     * folders, an optional empty separator item, then files.
     */
    private ArrayList<FileItem> entries;
    /**
     * Maps an absolute path to its row so worker threads can update a folder's size; it holds only
     * the selected top-level paths.
     */
    private Hashtable<String, FileItem> entryMap;
    private ArrayList<File> files;
    private ArrayList<File> folders;
    private DeleteTask deleteTask;
    private boolean lightTheme = false;
    private ViewGroup trashCanLayout;//휴지통Layout 
    private CheckBox useTrashCanCheck;
    private TextView useTrashCanText;
    private ImageView useTrashCanIcon;
    /**
     * Starts true and is only cleared by setPaths; when false the checkbox is ignored and the
     * callback receives false for the recycle-bin flag.
     */
    private boolean canUseTrashCan = true;
    private ViewSwitcher trashCanSwitcher;
    private boolean showTrashCanOption = true;
    private MessageHandler handler;
    private static final int MSG_UPDATE_TOTAL_SIZE = 1;
    private static final int MSG_HIDE_TOTAL_PROGRESS = 2;
    private static final int MSG_SHOW_INCLUDE_MEDIA = 3;
    /**
     * One slot per worker thread; a slot stays null when its folder group is empty.
     */
    private SizeCalculator[] scanners;
    /**
     * Count of top-level folders whose size is final; changed only inside the synchronized
     * onFolderRead.
     */
    private long readFolderCount = 0;
    private MediaScanThread folderScanner;

    /**
     * The handler is created here, so it binds to the Looper of the constructing thread; that
     * thread must have one, and it is where all view updates coming from worker threads run.
     */
    public DeleteConfirmDialog(Context context, Callback2<Boolean, Boolean> callback) {
        this.context = context;
        this.callback = callback;
        this.cancelled = false;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = new ArrayList<FileItem>();
        this.entryMap = new Hashtable<String, FileItem>();
        this.handler = new MessageHandler(this);
        this.scanners = new SizeCalculator[3];//3스레드 
    }

    /**
     * With showTrashCanOption false the recycle-bin row stays hidden whatever canUseTrashCan says.
     */
    public DeleteConfirmDialog(Context context, boolean showTrashCanOption, Callback2<Boolean, Boolean> callback) {
        this(context, callback);
        this.showTrashCanOption = showTrashCanOption;
    }

    /**
     * Only the first path decides canUseTrashCan; the other paths are sorted into files or folders
     * but do not affect the option.
     */
    public void setPaths(ArrayList<String> pathList) {
        files = new ArrayList<File>();
        folders = new ArrayList<File>();
        File rootPath = null;
        for(int i = 0; i < pathList.size(); i++) {
            File file = new File(pathList.get(i));
            // A path that does not exist is not a directory, so it lands in files.
            if(file.isDirectory()) {
                folders.add(file);
            } else {
                files.add(file);
            }
            if(i == 0) {
                rootPath = file;
            }
        }
        // 휴지통 사용여부 확인부 
        if(rootPath != null) {
            // A first path outside primary external storage disables the recycle-bin option.
            if(!rootPath.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                canUseTrashCan = false;
            } else if(rootPath.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.RecycleBin")) {
                canUseTrashCan = false;
            } else if(rootPath.getParentFile() != null && !rootPath.getParentFile().canWrite()) {
                canUseTrashCan = false;
            }
        }
    }

    /**
     * setPaths must be called first, because DeleteTask reads files and folders as soon as the
     * dialog is shown.
     */
    public void show() {
        title = context.getString(R.string.explorer_confirm_delete);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        View contentView = null;
        lightTheme = ThemeUtils.isLightTheme(context);
        if(lightTheme) {
            builder.setIcon(DialogHelper.getInfoIcon(2));
            contentView = inflater.inflate(R.layout.delete_file_confirm_dialog_light, null);
        } else {
            builder.setIcon(DialogHelper.getInfoIcon(0));
            contentView = inflater.inflate(R.layout.delete_file_confirm_dialog, null);
        }
        builder.setView(contentView);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    boolean removeRecycleBin = false;
                    // The checkbox is read only when the bin is allowed; otherwise the flag stays
                    // false even if the box was left checked.
                    if(canUseTrashCan) {
                        removeRecycleBin = useTrashCanCheck.isChecked();
                    }
                    // Dismissing also fires the dismiss listener, which calls release a second
                    // time; release handles that because every resource it clears is null-checked
                    // first.
                    dialog.dismiss();
                    release();
                    if(callback != null) {
                        callback.accept(true, removeRecycleBin);
                    }
                } catch(Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        // Cancel always reports (false, false) to the callback.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    dialog.dismiss();
                    release();
                    if(callback != null) {
                        callback.accept(false, false);
                    }
                } catch(Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        builder.setCancelable(true);
        // Views must be bound before updateMessage writes the warning text and before DeleteTask's
        // callbacks touch contentSwitcher and the list.
        bindViews(contentView);
        updateMessage();
        dialog = builder.create();
        // Dismissal by back key or outside touch (the dialog is cancelable) also stops the
        // workers, but in that case the callback is not called at all.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });
        dialog.show();
        // set delete button bold face
        try {
            // The delete button is made bold and underlined so it stands out from cancel.
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);//여기가 positive기 때문에 push버튼 
            if(btn != null) {
                btn.setTypeface(Typeface.DEFAULT_BOLD);
                btn.setPaintFlags(btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }

        // Scanning starts only after the dialog is visible; its callbacks use the views bound
        // above.
        deleteTask = new DeleteTask();
        deleteTask.startTask(new Void[]{null});
        // Child 1 of trashCanSwitcher is the layout without the checkbox; child 0 holds the
        // checkbox.
        if(showTrashCanOption) {
            if(!canUseTrashCan) {
                trashCanSwitcher.setDisplayedChild(1);
            } else {
                trashCanSwitcher.setDisplayedChild(0);
                // The checkbox starts from the saved preference and each click writes it back, so
                // the choice carries over to later dialogs; turning it on also opens the
                // recycle-bin explanation.
                useTrashCanCheck.setChecked(PreferenceStore.getBoolean2(context, "pref_use_recycle_bin"));
                useTrashCanCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PreferenceStore.setBoolean(context, "pref_use_recycle_bin", useTrashCanCheck.isChecked());
                        if(useTrashCanCheck.isChecked()) {
                            new RecycleBinExplainDialog().showExplainDialog(context);
                        }
                    }
                });
            }
        } else {
            trashCanSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * Caches view references from the inflated layout and attaches the adapter while entries is
     * still empty.
     */
    private void bindViews(View contentView) {
        totalSizeView = (TextView) contentView.findViewById(R.id.totalSizeTv);
        totalSizeProgress = (ProgressBar) contentView.findViewById(R.id.totalSizeProgress);
        warnMessageView = (TextView) contentView.findViewById(R.id.warnMessageTv);
        includeMediaView = (TextView) contentView.findViewById(R.id.includeMediaFileTv);
        contentSwitcher = (ViewSwitcher) contentView.findViewById(R.id.viewSwitcher);
        loadingBar = (ProgressBar) contentView.findViewById(R.id.loadingBar);
        deleteList = (ListView) contentView.findViewById(R.id.deleteList);
        trashCanLayout = (ViewGroup) contentView.findViewById(R.id.useTrashCanLayout);
        useTrashCanCheck = (CheckBox) contentView.findViewById(R.id.useTrashCanChk);
        useTrashCanText = (TextView) contentView.findViewById(R.id.useTrashCanTv);
        useTrashCanIcon = (ImageView) contentView.findViewById(R.id.useTrashCanIv);
        trashCanSwitcher = (ViewSwitcher) contentView.findViewById(R.id.trashCanSwitcher);
        adapter = new FileListAdapter();
        deleteList.setAdapter(adapter);
        View dividerView = contentView.findViewById(R.id.dividerView);
        // The divider is shown only on API 23 (M) and newer.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dividerView.setVisibility(View.GONE);
        }
        // Cleared here; show then applies the saved preference when the option is available.
        useTrashCanCheck.setChecked(false);
    }

    /**
     * The text after the newline is colored; start can never be 0 because the newline is always
     * appended, so the span covers exactly the cannot-recover sentence.
     */
    private void updateMessage() {
        StringBuilder sb = new StringBuilder(context.getString(R.string.explorer_confirm_delete_msg) + "\n");
        int start = sb.length();
        sb.append(context.getString(R.string.explorer_cannot_recover_del_file));
        int end = sb.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        if(start > 0 && end > start) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00BFA5")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        warnMessageView.setText(ssb);
    }

    /**
     * Can run repeatedly: each resource is null-checked and cleared, and cancelled stays true,
     * which is what the handler and SizeCalculator threads check.
     */
    private void release() {
        try {
            dialog = null;
            this.cancelled = true;
            // Pending messages are dropped so no view update runs after the dialog has gone away.
            handler.removeMessages(MSG_UPDATE_TOTAL_SIZE);
            handler.removeMessages(MSG_HIDE_TOTAL_PROGRESS);
            handler.removeMessages(MSG_SHOW_INCLUDE_MEDIA);

            if(deleteTask != null) {
                deleteTask.cancelTask();
                deleteTask = null;
            }
            if(entryMap != null) {
                entryMap.clear();
                entryMap = null;
            }
            if(files != null) {
                files.clear();
                files = null;
            }
            if(folders != null) {
                folders.clear();
                folders = null;
            }
            // Workers are stopped cooperatively; each one sees its own flag or the dialog's
            // cancelled flag at its next check and finishes on its own.
            if(scanners != null) {
                for(int i = 0; i < scanners.length; i++) {
                    if(scanners[i] != null) {
                        scanners[i].cancel();
                    }
                }
                scanners = null;
            }
            if(folderScanner != null) {
                folderScanner.cancel();
                folderScanner = null;
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds the row list in scan (run as doInBackground), then in applyResult shows the list and
     * starts the size and media worker threads.
     */
    class DeleteTask extends CommonTask {
        /**
         * Local stop flag, separate from the dialog's cancelled field, set by cancelTask.
         */
        boolean cancelled = false;

        public DeleteTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            return scan((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        protected Void scan(Void... params) {
            if(isStopped())
                return null;
            // When the first plain file is unreadable and lies on an OTG path, every plain file is
            // resolved to a DocumentFile and wrapped as SafFile; unresolved ones are dropped, and
            // both lists are rebuilt from the converted entries alone.
            if(files.size() > 0 && context != null && !files.get(0).canRead() && OtgFileUtils.isOtgPath(files.get(0).getAbsolutePath())) {
                ArrayList<File> convertedFiles = new ArrayList<File>();
                ArrayList<File> convertedFolder = new ArrayList<File>();
                for(File file : files) {
                    android.support.v4.provider.DocumentFile doc = OtgFileUtils.findDocumentFile(context, file, false, false, OtgFileUtils.DocOperation.GET);
                    if(doc != null) {
                        File safFile = new SafFile(context, doc.getUri(), doc.isDirectory(), doc.getName());
                        if(safFile.isDirectory()) {
                            convertedFolder.add(safFile);
                        } else {
                            convertedFiles.add(safFile);
                        }
                    }
                }
                files.clear();
                folders.clear();
                files.addAll(convertedFiles);
                folders.addAll(convertedFolder);
            }
            try {
                // Row 0 is an empty item that the adapter renders as the header row.
                entries.add(new FileItem());//dummy
                for(File folder : folders) {
                    FileItem fi = new FileItem(folder);
                    entries.add(fi);
                    entryMap.put(folder.getAbsolutePath(), fi);
                }
                // entries.size() > 1 means at least one folder was added. Example: 2 folders and 3
                // files give header, 2 folder rows, separator, 3 file rows = 7 rows; with no
                // folders no separator is added.
                if(entries.size() > 1 && files.size() > 0) {//separator between folders and files
                    entries.add(new FileItem());//dummy
                }
                for(File file : files) {
                    FileItem fi = new FileItem(file);
                    entries.add(fi);
                    entryMap.put(file.getAbsolutePath(), fi);
                    // Folder rows start at size -1 and are not summed here; their sizes arrive
                    // later from SizeCalculator.
                    totalSize += fi.size;
                }
                if(isStopped())
                    return null;
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Child 1 is the loading view shown while scan runs.
            contentSwitcher.setDisplayedChild(1);
        }

        protected void applyResult(Void result) {
            super.onPostExecute(result);
            try {
                if(isStopped())
                    return;
                // At this point totalSize counts only plain files.
                totalSizeView.setText(Formatter.formatFileSize(context, totalSize));
                contentSwitcher.setDisplayedChild(0);
                loadingBar.setVisibility(View.INVISIBLE);
                // The adapter is set again so the list re-reads the entries filled in the
                // background.
                deleteList.setAdapter(adapter);
                if(isStopped())
                    return;

                ArrayList<File> group1 = new ArrayList<File>();
                ArrayList<File> group2 = new ArrayList<File>();
                ArrayList<File> group3 = new ArrayList<File>();

                // Folders are dealt round-robin into three groups, one per thread. Example: 7
                // folders at indexes 0..6 give group1 {0,3,6}, group2 {1,4}, group3 {2,5}.
                if(folders.size() >= 3) {
                    for(int i = 0; i < folders.size(); i++) {
                        int v = i % 3;
                        if(v == 0) {
                            group1.add(folders.get(i));
                        } else if(v == 1) {
                            group2.add(folders.get(i));
                        } else if(v == 2) {
                            group3.add(folders.get(i));
                        }
                    }
                } else if(folders.size() > 1) {
                    group1.add(folders.get(0));
                    group2.add(folders.get(1));
                } else if(folders.size() == 1) {
                    group1.add(folders.get(0));
                }

                if(isStopped())
                    return;

                // With no folders onFolderRead never fires, so the total-progress indicator is
                // hidden here instead.
                if(folders.size() == 0) {
                    totalSizeProgress.setVisibility(View.INVISIBLE);
                }
                // Only non-empty groups get a thread, so 1 folder starts one thread and 2 folders
                // start two.
                for(int i = 0; i < scanners.length; i++) {
                    if(i == 0 && group1.size() > 0) {
                        scanners[i] = new SizeCalculator(DeleteConfirmDialog.this, group1);
                    } else if(i == 1 && group2.size() > 0) {
                        scanners[i] = new SizeCalculator(DeleteConfirmDialog.this, group2);
                    } else if(i == 2 && group3.size() > 0) {
                        scanners[i] = new SizeCalculator(DeleteConfirmDialog.this, group3);
                    }
                    if(scanners[i] != null)
                        scanners[i].start();
                }

                if(!isStopped() && (files.size() > 0 || folders.size() > 0)) {
                    // The base path is the parent of the first folder, or of the first file when
                    // there are no folders.
                    String baseFolderPath = "";
                    if(folders.size() > 0) {
                        baseFolderPath = folders.get(0).getParentFile().getAbsolutePath();
                    }
                    if(TextUtils.isEmpty(baseFolderPath) && files.size() > 0) {
                        baseFolderPath = files.get(0).getParentFile().getAbsolutePath();
                    }
                    folderScanner = new MediaScanThread(DeleteConfirmDialog.this, baseFolderPath, files, folders);
                    folderScanner.start();
                }
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Sets the local flag once and calls the base cancel with false; scan and applyResult
         * check isStopped between their steps.
         */
        public void cancelTask() {
            if(!cancelled) {
                cancelled = true;
                super.cancel(false);
            }
        }

        private boolean isStopped() {
            return cancelled || isCancelled();
        }
    }

    /**
     * Renders entries with two view types: data rows, including the header at position 0, and
     * separator lines.
     */
    class FileListAdapter extends BaseAdapter {
        final int TYPE_ITEM = 0;
        final int TYPE_SEPARATOR = 1;
        private final String fileTypeLabel, folderTypeLabel;
        private final String nameLabel, sizeLabel, typeLabel;
        private final String fileCountLabel, folderCountLabel;

        public FileListAdapter() {
            this.fileTypeLabel = context.getString(R.string.file_info_file);
            this.folderTypeLabel = context.getString(R.string.file_info_folder);
            this.nameLabel = context.getString(R.string.file_info_name);
            this.sizeLabel = context.getString(R.string.file_info_size);
            this.typeLabel = context.getString(R.string.delete_confirm_type);
            this.fileCountLabel = context.getString(R.string.delete_confirm_file_cnt);
            this.folderCountLabel = context.getString(R.string.delete_confirm_folder_cnt);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return (position >= 0 && position < entries.size()) ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            FileItem item = (FileItem) getItem(position);
            // An empty name marks a dummy item; position 0 is excluded so the header row uses the
            // item layout while any later dummy becomes a separator.
            return (item != null && position > 0 && TextUtils.isEmpty(item.name)) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup v = null;
            if(getItemViewType(position) == TYPE_ITEM) {
                // A recycled view is reused only if it carries a ViewHolder, that is, it was
                // inflated as a data row.
                if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                    convertView = null;
                }
                v = (ViewGroup) convertView;
                ViewHolder holder = null;
                if(v == null) {
                    if(lightTheme) {
                        v = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_light, parent, false);
                    } else {
                        v = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item, parent, false);
                    }
                    holder = new ViewHolder();
                    holder.nameText = (TextView) v.findViewById(R.id.nameTv);
                    holder.typeText = (TextView) v.findViewById(R.id.typeTv);
                    holder.sizeText = (TextView) v.findViewById(R.id.lengthTv);
                    holder.fileCountText = (TextView) v.findViewById(R.id.fileCntTv);
                    holder.folderCountText = (TextView) v.findViewById(R.id.folderCntTv);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                FileItem fi = (FileItem) getItem(position);
                if(fi != null) {
                    // Position 0 shows the column labels instead of file data.
                    if(position == 0) {//title
                        holder.nameText.setText(nameLabel);
                        holder.sizeText.setText(sizeLabel);
                        holder.typeText.setText(typeLabel);
                        holder.fileCountText.setText(fileCountLabel);
                        holder.folderCountText.setText(folderCountLabel);
                    } else {
                        holder.nameText.setText(fi.name);
                        if(fi.isDirectory) {
                            // -1 means the folder's size has not been calculated yet.
                            if(fi.size < 0) {
                                holder.sizeText.setText(R.string.calculating);
                            } else {
                                if(context != null)
                                    holder.sizeText.setText(Formatter.formatFileSize(context, fi.size));
                            }
                            holder.fileCountText.setText(String.valueOf(fi.fileCount));
                            holder.folderCountText.setText(String.valueOf(fi.dirCount));
                            holder.typeText.setText(folderTypeLabel);
                        } else {
                            if(context != null)
                                holder.sizeText.setText(Formatter.formatFileSize(context, fi.size));
                            // Counts are blanked for files so values from a recycled folder row do
                            // not remain.
                            holder.fileCountText.setText("");
                            holder.folderCountText.setText("");
                            holder.typeText.setText(fileTypeLabel);
                        }
                    }
                }
            } else {
                // separator rows reuse only views that are not item rows
                if(convertView != null && convertView.getTag() instanceof ViewHolder) {
                    convertView = null;
                }
                v = (ViewGroup) convertView;
                if(v == null) {
                    v = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_line, parent, false);
                }
            }
            return v;
        }

    }

    static class ViewHolder {
        TextView nameText, typeText, sizeText, fileCountText, folderCountText;
    }

    /**
     * Holds the dialog weakly so queued messages do not keep it alive, and ignores messages once
     * the dialog is collected or cancelled.
     */
    static class MessageHandler extends Handler {
        WeakReference<DeleteConfirmDialog> ownerRef;

        public MessageHandler(DeleteConfirmDialog owner) {
            this.ownerRef = new WeakReference<DeleteConfirmDialog>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if(ownerRef == null || ownerRef.get() == null || ownerRef.get().isCancelled2())
                return;
            try {
                switch(msg.what) {
                    case MSG_UPDATE_TOTAL_SIZE: {
                        // Removes other queued size updates so a burst of reports from the workers
                        // leads to a single redraw.
                        removeMessages(MSG_UPDATE_TOTAL_SIZE);
                        ownerRef.get().updateTotalSize();
                    }
                    break;
                    case MSG_HIDE_TOTAL_PROGRESS: {
                        ownerRef.get().hideTotalProgress();
                    }
                    break;
                    case MSG_SHOW_INCLUDE_MEDIA: {
                        ownerRef.get().showIncludeMediaText();
                    }
                    break;
                }
            } catch(Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public boolean isCancelled2() {
        return cancelled;
    }

    /**
     * Called from SizeCalculator threads. Only selected top-level paths are in entryMap, so
     * reports for nested folders find no row and post nothing; a matched row is changed on the
     * worker thread and the redraw is posted to the handler.
     */
    public void updateEntry(File file, int fileCount, int dirCount, long size) {
        FileItem fi = entryMap.get(file.getAbsolutePath());
        if(fi != null) {
            fi.update(size, fileCount, dirCount);
            handler.sendEmptyMessage(MSG_UPDATE_TOTAL_SIZE);
        }
    }

    /**
     * Row data; the no-argument form is the empty-name dummy used for the header and the
     * separator.
     */
    class FileItem {
        String name = "";
        String path = "";
        long size = 0;
        int fileCount = 0, dirCount = 0;
        boolean isDirectory = false;

        public FileItem() {
        }

        public FileItem(File file) {
            name = file.getName();
            path = file.getAbsolutePath();
            isDirectory = file.isDirectory();
            if(file.isDirectory()) {
                // -1 marks a folder whose size is unknown; the adapter shows the calculating text
                // and updateTotalSize skips it.
                size = -1;
            } else {
                size = file.length();
            }
            fileCount = 0;
            dirCount = 0;
        }

        public void update(long size, int fileCount, int dirCount) {
            this.size = size;
            this.fileCount = fileCount;
            this.dirCount = dirCount;
        }
    }


    /**
     * synchronized because up to three SizeCalculator threads call it. When the count reaches the
     * number of selected folders the progress indicator is hidden; with 5 folders the fifth call
     * posts the message.
     */
    public synchronized void onFolderRead(File folder) {
        readFolderCount++;
        ErrorLogger.debug(TAG, "mReadFolderCnt=" + readFolderCount);
        if(readFolderCount >= folders.size()) {
            handler.sendEmptyMessage(MSG_HIDE_TOTAL_PROGRESS);
        }
    }

    /**
     * show message to the user that the folder includes media file
     *
     * @param includeMedia whether the selection includes media files
     */
    public void showIncludeMedia(boolean includeMedia) {
        // Only a true value posts a message; nothing hides the notice again afterwards.
        if(includeMedia) {
            handler.sendEmptyMessage(MSG_SHOW_INCLUDE_MEDIA);
        }
    }

    /**
     * Recomputes the total from every row, adding only positive sizes so the header, separators
     * (0) and uncalculated folders (-1) are left out. Example: a 100-byte file, a 50-byte folder
     * and a folder still at -1 give 150 bytes.
     */
    public void updateTotalSize() {
        if(cancelled)
            return;
        try {
            if(adapter != null) {
                long total = 0;
                for(int i = 0; i < entries.size(); i++) {
                    if(entries.get(i).size > 0) {
                        total += entries.get(i).size;
                    }
                }
                totalSizeView.setText(Formatter.formatFileSize(context, total));
                adapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void hideTotalProgress() {
        totalSizeProgress.setVisibility(View.INVISIBLE);
    }

    public void showIncludeMediaText() {
        includeMediaView.setVisibility(View.VISIBLE);
    }

    public Context getContext() {
        return context;
    }
}
