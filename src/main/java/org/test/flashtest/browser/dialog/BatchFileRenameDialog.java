/*
 * Shows a list of files, each with a checkbox, and lets the user build a new name for every
 * checked file by adding, removing or replacing its extension, then renames the batch.
 * showRenameDialog wraps the files in RenameItem objects and stores them before show() runs
 * onCreate, which hands that list to RenameAdapter. The extension actions only rewrite newName in
 * memory. OK starts a RenameTask that checks every planned name for clashes, moves the files while
 * a progress dialog counts them, and reports true through the callback on success. Cancel, a
 * removed or unmounted storage broadcast, and onStop all end the session; the first two report
 * null to the callback.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 파일명 일괄 변경 Dialog
 */
public class BatchFileRenameDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String logTag = "BatchFileRenameDialog";
    
    /**
     * Host context, used for strings, receiver registration, the layout inflater and the check
     * whether the host Activity is finishing.
     */
    private Context context;
    private ListView listView;
    private Button okButton, cancelButton, addExtButton, delExtButton, changeExtButton;
    private RenameAdapter adapter;
    /**
     * Receives null when the user cancels or storage goes away, and Boolean true once a rename
     * batch finishes without failure.
     */
    private TaskWithExtras<Boolean> callback;
    private LayoutInflater inflater;
    /**
     * Only hands the items from showRenameDialog to onCreate; after that the adapter holds the
     * list and this field is cleared.
     */
    private ArrayList<RenameItem> renameItems;
    private MediaEventReceiver mediaReceiver;

    /** 초기화 완료여부를 나타냄 */
    private boolean initialized = false;

    private long timestamp = 0L;
    
    /** 더 이상 동작을 하지 말아야 함을 알리는 플래그 */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    
    /** 파일명 변경 처리를 할 Task */
    private RenameTask renameTask;

    /**
     * Constructor
     */
    public BatchFileRenameDialog(Context context, TaskWithExtras<Boolean> callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        stopped.set(false);
    }
    
    /**
     * The receiver is registered here and unregistered in onStop, so its lifetime matches the
     * shown dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_file_rename_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mediaReceiver = new MediaEventReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());

        listView = (ListView) findViewById(R.id.listview);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        addExtButton = (Button)findViewById(R.id.addExtBtn);
        delExtButton = (Button)findViewById(R.id.delExtBtn);
        changeExtButton = (Button)findViewById(R.id.changeExtBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addExtButton.setOnClickListener(this);
        delExtButton.setOnClickListener(this);
        changeExtButton.setOnClickListener(this);

        adapter = new RenameAdapter();
        // renameItems must already be set, which showRenameDialog does before show() leads to this
        // onCreate call.
        adapter.setItems(renameItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        
        setOnCancelListener(this);
        setCanceledOnTouchOutside(false);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initialized = true;
        // The adapter keeps its own reference to the list, so clearing the field does not empty
        // the list view.
        renameItems = null;
    }

    /**
     * Reports the cancel to the caller, then runs the same cleanup as onStop; the null checks in
     * onStop keep a later second call from unregistering the receiver or cancelling the task
     * twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);
        onStop();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Read by RenameTask.onRenameFinished, so a batch that ends after the dialog has stopped
        // shows no toast and never calls the callback.
        stopped.set(true);

        // Task 취소 시도...
        if (renameTask != null) {
            renameTask.cancelRename();
            renameTask = null;
        }

        // Media receiver 해제
        if (mediaReceiver != null) {
            // The field is nulled right after this so a repeated onStop does not unregister the
            // same receiver twice.
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Only the OK button touches files; the three extension buttons change newName values held in
     * memory until OK is confirmed.
     */
    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // 파일명 일괄 변경...
            String title = context.getString(R.string.confirm);
            String message = context.getString(R.string.msg_do_you_apply);
            DialogHelper.showYesNoDialogSimple(context, title, message, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {
                    // Only a yes answer starts work; any task still running is cancelled before a
                    // new one replaces it.
                    if (result.booleanValue() && result != null && result.booleanValue() == true) {
                        if (renameTask != null) { renameTask.cancelRename(); }
                        renameTask = new RenameTask();
                        // The single null Void element is what doInBackground receives and casts
                        // back to Void[] for renameFiles.
                        renameTask.startTask(new Void[]{null});
                    }
                }
            });
        } else if (cancelButton == v) {
            // cancel...
            callback.run(null);
            dismiss();
        } else if (addExtButton == v) {
            // 확장자 추가...
            String title = context.getString(R.string.add_file_extension);
            String defExt = "";
            showExtensionDialog(title, defExt, true);
        } else if (changeExtButton == v) {
            // 확장자 변경...
            String title = context.getString(R.string.edit_file_extension);
            String defExt = "";
            showExtensionDialog(title, defExt, false);
        } else if (delExtButton == v) {
            // 확장자 삭제...
            String title = context.getString(R.string.del_file_extension);
            String message = context.getString(R.string.msg_do_you_del_ext);
            DialogHelper.showYesNoDialogSimple(context, title, message, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {
                    if (result.booleanValue() && result != null && result.booleanValue() == true) {
                        try {
                            // Only checked rows change. Work starts from newName when an earlier
                            // action set it, so actions chain: after adding "zip" to "a.txt"
                            // (giving "a.txt.zip"), removing gives "a.txt" again.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RenameItem item = adapter.getItemAt(i);
                                if (item == null) continue;
                                
                                // 선택된 항목에 대해서만 작업함...
                                if (item.selected == false) {
                                    continue;
                                }
                                
                                String name = item.newName;
                                if (name == null || name.length() == 0) {
                                    // 아직 이전에 확장자 변경을 한 적이 없는 것...
                                    name = item.name;
                                }
                                
                                // Cuts from the last dot, so "a.tar.gz" becomes "a.tar" and a name
                                // with no dot stays as it is. For ".bashrc" the dot is at index 0
                                // and the result is the empty string, which renameFiles treats as
                                // no new name and skips.
                                int index = name.lastIndexOf('.');
                                if (index >= 0 && index < name.length()) {
                                    name = name.substring(0, index);
                                }
                                
                                item.newName = name;
                            }
                            
                            // 변경된 정보 표시...
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * 확장자 변경을 위한 확장자 입력 대화상자 표시...
     */
    private void showExtensionDialog(String title, final String defExt, final boolean addExt) {
        // Builds a title, a prompt and a one-line text field in code. addExt selects between
        // appending the typed extension and replacing the current one, and the result is applied
        // to every checked row.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int left = 10, top = 5, right = 10;
        // The 10dp side margins and 5dp top margin are converted to pixels for the current screen
        // density; the bottom margin stays zero.
        lp.setMargins((int)DisplayUtil.dpToPixel(context, left), (int)DisplayUtil.dpToPixel(context, top), (int)DisplayUtil.dpToPixel(context, right), 0);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(title);

        // 메세지...
        TextView tv = new TextView(context);
        String msg = context.getString(R.string.input_file_extension) + "(" + context.getString(R.string.except_dot) + ")";
        tv.setText(msg);
        tv.setTextSize(15);
        tv.setLayoutParams(new LinearLayout.LayoutParams(lp));
        layout.addView(tv);
        
        // 확장자 입력 부분...
        final AppCompatEditText editText = new AppCompatEditText(context);
        editText.setText(defExt);
        // Pre-selects the default text so typing replaces it; both callers pass an empty default,
        // so nothing is selected in practice.
        if (defExt.length() > 0) {
            editText.setSelection(0, defExt.length());
        }
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(lp));
        layout.addView(editText);
        
        builder.setView(layout);

        // OK/Cancel 버튼...
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The negative button shares this listener but falls through without changes,
                    // because only BUTTON_POSITIVE is handled.
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        String ext = editText.getText().toString();
                        // 입력한 확장자 길이 검사...
                        if (ext == null || ext.length() == 0) {
                            ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_input_file_extension), Toast.LENGTH_SHORT);
                            return;
                        }
                        
                        if (addExt) {
                            // 확장자를 추가함...
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RenameItem item = adapter.getItemAt(i);
                                if (item == null) continue;
                                
                                // 선택된 항목에 대해서만 작업함...
                                if (item.selected == false) {
                                    continue;
                                }
                                
                                String name = item.newName;
                                if (name == null || name.length() == 0) {
                                    // 아직 이전에 확장자 변경을 한 적이 없는 것...
                                    name = item.name;
                                }
                                
                                // Appends without looking at an existing extension: "photo" with
                                // "png" gives "photo.png", but "photo.jpg" gives "photo.jpg.png".
                                item.newName = name + "." + ext;
                            }
                            
                            // 변경된 정보 표시...
                            adapter.notifyDataSetChanged();
                        } else {
                            // 확장자를 변경함...
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RenameItem item = adapter.getItemAt(i);
                                if (item == null) continue;
                                
                                // 선택된 항목에 대해서만 작업함...
                                if (item.selected == false) {
                                    continue;
                                }
                                
                                String name = item.newName;
                                if (name == null || name.length() == 0) {
                                    // 아직 이전에 확장자 변경을 한 적이 없는 것...
                                    name = item.name;
                                }
                                
                                // Replaces only when a dot exists and is not the last character.
                                // "photo.jpg" with "png" gives "photo.png", while "readme" and
                                // "file." keep their names. newName is still set to the name,
                                // which renameFiles skips when it equals the original.
                                int index = name.lastIndexOf('.');
                                if (index >= 0 && index < name.length() - 1) {
                                    name = name.substring(0, index);
                                    name += "." + ext;
                                }
                                
                                item.newName = name;
                            }
                            
                            // 변경된 정보 표시...
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch(Exception e){
                    ErrorLogger.logException(e);
                }
            }
        };

        builder.setPositiveButton(R.string.ok, buttonListener);
        builder.setNegativeButton(R.string.cancel, buttonListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // cancel...
            }
        });

        // Chooses between two info icon variants depending on whether the current theme is light.
        int infoIcon = DialogHelper.getInfoIcon(0);
        builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : infoIcon);
        builder.setCancelable(true);

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * 파일명 변경 대화상자를 표시함...
     */
    public static BatchFileRenameDialog showRenameDialog(Context context, String title, ArrayList<File> files, TaskWithExtras<Boolean> callback) {
        // Creates the dialog, requests the left-icon window feature, fills renameItems with one
        // checked item per file, then shows the dialog. The window feature has to be requested
        // here, before show() leads to setContentView in onCreate.
        ArrayList<RenameItem> items = new ArrayList<RenameItem>();
        BatchFileRenameDialog dlg = new BatchFileRenameDialog(context, callback);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        for (int i = 0; i < files.size(); i++) {
            items.add(dlg.new RenameItem(files.get(i)));
        }
        dlg.renameItems = items;
        dlg.setTitle(title);
        dlg.show();

        return dlg;
    }
    
    /**
     * 각 항목에 대한 파일명 제어를 위한 클래스
     */
    public class RenameItem {
        /** 파일 객체 */
        public File file;
        
        /** 원 파일명 */
        public String name;
        
        /** 변경할 파일명 */
        public String newName;
        
        /** 선택여부 */
        public boolean selected;
        
        /**
         * Starts checked with an empty newName. An empty newName means the name has not been
         * edited, and renameFiles skips the row.
         */
        public RenameItem(File file) {
            this.file = file;
            this.name = file.getName();
            this.newName = "";
            this.selected = true;
        }
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById lookups.
     */
    class ItemViewHolder {
        CheckBox checkBox;
        TextView currentNameView;
        TextView newNameView;
        View divider;
    }

    /**
     * Serves the RenameItem list to the ListView. It also handles two kinds of selection toggle: a
     * tap on the row, and a tap on the row's checkbox.
     */
    class RenameAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
        private List<? extends RenameItem> items;
        private int backgroundRes = 0;

        public RenameAdapter() {
            // backgroundRes stays 0 below Jelly Bean, and getView then leaves the divider
            // background unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (ThemeUtils.isLightTheme(context)) {
					backgroundRes = R.drawable.shadow_black;
				} else {
					backgroundRes = R.drawable.shadow_black_light;
				}
            }
        }

        public void setItems(List<? extends RenameItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public RenameItem getItemAt(int position) {
            // Returns null for positions outside the list, and callers skip null items.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            ItemViewHolder holder;
            if (convertView == null) {
                item = (LinearLayout)inflater.inflate(R.layout.batch_file_rename_item, parent, false);
                holder = new ItemViewHolder();
                holder.checkBox = (CheckBox)item.findViewById(R.id.checkerCk);
                holder.currentNameView = (TextView)item.findViewById(R.id.currentTv);
                holder.newNameView = (TextView)item.findViewById(R.id.newTv);
                holder.divider = item.findViewById(R.id.dividerView);
                item.setTag(holder);
            } else {
                item = (LinearLayout) convertView;
                holder = (ItemViewHolder) item.getTag();
            }

            // The divider background is set only on newly inflated rows, because a recycled row
            // already has it.
            if (convertView == null) {
                if (backgroundRes != 0) {
                    holder.divider.setBackgroundResource(backgroundRes);
                }
            }

            RenameItem ri = getItemAt(position);
            if (ri != null) {
                holder.checkBox.setChecked(ri.selected);
                holder.currentNameView.setText(ri.name);
                holder.newNameView.setText(ri.newName);
                holder.currentNameView.setSelected(true);
                holder.newNameView.setSelected(true);
                // The position tag lets the single shared onClick listener find which item the
                // tapped checkbox belongs to.
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.checkBox.setOnClickListener(this);
            }

            return item;
        }

        /**
         * A row tap flips the flag in the model, and notifyDataSetChanged redraws the checkbox to
         * match.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RenameItem ri = getItemAt(position);
            if (ri != null) {
                ri.selected = !ri.selected;
                notifyDataSetChanged();
            }
        }

        /**
         * The checkbox has already toggled itself when this runs, so its checked state is copied
         * into the item and no redraw is needed.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                Integer postion = (Integer) v.getTag();
                if (postion != null) {
                    RenameItem ri = getItemAt(postion.intValue());
                    if (ri != null) {
                        ri.selected = ((CheckBox) v).isChecked();
                    }
                }
            }
        }
    }

    /**
     * Closes the dialog when external storage is ejected, removed, unmounted or shared, since the
     * listed files may no longer be reachable.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        /**
         * Receiver 등록을 위해 사용하는 {@link IntentFilter} 생성
         */
        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Storage broadcasts carry a file: URI, so without this data scheme the filter would
            // match none of the four actions.
            filter.addDataScheme("file");
            return filter;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.log(logTag, "Received MEDIA event: " + intent);
            
            // 대화상자가 표시 되고 있을때만 처리함...
            if (isShowing() == false) { return; }
            
            if (BatchFileRenameDialog.this.context != null && 
                    BatchFileRenameDialog.this.context instanceof Activity &&
                    ((Activity)BatchFileRenameDialog.this.context).isFinishing()) {
                return;
            }
            
            // 대화상자를 종료한다...-_-;
            callback.run(null);
            try {
                dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        
    }
    
    /**
     * Runs renameFiles in doInBackground and shows progress in a horizontal dialog. cancelled is
     * volatile because cancelRename sets it from the UI thread while the loops in renameFiles read
     * it between steps. failed and errorMsg carry the outcome to onRenameFinished.
     */
    class RenameTask extends CommonTask {
        /** 파일명 변경을 취소했는지 여부를 나타내는 플래그 */
        private volatile boolean cancelled = false;
        
        /** 파일명 변경에 실패했는지 여부를 나타내는 플래그 */
        private boolean failed = false;
        
        /** 파일명 변경 실패시 필요한 메세지 */
        private String errorMsg = "";
        
        /** progress dialog */
        private ProgressDialog progressDialog;
        
        @Override
        protected Object doInBackground(Object[] params) {
            return renameFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRenameFinished((Void)result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[])values);
        }

        /**
         * Any progress dialog left from an earlier run is closed before a new one is shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgressDialog();
            showProgressDialog();
        }

        /**
         * Show a horizontal progress dialog
         */
        private void showProgressDialog() {
            try {
                if (progressDialog != null) { progressDialog.dismiss(); }
                progressDialog = ProgressDialogs.createProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // 100 is only an initial maximum. renameFiles replaces it with the number of files
                // to rename once validation has passed.
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            // just cancel...
                            cancelRename();
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                });
                progressDialog.show();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        
        /**
         * Dismiss progress dialog.
         */
        private void dismissProgressDialog() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        
        /**
         * Cancel to rename files.
         */
        public void cancelRename() {
            // The flag guard makes repeated calls harmless. Setting cancelled stops the rename
            // loop before the next file, but a move already under way is not interrupted by this
            // code.
            if (cancelled == false) {
                this.cancel(false);
                this.cancelled = true;
                dismissProgressDialog();
            }
        }
        
        /**
         * Expects exactly one value, the count of files moved so far. With 4 files the bar steps
         * 1, 2, 3, 4 against a maximum of 4.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length == 1) {
                try {
                    progressDialog.setProgress(values[0]);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
        
        /**
         * 파일명을 변경한다...
         */
        protected Void renameFiles(Void... params) {
            // Works in two passes. The first pass validates every changed, checked item and stops
            // at the first problem, so no file is moved when any target clashes. The second pass
            // moves the files in order. An exception in the second pass stops it, keeps the moves
            // already made, and records the exception message for the toast.
            try {
                if (cancelled) return null;
                
                boolean duplicated = false, alreadyExist = false;
                SortedSet<String> nameSet = new TreeSet<String>();
                ArrayList<RenameItem> newItems = new ArrayList<RenameItem>();
                String existName = ""; 
                for (int i = 0; i < adapter.getCount() && cancelled == false; i++) {
                    RenameItem item = adapter.getItemAt(i);

                    // 선택되지 않거나 새로운 파일명이 지정되지 않거나 이름이 바뀌지 않은 파일은 무시...
                    if (item.selected == false || item.newName == null || item.newName.length() == 0 || item.name.equals(item.newName)) {
                        continue;
                    }
                    
                    // 변경할 목록에 추가
                    if (nameSet.contains(item.newName)) {
                        duplicated = true;
                        break;
                    } else {
                        File file = item.file;
                        File newFile = new File(file.getParent(), item.newName);
                        // Fails if the target already exists in the same folder, unless
                        // FileUtils2.isSamePath says it is the source itself. An existing file
                        // blocks the batch even if it is also being renamed in this run.
                        if (newFile.exists() && FileUtils2.isSamePath(file, newFile) == false) {
                            alreadyExist = true;
                            existName = newFile.getName();
                            break;
                        } else {
                            nameSet.add(item.newName);
                            newItems.add(item);
                        }
                    }
                }

                if (cancelled) return null;
                
                // 중복된 이름을 사용한 것이 있는지 확인...
                if (duplicated || alreadyExist) {
                    failed = true;
                    if (duplicated) {
                        errorMsg = context.getString(R.string.msg_exist_duplicate_name);
                    } else {
                        errorMsg = String.format(context.getString(R.string.msg_exist_filename), existName);
                    }
                    nameSet.clear();
                    newItems.clear();
                    return null;
                }
                
                final int total = newItems.size();
                // The progress dialog is changed through the UI handler because this method runs
                // in doInBackground and not on the UI thread.
                ImageViewerApp.getInstance().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.setMax(total);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                });
                
                // 파일명 변경...
                for (int i = 0; i < newItems.size() && cancelled == false; i++) {
                    RenameItem item = newItems.get(i);
                    File file = item.file;
                    File newFile = new File(file.getParent(), item.newName);

                    FileUtils.moveFile(context, file, newFile, true);
                    
                    // notify progress
                    this.publishProgress(new Integer[]{i + 1});
                }

                // clean...
                if (cancelled == false) {
                    nameSet.clear();
                    newItems.clear();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                failed = true;
                errorMsg = e.getMessage();
            }
            
            return null;
        }
        
        /**
         * 파일명 변경과 작업이 종료됨...
         */
        protected void onRenameFinished(Void result) {
            // The progress dialog is always closed. Then nothing more happens if the task was
            // cancelled or the dialog has stopped, because the callback has then already been
            // given null or the dialog is gone.
            super.onPostExecute(result);
            dismissProgressDialog();

            if (isCancelled() || cancelled || stopped.get()) return;
            
            // On failure the dialog stays open with a toast so the user can change names and try
            // again; an empty message gives no toast. On success the dialog is dismissed before
            // the callback receives true.
            if (failed) {
                if (TextUtils.isEmpty(errorMsg)== false) {
                    ToastUtil.showToastWithDuration(context, errorMsg, Toast.LENGTH_LONG);
                }
            } else {
                dismiss();
                callback.run(Boolean.valueOf(true));
            }
        }
    }
    
}
