/*
 * Shows a details dialog for one file or folder and fills in the slow fields from a background
 * thread. showDetails builds six label/value rows and hands them to showDialog, which creates the
 * list, shows the dialog and starts a FileInfoLoader. The loader reads permissions, walks the
 * folder tree to count files and folders and sum their bytes, and posts each result to the UI
 * thread. There, setPermission, setSize and setContent overwrite a row by index and refresh
 * DetailAdapter. Closing the dialog by any route nulls the dialog field and runs cleanup, which
 * cancels the loader and empties the rows so late results are dropped.
 */
package org.test.flashtest.browser.dialog.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.browser.root.permission.FileModeSetter;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.ThemeUtils;
import com.common.util.text.clipboard.ClipboardHelper;

public class FileDetailsDialog2
{
    /**
     * Raw permission string from the root read, or one chosen in FilePermissionDialog; it is
     * passed to that dialog as the current value when the change button is tapped.
     */
    private String permission;
    private File file;
    private AlertDialog dialog;
    private FileInfoLoader loader;
    private ArrayList<String> keys;
    private ArrayList<String> values;
    private WeakReference<Context> contextRef;
    private LayoutInflater inflater;
    private ListView detailList;
    private DetailAdapter adapter;
    /**
     * Row positions that the three setters overwrite; showDialog takes them from its caller, and
     * each setter ignores an index outside the current values list.
     */
    private int sizeIndex;
    private int contentIndex;
    private int permissionIndex;
    /**
     * Set by setPermission; when true, DetailAdapter shows the change button on the permission
     * row.
     */
    private boolean permissionEditable;

    public void showDetails(Context context, File f)
    {
        String title = context.getString(R.string.folder_details);
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        // The modified time comes from File.lastModified and is formatted with the app-wide date
        // format; the size, content and permission rows start as placeholders that the loader
        // replaces.
        Date d = new Date();
        d.setTime(f.lastModified());
        String modifiedDate = AppSettings.dateFormat.format(d);

        keys.add(context.getString(R.string.file_info_path));
        values.add(f.getAbsolutePath());
        keys.add(context.getString(R.string.file_info_name));
        values.add(f.getName());
        keys.add(context.getString(R.string.file_info_date));
        values.add(modifiedDate);
        keys.add(context.getString(R.string.file_info_size));
        values.add(context.getString(R.string.calculating));
        keys.add(context.getString(R.string.file_info_content));
        values.add("");
        keys.add(context.getString(R.string.file_info_permission));
        values.add("");

        // A light theme gets a different info icon from DialogHelper; any other theme keeps the
        // first one.
        int drawableId = DialogHelper.getInfoIcon(0);
        int drawableId2 = (ThemeUtils.isLightTheme(context)) ? DialogHelper.getInfoIcon(2) : drawableId;
        Drawable d2 = ResourcesCompat.getDrawable(context.getResources(), drawableId2, null);
        // The argument order is content, size, permission, so contentIndex is 3 (the row labelled
        // size) and sizeIndex is 4 (the row labelled content). The loader therefore puts the
        // formatted byte total under the size label via setContent and the file/folder counts
        // under the content label via setSize.
        showDialog(context, title, keys, values, f, d2, 3, 4, 5);
    }

    public void showDialog(Context context, String title, ArrayList<String> keys, ArrayList<String> values, File f, Drawable d, int contentIndex, int sizeIndex, int permissionIndex)
    {
        // Only a weak reference to the context is kept, so the long-click handler and the
        // permission button check it before use.
        contextRef = new WeakReference<Context>(context);
        // The caller's lists are stored, not copied, so cleanup clears the caller's own lists as
        // well.
        this.keys = keys;
        this.values = values;
        this.file = f;
        this.contentIndex = contentIndex;
        this.sizeIndex = sizeIndex;
        this.permissionIndex = permissionIndex;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) contentView.findViewById(R.id.detailList);
        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);
        // Long-pressing a row copies its value text to the clipboard; returning false leaves the
        // event unconsumed.
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < FileDetailsDialog2.this.values.size()) {
                    String val = FileDetailsDialog2.this.values.get(position);
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardHelper.copyText(val, contextRef.get());
                    }
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(contentView);
        // OK, cancel and dismiss all run the same teardown. After OK the dialog is also dismissed,
        // so cleanup can run twice; its null checks and clear calls tolerate that.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileDetailsDialog2.this.dialog = null;
                cleanup();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog2.this.dialog = null;
                cleanup();
            }
        });
        builder.setIcon(d);
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog2.this.dialog = null;
                cleanup();
            }
        });
        dialog.show();

        // The loader starts only after the dialog field is assigned, because every setter drops
        // its result while dialog is null.
        loader = new FileInfoLoader(context, this, f);
        loader.start();
    }

    private void cleanup()
    {
        // Hiding the list and clearing both lists leaves the adapter with zero rows, and any
        // setter that still runs fails its index check.
        detailList.setVisibility(View.INVISIBLE);
        if (loader != null) {
            loader.cancel();
        }
        if (keys != null) keys.clear();
        if (values != null) values.clear();
    }

    /**
     * Overwrites the row at sizeIndex; the loader's UI-thread runnable calls it with the file and
     * folder counts. Does nothing once the dialog has closed.
     */
    public void setSize(String s)
    {
        if (dialog == null) return;
        if (sizeIndex < 0 || sizeIndex >= values.size()) return;
        values.set(sizeIndex, s);
        adapter.notifyDataSetChanged();
    }

    /**
     * Overwrites the row at contentIndex; the loader passes the formatted total byte size here.
     */
    public void setContent(String s)
    {
        if (dialog == null) return;
        if (contentIndex < 0 || contentIndex >= values.size()) return;
        values.set(contentIndex, s);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the editable flag before refreshing, so getView sees the new value when it redraws
     * the permission row.
     */
    public void setPermission(String s, boolean canWrite)
    {
        if (dialog == null) return;
        if (permissionIndex < 0 || permissionIndex >= values.size()) return;
        this.permissionEditable = canWrite;
        values.set(permissionIndex, s);
        adapter.notifyDataSetChanged();
    }

    /**
     * Worker thread that gathers permissions, counts and size for one file. It holds the context
     * and the owning dialog only through weak references and touches no views itself; each result
     * goes through a runnable posted to the main thread that re-checks shouldStop first.
     */
    private static class FileInfoLoader extends Thread
    {
        private File file;
        /**
         * Volatile because cancel is called from the UI thread while the worker polls it.
         */
        private volatile boolean cancelled;
        WeakReference<Context> contextRef;
        WeakReference<FileDetailsDialog2> dialogRef;
        /**
         * Totals filled by computeSize on the worker thread and read by the second posted
         * runnable, which is posted only after computeSize returns.
         */
        long fileSize;
        int fileCount;
        int folderCount;
        String rootPermissions = "";
        String permissions = "";

        public FileInfoLoader(Context context, FileDetailsDialog2 dialog, File file)
        {
            contextRef = new WeakReference<Context>(context);
            dialogRef = new WeakReference<FileDetailsDialog2>(dialog);
            this.file = file;
            this.cancelled = false;
        }

        public void cancel()
        {
            this.cancelled = true;
        }

        /**
         * Returns true once cancelled, or when the context has been collected, the activity is
         * finishing or the dialog object has been collected; each of the latter cases also latches
         * cancelled so later checks return at once.
         */
        private boolean shouldStop()
        {
            if (cancelled) return true;
            if (contextRef == null || contextRef.get() == null) {
                cancelled = true;
                return true;
            }
            if (contextRef.get() instanceof Activity && ((Activity)contextRef.get()).isFinishing()) {
                cancelled = true;
                return true;
            }
            if (dialogRef == null || dialogRef.get() == null) {
                cancelled = true;
                return true;
            }
            return false;
        }

        public void run()
        {
            try {
                // Permissions are read through FileModeSetter only for paths DeviceInfo treats as
                // internal. The one-element array is an out flag, and when it comes back false the
                // result is discarded; an exception also leaves the string empty.
                if (DeviceInfo.isInternalPath(file.getAbsolutePath())) {
                    boolean[] bCheckLs = new boolean[1];
                    rootPermissions = FileModeSetter.readPermissions(file, bCheckLs);
                    if (!bCheckLs[0]) rootPermissions = "";
                }
            } catch (Exception e) {
                rootPermissions = "";
                ErrorLogger.logError(e);
            }
            // Without a read result, a fallback string is built from Java's own checks: it starts
            // with d, then adds r if readable and w if writable, e.g. drw for a readable, writable
            // file.
            if (rootPermissions == null || rootPermissions.length() == 0) {
                permissions = "d";
                if (file.canRead()) permissions += "r";
                if (file.canWrite()) permissions += "w";
            } else {
                permissions = rootPermissions;
            }
            // Returns before any UI post if the dialog closed during the permission read.
            if (shouldStop()) return;

            fileSize = 0;
            fileCount = 0;
            folderCount = 0;
            try {
                // Posts through runOnUiThread when the context is an Activity, otherwise through
                // the app-wide UI handler; both branches run the same code.
                if (contextRef.get() instanceof Activity) {
                    ((Activity)contextRef.get()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if (shouldStop()) return;
                            // The change button is enabled only when the root read produced a
                            // string; the fallback d/r/w text is displayed but cannot be edited.
                            boolean canWrite = ! TextUtils.isEmpty(rootPermissions);
                            dialogRef.get().permission = rootPermissions;
                            dialogRef.get().setPermission(permissions, canWrite);
                        }
                    });
                } else {
                    ImageViewerApp.instance.uiHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            if (shouldStop()) return;
                            boolean canWrite = ! TextUtils.isEmpty(rootPermissions);
                            dialogRef.get().permission = rootPermissions;
                            dialogRef.get().setPermission(permissions, canWrite);
                        }
                    });
                }

                // Runs the full tree walk on this thread. A cancel during the walk makes
                // computeSize throw, which the catch below logs, so no count or size is posted.
                fileSize = computeSize(file);
                if (shouldStop()) return;

                if (contextRef.get() instanceof Activity) {
                    ((Activity)contextRef.get()).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            if (shouldStop()) return;
                            if (fileCount >= 0 || folderCount >= 0) {
                                String countStr = contextRef.get().getString(R.string.file_info_file) + fileCount + ", "
                                    + contextRef.get().getString(R.string.file_info_folder) + folderCount;
                                dialogRef.get().setSize(countStr);
                            }
                            String sizeStr = NumberFormats.formatFileSizeWithBytes(contextRef.get(), fileSize);
                            dialogRef.get().setContent(sizeStr);
                        }
                    });
                } else {
                    ImageViewerApp.instance.uiHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            if (shouldStop()) return;
                            if (fileCount >= 0 || folderCount >= 0) {
                                String countStr = contextRef.get().getString(R.string.file_info_file) + fileCount + ", "
                                        + contextRef.get().getString(R.string.file_info_folder) + folderCount;
                                dialogRef.get().setSize(countStr);
                            }
                            String sizeStr = NumberFormats.formatFileSizeWithBytes(contextRef.get(), fileSize);
                            dialogRef.get().setContent(sizeStr);
                        }
                    });

                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
            }
        }

        /**
         * Breadth-first walk with a queue, checking shouldStop before each directory. The start
         * folder itself is not counted; each subdirectory found adds one to folderCount, and each
         * regular file adds one to fileCount and its length to the sum. Entries that are neither,
         * and directories whose listFiles returns null, are skipped. Example: a folder holding
         * a.txt of 100 bytes and sub/ holding b.txt of 50 bytes gives folderCount 1, fileCount 2
         * and 150. A plain file as the start returns 0 and leaves both counts at 0.
         */
        public long computeSize(File f) throws Exception
        {
            if (shouldStop()) throw new Exception("canceled by user");

            long size = 0;
            if (f.exists() && f.isDirectory()) {
                Queue<File> queue = new LinkedList<File>();
                queue.add(f);
                File file = null;
                while (!queue.isEmpty()) {
                    if (shouldStop()) throw new Exception("canceled by user");
                    file = queue.poll();
                    if (file != null) {
                        File[] list = file.listFiles();
                        if (list != null) {
                            for (File ff : list) {
                                if (ff.isDirectory()) {
                                    queue.add(ff);
                                    folderCount++;
                                } else if (ff.isFile()) {
                                    fileCount++;
                                    size += ff.length();
                                }
                            }
                        }
                    }
                }
            }
            return size;
        }
    }

    /**
     * Serves the keys and values lists as rows; the row count follows keys, and a missing value
     * shows as empty text.
     */
    private class DetailAdapter extends BaseAdapter implements View.OnClickListener
    {
        private TextView keyView;
        private TextView valueView;
        private Button changeButton;

        @Override
        public int getCount()
        {
            return keys.size();
        }

        @Override
        public Object getItem(int position)
        {
            if (position >=0 && position < keys.size()) {
                return keys.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup vg = null;
            // A recycled row view is reused; otherwise a new one is inflated.
            if (convertView == null) {
                vg = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                vg.setTag(null);
            } else {
                vg = (ViewGroup) convertView;
            }

            keyView = (TextView) vg.findViewById(R.id.keyTv);
            valueView = (TextView) vg.findViewById(R.id.valueTv);
            changeButton = (Button) vg.findViewById(R.id.changeBtn);

            String key = "";
            String val = "";
            if (position >= 0 && position < keys.size()) key = keys.get(position);
            if (position >= 0 && position < values.size()) val = values.get(position);

            keyView.setText(key);
            valueView.setText(val);

            // The change button appears only on the permission row and only after setPermission
            // passed canWrite true; the click listener is attached on every bind, visible or not.
            if (permissionEditable && position == permissionIndex) {
                changeButton.setVisibility(View.VISIBLE);
            } else {
                changeButton.setVisibility(View.GONE);
            }
            changeButton.setOnClickListener(this);
            return vg;
        }

        @Override
        public void onClick(View view)
        {
            // Opens the permission editor with the current raw string. A non-empty result becomes
            // the stored permission and is shown on the row with editing still enabled; a null or
            // empty result changes nothing.
            int vid = view.getId();
            if (vid == R.id.changeBtn) {
                if (contextRef != null && contextRef.get() != null) {
                    FilePermissionDialog.show(contextRef.get(), file.getName(),
                            file, permission, new TaskWithExtras() {
                        @Override
                        public void run(Object param) {
                            onPermissionChanged((String) param);
                        }
                        public void onPermissionChanged(String permission) {
                            if (permission != null && permission.length() > 0) {
                                FileDetailsDialog2.this.permission = permission;
                                setPermission(FileDetailsDialog2.this.permission, true);
                            }
                        }
                    });
                }
            }
        }
    }

}
