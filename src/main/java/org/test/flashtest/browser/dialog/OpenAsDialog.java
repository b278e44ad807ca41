/*
 * Shows a dialog that lists extensions to reopen a file as, and sniffs the file's first bytes in
 * the background to offer a guessed extension. The static show factory fills the public fields
 * before the dialog is shown, and onCreate reads them to build the list and then starts
 * detectExtension. FormatDetector matches the file header against a table of hex signatures. If
 * the detected extension falls in one of three type categories, the adapter marks the matching row
 * with the guess, and the change-extension button can rename the file to that extension. Picking a
 * row reports its position through onSelected, renaming reports through onConfirmed, and a shared
 * cancelled flag set once by dispose keeps background work and queued UI updates away from a
 * closed dialog.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class OpenAsDialog extends RoundCornerDialog {
    /**
     * Called with the clicked row position; cleared by dispose.
     */
    private TaskWithExtras<Integer> onSelected;
    /**
     * Called with true once the rename prompt has been answered while the dialog is open; cleared
     * by dispose.
     */
    private TaskWithExtras<Boolean> onConfirmed;
    public FileItem file;
    public String title;
    public String[] extensions;
    /**
     * Row that shows the guess sentence; -1 matches no row. It must be set before onCreate runs,
     * because the adapter copies it there.
     */
    public int selectedIndex = -1;
    private ListView listView;
    private Activity activity;
    /**
     * Set only by dispose and shared with FormatDetector and every posted runnable. Each of them
     * checks it before touching views or fields, so work that finishes after the dialog closes
     * does nothing.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private RelativeLayout titleBar;
    private ImageView logo;
    private ExtensionListAdapter adapter;

    private View fileExtInfoLayout;
    private ProgressBar loadingBar;
    private Button changeExtButton;

    /**
     * Written by the background detection thread and read on the UI thread by the button listener
     * and the posted guess update; null until a signature matches.
     */
    private DetectedFormat detectedSignature;

    public OpenAsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, because Android rejects window features
        // once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.open_as_alertdialog);

        listView = (ListView) findViewById(R.id.listview);

        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logo = (ImageView) findViewById(R.id.logo);

        titleBar.setVisibility(View.GONE);

        fileExtInfoLayout = findViewById(R.id.fileExtInfoLayout);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPb);
        changeExtButton = (Button) findViewById(R.id.changeFileExtBtn);

        changeExtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a detected extension the button does nothing. The new name keeps
                // everything before the last dot and appends the detected extension: "photo.dat"
                // with "png" becomes "photo.png", "README" becomes "README.png", and ".hidden"
                // becomes ".png".
                if (detectedSignature != null && StringUtils.isNotEmpty(detectedSignature.extension)) {
                    String oldFileName = file.file.getName();
                    int lastDot = oldFileName.lastIndexOf('.');

                    String newFileName = null;
                    if (lastDot >= 0 && lastDot < oldFileName.length()) {
                        newFileName = oldFileName.substring(0, lastDot);
                    } else {
                        newFileName = oldFileName;
                    }

                    newFileName = newFileName + "." + detectedSignature.extension;

                    // The callback runs once the prompt is answered while the dialog is still
                    // open; it reports true and closes the dialog.
                    renameFile(file.file, newFileName, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!cancelled.get()) {
                                    if (onConfirmed != null) {
                                        onConfirmed.run(true);
                                    }
                                    dismiss();
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                }
            }
        });
        // Built from the fields that show() set before showing the dialog, so extensions must
        // already be non-null here.
        adapter = new ExtensionListAdapter(extensions, selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Exceptions from the callback, including a NullPointerException when
                    // onSelected is null, are only logged, so the dialog still closes.
                    onSelected.run(position);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // dispose runs before dismiss; the dismiss listener then calls dispose again, and
                // the cancelled check turns that second call into a no-op.
                dispose();
                dismiss();
            }
        });

        // The back key cancels the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel is followed by a dismiss, so both listeners reach dispose; only the
                // first call has any effect.
                dispose();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dispose();
            }
        });

        // Runs last because it hides or updates fileExtInfoLayout, loadingBar and adapter, which
        // are all assigned above.
        detectExtension();
    }

    /**
     * Decides whether to probe the file contents. The mask keeps the high nibble of the type code,
     * so 0x31 and 0x3F both fall into case 48.
     */
    private void detectExtension() {
        int typeCode = FileUtils2.getFileTypeCodeOfFile(file.file);

        // these types need no extension guess
        switch (typeCode & 0xf0) {
        case 16:
        case 48:
        case 64:
            fileExtInfoLayout.setVisibility(View.GONE);
            break;
        default:
            // hides the info area on the UI thread, unless the dialog was closed meanwhile
            final Runnable hideInfo = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!cancelled.get()) {
                            fileExtInfoLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };
            // The file is read on a background executor, and every view change is posted back
            // through the UI handler.
            ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled.get()) {
                        try {
                            if (file != null) {
                                FormatDetector fd = new FormatDetector(cancelled);
                                // detect closes this stream itself in its finally block.
                                detectedSignature = fd.detect(new FileInputStream(file.file));
                                if (!cancelled.get()) {
                                    if (detectedSignature != null && StringUtils.isNotEmpty(detectedSignature.extension)) {
                                        // The detected extension is turned into a type code
                                        // through a made-up file name, so the same category
                                        // masking applies as for the file itself.
                                        String dummyFileName = "dummy." + detectedSignature.extension;
                                        final int typeCode = FileUtils2.getFileTypeCodeByExtension(detectedSignature.extension, dummyFileName);
                                        // only a guess of one of these types is offered
                                        boolean needToShow = false;
                                        switch (typeCode & 0xf0) {
                                        case 16:
                                        case 48:
                                        case 64:
                                            needToShow = true;
                                            break;
                                        }
                                        if (!cancelled.get() && needToShow) {
                                            // Posted so that the adapter and views change on the
                                            // UI thread. The cancelled and file checks inside skip
                                            // the update if the dialog closed while the runnable
                                            // was queued.
                                            ImageViewerApp.instance.uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (!cancelled.get() && file != null) {
                                                            // The category picks the list row that shows the
                                                            // guess: 16 goes to row 1, 48 to row 2 and 64 to row
                                                            // 3. The info area stays visible, and only the
                                                            // loading bar is hidden.
                                                            switch (typeCode & 0xF0) {
                                                            case 16:
                                                                adapter.setGuess(1, detectedSignature.extension);
                                                                break;
                                                            case 48:
                                                                adapter.setGuess(2, detectedSignature.extension);
                                                                break;
                                                            case 64:
                                                                adapter.setGuess(3, detectedSignature.extension);
                                                                break;
                                                            }
                                                            loadingBar.setVisibility(View.GONE);
                                                        }
                                                    } catch (Exception e) {
                                                        ErrorLogger.log(e);
                                                    }
                                                }
                                            });
                                            // Returning here skips the hideInfo post below, which
                                            // would otherwise hide the info area holding the
                                            // guess.
                                            return;
                                        }
                                    }
                                    // Reached when no guess is offered: nothing matched, the match
                                    // had no extension, or its category is not one of the three.
                                    ImageViewerApp.instance.uiHandler.post(hideInfo);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            // Errors while reading or matching also hide the info area, so it is
                            // not left in its loading state.
                            ImageViewerApp.instance.uiHandler.post(hideInfo);
                        }
                    }
                }
            });
            break;
        }
    }

    /**
     * The first call sets cancelled and drops the callbacks and the file, so they are not held
     * after close; later calls do nothing. Any code that runs afterwards must expect file and
     * extensions to be null.
     */
    private void dispose() {
        if (!cancelled.get()) {
            cancelled.set(true);
            title = null;
            extensions = null;
            onSelected = null;
            onConfirmed = null;
            file = null;
        }
    }

    /**
     * Shows a text prompt prefilled with defFileName. A valid name is renamed, with a media scan,
     * when its target does not exist or resolves to the same path as the source; an existing
     * different target only shows a toast. task runs after any answer while the dialog is open,
     * whether or not the rename happened.
     */
    private void renameFile(final File file, String defFileName, final Runnable task) {
        String message = activity.getString(R.string.msg_enter_new_name);
        String title = activity.getString(R.string.title_rename);
        // The character list is formatted into the hint string.
        String hint = String.format(activity.getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper.showTextInputDialogDefault(activity, title, message, defFileName, hint, new TaskWithExtras() {
            @Override
            public void run(Object argument) {
                try {
                    if (!cancelled.get()) {
                        String newFileName = (String) argument;
                        if (FileIntentHelper.isValidFileName(newFileName)) {
                            File newFile = new File(file.getParentFile(), newFileName);

                            boolean exist = newFile.exists();

                            if (exist && !FileUtils2.isSamePath(file, newFile)) {
                                String strmsg = String.format(activity.getString(R.string.msg_exist_filename), newFileName);
                                ToastUtil.showToastWithDuration(activity, strmsg, Toast.LENGTH_SHORT);
                                exist = true;
                            } else {
                                exist = false;
                            }
                            if (!exist) {
                                FileUtils.renameFileAndScan(activity, file, newFileName, true);
                            }
                        }
                        if (task != null) {
                            task.run();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Fields are assigned before dlg.show() because the first show triggers onCreate, which reads
     * extensions, selectedIndex and file; setting them afterwards would be too late.
     */
    public static OpenAsDialog show(Activity activity, String title, String[] extensions, FileItem item,
            int selectedIndex, TaskWithExtras<Integer> onSelected, TaskWithExtras<Boolean> onConfirmed) {
        OpenAsDialog dlg = new OpenAsDialog(activity);
        dlg.onSelected = onSelected;
        dlg.onConfirmed = onConfirmed;
        dlg.title = title;
        dlg.extensions = extensions;
        dlg.file = item;
        dlg.selectedIndex = selectedIndex;
        dlg.show();
        return dlg;
    }

    /**
     * Rows show the caller's extension strings; the row at selectedIndex shows a guess sentence
     * instead of its bare text.
     */
    class ExtensionListAdapter extends BaseAdapter {
        private CharSequence[] items;
        private int selectedIndex = -1;
        private String selectedExtension;

        public ExtensionListAdapter(String[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        /**
         * Called on the UI thread with the detection result; notifyDataSetChanged redraws the rows
         * so the guess appears.
         */
        public void setGuess(int selectedIndex, String extension) {
            this.selectedIndex = selectedIndex;
            selectedExtension = extension;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int pos) {
            if (pos < items.length)
                return items[pos];
            return null;
        }

        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Rows are recycled, so the icon and the right icon are reset on every call, not only when
         * a row is inflated.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            RelativeLayout convView;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                convView = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                convView = (RelativeLayout) convertView;
            }
            ImageView iv = (ImageView) convView.findViewById(R.id.icon);
            TextView tv = (TextView) convView.findViewById(R.id.label);
            ImageView iv_right = (ImageView) convView.findViewById(R.id.right_icon);
            iv.setImageDrawable(null);
            iv_right.setVisibility(View.GONE);

            // Past the end of the list, getItem returns null, which is shown as an empty label.
            String text = (String) getItem(pos);
            if (text == null)
                text = "";
            if (selectedIndex == pos) {
                // The guess string resource is formatted with the row text and the guessed
                // extension, then parsed as HTML, so any markup in the resource is rendered.
                tv.setText(Html.fromHtml(String.format(activity.getString(R.string.msg_i_guess_file_ext), text,
                        selectedExtension)));
            } else {
                tv.setText(text);
            }

            return convView;
        }
    }

    /**
     * One table entry: the extension to report, a hex-encoded byte signature, and the byte offset
     * in the file where the signature must appear. As a Comparator it orders entries by extension,
     * then by signature string.
     */
    public static class DetectedFormat implements Comparator {
        public String extension;
        String signature;
        int offset;

        public DetectedFormat() {

        }

        public DetectedFormat(String ext, String sig, int offset) {
            extension = ext;
            signature = sig;
            this.offset = offset;
        }

        public int compare(Object o1, Object o2) {
            return compareSignatures((DetectedFormat) o1, (DetectedFormat) o2);
        }

        public int compareSignatures(DetectedFormat sigA, DetectedFormat sigB) {
            int c = sigA.extension.compareTo(sigB.extension);
            if (c != 0) {
                return c;
            } else {
                return sigA.signature.compareTo(sigB.signature);
            }
        }
    }

    /**
     * Matches the start of a stream against the signature table. It shares the dialog's cancelled
     * flag, so a scan stops once the dialog closes.
     */
    public static class FormatDetector {
        private AtomicBoolean cancelled;

        public FormatDetector(AtomicBoolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Entries are checked in array order and the first full match wins, so when two entries
         * share bytes the earlier one is reported.
         */
        final DetectedFormat[] signatures = {
                new DetectedFormat("ai", "25504446", 0), // %PDF 
                new DetectedFormat("gif", "474946383761", 0), // GIF87a 
                new DetectedFormat("gif", "474946383961", 0), // GIF89a 
                new DetectedFormat("jpg", "FFD8FFE0", 0), new DetectedFormat("jpg", "FFD8FFE8", 0), // JFIF 
                new DetectedFormat("jpg", "FFD8FFE1", 0), // Exif jpg 
                new DetectedFormat("jpg", "494600", 0),
                new DetectedFormat("png", "89504E470D0A1A0A", 0), // PNG 
                new DetectedFormat("bmp", "424d", 0), // BMP
                // Video and Audio
                new DetectedFormat("avi", "52494646", 0), // RIFF 
                new DetectedFormat("avi", "415649204C495354", 0), // AVI LIST 
                new DetectedFormat("mov", "0000001466747970", 0), // MOV 
                new DetectedFormat("mov", "6D6F6F76", 0), // MOV1 
                new DetectedFormat("mov", "71742020", 4), // MOV2 
                new DetectedFormat("mov", "66726565", 4), // MOV3 
                new DetectedFormat("mov", "6D646174", 4), // mdat 
                new DetectedFormat("mov", "77696465", 4), // wide 
                new DetectedFormat("mov", "706E6F74", 4), // pnot 
                new DetectedFormat("mov", "736B6970", 4), // skip
                new DetectedFormat("mov", "6674797071742020", 4), // ftypqt
                new DetectedFormat("mov", "6D6F6F76", 4), // moov
                new DetectedFormat("mp4", "000000146674797069736F6D", 0), // MP4 
                new DetectedFormat("mp4", "0000001866747970", 0), // MP41 
                new DetectedFormat("mp4", "33677035", 0), // 3gp mp4 
                new DetectedFormat("mp4", "0000001C667479704D534E56012900464D534E566D703432", 0), // 3gpm4 3gpmp42 
                new DetectedFormat("mp4", "6674797033677035", 4), // 3gp mp4 
                new DetectedFormat("mp4", "667479704D534E56", 4), // 3gp mp4 
                new DetectedFormat("mp4", "6674797069736F6D", 4), // isom 
                new DetectedFormat("m4a", "667479704D344120", 4), // m4a 
                new DetectedFormat("m4a", "667479706D703432", 4), // m4a 
                new DetectedFormat("flv", "464C5601", 0), // FLV 
                new DetectedFormat("mkv", "1A45DFA393428288", 0), // MKV Start 
                new DetectedFormat("mkv", "1A45DFA3A3428681", 0), // MKV Start 
                new DetectedFormat("mp3", "FFFB", 0), // MP3
                new DetectedFormat("mp3", "494433", 0), // ID3 
                new DetectedFormat("asf", "3026B2758E66CF11A6D900AA0062CE6C", 0), // WMV 
                new DetectedFormat("asf", "3026B275", 0), // WMV 
                new DetectedFormat("ogg", "4F676753", 0), // OGG 
                new DetectedFormat("flac", "664C6143", 0), // FLAC 
                new DetectedFormat("3gp", "667479703367", 4), // 3gp 
                new DetectedFormat("psd", "4F676753", 0),
                new DetectedFormat("psd", "38425053", 0), // photoshop 

                new DetectedFormat("docx", "504B030414000600", 0), // DOCX 
                new DetectedFormat("doc", "D0CF11E0A1B11AE1", 0), // DOC MS
                new DetectedFormat("doc", "7FFE340A", 0), // DOC SunWord 
                new DetectedFormat("doc", "1234567890FF", 0), // DOC Powerpoint 
                new DetectedFormat("doc", "31BE000000AB0000", 0), // DOC Works for Windows 
                new DetectedFormat("hwp", "D0CF11E0A1B11AE1", 0), // HWP

                new DetectedFormat("jar", "4A4152435300", 0), // JAR 
                new DetectedFormat("jar", "504B030414000800", 0), // JAR New Type 
                new DetectedFormat("zip", "504B0304", 0), // zip 
                new DetectedFormat("zip", "504B0506", 0), // zip 
                new DetectedFormat("zip", "504B0708", 0), // zip 
                new DetectedFormat("zip", "504B4C495445", 30), // zip ZipX archive file 
                new DetectedFormat("zip", "504B537058", 526), // zip .SPFX archive file 
                new DetectedFormat("zip", "57696E5A6970", 29), // zip WinZip compressed archive 
                new DetectedFormat("zip", "57696E5A6970", 152), // zip WinZip compressed archive
                new DetectedFormat("zip", "1F8B08", 0), // zip (Gzip)
                new DetectedFormat("rar", "526172211A0700", 0), // rar (Rar v1.5 or greater)
                new DetectedFormat("rar", "526172211A070100", 0), // rar (Rar v5.0 or greater)

                new DetectedFormat("7z", "377ABCAF271C", 0), // 7z

                new DetectedFormat("tar.gz", "1F8B", 0), // tar.gz

                new DetectedFormat("alz", "414C5A01", 0), // alz

                new DetectedFormat("iso", "4344303031", 0), // CD001

                new DetectedFormat("exe", "4D5A", 0) //EXE

        };

        /**
         * Reads one block of up to 1024 bytes with a single read, so an entry is tested only if
         * its offset plus its byte length fits in what was read: an 8-byte signature at offset 4
         * needs at least 12 bytes. An empty stream reads -1 and matches nothing. Returns null on
         * no match, cancellation or error, and the finally block always closes the stream.
         */
        public DetectedFormat detect(InputStream is) {
            DetectedFormat result = null;

            try {
                byte[] buffer = new byte[1024];
                int bufferRead = is.read(buffer);
                bytesToHex(buffer);

                for (int i = 0; i < signatures.length; i++) {
                    if (cancelled.get()) {
                        return null;
                    }
                    byte[] candidate = hexToBytes(signatures[i].signature);
                    // Both sides are compared as signed byte values, so bytes above 0x7F still
                    // compare equal.
                    if (candidate != null && bufferRead >= candidate.length + signatures[i].offset) {
                        for (int j = 0; j < candidate.length; j++) {
                            if (candidate[j] != buffer[signatures[i].offset + j]) {
                                break;
                            } else if (j == candidate.length - 1) {
                                result = signatures[i];
                                break;
                            }
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
            return result;
        }

        // convert a hex string to a byte array
        public byte[] hexToBytes(String hexString) {
            // Each pair of hex digits becomes one byte, with the first digit shifted left four
            // bits: "A5" gives 10*16+5 = 165, which is stored as the signed byte -91. The string
            // must have an even length, or charAt(i + 1) runs past its end; upper and lower case
            // digits both work.
            int len = hexString.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                        .digit(hexString.charAt(i + 1), 16));
            }
            return data;
        }

        public String bytesToHex(byte[] b) {
            StringBuilder buf = new StringBuilder();
            for (int j = 0; j < b.length; j++) {
                // Masking with 0xff and adding 256 always gives three hex digits, and dropping the
                // leading 1 leaves a zero-padded pair: byte 0x0A gives 266, then "10a", then "0a".
                buf.append(Integer.toHexString((b[j] & 0xff) + 256).substring(1));
            }
            return buf.toString();
        }

    }

}
