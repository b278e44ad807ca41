/*
 * Lets the user preview and apply batch renames to a list of files inside a dialog. createDialog
 * wraps each file in a RenameItem and shows the dialog. onCreate wires the views and starts a
 * LoadTask, which sorts the items in the background and hands them to RenameAdapter. Picking a
 * command from the command spinner opens an input or confirmation dialog that rewrites newName on
 * every checked item, building on earlier edits. The OK button, after confirmation, runs
 * RenameTask, which rejects duplicate or already existing target names before moving any file and
 * then reports true through resultCallback; cancelling, the Cancel button or a media removal event
 * report null instead.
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Dialog that owns the item list, the two background tasks and a media broadcast receiver. It is
 * its own cancel and click listener, so the OK, Cancel and sort-direction controls all route
 * through onClick.
 */
public class BatchFileRenameDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = "BatchFileRenameDialog2";
    /**
     * Current rename job; replaced each time OK is confirmed and cleared by onStop.
     */
    private RenameTask renameTask;
    /**
     * Most recent load; reloadList cancels it before starting the next one, so only the newest
     * load can replace the list.
     */
    private LoadTask loadTask;

    /**
     * Set once onStop runs. showLoading, hideLoading and finishRename check it, so no view is
     * touched and no result is reported after the dialog has stopped.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    private Context context;
    /**
     * True for a light theme; getView then uses the gray folder and file icons.
     */
    private boolean grayIcons;
    private ListView listView;
    private RenameAdapter adapter;
    private Button okButton;
    private Button cancelButton;
    private CheckBox ascendCheck;
    private Spinner sortSpinner;

    private Spinner cmdTypeSpinner;

    /**
     * Receives true after a successful rename, and null from onCancel, the Cancel button and the
     * media receiver.
     */
    private TaskWithExtras<Boolean> resultCallback;
    private View loadingBar;

    /**
     * Sort choice passed to LoadTask. It is -1 until onCreate sets 0, then it follows the sort
     * spinner position. The spinner listener reloads only when the position differs from this
     * value, and sortFiles builds a list only for 0 or 1.
     */
    private int selectedSortIndex;
    private AbstractFileComparator fileSorter;
    /**
     * All items shown in the list. createDialog must assign it before show(), because onCreate's
     * first load sorts it. Each finished LoadTask then replaces it with its own sorted list.
     */
    private ArrayList<RenameItem> items;

    private CommandSpinnerAdapter cmdAdapter;
    /**
     * Time in milliseconds of the last runCommand call. CommandSpinnerAdapter.onTouch ignores
     * touches checked within 1500 ms of it.
     */
    private long lastActionTime;
    private int lastCommandIndex;
    private MediaEventReceiver mediaReceiver;
    private LayoutInflater inflater;

    /**
     * Command codes are positions in the R.array.batch_file_renames_cmds spinner, so they must
     * stay in step with that array's order. Position 0 is the idle entry the spinner is reset to.
     * The derived codes work out to 3 for replace (1 + 2), 4 for delete, 5 for keep-digits and 6
     * for numbering.
     */
    private final int cmdNone = 0;
    private final int cmdPrefix = 1;
    private final int cmdPrefixAlt = 1;
    private final int cmdPostfix = 2;
    private final int cmdReplace = cmdPrefix + 2;
    private final int cmdDelete = cmdReplace + 1;
    private final int cmdKeepDigits = cmdDelete + 1;
    private final int cmdNumber = cmdKeepDigits + 1;

    /**
     * Only stores the context and callback; views, the receiver and the first load are set up
     * later in onCreate. Both indices start at -1, meaning nothing chosen yet.
     */
    public BatchFileRenameDialog2(Context context, TaskWithExtras<Boolean> resultCallback) {
        super(context);
        this.context = context;
        this.resultCallback = resultCallback;
        this.selectedSortIndex = -1;
        this.lastCommandIndex = -1;
        stopped.set(false);
    }

    /**
     * Runs when the dialog is first shown. The media receiver registered here is released in
     * onStop. selectedSortIndex is set to 0 before the checkbox click, so the sort spinner's
     * initial selection of position 0 does not start a second load. The performed click goes
     * through onClick to reloadList, which starts the first sorted load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_file_rename_dialog2);

        grayIcons = ThemeUtils.isLightTheme(context);
        // Fill the screen width; the height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaReceiver = new MediaEventReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        bindViews();
        setupAdapters();
        setupListeners();
        selectedSortIndex = 0;
        ascendCheck.performClick();
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.listview);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        ascendCheck = (CheckBox) findViewById(R.id.ascendChk);

        sortSpinner = (Spinner) findViewById(R.id.sortSpinner);
        cmdTypeSpinner = (Spinner) findViewById(R.id.cmdTypeSpinner);

        loadingBar = findViewById(R.id.loadingBar);
    }

    /**
     * The list first shows items in createDialog's order until LoadTask swaps in the sorted list.
     * The adapter also handles row clicks, to toggle an item's checked flag.
     */
    private void setupAdapters() {
        adapter = new RenameAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        String[] commands = context.getResources().getStringArray(R.array.batch_file_renames_cmds);
        cmdAdapter = new CommandSpinnerAdapter(context, android.R.layout.simple_spinner_item, commands);
        cmdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmdTypeSpinner.setAdapter(cmdAdapter);
        cmdTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The command spinner works like a menu: a non-zero pick is first reset to entry
                // 0, so choosing the same command again fires again, and then the command runs.
                // The reset fires this listener with position 0, which is ignored.
                if (position != cmdNone) {
                    cmdTypeSpinner.setSelection(cmdNone);
                    runCommand(position);
                }
            }
        });
    }

    /**
     * Sort spinner changes and the direction checkbox both end in reloadList. Touches outside do
     * not close the dialog, while a back-press cancel goes to onCancel.
     */
    private void setupListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ascendCheck.setOnClickListener(this);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both sort positions start a reload. The new position is recorded afterwards, so
                // selecting the position already recorded is ignored.
                if (selectedSortIndex != position) {
                    if (position == 0) {
                        reloadList();
                    } else if (position == 1) {
                        reloadList();
                    }

                    selectedSortIndex = position;
                }
            }
        });
        setOnCancelListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Reports null for a cancel and runs the same cleanup as onStop. onStop's null checks and
     * cleared fields let it run again on dismiss without unregistering the receiver twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
        onStop();
    }

    /**
     * Marks the dialog stopped, cancels a running load, cancels and drops any rename task, and
     * unregisters the receiver from onCreate. Each field is checked or cleared, so repeated calls
     * do nothing more.
     */
    @Override
    protected void onStop() {
        super.onStop();

        stopped.set(true);

        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancelLoad();
        }

        if (renameTask != null) {
            renameTask.cancelTask();
            renameTask = null;
        }
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        // OK asks for confirmation first. On yes, any earlier RenameTask is cancelled and a fresh
        // one starts, so only the newest rename reports a result.
        if (okButton == v) {
            String title = context.getString(R.string.confirm);
            String msg = context.getString(R.string.msg_do_you_apply);

            DialogHelper.showYesNoDialogSimple(context, title, msg, new TaskWithExtras<Boolean>() {

                @Override
                public void run(Boolean arg) {
                    onApply(arg);
                }

                public void onApply(Boolean applied) {
                    if (applied.booleanValue() && applied != null && applied.booleanValue()) {
                        if (renameTask != null) {
                            renameTask.cancelTask();
                        }
                        renameTask = new RenameTask();
                        renameTask.startTask((Void)null);
                    }
                }
            });
        } else if (cancelButton == v) {
            // The Cancel button reports null like a back-press cancel, then dismisses, which leads
            // to onStop.
            resultCallback.run(null);
            dismiss();
        } else if (ascendCheck == v) {
            // Toggling the ascending box reloads with the new direction, which loadFiles reads
            // through ascendCheck.isChecked().
            reloadList();
        }
    }

    /**
     * Synchronized so two quick triggers cannot interleave. Cancelling the old task makes its
     * onLoaded skip replacing the list.
     */
    private synchronized void reloadList() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancelLoad();
        }
        loadTask = new LoadTask();
        loadTask.startTask((Void)null);
    }

    /**
     * Does nothing after stop, so a late task callback does not touch the views of a stopped
     * dialog.
     */
    private void showLoading(String msg) {
        if (stopped.get() == false) {
            TextView txtStatus = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
            txtStatus.setText(msg);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (stopped.get() == false) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * run rename command
     *
     * @param command
     */
    private void runCommand(int command) {
        // The recorded time lets onTouch suppress a second launch shortly after this one. Codes
        // with no case, such as 0, do nothing.
        lastActionTime = System.currentTimeMillis();
        switch (command) {
            case cmdPrefix:
                addPrefix();
                break;
            case cmdPostfix:
                addPostfix();
                break;
            case cmdReplace:
                replaceString();
                break;
            case cmdDelete:
                deleteName();
                break;
            case cmdKeepDigits:
                keepDigitsOnly();
                break;
            case cmdNumber:
                addNumbering();
                break;
        }
    }

    /**
     * The prefix is checked with FileIntentHelper.isValidFileName; an invalid one changes nothing.
     * For each checked item the prefix goes in front of the current name: "a.txt" with "new_"
     * gives "new_a.txt". Running it again gives "new_new_a.txt", because edits build on newName.
     */
    private void addPrefix() {
        String title = context.getString(R.string.add_prefix);
        String message = context.getString(R.string.msg_add_prefix);
        DialogHelper.showSingleLineInputDialog(context, title, message, "", new TaskWithExtras<String>() {

            @Override
            public void run(String arg) {
                onPrefix(arg);
            }

            public void onPrefix(String prefix) {
                try {
                    if (!FileIntentHelper.isValidFileName(prefix)) {
                        return;
                    }
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RenameItem item = adapter.getItemAt(i);
                        if (item == null || !item.checked) {
                            continue;
                        }
                        // use as old name
                        String oldName = item.newName;
                        if (oldName == null) {
                            oldName = item.originalName;
                        }

                        item.newName = prefix + oldName;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Inserts the postfix before the last dot so the extension stays last. "a.tar.gz" with "_1"
     * becomes "a.tar_1.gz", and "README" becomes "README_1". A name whose only dot is its first
     * character, like ".cfg", gets the postfix in front: "_1.cfg".
     */
    private void addPostfix() {
        String title = context.getString(R.string.add_postfix);
        String message = context.getString(R.string.msg_add_postfix);
        DialogHelper.showSingleLineInputDialog(context, title, message, "", new TaskWithExtras<String>() {

            @Override
            public void run(String arg) {
                onPostfix(arg);
            }

            public void onPostfix(String postfix) {
                try {
                    if (!FileIntentHelper.isValidFileName(postfix)) {
                        return;
                    }
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RenameItem item = adapter.getItemAt(i);
                        if (item == null || !item.checked) {
                            continue;
                        }
                        // use as old name
                        String oldName = item.newName;
                        if (oldName == null) {
                            oldName = item.originalName;
                        }
                        int pos = oldName.lastIndexOf('.');
                        if (pos < 0 || pos >= oldName.length()) {
                            item.newName = oldName + postfix;
                        } else {
                            item.newName = oldName.substring(0, pos) + postfix + oldName.substring(pos);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }
    
    /**
     * Replaces text only in the part before the last dot, then appends the extension unchanged, so
     * for "a.b.txt" only "a.b" is passed to StringUtils.replaceAll. Both strings are checked with
     * FileIntentHelper.checkValidFileName. If either check fails, if both strings are empty, or if
     * the dialog returns null on cancel, nothing changes.
     */
    private void replaceString(){
        String title = context.getString(R.string.string_replace);
        showReplaceDialog(context, title, new TaskWithExtras<String[]>() {

            @Override
            public void run(String[] arg) {
                onReplace(arg);
            }

            public void onReplace(String[] replaceStrings) {
                if (replaceStrings == null || replaceStrings.length != 2) {
                    return;
                }
                if (!FileIntentHelper.checkValidFileName(replaceStrings[0], true) || !FileIntentHelper.checkValidFileName(replaceStrings[1], true)) {
                    return;
                }
                
                if(TextUtils.isEmpty(replaceStrings[0]) && TextUtils.isEmpty(replaceStrings[1])){
                    return;
                }
                for (int i = 0; i < adapter.getCount(); i++) {
                    RenameItem item = adapter.getItemAt(i);
                    if (item == null || !item.checked) {
                        continue;
                    }
                    // use as old name
                    String oldName = item.newName;
                    if (oldName == null) {
                        oldName = item.originalName;
                    }
                    int pos = oldName.lastIndexOf('.');
                    if (pos < 0 || pos >= oldName.length()) {
                        item.newName = StringUtils.replaceAll(oldName, replaceStrings[0], replaceStrings[1]);
                    } else {
                        item.newName = StringUtils.replaceAll(oldName.substring(0, pos), replaceStrings[0], replaceStrings[1]) + oldName.substring(pos);
                    }
                }
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * After confirmation, keeps only the extension of each checked name: "report.pdf" becomes
     * ".pdf". A name with no dot becomes "", and RenameTask skips items whose newName is empty, so
     * such files stay as they are.
     */
    private void deleteName() {
        String title = context.getString(R.string.delete_name);
        String message = context.getString(R.string.msg_delete_name);
        DialogHelper.showYesNoDialogSimple(context, title, message, new TaskWithExtras<Boolean>() {

            @Override
            public void run(Boolean arg) {
                onConfirm(arg);
            }

            public void onConfirm(Boolean confirm) {
                if (confirm.booleanValue()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RenameItem item = adapter.getItemAt(i);
                        if (item == null || !item.checked) {
                            continue;
                        }
                        // use as old name
                        String oldName = item.newName;
                        if (oldName == null) {
                            oldName = item.originalName;
                        }

                        int pos = oldName.lastIndexOf('.');
                        if (pos < 0 || pos >= oldName.length()) {
                            item.newName = "";
                        } else {
                            item.newName = oldName.substring(pos);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * After confirmation, keeps only the characters 0 to 9 of the part before the last dot and
     * re-adds the extension. "IMG_0042_v3.jpg" becomes "00423.jpg", and "notes.txt" becomes
     * ".txt". A name with no dot and no digits becomes "", which RenameTask skips.
     */
    private void keepDigitsOnly() {
        String title = context.getString(R.string.only_remain_number);
        String message = context.getString(R.string.msg_only_remain_number);
        DialogHelper.showYesNoDialogSimple(context, title, message, new TaskWithExtras<Boolean>() {

            @Override
            public void run(Boolean arg) {
                onConfirm(arg);
            }

            public void onConfirm(Boolean confirm) {
                if (confirm.booleanValue()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RenameItem item = adapter.getItemAt(i);
                        if (item == null || !item.checked) {
                            continue;
                        }
                        // use as old name
                        String oldName = item.newName;
                        if (oldName == null) {
                            oldName = item.originalName;
                        }

                        StringBuilder digitsBuilder = new StringBuilder();
                        int pos = oldName.lastIndexOf('.');
                        if (pos < 0 || pos >= oldName.length()) {
                            for (int k = 0; k < oldName.length(); k++) {
                                char ch = oldName.charAt(k);
                                if (ch >= '0' && ch <= '9') {
                                    digitsBuilder.append(ch);
                                }
                            }
                            item.newName = digitsBuilder.toString();
                        } else {
                            String base = oldName.substring(0, pos);
                            for (int k = 0; k < base.length(); k++) {
                                char ch = base.charAt(k);
                                if (ch >= '0' && ch <= '9') {
                                    digitsBuilder.append(ch);
                                }
                            }
                            item.newName = digitsBuilder.toString() + oldName.substring(pos);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * showing replace string dialog
     * 
     * @param parent
     * @param title dialog title
     * @param callback callback for replace string
     */
    private void showReplaceDialog(final Context parent, String title, final TaskWithExtras<String[]> callback){
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.batch_string_replace, null, false);
        final EditText findEdit = (EditText)layout.findViewById(R.id.findEdit);
        final EditText replaceEdit = (EditText)layout.findViewById(R.id.replaceEdit);
        final TextView findLenView = (TextView)layout.findViewById(R.id.findTextLenTv);
        final TextView replaceLenView = (TextView)layout.findViewById(R.id.replaceTextLenTv);
        
        // Both counters start at 0; the watchers below rewrite each one with its field's length
        // after every edit.
        findLenView.setText("0");
        replaceLenView.setText("0");
        
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(parent);
        builder.setTitle(title);
        builder.setView(layout);
        
        findEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String content = findEdit.getText().toString();
                    findLenView.setText(String.valueOf(content.length()));
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
        
        replaceEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String content = replaceEdit.getText().toString();
                    replaceLenView.setText(String.valueOf(content.length()));
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
        
        // OK passes {find, replace} in that order. Cancel passes null, as does a back-press
        // through the cancel listener below, so the callback gets null whenever no pair is given.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        String[] result = new String[] { findEdit.getText().toString(), replaceEdit.getText().toString()};
                        callback.run(result);
                        break;
                    default:
                        callback.run(null);
                        break;
                }
            }
        };

        builder.setPositiveButton(R.string.ok, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        final AlertDialog dialog = builder.create();
        // The Done key on the find field acts as pressing OK. Returning false leaves the key event
        // to its default handling as well.
        findEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        try {
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (okButton != null) {
                                okButton.performClick();
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        dialog.show();
        
        // Focus and the soft keyboard are requested 300 ms after show(), so the dialog window is
        // in place before the keyboard is asked for.
        findEdit.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                findEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }
    
    /**
     * 번호 넣기 대화상자 표시
     * 
     * @param parent
     * @param title
     * @param callback 콜백
     */
    private void showNumberingDialog(final Context parent, String title, final TaskWithExtras<String[]> callback){
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.batch_numbering, null, false);
        TextView explainTv = (TextView)layout.findViewById(R.id.numberingExplainTv);
        final EditText startNumEdit = (EditText)layout.findViewById(R.id.startNumEdit);
        final EditText numFormatEdit = (EditText)layout.findViewById(R.id.numFormatEdit);

        // indices1 and indices2 hold the start and end offsets of the two pattern lines, "photo#"
        // and "photo##" including their newline, so the spans below color exactly those lines.
        int[] indices1 = new int[2];
        int[] indices2 = new int[2];
        StringBuilder sb = new StringBuilder();
        sb.append("#: number mark\n");
        sb.append("ex)\n");
        indices1[0] = sb.length();
        sb.append("photo#\n");
        indices1[1] = sb.length();
        sb.append("a.txt     --> aphoto0.txt\n");
        sb.append("b.txt     --> aphoto1.txt\n");
        indices2[0] = sb.length();
        sb.append("photo##\n");
        indices2[1] = sb.length();
        sb.append("a.txt     --> aphoto00.txt\n");
        sb.append("b.txt     --> aphoto01.txt\n");
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

        // Exclusive-exclusive spans do not grow if text is later inserted at their edges.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), indices1[0], indices1[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), indices2[0], indices2[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        explainTv.setText(ssb);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(parent);
        builder.setTitle(title);
        builder.setView(layout);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // OK passes {start number, format}; the cancel paths pass null, as in
                        // showReplaceDialog.
                        String[] result = new String[] { startNumEdit.getText().toString(), numFormatEdit.getText().toString()};
                        callback.run(result);
                        break;
                    default:
                        callback.run(null);
                        break;
                }
            }
        };

        builder.setPositiveButton(R.string.ok, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Same delayed focus and keyboard request as the replace dialog, aimed at the start-number
        // field.
        startNumEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                startNumEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(startNumEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }
    
    /**
     * Numbering
     */
    private void addNumbering(){
        // An empty start becomes 0. A non-numeric start makes parseInt throw, which is logged and
        // shown as a toast before any name changes. Numbers advance only for checked items, in
        // list order.
        String title = context.getString(R.string.add_number);
        showNumberingDialog(context, title, new TaskWithExtras<String[]>() {

            @Override
            public void run(String[] arg) {
                onNumbering(arg);
            }

            public void onNumbering(String[] numbering) {
                if (numbering==null || numbering.length != 2) {
                    return;
                }
                
                if(TextUtils.isEmpty(numbering[0])){
                    numbering[0] = "0";
                }
                
                try {
                    int indexStartNum = Integer.parseInt(numbering[0]);
                    
                    String indexFormat = numbering[1];
                    // width of the first run of '#' marks
                    int digitWidth = 0;
                    // Counting stops at the first non-'#' after a run, so "ab##c#" gives 2 and the
                    // later '#' is not counted.
                    for(int i=0 ; i<indexFormat.length() ; i++){
                        if(indexFormat.charAt(i) == '#'){
                            digitWidth++;
                        } else {
                            if(digitWidth>0){
                                break;
                            }
                        }
                    }
                    String indexedFormat = "";
                    int indexNum = indexStartNum;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RenameItem item = adapter.getItemAt(i);
                        if (item == null || !item.checked) {
                            continue;
                        }
                        
                        // With no '#', the number is appended to the format as is: format "v" with
                        // start 7 gives "v7", then "v8". Otherwise the number is zero-padded to
                        // digitWidth and written in place of the first run, with k skipping the
                        // rest of that run. "%02d" of 1 gives "01", but the width is only a
                        // minimum, so 100 stays "100". Any '#' after the first run is replaced one
                        // by one by the whole number string.
                        if (digitWidth == 0) {
                            indexedFormat = indexFormat + indexNum;
                            indexNum++;
                        } else {
                            String digitString = "%0" + digitWidth + "d";
                            String indexString = String.format(digitString, indexNum++);
                            StringBuilder sb = new StringBuilder();
                            for (int k = 0; k < indexFormat.length(); k++) {
                                if (indexFormat.charAt(k) == '#') {
                                    sb.append(indexString);
                                    k += digitWidth - 1;
                                } else {
                                    sb.append(indexFormat.charAt(k));
                                }
                            }
                            indexedFormat = sb.toString();
                        }

                        // use as old name
                        String oldName = item.newName;
                        if (oldName == null) {
                            oldName = item.originalName;
                        }
                        
                        String newName;
                        // The indexed text goes before the last dot, so "a.txt" with format
                        // "photo##" and start 0 gives "aphoto00.txt", matching the help text.
                        int pos = oldName.lastIndexOf('.');
                        if (pos < 0 || pos >= oldName.length()) {
                            newName = oldName + indexedFormat;
                        } else {
                            newName = oldName.substring(0, pos) + indexedFormat + oldName.substring(pos);
                        }
                        
                        // Each resulting name is validated. The first invalid one shows a toast
                        // and ends the run there, so items after it keep their previous names.
                        if(!FileIntentHelper.isValidFileName(newName)){
                            ToastUtil.showToast(getContext(), String.format("Invalid file name: %s", newName));
                            return;
                        }
                        item.newName = newName;
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    ToastUtil.showExceptionToast(getContext(), e);
                }
            }
        });
    }

    /**
     * Per-file state. A null newName means the item has not been edited yet; every command builds
     * on newName when it is set and on originalName otherwise. Items start checked, and dateText
     * caches the formatted modification time, which getView fills in on first display.
     */
    public class RenameItem {
        public File file;
        public String originalName;
        public String newName;
        public boolean checked;
        public String dateText;

        public RenameItem(File file) {
            this.file = file;
            this.originalName = file.getName();
            this.newName = null;
            this.checked = true;
            this.dateText = null;
        }
    }

    /**
     * Row views kept in the row's tag, so recycled rows skip findViewById.
     */
    class RenameViewHolder {
        CheckBox checkBox;
        TextView currentNameView;
        TextView newNameView;
        TextView dateView;
        ImageView iconView;
        View dividerView;
    }

    /**
     * Adapter over the RenameItem list. It also handles row clicks and per-row checkbox clicks,
     * keeping each item's checked flag in step with the screen.
     */
    class RenameAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

        private List<? extends RenameItem> items;
        /**
         * Background for each row's divider, chosen by theme on Jelly Bean and later. It stays 0
         * otherwise, and 0 leaves the divider's layout background in place.
         */
        private int iconRes = 0;
        /**
         * "a" is the AM/PM marker and "h" the 12-hour clock hour, placed between the date and the
         * time. The default locale is used.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");

        public RenameAdapter() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (ThemeUtils.isLightTheme(context)) {
                    iconRes = R.drawable.shadow_black;
                } else {
                    iconRes = R.drawable.shadow_black_light;
                }
            }
        }

        /**
         * Keeps the given list by reference rather than copying it, and redraws.
         */
        public void setItems(List<? extends RenameItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Positions outside the list return null, and every caller skips a null item.
         */
        public RenameItem getItemAt(int position) {
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RenameViewHolder holder;

            LinearLayout layout = null;
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(R.layout.batch_file_rename_item2, parent, false);
                holder = new RenameViewHolder();

                holder.checkBox = (CheckBox) layout.findViewById(R.id.checkerCk);
                holder.currentNameView = (TextView) layout.findViewById(R.id.currentTv);
                holder.newNameView = (TextView) layout.findViewById(R.id.newTv);
                holder.dateView = (TextView) layout.findViewById(R.id.dateTv);
                holder.iconView = (ImageView) layout.findViewById(R.id.iconIv);
                holder.dividerView = layout.findViewById(R.id.dividerView);
                layout.setTag(holder);
            } else {
                layout = (LinearLayout) convertView;
                holder = (RenameViewHolder) layout.getTag();
            }

            // The divider background is set only when a row is inflated, since recycled rows
            // already carry it.
            if (convertView == null && iconRes != 0) {
                holder.dividerView.setBackgroundResource(iconRes);
            }

            RenameItem item = getItemAt(position);
            if (item != null) {
                holder.checkBox.setChecked(item.checked);
                holder.currentNameView.setText(item.originalName);
                if (!TextUtils.isEmpty(item.newName)) {
                    SpannableString ss = new SpannableString(item.newName);
                    holder.newNameView.setText(ss);
                } else {
                    holder.newNameView.setText("");
                }
                // Each date is formatted once and cached, so scrolling does not re-read the file's
                // modification time.
                if (item.dateText == null) {
                    Date dt = new Date(item.file.lastModified());
                    item.dateText = dateFormat.format(dt);
                }
                holder.dateView.setText(item.dateText);
                holder.currentNameView.setSelected(true);
                holder.newNameView.setSelected(true);
                // The position tag is refreshed on every bind because a recycled row may now show
                // a different item; onClick uses it to find that item.
                holder.checkBox.setTag(position);
                holder.checkBox.setOnClickListener(this);
                if (item.file.isDirectory()) {
                    if (grayIcons) {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_folder_gray);
                    } else {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_folder);
                    }
                } else {
                    if (grayIcons) {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_file2_gray);
                    } else {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_file2);
                    }
                }
            }

            return layout;
        }

        /**
         * A row click flips the flag and redraws so the checkbox shows the new state.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RenameItem item = getItemAt(position);
            if (item != null) {
                item.checked = !item.checked;

                this.notifyDataSetChanged();
            }
        }

        /**
         * A checkbox click has already changed the box, so its state is copied into the item and
         * no redraw is needed.
         */
        @Override
        public void onClick(View view) {
            if (view instanceof CheckBox) {
                Integer position = (Integer) view.getTag();
                if (position != null) {
                    RenameItem item = getItemAt(position.intValue());
                    if (item != null) {
                        item.checked = ((CheckBox) view).isChecked();
                    }
                }
            }
        }
    }

    /**
     * Sorts the dialog's items off the UI thread into this task's own list and swaps that list in
     * on completion. cancelLoad asks for cancellation without interrupting, and sortFiles polls
     * isCancelled between steps.
     */
    class LoadTask extends CommonTask<Void, Void, Void> {
        ArrayList<RenameItem> items = new ArrayList<RenameItem>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading("");
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoaded(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadFiles(params);
        }

        public void cancelLoad() {
            this.cancel(false);
        }

        /**
         * A cancelled load only hides the loading bar, so a superseded or failed load never
         * replaces the shown list. Otherwise this task's list becomes the dialog's items and the
         * adapter's data.
         */
        protected void onLoaded(Void result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                hideLoading();
            } else {
                BatchFileRenameDialog2.this.items = this.items;
                adapter.setItems(BatchFileRenameDialog2.this.items);
                adapter.notifyDataSetChanged();
                hideLoading();
            }
        }

        /**
         * Any exception while sorting is logged and cancels this task, so onLoaded keeps the
         * current list.
         */
        protected Void loadFiles(Void... params) {
            try {
                sortFiles(selectedSortIndex, ascendCheck.isChecked());
            } catch (Exception e) {
                ErrorLogger.logException(e);
                cancel(false);
            }
            return null;
        }

        /**
         * The comparator is chosen from the sort index through AbstractFileComparator.create, and
         * any index other than 0 or 1 returns before a list is built. Files are sorted as a File
         * array, then each sorted file is matched back to its RenameItem with File.equals, taking
         * the first match. That rebuild costs item-count squared comparisons. Cancellation is
         * checked during the copy, before sorting, and before each match.
         */
        private synchronized void sortFiles(int sortIndex, boolean ascendingOrder) {
            switch (sortIndex) {
                case 0:
                    fileSorter = AbstractFileComparator.create(32, false, true, ascendingOrder);
                    break;
                case 1:
                    fileSorter = AbstractFileComparator.create(33, false, true, ascendingOrder);
                    break;

                default:
                    return;
            }

            ArrayList<RenameItem> allItems = BatchFileRenameDialog2.this.items;
            if (allItems.size() > 0) {
                // sorting
                int idx = 0;
                File[] tempArr = new File[allItems.size()];
                for (RenameItem item : allItems) {
                    tempArr[idx++] = item.file;
                    if (isCancelled()) {
                        break;
                    }
                }
                if (!isCancelled()) {
                    fileSorter.sort(tempArr);
                }

                // model changing
                for (int i = 0; i < tempArr.length; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    for (RenameItem item : allItems) {
                        if (item.file.equals(tempArr[i])) {
                            this.items.add(item);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the checked renames in the background behind a horizontal progress dialog. finished
     * serves as the cancel flag read by the worker loops and as a guard, so cancelTask and
     * finishRename each act once. failed and errorMsg carry a conflict or an exception back to
     * finishRename on the UI thread.
     */
    class RenameTask extends CommonTask<Void, Integer, Void> {

        private ProgressDialog progressDialog;
        private boolean finished = false;

        private boolean failed = false;
        private String errorMsg = "";

        /**
         * Any progress dialog left from before is closed before a new one is shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgress();
            showProgress();
        }

        private void showProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialogs.createProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The max starts at 100 and is replaced with the real item count once the worker
                // knows it.
                progressDialog.setMax(100);

                // The user cannot cancel this dialog; its cancel listener runs only if cancel is
                // triggered from code.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            RenameTask.this.cancelTask();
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

        private void dismissProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * Acts only once. It cancels without interrupting, sets finished so the worker loops stop
         * at their next check, and closes the progress dialog.
         */
        public void cancelTask() {
            if (!finished) {
                this.cancel(false);
                finished = true;
                dismissProgress();
            }
        }

        /**
         * Expects a single value, the count of files moved so far.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length == 1) {
                try {
                    progressDialog.setProgress(values[0].intValue());
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return renameFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishRename(result);
        }

        /**
         * Works in two passes. The check pass keeps checked items whose newName is non-empty and
         * differs from originalName. It stops at the first newName already claimed by an earlier
         * item, or naming an existing file in the same folder that FileUtils2.isSamePath does not
         * treat as the same file. Any conflict fails the whole batch before a file is moved. For
         * example, swapping "a.txt" and "b.txt" fails because "b.txt" exists on disk.
         */
        protected Void renameFiles(Void... params) {
            try {
                if (finished)
                    return null;

                boolean doesExistDuplicate = false;
                boolean doesExistFilename = false;
                String duplicatedFilename = "";
                SortedSet<String> sortedSet = new TreeSet<String>();
                ArrayList<RenameItem> logicalItems = new ArrayList<RenameItem>();
                // checking step
                for (int i = 0; i < adapter.getCount(); i++) {
                    // cancel check
                    if (finished) {
                        break;
                    }

                    RenameItem item = adapter.getItemAt(i);
                    // item check
                    if (!item.checked || item.newName == null || item.newName.length() == 0 || item.originalName.equals(item.newName)) {
                        continue;
                    }
                    // duplication check
                    if (sortedSet.contains(item.newName)) {
                        doesExistDuplicate = true;
                        break;
                    }
                    // existence check
                    File oldFile = item.file;
                    File newFile = new File(oldFile.getParent(), item.newName);
                    if (newFile.exists() && !FileUtils2.isSamePath(oldFile, newFile)) {
                        doesExistFilename = true;
                        duplicatedFilename = newFile.getName();
                        break;
                    }
                    sortedSet.add(item.newName);
                    logicalItems.add(item);
                }

                // cancel check
                if (finished) {
                    return null;
                }

                // duplication or existence check
                if (doesExistDuplicate || doesExistFilename) {
                    failed = true;
                    if (doesExistDuplicate) {
                        errorMsg = context.getString(R.string.msg_exist_duplicate_name);
                    } else {
                        errorMsg = String.format(context.getString(R.string.msg_exist_filename), duplicatedFilename);
                    }
                    sortedSet.clear();
                    logicalItems.clear();
                    return null;
                }

                // rename step
                final int total = logicalItems.size();
                // The progress dialog is a UI object, so its max is set through the UI handler.
                // With 4 items the max becomes 4, and publishProgress then reports 1 to 4.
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
                for (int i = 0; i < logicalItems.size(); i++) {
                    // cancel check
                    if (finished) {
                        break;
                    }
                    RenameItem item = logicalItems.get(i);
                    File oldFile = item.file;
                    File newFile = new File(oldFile.getParent(), item.newName);

                    // Each file is moved to its new name in the same parent folder. An exception
                    // here ends the loop with failed set and the exception message as errorMsg,
                    // and files moved before it keep their new names.
                    FileUtils.moveFile(context, oldFile, newFile, true);

                    // update progress
                    publishProgress(i + 1);
                }

                // cancel check
                if (!finished) {
                    sortedSet.clear();
                    logicalItems.clear();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                failed = true;
                errorMsg = e.getMessage();
            }
            return null;
        }

        /**
         * Runs on the UI thread after the worker and closes the progress dialog. It reports
         * nothing if the task was cancelled, cancelTask already ran, or the dialog stopped. A
         * failure shows errorMsg, when it is not empty, as a long toast and leaves the dialog open
         * so names can be edited. Success reports true and dismisses. finished is set in every
         * case, so a later cancelTask does nothing.
         */
        protected void finishRename(Void result) {
            super.onPostExecute(result);

            try {
                dismissProgress();
                if (isCancelled()) {
                    return;
                }
                if (finished) {
                    return;
                }
                if (stopped.get()) {
                    return;
                }
                if (failed) {
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showToastWithDuration(context, errorMsg, Toast.LENGTH_LONG);
                    }
                    return;
                }
                resultCallback.run(true);
                dismiss();
            } finally {
                finished = true;
            }
        }
    }

    /**
     * createDialog
     * 
     * @param context
     * @param title
     * @param itemFiles
     * @param resultCallback file will null item if the action has been cancel
     * @return
     */
    public static BatchFileRenameDialog2 createDialog(Context context, String title, ArrayList<File> itemFiles, TaskWithExtras<Boolean> resultCallback) {

        ArrayList<RenameItem> items = new ArrayList<RenameItem>();
        BatchFileRenameDialog2 dlg = new BatchFileRenameDialog2(context, resultCallback);
        // Window features must be requested before content is set, and setContentView runs in
        // onCreate during show(), so this call has to come first.
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        for (int i = 0; i < itemFiles.size(); i++) {
            // RenameItem is an inner class, so each one is created through the dialog instance.
            items.add(dlg.new RenameItem(itemFiles.get(i)));
        }

        // Assigned before show() because show() runs onCreate, whose first load sorts this list.
        dlg.items = items;
        dlg.setTitle(title);
        dlg.show();
        return dlg;
    }

    /**
     * Spinner adapter over the command names that tags each drop-down row with its position. Its
     * touch handler runs the selected command after a short delay unless a command ran within the
     * last 1500 ms.
     */
    class CommandSpinnerAdapter extends ArrayAdapter<String> implements View.OnTouchListener {

        Context context;
        String[] commands;

        public CommandSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.commands = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The Integer tag lets onTouch recognise a drop-down row; positions outside the
            // command array stay untagged.
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null && position >= 0 && position < commands.length) {
                view.setTag(position);
            }
            return view;
        }

        @Deprecated
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // Only ACTION_DOWN is handled. After 500 ms, if the touched view carries an Integer
            // tag, the spinner's current selection (not the tag) is run, unless lastActionTime is
            // less than 1500 ms old. For example, a command run at time t and a touch at t + 800
            // ms are checked at t + 1300 ms and ignored. Returning false lets the spinner handle
            // the touch as usual.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    cmdTypeSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view.getTag() != null && view.getTag() instanceof Integer) {
                                Integer position = (Integer) view.getTag();
                                Integer selected = cmdTypeSpinner.getSelectedItemPosition();
                                // ignore touches shortly after a command was run
                                if (lastActionTime + 1500L <= System.currentTimeMillis()) {
                                    lastCommandIndex = selected;
                                    if (lastCommandIndex >= 0) {
                                        runCommand(selected);
                                    }
                                }
                            }
                        }
                    }, 500L);
                    break;
            }
            return false;
        }
    }

    /**
     * Closes the dialog when storage is ejected, removed, unmounted or shared.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file URI, and an IntentFilter with actions but no data scheme
            // does not match intents that have data, so the scheme is required.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.logDebug(TAG, "Received MEDIA event: " + intent);

            // Acts only while the dialog is showing. It skips the case where the owning context is
            // an Activity that is already finishing; otherwise it reports null and dismisses,
            // logging a failed dismiss.
            if (isShowing()) {
                if (BatchFileRenameDialog2.this.context == null || !(BatchFileRenameDialog2.this.context instanceof Activity)
                        || !((Activity) BatchFileRenameDialog2.this.context).isFinishing()) {
                    // cancel and dismiss
                    resultCallback.run(null);
                    try {
                        dismiss();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }
    }
}
