/*
 * Shows a details dialog for a caller-supplied set of paths and fills in their combined size and
 * file/folder counts from a background thread. showDialog keeps the caller's row lists and
 * indices, builds the list and dialog, and starts a FolderSizeLoader over the paths. The loader
 * sums every path, directory trees included, and posts one runnable to the activity's UI thread
 * that calls setSize and setCount to overwrite two rows. Closing the dialog by any route nulls the
 * dialog field and runs cleanup, which cancels the loader and empties the rows so late results are
 * ignored.
 */
package org.test.flashtest.browser.dialog.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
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
import java.util.LinkedList;
import java.util.Queue;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NumberFormats;
import com.common.util.text.clipboard.ClipboardHelper;

public class FolderDetailsDialog
{
    /**
     * Paths whose sizes are summed; they are handed unchanged to the loader.
     */
    private ArrayList<String> paths;
    private ArrayList<String> keys;
    private ArrayList<String> values;
    private AlertDialog dialog;
    /**
     * Rows overwritten by setSize and setCount; an index outside values makes that setter do
     * nothing.
     */
    private int sizeIndex;
    private int countIndex;
    private ListView detailList;
    private LayoutInflater inflater;
    private FolderDetailAdapter adapter;
    private FolderSizeLoader loader;
    private WeakReference<Context> contextRef;

    //index는 0부터  0, 1, 2 3 4 ...
    public void showDialog(Activity act, String title, ArrayList<String> keys, ArrayList<String> values, ArrayList<String> paths, Drawable icon, int sizeIndex, int countIndex)
    {
        // Only a weak reference to the activity is kept. The stored lists are the caller's own
        // objects, which cleanup later clears.
        contextRef = new WeakReference<Context>(act);
        this.keys = keys;
        this.values = values;
        this.paths = paths;
        this.sizeIndex = sizeIndex;
        this.countIndex = countIndex;

        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) contentView.findViewById(R.id.detailList);
        adapter = new FolderDetailAdapter();
        detailList.setAdapter(adapter);
        // A long press copies that row's value to the clipboard without consuming the event.
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < FolderDetailsDialog.this.values.size()) {
                    String val = FolderDetailsDialog.this.values.get(position);
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardHelper.copyText(val, contextRef.get());
                    }
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(act);
        builder.setTitle(title);
        builder.setView(contentView);
        // OK, cancel and dismiss share one teardown, which may run more than once.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderDetailsDialog.this.dialog = null;
                cleanup();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderDetailsDialog.this.dialog = null;
                cleanup();
            }
        });
        builder.setIcon(icon);
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FolderDetailsDialog.this.dialog = null;
                cleanup();
            }
        });
        dialog.show();

        // Started after dialog is assigned, since setSize and setCount drop results while it is
        // null.
        loader = new FolderSizeLoader(act, this, paths);
        loader.start();
    }

    private void cleanup()
    {
        // Clearing keys and values empties the adapter and makes later setter calls fail their
        // index check.
        detailList.setVisibility(View.INVISIBLE);
        if (loader != null) {
            loader.cancel();
        }
        if (keys != null) keys.clear();
        if (values != null) values.clear();
    }

    /**
     * Overwrites the count row with the file/folder summary from the loader; ignored once the
     * dialog has closed.
     */
    public void setCount(String ss)
    {
        if (dialog == null) return;
        if (countIndex < 0 || countIndex >= values.size()) return;
        values.set(countIndex, ss);
        adapter.notifyDataSetChanged();
    }

    public void setSize(String ss)
    {
        if (dialog == null) return;
        if (sizeIndex < 0 || sizeIndex >= values.size()) return;
        values.set(sizeIndex, ss);
        adapter.notifyDataSetChanged();
    }

    /**
     * Inner worker thread that sums sizes and counts for all paths. It keeps the activity and
     * dialog weakly and posts its single result to the UI thread.
     */
    private class FolderSizeLoader extends Thread
    {
        WeakReference<Activity> activityRef;
        WeakReference<FolderDetailsDialog> dialogRef;
        ArrayList<String> paths;
        /**
         * Volatile because cancel runs on the UI thread while the worker polls it.
         */
        volatile boolean cancelled;
        long totalSize;
        int fileCount;
        int folderCount;

        public FolderSizeLoader(Activity act, FolderDetailsDialog dialog, ArrayList<String> paths)
        {
            activityRef = new WeakReference<Activity>(act);
            dialogRef = new WeakReference<FolderDetailsDialog>(dialog);
            this.paths = paths;
            cancelled = false;
        }

        public void cancel()
        {
            this.cancelled = true;
        }

        /**
         * Returns true once cancelled, or when the activity is gone or finishing or the dialog
         * object was collected; the latter cases latch cancelled.
         */
        private boolean shouldStop()
        {
            if (cancelled) return true;
            if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                cancelled = true;
                return true;
            }
            if (dialogRef == null || dialogRef.get() == null) {
                cancelled = true;
                return true;
            }
            return false;
        }

        @Override
        public void run()
        {
            super.run();
            if (shouldStop()) return;

            totalSize = 0;
            fileCount = 0;
            folderCount = 0;
            try {
                if (!activityRef.get().isFinishing()) {
                    // Each top-level directory adds one folder plus whatever its walk finds. Any
                    // other path, including one that does not exist, adds one file and
                    // File.length, which is 0 for a missing path. Example: a directory holding x
                    // (10 bytes) and sub/y (20 bytes), plus a file z of 5 bytes, gives 2 folders,
                    // 3 files and 35 bytes.
                    for (String s : paths) {
                        if (shouldStop()) return;
                        File f = new File(s);
                        if (f.isDirectory()) {
                            folderCount++;
                            // computeSize adds to the shared counters directly. If it throws on
                            // cancel, the catch below logs it and no result is posted.
                            totalSize += computeSize(f);
                        } else {
                            fileCount++;
                            totalSize += f.length();
                        }
                        //작업 사이사이에 잠시 쉰다.
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                    if (shouldStop() ) return;

                    if (totalSize >= 0) {
                        // Both rows are set in one UI-thread runnable, which re-checks shouldStop
                        // in case the dialog closed while the post was pending.
                        activityRef.get().runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                if (shouldStop()) return;

                                String sizeStr = NumberFormats.formatFileSizeWithBytes(activityRef.get(), totalSize);
                                dialogRef.get().setSize(sizeStr);

                                String countStr = activityRef.get().getString(R.string.file_info_file) + fileCount + ", "
                                        + activityRef.get().getString(R.string.file_info_folder) + folderCount;
                                dialogRef.get().setCount(countStr);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
            }
        }

        /**
         * Breadth-first walk: the start folder is not counted, each subdirectory adds to
         * folderCount, and each regular file adds to fileCount and the returned sum. Unlistable
         * directories and other entries are skipped, and a cancel throws to end the run.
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
     * Shows the rows as plain key/value pairs; unlike DetailAdapter it always hides the change
     * button.
     */
    private class FolderDetailAdapter extends BaseAdapter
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

            changeButton.setVisibility(View.GONE);
            return vg;
        }
    }
}
