/*
 * Edits a subtitle file named by the "file_path" intent extra, whose SMI, SRT or VTT extension
 * selects the source format. ReadTask loads text off the main thread into the left pane. Convert
 * asks the user to confirm the chosen encoding, format and sync changes. On confirmation,
 * convertFile parses the source with the sync shift, writes the target format and encoding to a
 * cache temp file and reads it back into the right pane. The modified flag links these steps: only
 * a finished conversion sets it, later edits to the sync field or charsets clear it, and save
 * writes the right pane only while it is set.
 */
package org.lordevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileUtils;

/**
 * 자막 에디터 화면
 */
public class SubTitleActivity extends AppCompatActivity implements View.OnClickListener {

    private ConstraintLayout layout;
    private EditText syncEdit;
    private Button convertButton;
    private Button saveButton;
    private Button cancelButton;
    private UserInteractSpinner leftCharsetSpinner;
    private UserInteractSpinner rightCharsetSpinner;
    private ScrollView leftScrollView;
    private ScrollView rightScrollView;
    private TextView leftTextView;
    private TextView rightTextView;
    private Spinner typeSpinner;
    private ImageView leftExpandView;
    private ImageView rightExpandView;
    private ImageView arrowView;

    /**
     * The source file, the encoding it was read in and its format are set together, only in
     * loadSubtitle's callback after a read finishes. They stay null until the first load
     * completes, which is what convert and the left charset listener check before acting.
     */
    private File sourceFile;
    private String sourceEncoding;
    private SubtitleParser.SubtitleFormat format;

    /**
     * Holds each conversion's output in the cache directory. It is created empty only to reserve a
     * unique name, deleted at once so convertFile can write it fresh, and removed again in
     * onDestroy.
     */
    private File tempFile;

    /**
     * True only after a conversion's output has been read into the right pane. It is cleared by
     * sync text edits, left charset changes, user picks in the right charset spinner and the start
     * of convertFile. Save refuses to write while it is false.
     */
    private boolean modified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtitle_activity);

        layout = (ConstraintLayout)findViewById(R.id.constraintLayout);
        syncEdit = (EditText)findViewById(R.id.syncEd);
        convertButton = (Button)findViewById(R.id.convertBtn);
        saveButton = (Button)findViewById(R.id.saveBtn);
        cancelButton = (Button)findViewById(R.id.cancelBtn);
        leftCharsetSpinner = (UserInteractSpinner)findViewById(R.id.leftCharsetSpn);
        rightCharsetSpinner = (UserInteractSpinner)findViewById(R.id.rightCharsetSpn);
        leftTextView = (TextView)findViewById(R.id.leftSubTitleTv);
        rightTextView = (TextView)findViewById(R.id.rightSubTitleTv);
        typeSpinner = (Spinner)findViewById(R.id.subtitleTypeSpn);
        leftExpandView = (ImageView)findViewById(R.id.leftExpandIv);
        rightExpandView = (ImageView)findViewById(R.id.rightExpandIv);
        leftScrollView = (ScrollView)findViewById(R.id.leftSubTitleSv);
        rightScrollView = (ScrollView)findViewById(R.id.rightSubTitleSv);
        arrowView = (ImageView)findViewById(R.id.arrowIv);

        // The right pane is reloaded only if the target file exists after writing, so the reserved
        // temp file must not linger here as an empty file.
        try {
            tempFile = File.createTempFile("subtitle", "cnv", getCacheDir());
            if(tempFile.exists()) {
                tempFile.delete();
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
            // On failure, setup stops here before listeners are wired. The activity is finished
            // only when the exception has a message to show.
            if(e.getMessage() != null) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                finish();
            }
            return;
        }
        // The field holds the sync offset in seconds, parsed as a float by convert. The private
        // IME option asks keyboards that honour it for numeric input.
        syncEdit.setPrivateImeOptions("defaultInputmode=numeric");
        // Listeners and adapters must exist before loadSubtitle runs, because its callback selects
        // spinner items by scanning the charset and type adapters.
        setupTextWatcher();
        setClickListeners();
        setupSpinners();

        Intent oIntent = getIntent();
        File subtitleFile = null;
        SubtitleParser.SubtitleFormat format = null;
        if(oIntent != null && oIntent.hasExtra("file_path")) {
            String subtitleFilePath = oIntent.getStringExtra("file_path");
            if(StringUtils.isNotEmpty(subtitleFilePath)) {
                subtitleFile = new File(subtitleFilePath);
                if(subtitleFile.exists()) {
                    // Splits into base name and extension, for example "movie.en.srt" gives
                    // "movie.en" and "srt". The extension is matched in upper case, so "SRT" and
                    // "srt" both pick SRT. A name without a usable extension gives "" and leaves
                    // format null.
                    String[] fileNames = splitFileName(subtitleFile.getName());
                    switch(fileNames[1].toUpperCase()) {
                        case "SMI":
                            format = SubtitleParser.SubtitleFormat.SMI;
                            break;
                        case "SRT":
                            format = SubtitleParser.SubtitleFormat.SRT;
                            break;
                        case "VTT":
                            format = SubtitleParser.SubtitleFormat.VTT;
                            break;
                        default:
                            break;
                    }

                }
            }
        }

        // A missing extra, a missing file or an unsupported extension closes the screen without
        // any message.
        if(format == null || subtitleFile == null) {
            finish();
        } else {
            getSupportActionBar().setTitle(subtitleFile.getName());
            Toolbar toolbar = (Toolbar)findViewById(R.id.action_bar);

            // The toolbar's first child is used as the title view so long names are shortened in
            // the middle, which keeps the extension visible.
            TextView title = (TextView)toolbar.getChildAt(0);
            if (title != null)
            {
                title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
            // The first read always uses UTF-8. The user can re-read the file in another encoding
            // through the left charset spinner.
            loadSubtitle("UTF-8", subtitleFile, format);

            ToastUtil.showToast(this, getString(R.string.msg_it_is_beta_function));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void setClickListeners() {
        convertButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        leftExpandView.setOnClickListener(this);
        rightExpandView.setOnClickListener(this);
    }

    private void setupTextWatcher() {
        syncEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the sync offset invalidates the last conversion, so save will ask
                // for Convert again.
                modified = false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view == convertButton) {
            convert();
        } else if(view == saveButton) {
            // The screen closes only when save reports that it wrote a file. IO errors are logged
            // and shown as a toast, and the screen stays open.
            try {
                if(save()) {
                    finish();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                if(e.getMessage() != null) {
                    ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        } else if(view == cancelButton) {
            finish();
        } else if(view == leftExpandView) {
            // Expanding the left pane hides the right pane, its expand button and the arrow, and
            // swaps the icon to the collapse form. Pressing again restores the side-by-side view.
            if(rightScrollView.getVisibility() == View.VISIBLE) {
                rightScrollView.setVisibility(View.GONE);
                rightExpandView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                leftExpandView.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
            } else {
                rightScrollView.setVisibility(View.VISIBLE);
                rightExpandView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
                leftExpandView.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
            }
        } else if(view == rightExpandView) {
            // Mirrors the left case with the panes swapped.
            if(leftScrollView.getVisibility() == View.VISIBLE) {
                leftScrollView.setVisibility(View.GONE);
                leftExpandView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                rightExpandView.setImageResource(R.drawable.ic_arrow_collapse_all_black_72);
            } else {
                leftScrollView.setVisibility(View.VISIBLE);
                leftExpandView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
                rightExpandView.setImageResource(R.drawable.ic_arrow_expand_all_black_72);
            }
        }
    }

    private void convert() {
        // Does nothing until the first load has finished and set sourceFile.
        if (sourceFile != null) {

            // Spinner positions index CharcterSet_values, which must stay in the same order as the
            // displayed CharcterSet names the adapters were built from.
            final String fromEnc = getResources().getStringArray(R.array.CharcterSet_values)[leftCharsetSpinner.getSelectedItemPosition()];
            final String toEnc = getResources().getStringArray(R.array.CharcterSet_values)[rightCharsetSpinner.getSelectedItemPosition()];
            final SubtitleParser.SubtitleFormat currentFormat = this.format;
            // The spinner position is mapped back to a format through fromCode, so position 1
            // gives SRT.
            final SubtitleParser.SubtitleFormat newFormat = SubtitleParser.SubtitleFormat.fromCode(typeSpinner.getSelectedItemPosition());
            final long sync;

            // Each pair records the start and end offsets of one changed-setting line, so that
            // line can be coloured blue in the dialog. doConvert becomes true if any encoding,
            // format or sync change is found.
            ArrayList<Pair> spanHighlights = new ArrayList<>();
            final StringBuilder message = new StringBuilder();
            boolean doConvert = false;

            int messageStart;
            int messageEnd;

            message.append(getString(R.string.subtitle_confirm_convert) + "\n");
            if (!fromEnc.equals(toEnc)) {
                doConvert = true;
                messageStart = message.length();
                message.append(String.format("%s -> %s\n", fromEnc, toEnc));
                messageEnd = message.length();
                spanHighlights.add(new Pair(messageStart, messageEnd));
            }

            if (currentFormat != newFormat) {
                doConvert = true;
                messageStart = message.length();
                message.append(String.format("%s -> %s\n", currentFormat.name(), newFormat.name()));
                messageEnd = message.length();
                spanHighlights.add(new Pair(messageStart, messageEnd));
            }
            // An empty field means no shift. Input that is not numeric shows the parse error and
            // aborts before any dialog appears.
            if (this.syncEdit.getText().length() > 0) {
                doConvert = true;
                float deltaTime;
                try {
                    deltaTime = Float.parseFloat(this.syncEdit.getText().toString());
                } catch (NumberFormatException e) {
                    ErrorLogger.log(e);
                    if(e.getMessage() != null) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                    return;
                }
                String deltaTimeStr;
                // Positive offsets get an explicit plus sign. Negative ones already carry a minus,
                // and zero prints as "0.0".
                if (deltaTime > 0) {
                    deltaTimeStr = "+" + deltaTime;
                } else {
                    deltaTimeStr = String.valueOf(deltaTime);
                }
                messageStart = message.length();
                message.append(String.format(getString(R.string.subtitle_sync_speed) + "\n", deltaTimeStr));
                messageEnd = message.length();
                spanHighlights.add(new Pair(messageStart, messageEnd));
                // Seconds become whole milliseconds, truncated toward zero: 1.5 gives 1500 and
                // -0.25 gives -250.
                sync = (long) (deltaTime * 1000F);
            } else {
                sync = 0l;
            }

            // The blue spans use the offsets recorded above, which index this same message text.
            Spannable text = new SpannableStringBuilder(message.toString());

            for (Pair hl : spanHighlights) {
                text.setSpan(new ForegroundColorSpan(Color.BLUE),
                        (int) hl.first, (int) hl.second,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // With nothing changed, only a toast is shown; otherwise the dialog lets the user
            // confirm.
            if (!doConvert) {
                ToastUtil.showToastResWithDuration(this, R.string.subtitle_no_change, Toast.LENGTH_SHORT);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Runs on the main thread from the dialog click. It uses the
                                    // captured encodings, formats and sync shown in the message,
                                    // not fresh reads of the spinners.
                                    convertFile(sourceFile, tempFile, fromEnc, toEnc, currentFormat, newFormat, sync);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                    if(e.getMessage() != null) {
                                        ToastUtil.showToastWithDuration(SubTitleActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .show();
            }
        }
    }


    private boolean save() throws IOException {
        // Refuses until a conversion result is in the right pane and no setting has changed since.
        if(!modified) {
            ToastUtil.showToastResWithDuration(this, R.string.subtitle_click_convert_button, Toast.LENGTH_SHORT);
            return false;
        }
        File saveFile = sourceFile;
        SubtitleParser.SubtitleFormat currentFormat = this.format;
        SubtitleParser.SubtitleFormat newFormat = SubtitleParser.SubtitleFormat.fromCode(typeSpinner.getSelectedItemPosition());

        // A format change writes beside the source under the same base name with the new
        // extension, for example "movie.smi" converted to SRT becomes "movie.srt", and the source
        // is left in place.
        if (currentFormat != newFormat) {
            String fileName = splitFileName(sourceFile.getName())[0];
            switch (newFormat) {
                case SMI:
                    fileName = fileName + ".smi";
                    break;
                case SRT:
                    fileName = fileName + ".srt";
                    break;
                case VTT:
                    fileName = fileName + ".vtt";
                    break;
                default:
                    return false;
            }
            saveFile = new File(sourceFile.getParentFile(), fileName);
        } else {
            // For the same format, the original is renamed to its base name plus ".bak"
            // ("movie.srt" becomes "movie.bak"), replacing any older backup. The output then takes
            // the original path, since saveFile still points to sourceFile. If the delete or the
            // rename fails, nothing is written.
            String fileName = splitFileName(sourceFile.getName())[0] + ".bak";
            File backupFile = new File(sourceFile.getParentFile(), fileName);
            if(backupFile.exists()) {
                if(!FileUtils.deleteFile(this, backupFile)) {
                    return false;
                }
            }
            if(!FileUtils.renameFile(this, sourceFile, backupFile.getName())) {
                return false;
            }
        }

        // The right pane's text is encoded with the right charset, the same encoding the
        // conversion output was read back in. A user change to that spinner would have cleared
        // modified.
        String toEnc = getResources().getStringArray(R.array.CharcterSet_values)[rightCharsetSpinner.getSelectedItemPosition()];
        OutputStream outputStream = FileUtils.openOutputStream(this, saveFile);
        try {
            outputStream.write(rightTextView.getText().toString().getBytes(toEnc));
        } finally {
            outputStream.close();
        }
        ToastUtil.showToast(this, String.format("%s\n%s", getString(R.string.convert_completed), saveFile.getName()));
        return true;
    }



    private void setupSpinners() {
        ArrayAdapter<String> leftCharsetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.CharcterSet));
        leftCharsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Choosing a left charset re-reads the source in that encoding and clears modified.
        // Selections made before the first load has set sourceFile and format are ignored.
        leftCharsetSpinner.setOnItemSelectedListener(new UserInteractSpinner.ItemSelectionListener() {
            @Override
            public void onItemSelected2(AdapterView<?> parent, View view, int position, long id, boolean userTouched) {
                if (sourceFile != null && format != null) {
                    final String charset = getResources().getStringArray(R.array.CharcterSet_values)[position];
                    loadSubtitle(charset, sourceFile, format);
                    modified = false;
                }
            }

            @Override
            public void onNothingSelected2(AdapterView<?> parent) {

            }
        });
        leftCharsetSpinner.setAdapter(leftCharsetAdapter);

        ArrayAdapter<String> rightCharsetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.CharcterSet));
        rightCharsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rightCharsetSpinner.setOnItemSelectedListener(new UserInteractSpinner.ItemSelectionListener() {
            @Override
            public void onItemSelected2(AdapterView<?> parent, View view, int position, long id, boolean userTouched) {
                // Only user picks clear modified. Selections made by loadSubtitle through
                // selectItem arrive with userTouched false, so the conversion result stays
                // saveable.
                if (userTouched) {
                    modified = false;
                }
            }

            @Override
            public void onNothingSelected2(AdapterView<?> parent) {

            }
        });
        rightCharsetSpinner.setAdapter(rightCharsetAdapter);


        // Type names follow SubtitleFormat.values() in declaration order, so each spinner position
        // equals the format's code used by fromCode.
        String[] subTitleTypeArray = new String[SubtitleParser.SubtitleFormat.values().length];
        for(int i = 0 ; i < SubtitleParser.SubtitleFormat.values().length ; i++) {
            subTitleTypeArray[i] = SubtitleParser.SubtitleFormat.values()[i].name();
        }

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTitleTypeArray);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
    }

    /**
     * Splits at the last dot into base name and extension, without the dot: "a.b.smi" gives "a.b"
     * and "smi". A name with no dot, a leading dot only or a trailing dot returns the whole name
     * and "", so ".srt" gives ".srt" and "".
     */
    private String[] splitFileName(String fileName) {
        String f0 = fileName;
        String f1 = "";
        int dot = f0.lastIndexOf('.');
        if (dot > 0 && dot < f0.length() - 1) {
            f0 = f0.substring(0, dot);
            f1 = fileName.substring(dot + 1);
        }
        return new String[]{f0, f1};
    }


    /**
     * Reads the file asynchronously. Only in the callback does it commit format, file and
     * encoding, align both charset spinners and the type spinner with them, and show the text on
     * the left. A missing file does nothing.
     */
    private void loadSubtitle(final String encoding, final File file, final SubtitleParser.SubtitleFormat format) {
        if (file.exists()) {
            new ReadTask(file, encoding, new ResultCallback<String>() {
                @Override
                public void onResult(String text) {
                    SubTitleActivity.this.format = format;
                    SubTitleActivity.this.sourceFile = file;
                    SubTitleActivity.this.sourceEncoding = encoding;
                    // Charset items are matched by a case-insensitive substring of the display
                    // name, and the first hit wins. selectItem marks the change as not user-made.
                    // If no name contains the encoding, the spinner keeps its current item.
                    for(int i = 0 ; i < leftCharsetSpinner.getAdapter().getCount() ; i++) {
                        if(leftCharsetSpinner.getAdapter().getItem(i).toString().toLowerCase().contains(encoding.toLowerCase())) {
                            leftCharsetSpinner.selectItem(i, false);
                            break;
                        }
                    }
                    for(int i = 0 ; i < rightCharsetSpinner.getAdapter().getCount() ; i++) {
                        if(rightCharsetSpinner.getAdapter().getItem(i).toString().toLowerCase().contains(encoding.toLowerCase())) {
                            rightCharsetSpinner.selectItem(i, false);
                            break;
                        }
                    }
                    for(int i = 0 ; i < typeSpinner.getAdapter().getCount() ; i++) {
                        if(format.name().equals(typeSpinner.getAdapter().getItem(i).toString())) {
                            // The type spinner has no listener, so this only updates the format
                            // shown.
                            typeSpinner.setSelection(i);
                            break;
                        }
                    }

                    leftTextView.setText(text);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Parses sourceFile with a parser built for sourceFormat and sync, then writes its cues into
     * targetFile through a parser for targetFormat. It then reads that file back asynchronously,
     * and modified turns true only when that read finishes.
     */
    private void convertFile(File sourceFile, File targetFile, String sourceEncoding, String targetEncoding,
                   SubtitleParser.SubtitleFormat sourceFormat, SubtitleParser.SubtitleFormat targetFormat,
                   long sync) throws IOException {
        // State is cleared first so a failed or empty conversion leaves save disabled and the
        // right pane blank.
        modified = false;

        targetFile.delete();
        rightTextView.setText("");

        SubtitleWriter sourceParser = null;
        SubtitleWriter targetParser = null;

        // Only the source parser gets the sync offset, so the shift is applied once while reading.
        // The target parser is built with its no-argument constructor.
        switch (sourceFormat) {
            case SMI:
                sourceParser = new SmiSubtitle(sync);
                break;
            case SRT:
                sourceParser = new SrtSubtitle(sync);
                break;
            case VTT:
                sourceParser = new VttSubtitle(sync);
                break;
            default:
                break;
        }
        switch (targetFormat) {
            case SMI:
                targetParser = new SmiSubtitle();
                break;
            case SRT:
                targetParser = new SrtSubtitle();
                break;
            case VTT:
                targetParser = new VttSubtitle();
                break;
            default:
                break;
        }

        // When parse returns false, nothing is written and the right pane stays empty.
        if (sourceParser.parse(new FileInputStream(sourceFile), sourceEncoding)) {

            targetParser.writeSubtitle(targetEncoding, targetFile, sourceParser.getCues());

            // The reload happens only if writeSubtitle left a file behind. It reads in
            // targetEncoding so the pane shows exactly what was written.
            if (targetFile.exists()) {
                new ReadTask(targetFile, targetEncoding, new ResultCallback<String>() {
                    @Override
                    public void onResult(String text) {
                        modified = true;
                        rightTextView.setText(text);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Shows a progress dialog, reads the whole file line by line in the background, then dismisses
     * the dialog and hands the text to the callback. It is started with executeOnExecutor on the
     * thread pool.
     */
    class ReadTask extends CommonTask2<Void, Void, String> {

        private File sourceFile;
        private String encoding;
        private ProgressDialog progressDialog;
        private ResultCallback<String> callback;

        ReadTask(File file, String encoding, ResultCallback<String> callback) {
            this.sourceFile = file;
            this.encoding = encoding;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubTitleActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.show();
        }

        /**
         * Every line gets a "\n", including the last one, so any original line-end style comes out
         * as LF. If opening or reading fails, the text read so far is returned, possibly empty,
         * and the error is only logged.
         */
        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder strBuffer = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), encoding));
                String line = null;
                while((line = reader.readLine()) != null) {
                    strBuffer.append(line).append("\n");
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if(reader != null) {
                    try { reader.close(); } catch(IOException e) { ErrorLogger.log(e); }
                }
            }
            return strBuffer.toString();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failure to dismiss the dialog is logged, so the callback still runs.
            try { progressDialog.dismiss(); } catch (Exception e) { ErrorLogger.log(e); }
            callback.onResult(result);
        }
    }
}
