/*
 * Collects the options for a search through the contents of text files: keyword, folder or whole
 * storage, file extensions shown as removable chips, and a character set. onCreateDialog restores
 * the keyword, folder, flags and extension list from static fields and the charset from
 * PreferenceStore, then builds the chips and the charset spinner. onClick and the editor listeners
 * keep the form consistent while it is edited. submit() writes everything back to the statics and
 * the preference, then calls TextSearchListener.onSearch once and drops the listener. The cancel
 * button, a cancel of the dialog and a back key release each call onCancel2 instead, while the
 * listener is still set.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.locale.LocaleHelper;

/**
 * DialogFragment whose search options survive between openings through static fields, while the
 * charset choice is kept per instance and persisted through PreferenceStore.
 */
public class TextFileSearchDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = TextFileSearchDialog.class.getSimpleName();

    public static TextFileSearchDialog show(AppCompatActivity activity) {
        Bundle extras = new Bundle();
        TextFileSearchDialog fragment = new TextFileSearchDialog();
        fragment.setArguments(extras);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    private EditText keywordInput;
    private Button selectFolderButton;
    private TextView selectedFolderText;
    private CheckBox allStorageCheck;
    private CheckBox includeSubFolderCheck;
    private EditText extensionInput;
    private CheckBox allExtensionCheck;
    private FlexboxLayout extensionFlexbox;
    private TextSearchListener listener;
    private TextView charsetHint;
    private Spinner charsetSpinner;

    /**
     * Last submitted options, shared by all instances in the process and restored each time the
     * dialog opens.
     */
    private static String keyword = "";
    private static boolean allStorageSearch = true;
    private static boolean includeSubFolders = true;
    private static boolean allExtensions = false;

    private static boolean includeArchives = false;

    /**
     * Saved even when whole-storage is on; it is then empty, because checking that box clears the
     * folder label.
     */
    private static String folderPath = "";

    /**
     * Extensions without a dot, in lower case as the chips show them; seeded with "txt" when
     * empty, and left unchanged when a search covers all extensions.
     */
    private static ArrayList<String> extensions = new ArrayList<>();

    /**
     * Empty means no charset was chosen; charsetIndex tracks the spinner position so that repeated
     * selection callbacks for the same item are ignored.
     */
    private String charset = "";
    private int charsetIndex = 0;
    private List<String> charsetValues = new ArrayList<>();

    @SuppressLint("RestrictedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.search_text_file_option_fragment, null);

        allStorageCheck = (CheckBox) view.findViewById(R.id.allStorageSearchChk);
        keywordInput = (EditText) view.findViewById(R.id.inputEd);
        includeSubFolderCheck = (CheckBox) view.findViewById(R.id.includeSubFolderCk);
        selectedFolderText = (TextView) view.findViewById(R.id.selectFolderTv);
        selectFolderButton = (Button) view.findViewById(R.id.selectFolderBtn);

        extensionInput = (EditText) view.findViewById(R.id.extensionEd);
        allExtensionCheck = (CheckBox) view.findViewById(R.id.allExtensionChk);
        extensionFlexbox = (FlexboxLayout) view.findViewById(R.id.selectedExtFlexBox);

        charsetHint = (TextView) view.findViewById(R.id.charsetExpTv);
        charsetSpinner = (Spinner) view.findViewById(R.id.charsetSpinner);
        charsetHint.setText(String.format(getString(R.string.msg_character_set_for_textopen_search), getString(R.string.label_auto_detect)));

        selectFolderButton.setOnClickListener(this);
        allExtensionCheck.setOnClickListener(this);
        allStorageCheck.setOnClickListener(this);
        allStorageCheck.setChecked(allStorageSearch);
        includeSubFolderCheck.setChecked(includeSubFolders);
        allExtensionCheck.setChecked(allExtensions);

        // The extension field is usable only while all-extensions is off, matching the toggle
        // handled in onClick.
        if (allExtensionCheck.isChecked()) {
            extensionInput.setEnabled(false);
        } else {
            extensionInput.setEnabled(true);
        }

        selectedFolderText.setText(folderPath);

        // Turns the keyboard's done action into a new chip; any other action is not consumed and
        // goes on to the default handling.
        extensionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        consumed = true;
                        // At most 5 chips: once 5 exist, done is still consumed but the text is
                        // neither added nor cleared.
                        if (extensionFlexbox.getChildCount() < 5) {
                            String ext = extensionInput.getText().toString().trim();
                            // Only one leading dot is removed, so ".TXT" becomes "TXT" here and
                            // "txt" inside addExtension.
                            if (ext.startsWith(".")) {
                                ext = ext.substring(1);
                            }
                            if (StringUtils.isNotEmpty(ext)) {
                                addExtension(ext);
                            }
                            // The field is cleared even when the text was blank or already present
                            // as a chip.
                            extensionInput.setText("");
                        }
                        break;
                    }
                }
                return consumed;
            }
        });

        keywordInput.setText(keyword);
        if (StringUtils.isNotEmpty(keyword)) {
            keywordInput.setSelection(keywordInput.length());
        }

        // Every editor action on the keyword is reported as handled; only the search action
        // submits and closes the dialog.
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

        // The keyboard request is delayed 100 ms so it runs after the dialog has been created and
        // shown instead of while it is still being built.
        keywordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getContext(), keywordInput, true);
            }
        }, 100);

        // A light activity theme is used as is; otherwise the builder gets a wrapper with the dark
        // dialog style, so the buttons match the surrounding theme.
        ContextWrapper context = ThemeUtils.isLightTheme(getActivity()) ? getActivity() : new ContextThemeWrapper(getActivity(), R.style.MainActivity_Dialog_DarkTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel notifies the listener only while it is still set; after a submit
                        // it is null and nothing is sent.
                        if (listener != null) {
                            listener.onCancel2();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel2();
                        }
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Fires on both key down and key up; only key up notifies. Returning false
                        // lets back go on to cancel the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (listener != null) {
                                listener.onCancel2();
                            }
                        }
                        return false;
                    }
                });

        // An empty saved list is seeded with "txt" before the chips are built, so the first
        // opening shows one chip.
        if (extensions.size() == 0) {
            extensions.add("txt");
        }
        for (String ext : extensions) {
            addExtension(ext);
        }

        initCharsetSpinner();

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so cancelling takes the cancel button or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);

        return dialog;
    }

    /**
     * Adds a removable chip for a non-empty extension, lower-cased, unless a chip with the same
     * caption already exists; the chip's remove icon deletes only that chip.
     */
    private void addExtension(String extension) {
        if (!TextUtils.isEmpty(extension)) {
            extension = extension.toLowerCase();
            boolean isDup = false;
            // Duplicates are found by comparing with the captions on the existing chips, which
            // hold the already lower-cased text.
            for (int i = 0; i < extensionFlexbox.getChildCount(); i++) {
                View child = extensionFlexbox.getChildAt(i);
                TextView ext = (TextView) child.findViewById(R.id.captionTv);
                if (extension.equals(ext.getText().toString())) {
                    isDup = true;
                    break;
                }
            }
            if (!isDup) {
                final View child = LayoutInflater.from(getContext()).inflate(R.layout.search_text_file_option_ext_flexbox, null);
                ImageView removeIv = (ImageView) child.findViewById(R.id.removeIv);
                TextView ext = (TextView) child.findViewById(R.id.captionTv);
                ext.setText(extension);
                removeIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extensionFlexbox.removeView(child);
                    }
                });
                // Each chip gets a 10 dp left and top margin and wraps its content, so the flexbox
                // wraps chips onto new rows as they fill a line.
                int leftMargin = (int) DisplayUtil.dpToPx(getContext(), 10.0f);
                int topMargin = (int) DisplayUtil.dpToPx(getContext(), 10.0f);
                FlexboxLayoutManager.LayoutParams params = new FlexboxLayoutManager.LayoutParams(FlexboxLayoutManager.LayoutParams.WRAP_CONTENT, FlexboxLayoutManager.LayoutParams.WRAP_CONTENT);
                params.setMargins(leftMargin, topMargin, 0, 0);
                extensionFlexbox.addView(child, params);
            }
        }
    }

    /**
     * Runs only while a listener is set and clears it at the end, so the positive button and the
     * search key cannot both start a search.
     */
    private void submit() {
        if (listener != null) {
            KeyboardUtils.hideKeyboard(getContext(), keywordInput);
            String folderPath = selectedFolderText.getText().toString();
            // An empty folder forces whole-storage search, and the empty folder string is still
            // passed to the listener.
            if (TextUtils.isEmpty(folderPath)) {
                allStorageCheck.setChecked(true);
            }
            TextFileSearchDialog.folderPath = folderPath;
            allStorageSearch = allStorageCheck.isChecked();
            includeSubFolders = includeSubFolderCheck.isChecked();
            allExtensions = allExtensionCheck.isChecked();

            // The charset is persisted here on submit, not when the spinner changes, so a
            // cancelled dialog keeps the previous saved value.
            PreferenceStore.setString(getContext(), "SEARCH_TEXTOPEN_CHARSET", charset);

            // The static list is rebuilt from the chips in display order, skipping empty captions
            // and repeated values.
            extensions.clear();
            for (int i = 0; i < extensionFlexbox.getChildCount(); i++) {
                View child = extensionFlexbox.getChildAt(i);
                TextView ext = (TextView) child.findViewById(R.id.captionTv);
                String extension = ext.getText().toString();
                if (StringUtils.isNotEmpty(extension)) {
                    if (!extensions.contains(extension)) {
                        extensions.add(extension);
                    }
                }
            }

            // default search is for .txt
            if (!allExtensions && extensions.size() == 0) {
                extensions.add("txt");
            }

            // The keyword is saved as typed, including an empty string, and comes back on the next
            // opening.
            keyword = keywordInput.getText().toString();
            if (allExtensions) {
                // If search all extensions, we are ignoring any extension
                // filters specified.
                listener.onSearch(keyword, folderPath, allStorageSearch, includeSubFolders, includeArchives, true, null, charset);
            } else {
                // With all-extensions off, the shared static list itself is passed as the filter.
                listener.onSearch(keyword, folderPath, allStorageSearch, includeSubFolders, includeArchives, false, extensions, charset);
            }
            // Clearing the listener ends this dialog's reporting: later submits or cancels send
            // nothing.
            listener = null;
        }
    }

    /**
     * Loads the saved charset and fills the spinner from two resource arrays matched by index,
     * labels for display and values for the stored charset.
     */
    private void initCharsetSpinner() {
        charset = PreferenceStore.getString2(getContext(), "SEARCH_TEXTOPEN_CHARSET", "");
        String[] charsetLabels = getResources().getStringArray(R.array.CharcterSet_open);
        String[] charsetValues = getResources().getStringArray(R.array.CharcterSet_open_values);
        this.charsetValues = Arrays.asList(charsetValues);

        String defaultLang = LocaleHelper.getDefaultLanguage();
        if (StringUtils.isNotEmpty(defaultLang)) {
            defaultLang = defaultLang.toUpperCase();
        }

        // Each label is styled on its own; labels without "(" after the first character are shown
        // plain.
        CharSequence[] labels = new CharSequence[charsetLabels.length];
        int from, to;
        for (int i = 0; i < charsetLabels.length; i++) {
            SpannableStringBuilder sb = new SpannableStringBuilder(charsetLabels[i]);
            from = charsetLabels[i].indexOf("(");
            // The text from "(" to the end is drawn at a 10 dp size; for "Name (ABC)" that span
            // covers "(ABC)".
            if (from > 0) {
                to = charsetLabels[i].length();
                sb.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(getContext(), 10.0f)), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // When the label, in upper case, contains the device's default language code in
                // upper case, the text between "(" and the last ")" is given a background colour;
                // a ")" that is missing or before "(" gets no colour.
                if (StringUtils.isNotEmpty(defaultLang)) {
                    if (charsetLabels[i].toUpperCase().contains(defaultLang)) {
                        int rFrom = charsetLabels[i].lastIndexOf(")");
                        if (rFrom > 0 && rFrom > from) {
                            BackgroundColorSpan bgColorSpan = new BackgroundColorSpan(0x905E7CE8);
                            sb.setSpan(bgColorSpan, from + 1, rFrom, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            labels[i] = sb;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        charsetSpinner.setAdapter(adapter);
        // The saved charset is matched without regard to case; with no match, or nothing saved,
        // the spinner stays at position 0.
        if (StringUtils.isNotEmpty(charset)) {
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equalsIgnoreCase(charset)) {
                    charsetIndex = i;
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Set after the initial selection, with charsetIndex already equal to it, so the spinner's
        // first callback for that item changes nothing.
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to an empty charset, the same value used when nothing is saved;
                // other positions take the value at the same index.
                if (charsetIndex != position) {
                    charsetIndex = position;
                    if (position == 0) {
                        charset = "";
                    } else {
                        charset = TextFileSearchDialog.this.charsetValues.get(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Must be called after show() for submit and cancel to reach anyone; each dialog reports to
     * its listener at most once through onSearch.
     */
    public void setListener(TextSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Handles the folder button, the whole-storage checkbox and the all-extensions checkbox, the
     * three views registered with this fragment.
     */
    @Override
    public void onClick(View view) {
        if (selectFolderButton == view) {
            String oldPath = selectedFolderText.getText().toString();
            if (TextUtils.isEmpty(oldPath)) {
                oldPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            CmdBrowserDialog.show(getContext(), getString(R.string.select_folder), oldPath, 4, "", false, new TaskWithExtras<String[]>() {
                @Override
                public void run(String[] callbackParam) {
                    onFolderSelected(callbackParam);
                }

                public void onFolderSelected(String[] callbackParam) {
                    // A null, empty or blank result from the folder browser is ignored; a valid
                    // path sets the folder and turns whole-storage search off.
                    if (callbackParam == null || callbackParam.length < 1 || !StringUtils.isNotEmpty(callbackParam[0])) {
                        return;
                    }
                    selectedFolderText.setText(callbackParam[0]);
                    allStorageCheck.setChecked(false);
                }
            });
        } else if (allStorageCheck == view) {
            // Checking whole-storage clears the folder; unchecking it fills in the storage root if
            // the folder is empty, so a folder is always set while the box is off.
            if (allStorageCheck.isChecked()) {
                selectedFolderText.setText("");
            } else {
                if (TextUtils.isEmpty(selectedFolderText.getText().toString())) {
                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    selectedFolderText.setText(rootPath);
                }
            }
        } else if (allExtensionCheck == view) {
            // Turning all-extensions on only disables typing; existing chips stay and can still be
            // removed, but submit() passes no list while the box is on.
            if (allExtensionCheck.isChecked()) {
                extensionInput.setEnabled(false);
                ToastUtil.showToastResWithDuration(getContext(), R.string.text_search_all_extension_select_msg, Toast.LENGTH_SHORT);
            } else {
                extensionInput.setEnabled(true);
            }
        }
    }

    /**
     * onSearch gets allExt true with a null list, or false with the extension list; onCancel2
     * reports a cancel that came before any submit.
     */
    public interface TextSearchListener {
        void onSearch(String keyword, String folderPath, boolean searchAllStorage, boolean subFolder, boolean includeArchives, boolean allExt, ArrayList<String> extensions, String charset);

        void onCancel2();
    }
}
