/*
 * Collects the options for a file and folder name search in a dialog and hands them in one call to
 * whoever registered a LocalSearchListener. onCreateDialog builds the form and fills it from
 * static fields, so the last submitted options reappear each time the dialog is opened in the same
 * process. onClick keeps the folder label and the whole-storage checkbox consistent with each
 * other. submit() copies the form back into the static fields, turns the radio choices and size
 * fields into search flags, and calls the listener once before dropping it.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.mediafiles.fullsearch.control.ThousandCommaEditText;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;

/**
 * DialogFragment whose form state lives in static fields shared by every instance, while the view
 * references are per instance and are only set after onCreateDialog runs.
 */
public class LocalFileSearchDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = LocalFileSearchDialog.class.getSimpleName();

    /**
     * Creates an instance with an empty arguments bundle and shows it under the class-name tag;
     * the caller must call setListener on the returned fragment, or submit() will do nothing.
     */
    public static LocalFileSearchDialog show(AppCompatActivity activity) {
        Bundle extras = new Bundle();
        LocalFileSearchDialog fragment = new LocalFileSearchDialog();
        fragment.setArguments(extras);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    private EditText keywordInput;
    private Button selectFolderButton;
    private TextView selectedFolderText;
    private CheckBox allStorageCheck;
    private CheckBox includeSubFolderCheck;
    private LocalSearchListener listener;
    private RadioGroup textPartGroup;
    private RadioGroup targetGroup;
    private CheckBox sizeLimitCheck;

    private ThousandCommaEditText minSizeInput;
    private ThousandCommaEditText maxSizeInput;

    /**
     * Last submitted values, restored into the form on each open; a size of 0 means no bound was
     * kept for that side.
     */
    private static String keyword = "";
    private static boolean allStorageSearch = true;
    private static boolean includeSubFolders = true;
    private static int targetId = R.id.fileRB;
    private static int textPartId = R.id.containsRB;
    private static boolean sizeLimitEnabled = false;
    private static int minSizeKb = 0;
    private static int maxSizeKb = 0;

    /**
     * Inflates the option layout, restores the static state into it and wraps it in an AlertDialog
     * whose positive button submits; the views are attached with setView after create(), before
     * the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.search_local_file_option_fragment, null);

        allStorageCheck = (CheckBox) view.findViewById(R.id.allStorageSearchChk);
        keywordInput = (EditText) view.findViewById(R.id.inputEd);
        includeSubFolderCheck = (CheckBox) view.findViewById(R.id.includeSubFolderCk);
        selectedFolderText = (TextView) view.findViewById(R.id.selectFolderTv);
        selectFolderButton = (Button) view.findViewById(R.id.selectFolderBtn);
        targetGroup = (RadioGroup) view.findViewById(R.id.targetRG);
        textPartGroup = (RadioGroup) view.findViewById(R.id.searchTextPartRG);
        sizeLimitCheck = (CheckBox) view.findViewById(R.id.fileSizeLimitChk);

        minSizeInput = (ThousandCommaEditText) view.findViewById(R.id.minFileSizeEd);
        maxSizeInput = (ThousandCommaEditText) view.findViewById(R.id.maxFileSizeEd);

        selectFolderButton.setOnClickListener(this);
        allStorageCheck.setOnClickListener(this);
        allStorageCheck.setChecked(allStorageSearch);
        includeSubFolderCheck.setChecked(includeSubFolders);
        targetGroup.check(targetId);
        textPartGroup.check(textPartId);

        sizeLimitCheck.setChecked(sizeLimitEnabled);
        // Zero sizes show as an empty field rather than "0", so a bound only appears once a
        // positive value was submitted.
        if (minSizeKb > 0) {
            minSizeInput.setText(String.valueOf(minSizeKb));
        } else {
            minSizeInput.setText("");
        }
        if (maxSizeKb > 0) {
            maxSizeInput.setText(String.valueOf(maxSizeKb));
        } else {
            maxSizeInput.setText("");
        }
        // The size fields are editable only while the limit box is checked; the click listener
        // below repeats this each time the box is toggled.
        if (sizeLimitCheck.isChecked()) {
            minSizeInput.setEnabled(true);
            maxSizeInput.setEnabled(true);
        } else {
            minSizeInput.setEnabled(false);
            maxSizeInput.setEnabled(false);
        }

        keywordInput.setText(keyword);
        // Puts the cursor after the restored keyword so typing appends to it.
        if (StringUtils.isNotEmpty(keyword)) {
            keywordInput.setSelection(keywordInput.length());
        }
        // Every editor action is reported as handled; only the keyboard's search action submits
        // and closes the dialog, the others are swallowed without effect.
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: {
                        submit();
                        dismiss();
                        break;
                    }
                }
                return true;
            }
        });

        sizeLimitCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sizeLimitCheck.isChecked()) {
                    minSizeInput.setEnabled(true);
                    maxSizeInput.setEnabled(true);
                } else {
                    minSizeInput.setEnabled(false);
                    maxSizeInput.setEnabled(false);
                }
            }
        });

        // Both buttons close the dialog on their own as AlertDialog buttons do, so the cancel
        // handler needs no body.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        ((AlertDialog) dialog).setView(view);
        return dialog;
    }

    /**
     * The keyboard request is posted with a 100 ms delay instead of made directly, so it runs
     * after onStart has returned and the dialog window is being shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        keywordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getContext(), keywordInput, true);
            }
        }, 100);
    }

    /**
     * Handles clicks from the folder button and the whole-storage checkbox, the two views that
     * register this fragment as their listener.
     */
    @Override
    public void onClick(View view) {
        if (selectFolderButton == view) {
            String oldPath = selectedFolderText.getText().toString();
            if (TextUtils.isEmpty(oldPath)) {
                oldPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            // Opens the folder browser at the current folder, or at the external storage root when
            // none is set; the chosen path arrives in the callback.
            CmdBrowserDialog.show(getContext(), getString(R.string.select_folder), oldPath, 4, "", false, new TaskWithExtras<String[]>() {
                @Override
                public void run(String[] callbackParam) {
                    onFolderSelected(callbackParam);
                }

                public void onFolderSelected(String[] callbackParam) {
                    // A null, empty or blank result leaves the form as it was; a valid path
                    // replaces the folder label and turns whole-storage search off.
                    if (callbackParam == null || callbackParam.length < 1 || !StringUtils.isNotEmpty(callbackParam[0])) {
                        return;
                    }
                    selectedFolderText.setText(callbackParam[0]);
                    allStorageCheck.setChecked(false);
                }
            });
        } else if (allStorageCheck == view) {
            // Checking whole-storage clears the folder, while unchecking it fills in the storage
            // root when no folder is set, so a folder is always shown while the box is off.
            if (allStorageCheck.isChecked()) {
                selectedFolderText.setText("");
            } else {
                if (TextUtils.isEmpty(selectedFolderText.getText().toString())) {
                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    selectedFolderText.setText(rootPath);
                }
            }
        }
    }

    public void setListener(LocalSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing without a listener; after one call it clears the listener, so a second trigger
     * such as the search key followed by a button does not search again.
     */
    private void submit() {
        if (listener != null) {
            String folderPath = selectedFolderText.getText().toString();
            // An empty folder always means a whole-storage search, even if the box was unchecked;
            // folderPath itself is still passed on as the empty string.
            if (TextUtils.isEmpty(folderPath)) {
                allStorageCheck.setChecked(true);
            }
            // The form state is saved to the static fields before any values are derived from it,
            // so it is kept even if the listener call throws.
            allStorageSearch = allStorageCheck.isChecked();
            includeSubFolders = includeSubFolderCheck.isChecked();
            targetId = targetGroup.getCheckedRadioButtonId();
            textPartId = textPartGroup.getCheckedRadioButtonId();

            boolean searchFile = true;
            boolean searchFolder = true;

            // The radio choice becomes two flags: files only, folders only, or both for any other
            // id, including -1 when nothing is checked.
            switch (targetGroup.getCheckedRadioButtonId()) {
                case R.id.fileRB: {
                    searchFile = true;
                    searchFolder = false;
                    break;
                }
                case R.id.folderRB: {
                    searchFile = false;
                    searchFolder = true;
                    break;
                }
                default: {
                    searchFile = true;
                    searchFolder = true;
                    break;
                }
            }

            // CONTAINS is used unless the begin or end button is checked.
            MediaSearcher.MatchMode matchMode = MediaSearcher.MatchMode.CONTAINS;
            switch (textPartGroup.getCheckedRadioButtonId()) {
                case R.id.beginRB: {
                    matchMode = MediaSearcher.MatchMode.BEGIN;
                    break;
                }
                case R.id.endRB: {
                    matchMode = MediaSearcher.MatchMode.END;
                    break;
                }
            }

            // Determine file size filter
            sizeLimitEnabled = sizeLimitCheck.isChecked();
            final int minSize = minSizeInput.getIntValue();
            final int maxSize = maxSizeInput.getIntValue();

            // Bounds are kept only when they make a valid range: min 200 and max 100 both reset to
            // 0, min 200 with no max keeps 200 and 0, and neither set gives 0 and 0.
            if (minSize > 0 && maxSize > 0) {
                if (maxSize >= minSize) {
                    minSizeKb = minSize;
                    maxSizeKb = maxSize;
                } else {
                    minSizeKb = 0;
                    maxSizeKb = 0;
                }
            } else if (minSize > 0) {
                minSizeKb = minSize;
                maxSizeKb = 0;
            } else if (maxSize > 0) {
                minSizeKb = 0;
                maxSizeKb = maxSize;
            } else {
                minSizeKb = 0;
                maxSizeKb = 0;
            }

            // The checked bounds are saved even while the limit is off, but then 0 is passed for
            // both; when on, each is multiplied by 1024, so a stored 500 is sent as 512000.
            long minKb = sizeLimitEnabled ? minSizeKb * 1024L : 0L;
            long maxKb = sizeLimitEnabled ? maxSizeKb * 1024L : 0L;

            keyword = keywordInput.getText().toString();
            // ignore case is always true
            listener.onSearch(keyword, folderPath, allStorageSearch, includeSubFolders, true, searchFile, searchFolder, matchMode, minKb, maxKb);
            // Dropping the listener here is what makes submit() run only once per dialog.
            listener = null;
        }
    }

    /**
     * Receives one search request per dialog; a size argument of 0 means that bound is absent.
     */
    public interface LocalSearchListener {
        void onSearch(String keyword, String folderPath, boolean searchAllStorage, boolean includeSubFolders, boolean ignoreCase, boolean searchFile, boolean searchFolder, MediaSearcher.MatchMode matchMode, long minSize, long maxSize);
    }
}
