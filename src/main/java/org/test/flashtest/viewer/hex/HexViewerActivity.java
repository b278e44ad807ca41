/*
 * Shows a file read-only as a scrolling hex dump with an address column, hex bytes and
 * printable-ASCII text, and lets the user search it for a text or hex byte sequence. onCreate
 * opens the file named by the "filepath" extra as a RandomAccessFile; after the list's first
 * layout the activity builds HexAdapter and fits the bytes per line to the screen width. getView
 * then seeks to and reads one row of bytes per list position. A SearchTask maps the file, collects
 * match ranges and drives highlighting through highlightMatch and HexAdapter.setSelection, and the
 * navigation buttons step through those matches. The file and any search are closed when the
 * activity finishes or is destroyed.
 */
package org.test.flashtest.viewer.hex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.KeyListenerFactory;

/**
 * Acts as the click listener for the search bar controls and as the list's scroll callback, which
 * hides or shows the action bar.
 */
public class HexViewerActivity extends AppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks {
    private static final String TAG = HexViewerActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ObservableListView listView;
    private RelativeLayout searchArea;
    private EditText searchInput;
    private TextView searchResult;
    private TextView searchFound;
    private ImageView navPrevButton, navNextButton, searchButton;
    private CheckBox hexSearchCheck;

    /**
     * Path from the "filepath" extra; the activity finishes in onCreate if it is empty, and the
     * path is reused for searching and for opening the editor.
     */
    private String filePath;
    /**
     * Opened read-only in onCreate and read by every HexAdapter.getView; closeFile closes it and
     * sets it to null, so a second close does nothing.
     */
    private RandomAccessFile file;
    /**
     * Null until the list's first global layout, so methods that use it check for null first.
     */
    private HexAdapter adapter;
    private LayoutInflater inflater;

    private Typeface typeface;
    private ProgressBar progressBar;

    /**
     * Installed on the search input only while the hex checkbox is checked.
     */
    private HexInputFilter hexFilter;
    /**
     * The current or last search; null when none has started or after closeSearch.
     */
    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hexviewer);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);

        setSupportActionBar(toolbar);

        listView = (ObservableListView) findViewById(R.id.hexList);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        searchArea = (RelativeLayout) findViewById(R.id.searchKeyArea);
        searchInput = (EditText) findViewById(R.id.inputEdit);
        searchResult = (TextView) findViewById(R.id.searchResult);
        searchFound = (TextView) findViewById(R.id.searchFound);
        navPrevButton = (ImageView) findViewById(R.id.navPrvBtn);
        navNextButton = (ImageView) findViewById(R.id.navNextBtn);
        searchButton = (ImageView) findViewById(R.id.searchBtn);
        hexSearchCheck = (CheckBox) findViewById(R.id.hexSearchChk);

        searchArea.setVisibility(View.GONE);

        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Pressing the keyboard's search action runs the same path as tapping the search button,
        // and returning true marks the action as consumed.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean processed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    processed = true;
                }
                return processed;
            }
        });


        navPrevButton.setOnClickListener(this);
        navNextButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        hexSearchCheck.setOnClickListener(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("filepath")) {
                filePath = intent.getStringExtra("filepath");
            }
        }

        // Without a non-empty path there is nothing to show, so the activity closes at once.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        try {
            File f = new File(filePath);
            setTitle(f.getName());
            // Mode "r" opens the file read-only; a failure to open is logged and the activity
            // finishes rather than show an empty list.
            file = new RandomAccessFile(f, "r");
        } catch (Exception e) {
            ErrorLogger.log(e);
            finish();
            return;
        }

        hexFilter = new HexInputFilter();

        try {
            // If the font asset cannot be loaded the error is only logged and typeface stays null
            // for the setTypeface calls that follow.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // The listener removes itself on its first call, so it runs once, after the list has been
        // laid out. initAdapter must come before updateBytesPerLine, because setBytesPerLine is
        // skipped while adapter is null.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only
                    // have removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    initAdapter();
                    updateBytesPerLine();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

            }
        });
    }

    /**
     * Works out how many bytes, at most 16, one row can show at the current screen width by
     * measuring sample text in a freshly inflated row with the hex font, then pushes the result to
     * the adapter. The cap of 16 matches the adapter's 16-byte read buffer.
     */
    private void updateBytesPerLine() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        LinearLayout line = (LinearLayout) inflater.inflate(R.layout.hexviewer_item_line, null, false);
        TextView addrTv = (TextView) line.findViewById(R.id.addrTv);
        TextView hexTv = (TextView) line.findViewById(R.id.hexTv);
        TextView ascTv = (TextView) line.findViewById(R.id.asciiTv);

        try {
            addrTv.setTypeface(typeface);
            hexTv.setTypeface(typeface);
            ascTv.setTypeface(typeface);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Eight sample characters stand for the eight-digit address that getView prints; that
        // width and 14 dp of padding are taken off before bytes are fitted.
        int addrWidth = (int) addrTv.getPaint().measureText("BBBBBBBB");
        float lsidePadding = DisplayUtil.dpToPx(this, 14.0F);
        float availWidth = screenWidth - addrWidth - lsidePadding;

        // count how many bytes (up to 16) fit in the remaining width
        StringBuilder sbHex = new StringBuilder();
        StringBuilder sbAsc = new StringBuilder();
        int bytesPerLine = 0;
        // Each pass adds one byte as three hex columns plus one ASCII column and keeps it only
        // while the combined width stays under availWidth; the first byte that does not fit ends
        // the loop, so the result counts the leading bytes that fit.
        for (int n = 0; n < 16; n++) {
            sbHex.append("BB ");
            sbAsc.append("B");
            int currentLineWidth = (int) hexTv.getPaint().measureText(sbHex.toString());
            currentLineWidth += (int) ascTv.getPaint().measureText(sbAsc.toString());

            if (currentLineWidth < availWidth) {
                bytesPerLine++;
            } else
                break;
        }

        // Before the first layout there is no adapter yet; onGlobalLayout calls this again right
        // after creating it.
        if (adapter != null)
            adapter.setBytesPerLine(bytesPerLine);
    }

    /**
     * Besides setting the adapter, registers this activity for the list's scroll callbacks that
     * drive the action bar.
     */
    private void initAdapter() {
        adapter = new HexAdapter();
        listView.setAdapter(adapter);
        listView.setScrollViewCallbacks(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the keyboard is hidden and the search and file are released here, before
        // onDestroy; both close methods null their fields, so the repeat calls in onDestroy do
        // nothing more.
        if (isFinishing()) {
            setSoftInputVisible(false);
            closeSearch();
            closeFile();
        }
    }

    @Override
    protected void onDestroy() {
        closeSearch();
        closeFile();
        super.onDestroy();
    }

    private void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
            file = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes bytes per line for the new screen width so rows fit again.
        updateBytesPerLine();
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public void onBackPressed() {
        // With the search bar shown, back never leaves the activity: a running search is stopped
        // first, and a later press hides the bar, drops the search and clears the highlight.
        // cancelSearch(false) only sets the flag that ends the scan loop, leaving the task itself
        // uncancelled, so its onPostExecute still updates the count.
        if (searchArea.isShown()) {
            if (searchTask != null && searchTask.isRunning()) {
                searchTask.cancelSearch(false);
            } else {
                searchArea.setVisibility(View.GONE);
                closeSearch();
                if (adapter != null) {
                    adapter.setSelection(-1, -1);
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        super.onBackPressed();
    }

    /**
     * View holder stored as each row's tag, so recycled rows skip the findViewById lookups.
     */
    class LineHolder {
        TextView addrView, hexView, asciiView;

        LineHolder(View v) {
            addrView = (TextView) v.findViewById(R.id.addrTv);
            hexView = (TextView) v.findViewById(R.id.hexTv);
            asciiView = (TextView) v.findViewById(R.id.asciiTv);
        }
    }

    /**
     * Serves one row per bytesPerLine bytes of the file, reading them on demand in getView instead
     * of loading the whole file. The selection is kept as absolute byte offsets and turned into
     * start and end line and column, which getView uses to color the selected hex pairs and ASCII
     * characters.
     */
    class HexAdapter extends BaseAdapter {
        private final int highlightColor = 0xFF0000FF;    //blue
        private final int textColor = 0xFFFFFFFF;            //white
        private final int matchColor = 0xFFFFFF00;        //yellow
        private final int matchTextColor = 0xFF000000;    //black

        /**
         * Starts at 16 and is replaced by updateBytesPerLine; it must not exceed buffer's length
         * of 16.
         */
        private int bytesPerLine;
        private int bytesRead;
        private long offset;
        /**
         * selStart and selEnd are inclusive byte offsets, or -1 for no selection.
         */
        private long selStart;
        private long selEnd;
        private boolean hasSelectionOnLine;
        /**
         * Reused for every row, so it holds only the bytes of the row being built.
         */
        private byte[] buffer;
        private int selStartLine;
        private int selEndLine;
        private int selStartCol;
        private int selEndCol;
        private Spannable hexSpannable;
        private Spannable asciiSpannable;

        public HexAdapter() {
            bytesPerLine = 16;
            bytesRead = 0;
            selStart = -1;
            selEnd = -1;
            hasSelectionOnLine = false;
            buffer = new byte[16];
            selStartLine = -1;
            selEndLine = -1;
            selStartCol = -1;
            selEndCol = -1;
        }

        public void setBytesPerLine(int bytesPerLine) {
            this.bytesPerLine = bytesPerLine;
            notifyDataSetChanged();
        }

        public void setSelection(long selStart, long selEnd) {
            this.selStart = selStart;
            this.selEnd = selEnd;

            if (this.selStart >= 0 && this.selEnd >= 0) {
                selStartLine = (int) (this.selStart / bytesPerLine);
                selStartCol = (int) (this.selStart % bytesPerLine);
                selEndLine = (int) (this.selEnd / bytesPerLine);
                selEndCol = (int) (this.selEnd % bytesPerLine);
                if (selStartLine > (listView).getLastVisiblePosition()
                        || selStartLine < (listView).getFirstVisiblePosition()) {

                    (listView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            (listView).setSelectionFromTop(selStartLine, 20 * 2);
                        }
                    }, 100);
                }
            } else {
                selStartLine = -1;
                selEndLine = -1;
                selStartCol = -1;
                selEndCol = -1;
            }
        }

        /**
         * Row count is the file length divided by bytesPerLine, rounded up: 100 bytes at 16 per
         * line gives 6 full rows plus 1 partial, 7. Selection lines and columns are recomputed
         * here so they follow a bytesPerLine change made after setSelection. Any exception,
         * including an arithmetic one from a zero bytesPerLine, is logged and leaves 0 rows.
         */
        @Override
        public int getCount() {
            int count = 0;
            try {
                count = (int) ((file.length() / bytesPerLine) + (file.length() % bytesPerLine > 0 ? 1 : 0));
                if (selStart >= 0 && selEnd >= 0) {
                    selStartLine = (int) (selStart / bytesPerLine);
                    selStartCol = (int) (selStart % bytesPerLine);
                    selEndLine = (int) (selEnd / bytesPerLine);
                    selEndCol = (int) (selEnd % bytesPerLine);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from the file in getView, so no item object is kept.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a row by seeking to position times bytesPerLine and reading up to bytesPerLine
         * bytes into the shared buffer; the last row of a file may read fewer.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout line;
            LineHolder holder;
            if (convertView == null) {
                line = (LinearLayout) inflater.inflate(R.layout.hexviewer_item_line, parent, false);
                holder = new LineHolder(line);
                try {
                    holder.addrView.setTypeface(typeface);
                    holder.hexView.setTypeface(typeface);
                    holder.asciiView.setTypeface(typeface);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                line.setTag(holder);
            } else {
                line = (LinearLayout) convertView;
                holder = (LineHolder) line.getTag();
            }

            ErrorLogger.debug(TAG, "" + holder.hexView.getWidth());

            offset = bytesPerLine * position;
            try {
                file.seek(offset);
                bytesRead = file.read(buffer, 0, bytesPerLine);
                // Nothing was read, as past end of file, so the row is returned without new text.
                if (bytesRead <= 0) return line;

                // Eight uppercase hex digits; for example offset 4096 prints 00001000.
                String addr = String.format("%08X", offset);
                holder.addrView.setText(addr);

                StringBuilder sb = new StringBuilder();
                // Each byte becomes two uppercase hex digits with one space between bytes, so byte
                // n occupies columns 3n and 3n+1 and a full row of 16 is 47 characters. A negative
                // byte such as -1 prints FF, since Formatter treats a Byte as unsigned for %X.
                for (int n = 0; n < bytesRead; n++) {
                    sb.append(String.format("%02X", buffer[n]));
                    if (n < bytesRead - 1) sb.append(" ");
                }
                // Pads a short last row to full width; the leading space stands in for the
                // separator the last real byte lacks. Example at 16 per line with 10 read: 29
                // characters of bytes plus 1 + 6×2 + 5 = 18 of padding gives 47, the same as a
                // full row.
                for (int n = 0; n < bytesPerLine - bytesRead; n++) {
                    if (n == 0) sb.append(" ");
                    sb.append("  ");
                    if (n < bytesPerLine - bytesRead - 1) sb.append(" ");
                }

                hasSelectionOnLine = false;
                // Only the start and end lines of the selection are colored; a line strictly
                // between them keeps plain text.
                if (selStartLine == position || selEndLine == position) {
                    hexSpannable = new SpannableString(sb.toString());
                    // 範囲選択（一行内）
                    if (selStartLine == selEndLine) {
                        // Columns 3×start to 3×end+1 cover the selected hex pairs, and the setSpan
                        // end is exclusive, hence e + 1. Example: columns 2 to 4 give a span from
                        // 6 up to 14.
                        int s = selStartCol * 3;
                        int e = selEndCol * 3 + 1;
                        hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hexSpannable.setSpan(new ForegroundColorSpan(textColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // 範囲選択（一行内でない場合）
                    else if (selStartLine == position) { // 開始行
                        int s = selStartCol * 3;
                        // Runs to the last byte of a full line, whatever bytesPerLine is.
                        int e = (bytesPerLine - 1) * 3 + 1;
                        hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hexSpannable.setSpan(new ForegroundColorSpan(textColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (selEndLine == position) { // 終了行
                        // The end line is colored from its first byte.
                        int s = 0;
                        int e = selEndCol * 3 + 1;
                        hexSpannable.setSpan(new BackgroundColorSpan(highlightColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hexSpannable.setSpan(new ForegroundColorSpan(textColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    hasSelectionOnLine = true;
                }

                // hexSpannable is an adapter field shared across rows, so it is only set on the
                // view when it was just built for this row.
                if (hasSelectionOnLine) {
                    holder.hexView.setText(hexSpannable);
                } else {
                    holder.hexView.setText(sb.toString());
                }

                // sb is cleared and reused for the ASCII column.
                sb.delete(0, sb.length());

                for (int n = 0; n < bytesRead; n++) {
                    // Only printable ASCII 0x20 to 0x7E is shown as itself; bytes are signed, so
                    // values 0x80 and up are negative and print as a dot like control bytes.
                    if (buffer[n] >= 0x20 && buffer[n] <= 0x7E)
                        sb.append((char) buffer[n]);
                    else
                        sb.append(".");
                }
                // One space per missing byte keeps short rows as wide as full ones.
                for (int n = 0; n < bytesPerLine - bytesRead; n++) {
                    sb.append(" ");
                }

                if (hasSelectionOnLine) {
                    asciiSpannable = new SpannableString(sb.toString());
                    // 範囲選択（一行内）
                    if (selStartLine == selEndLine) {
                        // In the ASCII column each byte is one character, so columns map straight
                        // to span offsets; these spans use the yellow and black pair instead of
                        // the hex column's blue and white.
                        int s = selStartCol;
                        int e = selEndCol;
                        asciiSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        asciiSpannable.setSpan(new ForegroundColorSpan(matchTextColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // 範囲選択（一行内でない場合）
                    else if (selStartLine == position) { // 開始行
                        int s = selStartCol;
                        int e = bytesPerLine - 1;
                        asciiSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        asciiSpannable.setSpan(new ForegroundColorSpan(matchTextColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (selEndLine == position) { // 終了行
                        int s = 0;
                        int e = selEndCol;
                        asciiSpannable.setSpan(new BackgroundColorSpan(matchColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        asciiSpannable.setSpan(new ForegroundColorSpan(matchTextColor), s, e + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.asciiView.setText(asciiSpannable);
                } else {
                    holder.asciiView.setText(sb.toString());
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return line;
        }
    }

    /**
     * Shows or hides the keyboard for searchInput; hiding uses the input's window token.
     */
    private void setSoftInputVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Offered only when there are at least two rows. Line numbers are rows of the dump, 1-based
     * for the user: entering 1 scrolls to row 0, and values outside 1 to getCount are ignored.
     */
    private void showGotoLineDialog() {
        if (adapter != null && adapter.getCount() > 1) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.text_gotoline_dialog, (ViewGroup) findViewById(R.id.layout_root));

            final EditText lineEdit = (EditText) view.findViewById(R.id.gotoLine_edit);
            lineEdit.setKeyListener(KeyListenerFactory.getNumberKeyListener());

            String lineMsg = String.format(getString(R.string.gotoLine_msg), 1, adapter.getCount());
            TextView textMsg = (TextView) view.findViewById(R.id.gotoLine_text);
            textMsg.setText(lineMsg);

            RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexViewerActivity.this);
            builder.setTitle(getString(R.string.gotoLine_title))
                    .setView(view)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String s = lineEdit.getText().toString().trim();
                            if (s.length() != 0) {
                                try {
                                    // Input too large for an int throws NumberFormatException,
                                    // which is logged and does nothing else.
                                    int gotoLine = Integer.parseInt(s) - 1;
                                    if (gotoLine >= 0 && adapter != null && gotoLine < adapter.getCount()) {
                                        // 40 pixels puts the target row slightly below the top,
                                        // the same offset setSelection scrolls to.
                                        listView.setSelectionFromTop(gotoLine, 20 * 2);
                                    }
                                } catch (NumberFormatException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hexviewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_edit: {
                // With the debug setting already on, the editor opens straight away and this
                // viewer finishes; otherwise a beta notice asks first.
                if (AppSettings.getInstance().enableDebug) {
                    Intent intent = new Intent(HexViewerActivity.this, HexEditorActivity.class);
                    intent.putExtra("filepath", filePath);
                    startActivity(intent);
                    finish();
                } else {
                    final boolean[] check = new boolean[1];
                    DialogHelper.showCheckBoxDialog(this, getString(R.string.notice_caption), getString(R.string.msg_it_is_beta_function), getString(R.string.noMoreSee_cb), check, true, new TaskWithExtras() {
                        @Override
                        public void run(Object extras) {
                            handleResult((Boolean) extras);
                        }

                        public void handleResult(Boolean extras) {
                            // Only a positive answer opens the editor; ticking the checkbox also
                            // sets enableDebug, so the check at the top of this case passes on
                            // later taps, and stores a preference flag.
                            if (extras != null && extras.booleanValue() == true) {
                                if (check[0]) {
                                    AppSettings.getInstance().enableDebug = true;
                                    PreferenceStore.setBoolean(HexViewerActivity.this, "pref_checked_msg_hex_editor", true);
                                }

                                Intent intent = new Intent(HexViewerActivity.this, HexEditorActivity.class);
                                intent.putExtra("filepath", filePath);
                                HexViewerActivity.this.startActivity(intent);
                                HexViewerActivity.this.finish();
                            }
                        }
                    });
                }
            }
            break;
            case R.id.menu_gotoline: {
                showGotoLineDialog();
            }
            break;
            case R.id.menu_search: {
                // The keyboard is shown 200 ms after the focus request, and not at all if the
                // activity is finishing by then.
                searchArea.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                searchInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            setSoftInputVisible(true);
                        }
                    }
                }, 200);

            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Inclusive start and end byte offsets of one search hit.
     */
    class MatchRange {
        public long start;
        public long end;

        public MatchRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Runs one search for a key over the whole file and keeps every hit in matches, with a current
     * index for navigation. cancelled is both the stop flag for the scan and the finished flag:
     * onPostExecute sets it too, so isRunning turns false once the search ends either way.
     */
    private class SearchTask extends CommonTask<String, Void, Void> {
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Synchronized list; hits are added during the scan and read by getMatchCount and
         * getMatch.
         */
        private Vector<MatchRange> matches = new Vector<>();
        /**
         * -1 until a first match is selected; updateFoundText then prints 0 as the current number.
         */
        private int currentIndex = -1;
        private boolean hexMode = false;

        public SearchTask(boolean hexMode) {
            this.hexMode = hexMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            currentIndex = -1;
            progressBar.setVisibility(View.VISIBLE);
            highlightMatch(null);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (!cancelled.get()) {
                String path = params[0];
                String what = params[1];
                File f = new File(path);
                if (f.exists() == false) return null;
                try {
                    searchFile(f, what);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError oome) {
                    ErrorLogger.log(oome);
                }
                if (cancelled.get()) return null;
            }
            return null;
        }

        /**
         * Turns the key into bytes, maps the whole file read-only and scans it with a simple
         * matcher that backs up after a partial match, adding non-overlapping hits in file order.
         */
        private void searchFile(File file, String key) {
            byte[] keyBytes;
            // Hex mode drops spaces and parses each pair of digits, so "4A 6F" becomes the bytes
            // 0x4A and 0x6F; onClick has already made the length even. Text mode uses the platform
            // default charset.
            if (hexMode) {
                String str = StringUtils.replaceAll(key, " ", "");
                keyBytes = new byte[str.length() / 2];
                for (int i = 0, idx = 0; i < str.length(); i += 2, idx++) {
                    String digit = str.substring(i, i + 2);
                    int hex = Integer.valueOf(digit, 16);
                    keyBytes[idx] = (byte) hex;
                }
            } else {
                keyBytes = key.getBytes();
            }

            FileInputStream fis = null;
            FileChannel fc = null;
            try {
                fis = new FileInputStream(file);
                fc = fis.getChannel();
                MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                // scan the mapped file byte by byte for the key sequence
                long position = 0, offset = 0;
                // position counts bytes consumed, offset is where the current partial match began
                // and seq is the index of the next key byte to compare.
                int seq = 0;
                while (mbb.hasRemaining()) {
                    // Checked on every byte, so cancelSearch stops the scan before the next byte
                    // is read.
                    if (cancelled.get()) {
                        break;
                    }

                    byte c = mbb.get();
                    // Example with key A A B over A A A B: bytes 0 and 1 match, byte 2 fails
                    // against B, so the buffer goes back to byte 1 and the match is then found at
                    // offsets 1 to 3.
                    if (keyBytes[seq] != c) {
                        if (seq > 0) {
                            // Rescan from the byte after where the partial match began.
                            mbb.position((int) (offset + 1));
                            position = offset;
                        }
                        seq = 0;
                        c = keyBytes[seq];
                    } else {
                        if (seq == 0) offset = position;
                        // On a full match seq is set to -1 so the ++seq below restarts at the
                        // first key byte with the following byte, which means a hit never overlaps
                        // an earlier one. publishProgress lets onProgressUpdate show the count as
                        // hits arrive.
                        if (seq == keyBytes.length - 1) {
                            matches.add(new MatchRange(offset, offset + keyBytes.length - 1));
                            seq = -1;
                            this.publishProgress();
                        }

                        c = keyBytes[++seq];
                    }

                    position++;
                }
                fc.close();
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!cancelled.get()) {
                if (currentIndex == -1 && getMatchCount() > 0) {
                    currentIndex = 0;
                    MatchRange mr = getMatch(currentIndex);
                    if (mr != null) highlightMatch(mr);
                }
                updateFoundText();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (currentIndex == -1 && getMatchCount() > 0) {
                    currentIndex = 0;
                }
                updateFoundText();
            }
            progressBar.setVisibility(View.GONE);
            cancelled.set(true);
        }

        /**
         * Repeat calls return early: the first call sets the flag that stops the scan loop, and
         * only with interrupt true is the task itself cancelled too. The progress bar is hidden
         * through runOnUiThread.
         */
        public void cancelSearch(boolean interrupt) {
            if (cancelled.get()) return;

            cancelled.set(true);
            if (interrupt) {
                this.cancel(false);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        public int getMatchCount() {
            return matches.size();
        }

        private void updateFoundText() {
            int matchCount = matches.size();
            // Fills the searchFound string with the count, the 1-based current index and the count
            // again; before any match is selected the index shows as 0.
            String foundText = String.format(getString(R.string.searchFound), matchCount, currentIndex + 1, matchCount);
            searchFound.setText(foundText);
        }

        public MatchRange getMatch(int index) {
            if (index >= 0 && index < matches.size()) {
                return matches.get(index);
            }

            return null;
        }

        /**
         * Wraps around: with 3 matches, next from index 2 goes to 0 and previous from 0 goes to 2.
         * Fewer than two matches leaves the selection unchanged.
         */
        public void nextMatch() {
            if (getMatchCount() < 2) return;

            if (currentIndex + 1 >= getMatchCount()) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
            MatchRange mr = getMatch(currentIndex);
            if (mr != null) highlightMatch(mr);
            updateFoundText();
        }

        public void previousMatch() {
            if (getMatchCount() < 2) return;

            if (currentIndex - 1 < 0) {
                currentIndex = getMatchCount() - 1;
            } else {
                currentIndex--;
            }
            MatchRange mr = getMatch(currentIndex);
            if (mr != null) highlightMatch(mr);
            updateFoundText();
        }

        /**
         * True only while the cancelled flag is still clear.
         */
        public boolean isRunning() {
            return !cancelled.get();
        }
    }

    /**
     * Stops any search, cancelling the task itself, and forgets it, so the navigation buttons do
     * nothing until a new search.
     */
    private void closeSearch() {
        if (searchTask != null) {
            searchTask.cancelSearch(true);
            searchTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        boolean error = false;
        String message = null;
        if (hexSearchCheck == v) {
            if (hexSearchCheck.isChecked()) {
                searchInput.setText("");
                searchInput.setFilters(new InputFilter[]{hexFilter});
            } else {
                searchInput.setText("");
                searchInput.setFilters(new InputFilter[]{});
            }
        } else if (navPrevButton == v) {
            if (searchTask != null) searchTask.previousMatch();
        } else if (navNextButton == v) {
            if (searchTask != null) searchTask.nextMatch();
        } else if (searchButton == v) {
            setSoftInputVisible(false);
            closeSearch();

            String key = searchInput.getText().toString();
            // Keys under two characters are rejected; in hex mode the trimmed key needs at least
            // four characters, then spaces are dropped and an odd trailing digit is cut, so "4A 6F
            // 7" becomes "4A6F".
            if (key.length() < 2) {
                error = true;
            } else {
                if (hexSearchCheck.isChecked()) {
                    key = key.trim();
                    if (key.length() < 4) {
                        error = true;
                    } else {
                        key = StringUtils.replaceAll(key, " ", "");
                        if (key.length() % 2 != 0) {
                            key = key.substring(0, key.length() - 1);
                        }
                    }
                }
            }

            if (error) {
                message = getString(R.string.search_msg_enter_over_twochar);
            }

            // A file that no longer exists starts no search and shows no message.
            if (!error) {
                try {
                    File f = new File(filePath);
                    if (f.exists()) {
                        searchTask = new SearchTask(hexSearchCheck.isChecked());
                        searchTask.startTask(new String[]{f.getAbsolutePath(), key});
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            if (message != null) {
                ToastUtil.showToastWithDuration(HexViewerActivity.this, message, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Passing null clears the selection; either way the list is redrawn.
     */
    public void highlightMatch(MatchRange mr) {
        if (adapter != null) {
            if (mr != null) {
                adapter.setSelection(mr.start, mr.end);
            } else {
                adapter.setSelection(-1, -1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) return;

        if (scrollState == ScrollState.UP) {
            if (ab.isShowing()) {
                ab.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!ab.isShowing()) {
                ab.show();
            }
        }
    }
}
