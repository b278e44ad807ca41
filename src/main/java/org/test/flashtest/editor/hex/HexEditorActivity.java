/*
 * Shows a file as rows of hex digits and printable characters in a list, and lets the user edit
 * single bytes, search, jump to an address, undo, and save. Edits are held in modifiedBytes, keyed
 * by absolute offset. Both readBytes and HexAdapter.getView read the bytes through hexFile and lay
 * those edits over them. SaveFileTask later copies or backs up the file and writes the edits into
 * it. The adapter, the undo stack and the scale detector are created in the first global-layout
 * callback, after which the row width is fitted to the screen and refitted on pinch zoom or
 * rotation. Searching, history loading, batch apply, batch save and saving each run as a
 * CommonTask with its own cancelled flag, and onDestroy cancels whichever of them exist.
 */
package org.test.flashtest.editor.hex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.editor.hex.control.HeaderListView;
import org.test.flashtest.editor.hex.ui.HexFileOpenDialog;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.editor.hex.ui.HexInputEditDialog;
import org.test.flashtest.editor.hex.a.HexWriteOperation;
import org.test.flashtest.editor.hex.a.UndoStack;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.KeyListenerFactory;
import org.test.flashtest.util.PreferenceUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastPopup;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * Serves as the click listener for every toolbar and search-bar button, dispatching on which view
 * was clicked. It also receives the list's scroll callbacks, which hide or show the action bar.
 */
public class HexEditorActivity extends AppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks {

	private final String tag = "HexViewerActivity";

	private Toolbar toolbar;
	private HeaderListView listView;
	private ProgressBar progressBar;
	private RelativeLayout searchArea;
	private EditText searchInput;
	private TextView searchFoundText;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView searchButton;
	private CheckBox hexSearchCheck;

	private ImageView closeButton;
	private ImageView undoButton;
	private ImageView searchIcon;
	private ImageView goButton;
	private ImageView saveButton;
	private ImageView saveAsButton;

	/**
	 * Path of the file on screen. reopenFile replaces it, and it is the key of this file's entry
	 * in the "hex_edit_history" preferences.
	 */
	private String filePath;
	/**
	 * Opened in onCreate, reopenFile and SaveFileTask, and closed before every reopen. HexAdapter
	 * reads rows from it directly and takes its row count from its current length.
	 */
	private net.a.a.d.a.SeekableFile hexFile;
	/**
	 * Copied from hexFile.length() when a file is opened. readBytes and getView return zeros at or past
	 * this offset without touching hexFile.
	 */
	private long fileLength = 0;
	/**
	 * The search currently shown in the search bar. A new search replaces it, and cancelSearch
	 * flags the old one and drops the reference.
	 */
	private SearchTask searchTask;
	private HexAdapter hexAdapter;

	private TextView hexTextView;
	private TextView addrTextView;

	/**
	 * Text size seen by the last getView that scheduled the width check. Resetting it to 0 makes
	 * the next row schedule the check again.
	 */
	private float lastTextSize;
	private LayoutInflater inflater;

	private ScaleGestureDetector scaleDetector;
	private SaveBatchTask saveBatchTask;
	private ApplyBatchTask applyTask;
	private SaveFileTask saveTask;
	/**
	 * Created in the first layout callback and cleared whenever a different file is opened.
	 * writeBytes pushes one entry per write, and the undo button pops them.
	 */
	private UndoStack editHistory;
	/**
	 * Restricts input to hex digits. It is shared by the search box in hex mode and by the
	 * move-to-address dialog until its radio selection changes.
	 */
	private HexInputFilter hexInputFilter;
	/**
	 * Holds the single open edit dialog. Both its cancel and dismiss listeners reset it to null,
	 * so the next tap can open a new one.
	 */
	private HexInputEditDialog inputDialog;
	private FileListAdapter fileListAdapter;
	private HistoryTask historyTask;
	private RecentFilesTask recentFilesTask;

	private CharSequence titleText;
	private CharSequence titleSequence;

	/**
	 * Fallback folder used when the current file's folder no longer exists. After a save dialog it
	 * also remembers the folder the user picked.
	 */
	private File defaultDir;
	private Typeface hexTypeface;

	/**
	 * Maps an absolute offset to its edited byte value. A non-empty map means unsaved changes,
	 * which drives the "*" title and the discard prompt. Offsets may lie at or past fileLength;
	 * saving pads the file with zeros up to them.
	 */
	public HashMap<Long, Byte> modifiedBytes = new HashMap<Long, Byte>();


	/**
	 * Reads the "filepath" extra and opens it, finishing at once if the path is missing or cannot
	 * be opened. Everything that needs measured views is deferred to the global-layout callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hexeditor);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolbar);

		listView = (HeaderListView) findViewById(R.id.hexList);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		searchArea = (RelativeLayout) findViewById(R.id.searchKeyArea);
		searchInput = (EditText) findViewById(R.id.inputEdit);
		searchFoundText = (TextView) findViewById(R.id.searchFound);
		prevButton = (ImageView) findViewById(R.id.navPrvBtn);
		nextButton = (ImageView) findViewById(R.id.navNextBtn);
		searchButton = (ImageView) findViewById(R.id.searchBtn);
		hexSearchCheck = (CheckBox) findViewById(R.id.hexSearchChk);

		closeButton = (ImageView) findViewById(R.id.closeIv);
		undoButton = (ImageView) findViewById(R.id.undoIv);
		searchIcon = (ImageView) findViewById(R.id.searchIv);
		goButton = (ImageView) findViewById(R.id.goIv);
		saveButton = (ImageView) findViewById(R.id.saveIv);
		saveAsButton = (ImageView) findViewById(R.id.saveAsIv);

		searchArea.setVisibility(View.GONE);
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action is routed through searchButton, so typing and tapping share
		// one validation path.
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButton.performClick();
					consumed = true;
				}
				return consumed;
			}
		});

		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		hexSearchCheck.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		searchIcon.setOnClickListener(this);
		goButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveAsButton.setOnClickListener(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("filepath")) {
				filePath = intent.getStringExtra("filepath");
			}
		}

		// Without a path there is nothing to show, so the activity closes immediately.
		if (TextUtils.isEmpty(filePath)) {
			finish();
		} else {
			File file = null;
			try {
				file = new File(filePath);
				setTitle(file.getName());
				hexFile = new net.a.a.d.a.SeekableFile(this, file);
				fileLength = hexFile.length();
			} catch (Exception e) {
				ErrorLogger.logError(e);
				if (null != e.getMessage())	ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
				// If the failure may come from missing write access to the folder, a
				// storage-permission request is launched for that file before closing.
				if (!LollipopFileUtils.isDirWritable(this, file.getParentFile())) {
					SdCardPermissionHelper.launchPermissionRequest(this, file);
				}
				finish();
				return;
			}

			hexInputFilter = new HexInputFilter();

			try {
				// If the font asset fails to load, hexTypeface stays null and the rows fall back
				// to the default typeface.
				hexTypeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
			}catch (Exception e){
				ErrorLogger.logError(e);
			}

			// The listener removes itself on its first call, so the adapter, the bytes-per-line
			// fit, the scale detector and the undo stack are each set up exactly once.
			ViewTreeObserver vto = listView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					try{
						// removeOnGlobalLayoutListener exists only from API 16; older systems need
						// the deprecated spelling of the same call.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}else{
							listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						setupAdapter();
						updateBytesPerLine();

						scaleDetector = new ScaleGestureDetector(HexEditorActivity.this, new ScaleListener());

						editHistory = new UndoStack();

						// pinch zoom
						try {
							// The pinch-zoom hint is shown once per installation. The preference
							// flag records that it was shown.
							boolean showed = PreferenceUtil.getPrefBoolean("pinch_pinchzoom_on_hexeditor");
							if (!showed) {
								String msg = getString(R.string.ph_ed_support_pinch_zoom);
								ToastPopup.showPopup(HexEditorActivity.this, msg, R.drawable.ic_pinch_zoom_96, true);
								PreferenceUtil.setPrefBoolean("pinch_pinchzoom_on_hexeditor", true);
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}catch (Exception e){
						ErrorLogger.logError(e);
					}
				}
			});
		}

	}


	/**
	 * Fits as many bytes per row as the screen allows, at most 16. The available width is the
	 * display width minus a measured 8-character address and 14 dp of margin. Each pass adds one
	 * "BB " hex group and one ascii character and measures both; the loop stops at the first count
	 * that no longer fits. Example: if the ninth group (i = 8) overflows, i stays 8 and rows show
	 * 8 bytes; if nothing overflows, i ends at 16.
	 */
	private void updateBytesPerLine() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// An off-screen row is inflated only to measure text. Its text size is the one pinch zoom
		// changes and getView copies into every row, and onConfigurationChanged drops it to force
		// a fresh one.
		if (hexTextView==null){
			LinearLayout viewLayout=(LinearLayout) inflater.inflate(R.layout.hexeditor_item_line, null, false);
			hexTextView=(TextView)viewLayout.findViewById(R.id.hexTv);
			addrTextView=(TextView)viewLayout.findViewById(R.id.addrTv);
			hexTextView.setTypeface(hexTypeface);
			addrTextView.setTypeface(hexTypeface);
		}
		float adjustW = width - (int) addrTextView.getPaint().measureText("BBBBBBBB") - DisplayUtil.convertDpToPixel(this, 14.0F);
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		int i = 0;
		for (i = 0; i < 16; i++) {
			sb.append("BB ");
			sb1.append("B");
			int hexW = (int) hexTextView.getPaint().measureText(sb.toString()) + (int) hexTextView.getPaint().measureText(sb1.toString());
			if (hexW >= adjustW) {
				break;
			}
		}
		// The adapter raises its refresh flag and redraws with the new width.
		if(hexAdapter!=null)hexAdapter.setBytesPerLine(i);
	}


	private void setupAdapter() {
		hexAdapter = new HexAdapter();
		listView.setAdapter(hexAdapter);
		// Scroll callbacks come back to this activity, which hides or shows the action bar.
		listView.setScrollViewCallbacks(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Stamps the current time on this file's history entry, so it sorts to the top of the
		// history list. Start and end are always recorded as 0 here.
		saveReadPosition(filePath, 0, 0);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		toggleSoftInput(false);
		cancelSearch();
		if (hexFile != null) {
			try {
				hexFile.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			hexFile = null;
		}

		if (inputDialog != null) {
			inputDialog.dismiss();
			inputDialog = null;
		}

		// Each pending task is cancelled with hideDialog true, so its progress dialog does not
		// outlive the activity.
		if (saveTask != null) saveTask.cancelSave(true);

		if (historyTask != null) historyTask.cancelHistory();
		if (recentFilesTask != null) recentFilesTask.cancelLoad();

		if (saveBatchTask != null) saveBatchTask.cancelSaveBatch(true);
		if (applyTask != null) applyTask.cancelApply(true);
	}


	@Override
	public void setTitle(CharSequence title) {
		titleText = title;
		titleSequence = title;
		getSupportActionBar().setTitle(titleSequence);
	}


	/**
	 * Stores "start,end,millis" under the file path. One entry per path is kept, since a later
	 * save overwrites it. readHistory sorts entries by the third field. An empty path writes
	 * nothing.
	 */
	private void saveReadPosition(String path, int start, int end) {
		if (!TextUtils.isEmpty(path)) {
			SharedPreferences pref = getSharedPreferences("hex_edit_history", MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			String value = String.format("%d,%d,%d", start, end, System.currentTimeMillis());
			edit.putString(path, value);
			edit.apply();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Dropping the measuring view and zeroing lastTextSize makes updateBytesPerLine and the
		// ellipsis check refit for the new width. The new measuring view starts at the layout's
		// text size, so a pinch-zoomed size does not carry over.
		hexTextView = null;
		lastTextSize = 0;

		updateBytesPerLine();

		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}


	/**
	 * Every touch goes to the scale detector before normal dispatch, so a pinch is seen even over
	 * the list rows. Until the first layout creates the detector, the NullPointerException is
	 * caught and the event is reported as unhandled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			scaleDetector.onTouchEvent(ev);
			result = super.dispatchTouchEvent(ev);
		} catch (NullPointerException e) {
			ErrorLogger.logError(e);
		}

		return result;
	}


	@Override
	public void onBackPressed() {
		// While the search bar is open, back only closes it, stops the search and clears the
		// highlighted match.
		if (searchArea.isShown()) {
			cancelSearch();
			searchArea.setVisibility(View.GONE);
			selectRange(null);
		} else {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					finish();
				}
			};
			// confirmDiscardChanges returns false when there are no edits; only then does back act
			// as usual.
			boolean showed = confirmDiscardChanges(action);
			if (!showed) super.onBackPressed();
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


	/** Toggling the visibility of the virtual keyboard */
	private void toggleSoftInput(boolean show){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show){
			imm.showSoftInput(searchInput,InputMethodManager.SHOW_IMPLICIT);
		}else{
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	}


	/**
	 * Offered only when the list has more than one row; the range shown runs from 1 to getCount(),
	 * blank rows included.
	 */
	private void showGotoLineDialog() {
		if (hexAdapter != null && hexAdapter.getCount() > 1) {
			LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View gotoView = factory.inflate(R.layout.text_gotoline_dialog,(ViewGroup) findViewById(R.id.layout_root));
			final EditText lineEdit = (EditText)gotoView.findViewById(R.id.gotoLine_edit);
			lineEdit.setKeyListener(KeyListenerFactory.create());
			String msg = String.format(getString(R.string.gotoLine_msg), 1, hexAdapter.getCount());
			TextView movetoText = (TextView)gotoView.findViewById(R.id.gotoLine_text);
			movetoText.setText(msg);

			RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);

			builder.setTitle(getString(R.string.gotoLine_title))
			.setView(gotoView)
			.setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String lineStr=lineEdit.getText().toString().trim();
					int lineNum=0;
					if (lineStr.length()==0){
						return;
					}
					try{
						// The entered line is 1-based, while list positions are 0-based: typing 10
						// scrolls to position 9, placed 40 px below the top. Values outside the
						// row count are ignored.
						lineNum=Integer.parseInt(lineStr)-1;
						if (lineNum < 0 || hexAdapter == null || lineNum >= hexAdapter.getCount()) return;

						listView.setSelectionFromTop(lineNum, 40);
					}catch (NumberFormatException e){
						ErrorLogger.logError(e);
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}
	}


	private void showMoveToAddressDialog() {
		if (hexAdapter != null && hexAdapter.getCount() > 1) {
			LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View movetoView = factory.inflate(R.layout.hex_moveto_address_dialog,(ViewGroup) findViewById(R.id.layout_root));

			// The range message starts in hex, from 0 to the last valid offset (fileLength - 1).
			String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(getFileLength()-1));
			final TextView addrText = (TextView)movetoView.findViewById(R.id.movetoAddr_text);
			addrText.setText(msg);

			final EditText addressEdit=(EditText)movetoView.findViewById(R.id.movetoAddr_edit);
			addressEdit.setFilters(new InputFilter[]{hexInputFilter});

			final RadioGroup group=(RadioGroup)movetoView.findViewById(R.id.inputtypeRg);
			group.check(R.id.hexRadio);

			// Switching the radix swaps the input filter for one built from the digit count of the
			// file length, and rewrites the range message. Example: fileLength 4096 is "1000" in
			// hex and "4096" in decimal, so both filters get 4 characters.
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					long fileLen = getFileLength();
					if (checkedId == R.id.hexRadio) {
						int strLength = Long.toHexString(fileLen).length();
						addressEdit.setFilters(new InputFilter[]{new HexLimitInputFilter(strLength)});
						String msg = String.format(getString(R.string.moveto_address_msg), "0", Long.toHexString(fileLen-1));
						addrText.setText(msg);
					} else if (checkedId == R.id.decRadio) {
						int strLength = String.valueOf(fileLen).length();
						addressEdit.setFilters(new InputFilter[]{new DecimalLimitInputFilter(strLength)});
						String msg = String.format(getString(R.string.moveto_address_msg), "0", String.valueOf(fileLen-1));
						addrText.setText(msg);
					}
				}
			});

			RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);

			builder.setTitle(getString(R.string.moveto_address))
			.setView(movetoView)
			.setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String data = addressEdit.getText().toString().trim();
					if (data.length() == 0) return;
					long fileLen = getFileLength();
					long address;

					try {
						if (group.getCheckedRadioButtonId() == R.id.hexRadio) {
							// The text is parsed in the radix of the checked button. An address
							// outside 0 to fileLength - 1 is ignored without a message, while
							// unparsable text is shown as a toast.
							address = Long.parseLong(data, 16);
							if (0 <= address && address < fileLen) {
								// A one-byte range (start equals end) highlights the byte, and
								// setSelection scrolls to it if it is off screen.
								ByteRange foundRange = new ByteRange(address, address);
								selectRange(foundRange);
							}
						} else {
							address = Long.parseLong(data);
							if (0 <= address && address < fileLen) {
								ByteRange foundRange = new ByteRange(address, address);
								selectRange(foundRange);
							}
						}
					}catch (NumberFormatException e){
						ErrorLogger.logError(e);
						if (null != e.getMessage())	ToastUtil.showToastWithDuration(HexEditorActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		}
	}


	/**
	 * Opens at most one edit dialog for the byte at byteOffset. On cancel or dismiss the field is
	 * cleared and the list redrawn, so any new value shows up.
	 */
	private void showEditDialog(int byteOffset) {
		if (inputDialog == null) {
			inputDialog = new HexInputEditDialog(HexEditorActivity.this, byteOffset);
			inputDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					inputDialog = null;
					if (hexAdapter != null) hexAdapter.notifyDataSetChanged();
				}
			});
			inputDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					inputDialog = null;
					if (hexAdapter != null) hexAdapter.notifyDataSetChanged();
				}
			});
			inputDialog.setTitle(R.string.edit);
			inputDialog.show();
		}
	}


	/**
	 * The task is held through a WeakReference, so once it has been collected the Cancel button
	 * does nothing. Cancelling passes hideDialog false because the dialog is already closing.
	 */
	private AlertDialog showSaveProgressDialog(final WeakReference<SaveFileTask> saveTask) {
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View savingDialogView = factory.inflate(R.layout.hexeditor_saving_dlg, null);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);
		AlertDialog findDialog = builder.setTitle(getString(R.string.save))
		.setView(savingDialogView)
		.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (saveTask.get() != null) saveTask.get().cancelSave(false);
			}
		})
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (saveTask.get() != null) saveTask.get().cancelSave(false);
			}
		})
		.show();
		return findDialog;
	}


	/**
	 * Same shape as showSaveProgressDialog, with a message line; it cancels a batch save.
	 */
	private AlertDialog showSavingDialog(final WeakReference<SaveBatchTask> batchTask, String message) {
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View savingDialogView = factory.inflate(R.layout.hexeditor_saving_dlg, null);
		TextView msg = (TextView) savingDialogView.findViewById(R.id.messageTv);
		msg.setText(message);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);
		AlertDialog findDialog = builder.setTitle(getString(R.string.save))
		.setView(savingDialogView)
		.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (batchTask.get() != null) batchTask.get().cancelSaveBatch(false);
			}
		})
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (batchTask.get() != null) batchTask.get().cancelSaveBatch(false);
			}
		})
		.show();
		return findDialog;
	}


	/**
	 * Same shape as showSavingDialog, but it cancels an ApplyBatchTask.
	 */
	private AlertDialog showApplyingDialog(final WeakReference<ApplyBatchTask> batchTask, String message) {
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View savingDialogView = factory.inflate(R.layout.hexeditor_saving_dlg, null);
		TextView msg = (TextView) savingDialogView.findViewById(R.id.messageTv);
		msg.setText(message);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);
		AlertDialog findDialog = builder.setTitle(getString(R.string.save))
		.setView(savingDialogView)
		.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (batchTask.get() != null) batchTask.get().cancelApply(false);
			}
		})
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (batchTask.get() != null) batchTask.get().cancelApply(false);
			}
		})
		.show();
		return findDialog;
	}


	/**
	 * Lists up to the files HistoryTask found. Each item is the name in bold, then a newline and
	 * the full path at 12 dp.
	 */
	private void showOpenFilesDialog(final File[] files) {
		if (files == null || files.length == 0) return;
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(HexEditorActivity.this);
		CharSequence[] charSequences = new CharSequence[files.length];
		for (int i = 0; i < charSequences.length; i++) {
			String text = files[i].getName() + "\n" + files[i].getAbsolutePath();

			int nameLen = files[i].getName().length();
			int allLen = text.length();

			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StyleSpan span = new StyleSpan(Typeface.BOLD);
			sb.setSpan(span, 0, nameLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) DisplayUtil.dpToPixel(12.0F));
			// The size span starts at nameLen, so it covers the newline and the whole path.
			sb.setSpan(sizeSpan, nameLen, allLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			charSequences[i] = sb;
		}
		builder.setTitle(R.string.file_open);
		builder.setItems(charSequences, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which>=0 && which<files.length){
					final String filePathname = files[which].getAbsolutePath();
					Runnable action = new Runnable() {
						@Override
						public void run() {
							reopenFile(filePathname);
						}
					};
					// Switching files goes through the same save, discard or cancel prompt as
					// closing. With no edits the file is reopened directly.
					boolean showed = confirmDiscardChanges(action);
					if (!showed) action.run();
				}
			}
		});
		AlertDialog dialogX = builder.create();
		dialogX.show();
	}


	private void showFileDetails(File selectedFile) {
		if (!selectedFile.exists()) {
			DialogHelper.showMessageDialogSafe(HexEditorActivity.this, getString(R.string.notice_caption), getString(R.string.msg_file_not_exist));
			return;
		}

		Date date = new Date();
		date.setTime(selectedFile.lastModified());
		String timeString = AppSettings.dateFormat.format(date);

		StringBuilder detailInfo = new StringBuilder();
		detailInfo.append(getString(R.string.file_info_path) + ": " + selectedFile.getAbsolutePath() + "\n");
		detailInfo.append(getString(R.string.file_info_name) + ": " + selectedFile.getName() + "\n");
		detailInfo.append(getString(R.string.file_info_date) + ": " + timeString + "\n");
		detailInfo.append(getString(R.string.file_info_size) + ": " + Formatter.formatFileSize(this, selectedFile.length()));

		String caption = getString(R.string.file_details);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);

		// Variant 2 of the info icon is used on light themes, variant 0 otherwise.
		int iconId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(this)) {
			iconId = DialogHelper.getInfoIcon(2);
		}
		Drawable icon = ResourcesCompat.getDrawable(this.getResources(), iconId, null);

		builder.setIcon(icon)
		.setTitle(caption)
		.setMessage(detailInfo.toString())
		.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hexeditor_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Picks a batch file starting in the current file's folder, or in a Temp folder on
		// external storage that is created if missing. The captions and extensions lists are
		// parallel, and "" stands for all files.
		case R.id.menu_apply_batch: // batch apply
		{
			File currentFolder = new File(filePath).getParentFile();
			if (!currentFolder.exists()) {
				currentFolder = new File(Environment.getExternalStorageDirectory() + "/Temp");
				if (!currentFolder.exists()) currentFolder.mkdirs();
			}

			ArrayList<String> captions = new ArrayList<String>();
			ArrayList<String> extensions = new ArrayList<String>();
			captions.add("All Files(*.*)");
			extensions.add("");
			captions.add("Bat (*.bat)");
			extensions.add(".bat");

			HexFileOpenDialog.openDialog(this, getString(R.string.open_batch_file), currentFolder.getAbsolutePath(), 14, captions, extensions, new TaskWithExtras<String[]>() {

					@Override
					public void run(String[] param) {
						onSelected(param);
					}

					public void onSelected(String[] filePaths) {
						// Only a single selected regular file is accepted. Any running apply is
						// cancelled before the new one starts.
						if (filePaths != null && filePaths.length == 1) {
							try {
								File batchFile = new File(filePaths[0]);
								if (batchFile.exists() && batchFile.isFile()) {
									if (applyTask != null) applyTask.cancelApply(true);
									applyTask = new ApplyBatchTask(batchFile.getAbsolutePath());
									applyTask.startTask(new Void[] { null });
								}
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						}
					}

				});

		}
			break;
		// Suggests "<name>.bat" beside the current file, or in defaultDir if that folder no longer
		// exists.
		case R.id.menu_create_batch: // batch save
		{
			File saveFolder;

			File fileFromPathname = new File(filePath);
			String defaultName = fileFromPathname.getName() + ".bat";

			saveFolder = fileFromPathname.getParentFile();
			if (!saveFolder.exists()) {
				if (defaultDir == null || !defaultDir.exists()) {
					defaultDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
					if (!defaultDir.exists()) defaultDir.mkdirs();
				}
				saveFolder = defaultDir;
			}
			File defaultFile = new File(saveFolder, defaultName);

			HexFileSaveDialog.create(this, getString(R.string.save_batch_file), defaultFile.getAbsolutePath(), 14, getString(R.string.save), true, new TaskWithExtras<String[]>() {

					@Override
					public void run(String[] param) {
						onSelected(param);
					}

					public void onSelected(String[] filePaths) {
						if (filePaths != null && filePaths.length == 1) {
							try {

								final File target = new File(filePaths[0]);
								// The chosen folder becomes the default for later save dialogs.
								if (target.getParentFile() != null && target.getParentFile().isDirectory()) {
									defaultDir = target.getParentFile();
								}

								// An existing target needs a yes from the user. If the activity is
								// finishing by the time the answer comes back, nothing is written.
								if (target.exists()) {
									String message = getString(R.string.recyclebin_move_type_when_exist);
									DialogHelper.showYesNoDialogSimple(HexEditorActivity.this, getString(R.string.confirm), message, new TaskWithExtras() {
										@Override
										public void run(Object param) {
											Boolean confirmed = (Boolean) param;
											if (confirmed != null && confirmed) {
												if (isFinishing()) return;
												saveBatchFile(target);
											}
										}

									});
								} else {
									saveBatchFile(target);
								}

							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						}
					}

				});

		}
			break;
		case R.id.menu_file_details:
			showFileDetails(new File(filePath));
			break;
		// The whole pick-and-open flow is wrapped in the discard prompt, so pending edits are
		// saved or dropped before the dialog opens.
		case R.id.menu_file_opens: {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					File currentFolder = new File(filePath).getParentFile();
					if (!currentFolder.exists()) {
						currentFolder = new File(Environment.getExternalStorageDirectory() + "/Temp");
						if (!currentFolder.exists()) currentFolder.mkdirs();
					}
					
					HexFileOpenDialog.openDialog(HexEditorActivity.this, getString(R.string.file_opens), currentFolder.getAbsolutePath(), 14, null, null, new TaskWithExtras<String[]>() {

							@Override
							public void run(String[] param) {
								onSelected(param);
							}

							public void onSelected(String[] filePaths) {
								if (filePaths != null && filePaths.length == 1) {
									try {
										File openningFile = new File(filePaths[0]);
										if (openningFile.exists() && openningFile.isFile()) {
											// Refreshes the outgoing file's history timestamp
											// before switching away from it.
											saveReadPosition(filePath, 0, 0);
											reopenFile(openningFile.getAbsolutePath());
										}
									} catch (Exception e) {
										ErrorLogger.logError(e);
									}
								}
							}

						});

				}
			};
			boolean showed = confirmDiscardChanges(action);
			if (!showed) action.run();
		}
			break;
		case R.id.menu_gotoline: // go to line
			showGotoLineDialog();
			break;
		case R.id.menu_history: {
			// Any previous history load is cancelled, so at most one history dialog is produced.
			if (historyTask != null) historyTask.cancelHistory();
			historyTask = new HistoryTask();
			historyTask.startTask(new Void[] { null });
		}
			break;
		case R.id.menu_search:
			searchArea.setVisibility(View.VISIBLE);
			searchInput.requestFocus();
			toggleSoftInput(true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}


	/**
	 * Only sets the task's flag and drops the reference; the background scan stops at its next
	 * byte check.
	 */
	private void cancelSearch() {
		if (searchTask != null){
			searchTask.cancelSearchTask();
			searchTask=null;
		}
	}


	/**
	 * A previous batch save is flagged without hiding its dialog before the new one starts.
	 */
	private void saveBatchFile(File target) {
		if (saveBatchTask != null) saveBatchTask.cancelSaveBatch(false);
		saveBatchTask = new SaveBatchTask(target.getAbsolutePath());
		saveBatchTask.startTask(new Void[] { null });
	}


	/**
	 * The file is copied to target, the edits are written there, and target is reopened once the
	 * save succeeds.
	 */
	private void saveFile(File target) {
		startSaveTask(true, target, null);
	}


	/**
	 * saveAs false selects the backup-and-overwrite path in SaveFileTask. onSuccess, when given,
	 * runs instead of reopening the target.
	 */
	private void startSaveTask(boolean saveAs, File target, Runnable onSuccess) {
		if (saveTask != null) saveTask.cancelSave(false);
		saveTask = new SaveFileTask(saveAs, target.getAbsolutePath(), onSuccess);
		saveTask.startTask(new Void[] { null });
	}


	@Override
	public void onClick(View v) {
		// Toggling hex mode clears the box and swaps in or out the hex-digit filter, so text typed
		// in one mode never reaches the other.
		if (hexSearchCheck == v) {
			if (hexSearchCheck.isChecked()) {
				searchInput.setText("");
				searchInput.setFilters(new InputFilter[] { hexInputFilter });
			} else {
				searchInput.setText("");
				searchInput.setFilters(new InputFilter[] {});
			}
		} else if (prevButton == v) {
			if (searchTask != null) searchTask.previousMatch();
		} else if (nextButton == v) {
			if (searchTask != null) searchTask.nextMatch();
		} else if (searchButton == v) {
			boolean validation = false;
			toggleSoftInput(false);
			cancelSearch();

			String searchKey = searchInput.getText().toString();
			// Text mode needs at least 2 characters. Hex mode needs at least 4 after trimming;
			// spaces are then removed and an odd final digit is dropped. Example: "4D 5A 9" trims
			// to 7 characters, becomes "4D5A9", then "4D5A", which searches for bytes 0x4D 0x5A.
			if (searchKey.length() >= 2) {
				if (hexSearchCheck.isChecked()) {
					searchKey = searchKey.trim();
					if (searchKey.length() >= 4) {
						searchKey = StringUtils.replaceAll(searchKey, " ", ""); // remove all white spaces
						if (searchKey.length() % 2 != 0) {
							searchKey = searchKey.substring(0, searchKey.length() - 1);
						}
						validation = true;
					}
				} else {
					validation = true;
				}
			}

			if (!validation) {
				ToastUtil.showToastWithDuration(HexEditorActivity.this, getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
				return;
			}

			try {
				File searchFile = new File(filePath);
				// The search runs over the file on disk through its path, so matches reflect saved
				// content and not modifiedBytes.
				if (searchFile.exists()) {
					searchTask = new SearchTask(hexSearchCheck.isChecked());
					searchTask.startTask(new String[] { searchFile.getAbsolutePath(), searchKey });
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		} else if (closeButton == v) {
			// With edits pending, closing waits for the discard prompt; otherwise the activity
			// finishes at once.
			if (modifiedBytes.size() > 0) {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						finish();
					}
				};
				boolean showed = confirmDiscardChanges(action);
				if (showed) return;
			}
			finish();
		} else if (undoButton == v) {
			// Pops the last write from the undo stack, then redraws so the restored bytes show.
			editHistory.undo();
			if (hexAdapter != null) hexAdapter.notifyDataSetChanged();
		} else if (searchIcon == v) {
			searchArea.setVisibility(View.VISIBLE);
			searchInput.requestFocus();
			toggleSoftInput(true);
		} else if (goButton == v) {
			showMoveToAddressDialog();
		} else if (saveButton == v) {
			confirmSaveFile();
		} else if (saveAsButton == v) {
			File saveFolder;

			saveFolder = new File(filePath).getParentFile();
			if (!saveFolder.exists()) {
				if (defaultDir == null || !defaultDir.exists()) {
					defaultDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
					if (!defaultDir.exists()) defaultDir.mkdirs();
				}
				saveFolder = defaultDir;
			}
			// Save As always proposes "untitled.dat" in the current file's folder, or in
			// defaultDir as a fallback.
			File defaultFile = new File(saveFolder, "untitled.dat");

			HexFileSaveDialog.create(this, getString(R.string.menu_file_saveas), defaultFile.getAbsolutePath(), 14, getString(R.string.save), true, new TaskWithExtras<String[]>() {
					@Override
					public void run(String[] param) {
						onSelected(param);
					}

					public void onSelected(String[] filePaths) {
						if (filePaths != null && filePaths.length == 1) {
							try {

								final File target = new File(filePaths[0]);
								if (target.getParentFile() != null && target.getParentFile().isDirectory()) {
									defaultDir = target.getParentFile();
								}

								if (target.exists()) {
									String message = getString(R.string.recyclebin_move_type_when_exist);
									DialogHelper.showYesNoDialogSimple(HexEditorActivity.this, getString(R.string.confirm), message, new TaskWithExtras() {
										@Override
										public void run(Object param) {
											Boolean confirmed = (Boolean) param;
											if (confirmed != null && confirmed) {
												if (isFinishing()) return;
												saveFile(target);
											}
										}

									});
								} else {
									saveFile(target);
								}

							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
						}
					}

				});

		}
	}


	/**
	 * start and end are inclusive absolute offsets; null clears the selection by passing -1 for
	 * both.
	 */
	public void selectRange(ByteRange range) {
		if (hexAdapter != null) {
			if (range != null) {
				hexAdapter.setSelection(range.start, range.end);
			} else {
				hexAdapter.setSelection(-1, -1);
			}
			hexAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Fills bytes[0..len) with the content at addr and returns len, or 0 if reading throws
	 * IOException. At or past fileLength the buffer is zero-filled without touching hexFile. A
	 * short read is zero-padded. Example: fileLength 10, addr 8, len 4: the read returns 2,
	 * bytes[2] and bytes[3] become 0, and the result is still 4. With applyModified, edits at
	 * offsets 8 to 11 then replace the read values.
	 */
	public int readBytes(long addr, byte[] bytes, int len, boolean applyModified) {
		try {
			int read = 0;
			if (addr >= fileLength) {
				for (int i = 0; i < len; i++) {
					bytes[i] = 0x00;
				}
				read = len;
			} else {
				hexFile.seek(addr);
				read = hexFile.read(bytes, 0, len);
				if (read < 0) read = 0;
				if (len > read) {
					for (int i = read; i < len; i++) {
						bytes[i] = 0x00;
					}
				}
				read = len;
			}

			if (applyModified) {
				Byte byteValue;
				for (int i = 0; i < len; i++) {
					byteValue = modifiedBytes.get(i + addr);
					if (byteValue != null) bytes[i] = byteValue;
				}
			}

			return read;
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		return 0;
	}


	public void writeBytes(long addr, byte[] bytes, int len) {
		// The previous values are read with edits applied, so undo restores the earlier edit and
		// not the disk byte.
		byte[] prevData = new byte[len];
		int prevDataLen = readBytes(addr, prevData, prevData.length, true);
		// Every byte of the array is recorded, starting at addr.
		for (int i = 0; i < bytes.length; i++) {
			modifiedBytes.put(i + addr, bytes[i]);
		}

		// The operation keeps both the old and new bytes; the undo stack later replays the old
		// ones.
		editHistory.push(new HexWriteOperation(this, addr, prevData, prevDataLen, bytes, len));

		// Writes past the end can add rows, so the blank margin is recomputed.
		updateAdapterCount();

		if (modifiedBytes.size() > 0) {
			setTitle("*" + new File(filePath).getName());
		} else {
			setTitle(new File(filePath).getName());
		}
	}


	/**
	 * Restores bytes at addr, comparing each one with the unedited file content read with
	 * applyModified false. A byte equal to the disk value, or one at or past fileLength, loses its
	 * edit entry instead of being stored again. Undoing every edit therefore empties modifiedBytes
	 * and removes the "*" from the title. Example: disk byte 0x41 at offset 5, edited to 0x42;
	 * undo passes 0x41, which matches the disk, so offset 5 is removed.
	 */
	public void undoWrite(long addr, byte[] bytes, int length) {
		if (hexAdapter != null) {
			byte[] prevData = null;
			int prevDataLen = 0;
			if (length > 0) {
				prevData = new byte[length];
				prevDataLen = readBytes(addr, prevData, prevData.length, false);
			}

			for (int i = 0; i < bytes.length; i++) {
				if (prevDataLen > i && prevData[i] == bytes[i])
					modifiedBytes.remove(addr + i);
				else if (addr + i >= fileLength) {
					modifiedBytes.remove(addr + i);
				}else
					modifiedBytes.put(i + addr, bytes[i]);
			}

			updateAdapterCount();
			if (modifiedBytes.size() > 0) {
				setTitle("*" + new File(filePath).getName());
			} else {
				setTitle(new File(filePath).getName());
			}

			// Scrolls to the row holding addr, 100 px from the top, so the undone change is
			// visible.
			int lineNum = (int) (addr / hexAdapter.getBytesPerLine());
			if (lineNum >= 0) listView.setSelectionFromTop(lineNum, 100);

			ToastUtil.showToastWithDuration(this, getString(R.string.undo), Toast.LENGTH_SHORT);
		}
	}


	/**
	 * Finds the row reached by the furthest edit or by the file end, whichever is larger, and
	 * passes it to adjustExtraLines. Example: fileLength 100, an edit at offset 130, 16 bytes per
	 * row: 130 / 16 = row 8.
	 */
	private void updateAdapterCount() {
		long maxOffset = 0;
		try {
			Set<Long> keys = modifiedBytes.keySet();
			for (Long key : keys) {
				maxOffset = Math.max(maxOffset, key);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		int count = (int)(Math.max(maxOffset, getFileLength()) / hexAdapter.getBytesPerLine());
		hexAdapter.adjustExtraLines(count);
	}


	/**
	 * Background tasks call this; the toast is posted to the UI thread and skipped if the activity
	 * is finishing.
	 */
	private void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) ToastUtil.showToastWithDuration(HexEditorActivity.this, msg, duration);
			}
		});
	}


	/**
	 * Switches the editor to another file: closes the old one, opens the new one and refreshes
	 * fileLength. Undo history, edits and selection are cleared, the blank margin goes back to 20
	 * rows, and the list scrolls to the top. filePath and the title change before the open is
	 * attempted, so an open failure still leaves them on the new path, with only a toast.
	 */
	private void reopenFile(String filepath) {
		try {
			if (hexFile != null) hexFile.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		try {
			filePath = filepath;
			File openningFile = new File(filePath);
			setTitle(openningFile.getName());

			// The application context is used, so the file is not tied to this activity instance.
			hexFile = new net.a.a.d.a.SeekableFile(ImageViewerApp.getInstance(), openningFile);
			fileLength = hexFile.length();
			editHistory.clear();
			modifiedBytes.clear();
			hexAdapter.clearSelection(true);

			listView.setSelection(0);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			if (null != e.getMessage()) showToast(e.getMessage(), Toast.LENGTH_SHORT);
		}
	}


	/**
	 * Returns true when a prompt was shown, which happens only when there are edits; callers run
	 * onNext themselves on false. Yes saves in place and runs onNext after the save succeeds. No
	 * runs onNext and drops the edits. Cancel or dismiss does nothing.
	 */
	private boolean confirmDiscardChanges(final Runnable onNext) {
		if (modifiedBytes.size() > 0) {
			File saveFile = new File(filePath);
			String message = getString(R.string.msg_do_you_save_file) + "\n(" + saveFile.getName() + ")";
			DialogHelper.showThreeButtonDialogWithCancel(HexEditorActivity.this, getString(R.string.confirmation), message, getString(R.string.Yes), new Runnable() {
				@Override
				public void run() {
					startSaveTask(false, new File(filePath), onNext);
				}
			}, getString(R.string.No), new Runnable() {
				@Override
				public void run() {
					if (onNext != null) onNext.run();
				}
			}, getString(R.string.cancel), new Runnable() {
				@Override
				public void run() {
				}
			}, new Runnable() {
				@Override
				public void run() {
				}
			});
			return true;
		}
		return false;
	}


	/**
	 * Always asks before saving in place, adding a "no change" line when nothing was edited.
	 */
	private void confirmSaveFile() {
		File saveFile = new File(filePath);
		String message = "";
		// check if there is no change
		if (modifiedBytes.size() == 0) {
			message += getString(R.string.msg_no_change_content) + "\n";
		}
		message += getString(R.string.msg_do_you_save_file) + "\n(" + saveFile.getName() + ")";
		DialogHelper.showTwoButtonDialog(HexEditorActivity.this, getString(R.string.confirmation), message, getString(R.string.ok), new Runnable() {
			@Override
			public void run() {
				startSaveTask(false, new File(filePath), null);
			}
		}, getString(R.string.cancel), new Runnable() {
			@Override
			public void run() {
			}
		});
	}


	/**
	 * Length taken when the file was opened. It does not grow with edits past the end, which live
	 * only in modifiedBytes until saved.
	 */
	public long getFileLength() {
		return fileLength;
	}


	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}


	@Override
	public void onDownMotionEvent() {
	}


	// hide the action bar while scrolling up, show it again when scrolling down
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (scrollState == ScrollState.UP) {
				if (actionBar.isShowing()) actionBar.hide();
			} else if (scrollState == ScrollState.DOWN && !actionBar.isShowing()) {
				actionBar.show();
			}
		}
	}


	/**
	 * An inclusive byte range in absolute offsets. A single byte has start equal to end.
	 */
	class ByteRange {

		public long start;
		public long end;

		public ByteRange(long start, long end) {
			this.start = start;
			this.end = end;
		}
	};

	/**
	 * Scans the saved file in the background for a byte pattern, collecting every match. The first
	 * match is selected as soon as it is found, and prev and next then cycle through the list.
	 * onPreExecute clears the selection and shows the progress bar. Each match reaches
	 * publishMatch through publishProgress, and onSearchFinished hides the bar. The cancelled flag
	 * is set from the UI thread and checked before each byte.
	 */
	private class SearchTask extends CommonTask {

		private boolean cancelled;
		/**
		 * Filled by the background scan and read on the UI thread; Vector's methods are
		 * synchronized.
		 */
		private Vector<ByteRange> matches = new Vector<ByteRange>();
		/**
		 * Index of the selected match, or -1 until the first one is shown.
		 */
		private int currentIndex = -1;
		private boolean hexMode;

		public SearchTask(boolean hexMode) {
			this.hexMode = hexMode;
		}


		@Override
		protected Object doInBackground(Object[] params) {
			return search((String[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onSearchFinished((Void) result);
		}


		@Override
		protected void onProgressUpdate(Object[] values) {
			publishMatch((Void[]) values);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			currentIndex = -1;
			progressBar.setVisibility(View.VISIBLE);
			selectRange(null);
		}


		protected Void search(String... params) {
			// A search cancelled before it started marks the task cancelled and returns without
			// scanning.
			if (cancelled) {
				cancel(true);
				return null;
			}
			// params[0] is the file path, params[1] the search key
			String srcName = params[0];
			String searchKey = params[1];
			File file = new File(srcName);

			if (file.exists()) {
				try {
					scanFile(file, searchKey);
				} catch (Exception e) {
					ErrorLogger.logError(e);
				} catch (OutOfMemoryError err) {
					ErrorLogger.logError(err);
				}
				// Marks the task itself cancelled, so onSearchFinished skips updating the match
				// text.
				if (cancelled) cancel(true);
			}
			return null;
		}


		/**
		 * Converts the key to bytes, maps the whole file read-only and walks it one byte at a
		 * time. searchIndex counts pattern bytes matched so far. A full match records an inclusive
		 * range and restarts the pattern. A mismatch after a partial match rewinds to one byte
		 * past where that match began, so overlapping candidates are not skipped.
		 */
		private void scanFile(File src, String searchKey) {
			byte[] searchBytes = null;
			if (hexMode) {
				searchKey = StringUtils.replaceAll(searchKey, " ", "");
				// Each pair of hex digits becomes one byte: "4D5A" gives {0x4D, 0x5A}. The click
				// handler has already made the key even in length.
				searchBytes = new byte[searchKey.length() / 2];
				int i = 0;
				int si = 0;
				while (i < searchKey.length()) {
					int vi = Integer.valueOf(searchKey.substring(i, i + 2), 16);
					searchBytes[si] = (byte) vi;
					i += 2;
					si++;
				}
			} else {
				// Text keys use the platform default charset.
				searchBytes = searchKey.getBytes();
			}

			FileInputStream fis = null;
			FileChannel channel = null;
			try{
				fis = new FileInputStream(src);
				channel = fis.getChannel();

				// Files larger than Integer.MAX_VALUE bytes cannot be mapped; map throws, the
				// exception is logged, and the search ends with no matches.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				int searchIndex = 0;
				long index = 0;

				long matchStartIndex = 0;
				byte value;

				while (buffer.hasRemaining()) {
					if (cancelled)
						break;
					value = buffer.get();
					if (searchBytes[searchIndex] == value) {
						if (searchIndex == 0) {
							matchStartIndex = index;
						}
						if (searchIndex == searchBytes.length - 1) {
							// The range end is inclusive: the last byte of the match.
							matches.add(new ByteRange(matchStartIndex, matchStartIndex + searchBytes.length - 1));
							publishProgress(new Void[] { null });
							// Set to -1 so the increment just below brings it back to 0 for the
							// next match.
							searchIndex = -1;
						}
						searchIndex++;
						value = searchBytes[searchIndex];
					} else {
						// on a partial match, continue scanning right after where it started
						if (searchIndex > 0) {
							// Example: pattern "AAB" in "AAAB". The third byte 'A' fails at
							// pattern position 2, so scanning resumes at byte 1. Index becomes 1
							// after the increment, and the match found is [1, 3].
							buffer.position((int) (matchStartIndex + 1));
							index = matchStartIndex;
						}
						searchIndex = 0;
						value = searchBytes[0];
					}
					index++;
				}
				channel.close();
			}catch (Exception e){
				ErrorLogger.logError(e);
			}finally{
				if (channel!=null){
					try {channel.close();}catch (IOException e) {}
				}
				if (fis!=null){
					try {fis.close();}catch (IOException e) {}
				}
			}
		}


		protected void publishMatch(Void... values) {
			if (cancelled)
				return;
			// Only the first published match moves the selection; later ones only update the
			// count.
			if (currentIndex == -1 && getMatchCount() > 0) {
				currentIndex = 0;
				ByteRange byteRange = getMatch(currentIndex);
				if (byteRange != null) {
					selectRange(byteRange);
				}
			}

			updateFoundText();
		}


		protected void onSearchFinished(Void result) {
			if (cancelled || isCancelled()) {
			} else {
				// Sets the selected index when a match exists but none was selected yet. With no
				// match the text reads 0 of 0.
				if (currentIndex == -1 && getMatchCount() > 0) {
					currentIndex = 0;
				}
				updateFoundText();
			}
			progressBar.setVisibility(View.GONE);
		}


		public void cancelSearchTask() {
			cancelled = true;
		}


		public int getMatchCount() {
			return matches.size();
		}


		private void updateFoundText() {
			int matchCnt = matches.size();
			String msg = String.format(getString(R.string.searchFound), matchCnt, currentIndex + 1, matchCnt);
			searchFoundText.setText(msg);
		}


		public ByteRange getMatch(int index) {
			if (index >= 0 && index < matches.size()) {
				return matches.get(index);
			}
			return null;
		}


		/**
		 * Needs at least two matches. The index wraps around: with 3 matches, next from index 2
		 * goes to 0.
		 */
		public void nextMatch() {
			if (getMatchCount() < 2) return;
			if (currentIndex + 1 >= getMatchCount())
				currentIndex = 0;
			else
				currentIndex++;

			ByteRange byteRange = getMatch(currentIndex);
			if (byteRange != null) {
				selectRange(byteRange);
			}

			updateFoundText();
		}


		/**
		 * Also wraps: with 3 matches, previous from index 0 goes to 2.
		 */
		public void previousMatch() {
			if (getMatchCount() < 2) return;
			if (currentIndex - 1 < 0)
				currentIndex = getMatchCount() - 1;
			else
				currentIndex--;

			ByteRange byteRange = getMatch(currentIndex);
			if (byteRange != null) {
				selectRange(byteRange);
			}

			updateFoundText();
		}

	}

	/**
	 * Caches a row's address, hex and ascii views. getView stores it as the row's tag so recycled
	 * rows skip findViewById.
	 */
	class ViewHolder {
		TextView addressView;
		TextView hexView;
		TextView asciiView;

		ViewHolder(View viewLayout) {
			addressView = (TextView) viewLayout.findViewById(R.id.addrTv);
			hexView = (TextView) viewLayout.findViewById(R.id.hexTv);
			asciiView = (TextView) viewLayout.findViewById(R.id.asciiTv);
		}
	}

	/**
	 * Serves one list row per bytesPerLine bytes of hexFile, followed by extraLineCount blank rows
	 * so edits can extend the file. getView reads each row straight from the file and lays edits
	 * over it. Hex and ascii text get spans: blue or yellow for the selection, yellow text for
	 * edited bytes and gray for bytes past the end. As touch and click listener it turns a tap on
	 * the hex text into a byte offset for the edit dialog. As a Runnable it shrinks bytesPerLine
	 * while the hex text is ellipsized.
	 */
	class HexAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, Runnable {

		private final int selectColor = 0xff0000ff;
		private final int whiteColor = 0xffffffff;
		private final int highlightColor = 0xffffff00;
		private final int blackColor = 0xff000000;

		/**
		 * Starts at 16, the size of rowBytes. updateBytesPerLine and the ellipsis check lower it.
		 */
		private int bytesPerLine = 16;
		private int bytesRead = 0;
		private long lineOffset;
		private Spannable hexSpannable;
		private Spannable asciiSpannable;
		private long selectStart = -1;
		private long selectEnd = -1;
		/**
		 * Row and column of the selection's first and last byte, derived from selectStart and
		 * selectEnd for the current bytesPerLine. -1 means no selection.
		 */
		private int selStartRow = -1, selEndRow = -1;
		private int selStartCol = -1, selEndCol = -1;
		private boolean hasSelection = false;
		/**
		 * Number of blank rows kept after the last row reached by the file or by an edit.
		 */
		private final int baseLineCount = 20;
		private int extraLineCount = baseLineCount;
		/**
		 * Runs of edited columns in the row being built: x is the first edited column, y the
		 * column after the last.
		 */
		private ArrayList<Point> highlightRanges = new ArrayList<>();

		/**
		 * Set whenever the width or blank margin changes; getCount consumes it and issues
		 * notifyDataSetChanged.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);
		/**
		 * Row whose hex view holds the pending width check; the check is moved to each newer row.
		 */
		private TextView lastTextView;


		public void setBytesPerLine(int bytesPerLine) {
			this.bytesPerLine = bytesPerLine;
			setNeedsRefresh(true);
			notifyDataSetChanged();
		}


		public int getBytesPerLine() {
			return bytesPerLine;
		}


		/**
		 * Example: with 16 bytes per row, offset 37 is row 2, column 5.
		 */
		public void setSelection(long start, long end) {
			selectStart = start;
			selectEnd = end;
			if (selectStart >= 0 && selectEnd >= 0) {
				selStartRow = (int) (selectStart / bytesPerLine);
				selStartCol = (int) (selectStart % bytesPerLine);
				selEndRow = (int) (selectEnd / bytesPerLine);
				selEndCol = (int) (selectEnd % bytesPerLine);
				// If the first selected row is off screen, the list scrolls there 100 ms later,
				// after the redraw that selectRange issues.
				if (selStartRow > listView.getLastVisiblePosition() || selStartRow < listView.getFirstVisiblePosition()){
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(selStartRow, 40);
						}
					}, 100);
				}
			} else {
				selStartRow = -1;
				selEndRow = -1;
				selStartCol = -1;
				selEndCol = -1;
			}
		}


		/**
		 * Besides clearing the selection, the blank margin returns to its base of 20 rows, as for
		 * a freshly opened file.
		 */
		public void clearSelection(boolean refresh) {
			extraLineCount = baseLineCount;
			selectStart = -1;
			selectEnd = -1;
			selStartRow = -1;
			selEndRow = -1;
			selStartCol = -1;
			selEndCol = -1;
			if (refresh) notifyDataSetChanged();
		}


		/**
		 * count is the number of blank rows below row lineCount: file rows plus extraLineCount
		 * minus lineCount. Under 20 the margin grows by 20; over 20 it is trimmed so count becomes
		 * exactly 20. Example: 100-byte file, 16 per row, so 7 file rows and 20 extra. An edit
		 * reaching row 8 gives 7 + 20 - 8 = 19, so the margin grows to 40.
		 */
		public void adjustExtraLines(int lineCount) {
			try {
				int count = (int)(hexFile.length() / bytesPerLine) + (hexFile.length() % bytesPerLine > 0 ? 1 : 0) + extraLineCount - lineCount;
				if (count < baseLineCount) {
					extraLineCount += baseLineCount;
				} else if (count > baseLineCount) {
					extraLineCount -= count - baseLineCount;
				}
				setNeedsRefresh(true);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}


		@Override
		public int getCount() {
			try {
				// A pending refresh requested by setBytesPerLine, adjustExtraLines or the width
				// check is consumed here.
				if (needsRefresh.get()) {
					needsRefresh.set(false);
					notifyDataSetChanged();
				}
				// Rows equal the length divided by bytesPerLine, rounded up: 100 bytes at 16 per
				// row gives 6 + 1 = 7, then 27 with 20 blank rows. The current hexFile length is
				// used, so a saved, grown file is counted in full.
				int lineCount = (int) (hexFile.length() / bytesPerLine) + (hexFile.length() % bytesPerLine > 0 ? 1 : 0);
				// The selection's rows and columns are recomputed on each count, since
				// bytesPerLine may have changed since setSelection.
				if (selectStart >= 0 && selectEnd >= 0) {
					selStartRow = (int) (selectStart / bytesPerLine);
					selStartCol = (int) (selectStart % bytesPerLine);
					selEndRow = (int) (selectEnd / bytesPerLine);
					selEndCol = (int) (selectEnd % bytesPerLine);
				}
				return lineCount + extraLineCount;
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			return 0;
		}


		@Override
		public Object getItem(int position) {
			// Rows are not backed by objects; getView reads by position.
			return null;
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Scratch buffer for one row, sized for the widest row of 16 bytes.
		 */
		byte[] rowBytes = new byte[16];


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Clears the scratch state left by the previous row.
			highlightRanges.clear();
			hexSpannable = null;
			LinearLayout viewLayout;
			ViewHolder holder;
			if (convertView == null) {
				viewLayout = (LinearLayout) inflater.inflate(R.layout.hexeditor_item_line, parent, false);
				holder = new ViewHolder(viewLayout);
				try{
					holder.addressView.setTypeface(hexTypeface);
					holder.hexView.setTypeface(hexTypeface);
					holder.asciiView.setTypeface(hexTypeface);
				}catch (Exception e){
					ErrorLogger.logError(e);
				}
				viewLayout.setTag(holder);
			} else {
				viewLayout = (LinearLayout) convertView;
				holder = (ViewHolder) viewLayout.getTag();
			}
			// The position travels with the hex view, so the click handler can tell which row was
			// tapped.
			holder.hexView.setTag(Integer.valueOf(position));
			holder.hexView.setOnTouchListener(this);
			holder.hexView.setOnClickListener(this);
			// Text size comes from the measuring view, so a pinch-zoom change reaches every row as
			// it is rebound.
			if (null != hexTextView){
				holder.hexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hexTextView.getTextSize());
			}
			// When the text size changes, the width check is posted 100 ms later on this row, and
			// any check pending on the previous row is removed.
			if (lastTextSize != holder.hexView.getTextSize()) {
				if (null != lastTextView) lastTextView.removeCallbacks(this);
				lastTextView = holder.hexView;
				holder.hexView.removeCallbacks(this);
				holder.hexView.postDelayed(this, 100);
				lastTextSize = holder.hexView.getTextSize();
			}
			ErrorLogger.log("hex", "" + holder.hexView.getWidth());

			// Absolute offset of the row's first byte: position times bytesPerLine.
			lineOffset = bytesPerLine * position;
			int partialStart = -1;
			try{
				// Rows past the end of the file show zeros, all gray from column 0.
				if (lineOffset >= fileLength) {
					for (int i = 0; i < rowBytes.length; i++)
						rowBytes[i] = 0x00;
					bytesRead = bytesPerLine;
					partialStart = 0;
				} else {
					hexFile.seek(lineOffset);
					bytesRead = hexFile.read(rowBytes, 0, bytesPerLine);
					// A short read means the file ends inside this row: the rest is zeroed and
					// grayed from partialStart, and the row still counts as full width.
					if (bytesPerLine > bytesRead) {
						if (bytesRead < 0) bytesRead = 0;
						partialStart = bytesRead;
						for (int i = bytesRead; i < rowBytes.length; i++)
							rowBytes[i] = 0x00;
						bytesRead = bytesPerLine;
					}
				}

				if (bytesRead > 0) {
					int hightlightStart = -1;
					// Edits replace the read bytes and are grouped into runs. Example: edits at
					// columns 2, 3 and 7 give runs (2,4) and (7,8).
					for (int i = 0; i < bytesRead; i++) {
						Byte b_tmp = modifiedBytes.get(lineOffset + i);
						if (b_tmp != null) {
							rowBytes[i] = b_tmp;
							if (hightlightStart == -1) hightlightStart = i;
						}else{
							if (hightlightStart >= 0){
								highlightRanges.add(new Point(hightlightStart, i));
							}
							hightlightStart = -1;
						}
					}
					if (hightlightStart >= 0){
						highlightRanges.add(new Point(hightlightStart, bytesRead));
					}

					// The address column is the row offset as 8 uppercase hex digits.
					holder.addressView.setText(String.format("%08X", lineOffset));
					// Two digits per byte, separated by single spaces, so byte i sits at
					// characters 3i and 3i+1. Four bytes give "01 02 03 04", 11 characters.
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < bytesRead; i++) {
						sb.append(String.format("%02X", rowBytes[i]));
						if (i < bytesRead - 1) sb.append(" ");
					}
					for (int i = 0; i < bytesPerLine - bytesRead; i++) {
						if (i == 0) sb.append(" ");
						sb.append("  ");
						if (i < bytesPerLine - bytesRead - 1) sb.append(" ");
					}
					hasSelection = false;
					// Only rows holding the selection's first or last byte get selection spans; on
					// those rows the gray and edit spans are not applied.
					if (selStartRow == position || selEndRow == position) {
						hexSpannable = new SpannableString(sb.toString());
						if (selStartRow == selEndRow) {
							// The span covers characters 3 x startCol up to the second digit of
							// the last byte. Selecting columns 2 to 4 colors characters 6 to 13,
							// "03 04 05".
							int start = selStartCol * 3;
							int end = selEndCol * 3 + 1;
							hexSpannable.setSpan(new BackgroundColorSpan(selectColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							hexSpannable.setSpan(new ForegroundColorSpan(whiteColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (selStartRow == position) {
							int start = selStartCol * 3;
							int end = (bytesPerLine - 1) * 3 + 1;
							hexSpannable.setSpan(new BackgroundColorSpan(selectColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							hexSpannable.setSpan(new ForegroundColorSpan(whiteColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (selEndRow == position) {
							int end = selEndCol * 3 + 1;
							hexSpannable.setSpan(new BackgroundColorSpan(selectColor), 0, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							hexSpannable.setSpan(new ForegroundColorSpan(whiteColor), 0, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						hasSelection = true;
					} else {
						// Padding bytes past the end of the file are drawn in gray.
						if (partialStart >= 0){
							int end = (bytesPerLine - 1) * 3 + 1;
							hexSpannable = new SpannableString(sb.toString());
							hexSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), partialStart * 3, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						if (highlightRanges.size()>0){
							if (hexSpannable==null) hexSpannable = new SpannableString(sb.toString());
							for (int i=0; i<highlightRanges.size(); i++){
								Point point = highlightRanges.get(i);
								// A run (2,4) colors characters 6 to 10, "03 04", without the
								// trailing space.
								hexSpannable.setSpan(new ForegroundColorSpan(highlightColor), point.x * 3, (point.y * 3) - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
					if (hasSelection) {
						holder.hexView.setText(hexSpannable);
					} else {
						if (hexSpannable != null) {
							holder.hexView.setText(hexSpannable);
						} else {
							holder.hexView.setText(sb.toString());
						}
					}

					sb.delete(0, sb.length());
					for (int i = 0; i < bytesRead; i++) {
						// Only 0x20 to 0x7E print as themselves. Bytes are signed, so values of
						// 0x80 and up are negative and print as dots.
						if (rowBytes[i] < 0x20 || rowBytes[i] > 0x7e) {
							sb.append(".");
						} else {
							sb.append((char) rowBytes[i]);
						}
					}
					for (int i = 0; i < bytesPerLine - bytesRead; i++)
						sb.append(" ");

					// The ascii column uses one character per byte, so the selection's columns map
					// directly, drawn black on yellow.
					if (hasSelection) {
						asciiSpannable = new SpannableString(sb.toString());
						if (selStartRow == selEndRow) {
							int start = selStartCol;
							int end = selEndCol;
							asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							asciiSpannable.setSpan(new ForegroundColorSpan(blackColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (selStartRow == position) {
							int start = selStartCol;
							int end = bytesPerLine - 1;
							asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							asciiSpannable.setSpan(new ForegroundColorSpan(blackColor), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (selEndRow == position) {
							int end = selEndCol;
							asciiSpannable.setSpan(new BackgroundColorSpan(highlightColor), 0, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							asciiSpannable.setSpan(new ForegroundColorSpan(blackColor), 0, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						holder.asciiView.setText(asciiSpannable);
					} else {
						holder.asciiView.setText(sb.toString());
					}
				}
			}catch (Exception e){
				ErrorLogger.logError(e);
			}

			return viewLayout;
		}

		/**
		 * Set on ACTION_DOWN by onTouch and consumed by the click that follows, which resets both
		 * to -1.
		 */
		int touchLine = -1;
		int touchOffset = -1;
		int pendingLine = 0;
		int pendingOffset = 0;


		/**
		 * Translates the touch point, less padding and plus scroll, into a character offset in the
		 * hex text. It returns false so the click still fires.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				TextView tv = (TextView) v;
				Layout layout = tv.getLayout();
				if (layout != null) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					// Do not consider the padding.
					x -= tv.getTotalPaddingLeft();
					y -= tv.getTotalPaddingTop();

					// Add the scroll offset.
					x += tv.getScrollX();
					y += tv.getScrollY();

					int line = layout.getLineForVertical(y);
					touchLine = line;
					touchOffset = layout.getOffsetForHorizontal(line, x);
					ErrorLogger.logVerbose("index", "" + touchOffset);
				}
			}
			return false;
		}


		/**
		 * Turns the tapped character into a byte offset and opens the edit dialog for it. A tap on
		 * a digit pairs it with the neighboring digit; a tap on a space moves to the nearest digit
		 * first. Example: in "00 11 22", tapping character 7 (the second '2') pairs it with
		 * character 6, giving byte 6 / 3 = 2. On row 2 with 16 bytes per row that is offset 34.
		 */
		@Override
		public void onClick(View v) {
			Object tagObj = v.getTag();
			if (tagObj == null || !(tagObj instanceof Integer)) return;
			try {
				// A click without a recorded touch position is ignored.
				if (touchLine < 0 || touchOffset < 0) return;
				TextView textView = (TextView) v;
				int index = (Integer) tagObj;
				String hex = "";
				long lines = index * bytesPerLine;
				String data = textView.getText().toString();
				int location = touchOffset;
				// A tap past the end of the text is clamped to its last character.
				if (location > 0 && location >= data.length()) {
					location = data.length() - 1;
				}
				if (location >= 0 && location < data.length()) {
					int prevLocation = location;
					if (data.charAt(location) != ' ') {
						if (location == 0) {
							location += 1;
						} else if (location == data.length() - 1) {
							prevLocation = location - 1;
						} else if (data.charAt(location + 1) == ' ') {
							location = prevLocation;
							prevLocation = location - 1;
						} else {
							location += 1;
						}
						hex = "" + data.charAt(prevLocation) + data.charAt(location);
						ErrorLogger.log(tag, hex);
					} else {
						char ch = 0;
						if (location == 0) {
							ch = data.charAt(location + 1);
							location += 1;
							prevLocation = location;
						} else if (location == data.length() - 1) {
							ch = data.charAt(location - 1);
							location -= 1;
							prevLocation = location;
						} else {
							if (data.charAt(location + 1) != ' ') {
								ch = data.charAt(location + 1);
								location += 1;
								prevLocation = location;
							} else {
								ch = data.charAt(location - 1);
								location -= 1;
								prevLocation = location;
							}
						}
						if (ch != ' ') {
							if (prevLocation == 0) {
								location = prevLocation + 1;
							} else if (prevLocation == data.length() - 1) {
								location = prevLocation--;
							} else {
								if (data.charAt(prevLocation + 1) != ' ') {
									location = prevLocation + 1;
								} else {
									location = prevLocation--;
								}
							}
							hex = "" + data.charAt(prevLocation) + data.charAt(location);
							ErrorLogger.log(tag, hex);
						}
					}
					// The dialog opens only when two non-space characters were found; the pair's
					// first character divided by 3 gives the column.
					if (hex.trim().length() == 2) {
						showEditDialog((int) ((prevLocation) / 3 + lines));
					}
				} else {
					ErrorLogger.log(tag, "out of range");
				}
			} finally {
				touchLine = -1;
				touchOffset = -1;
			}
		}


		@Override
		public void run() {
			try{
				if (lastTextView != null) {
					Layout layout = lastTextView.getLayout();
					if (layout != null) {
						int line_count = layout.getLineCount();
						if (line_count > 0 && layout.getEllipsisCount(line_count - 1) > 0) {
							System.out.println(line_count);
							if (bytesPerLine > 0) {
								lastTextSize = 0;
								bytesPerLine--;
								setNeedsRefresh(true);
								notifyDataSetChanged();
							}
						}
					}
				}
			}catch (Exception e){
				ErrorLogger.logError(e);
			}
		}

		public void setNeedsRefresh(boolean flag) {
			needsRefresh.set(flag);
		}
}


	/**
	 * Scales the measuring view's text size by the pinch factor, then refits bytes per row. The
	 * factor is floored at 0.8 per event and the size is clamped to 20 to 100 px. Example: 30 px
	 * with factor 0.5 becomes 30 x 0.8 = 24 px.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
			float textSize = hexTextView.getTextSize();
			float factor = scaleGestureDetector.getScaleFactor();
			if (factor < 0.8f) {
				factor = 0.8f;
			}
			textSize *= factor;
			if (textSize < 20) {
				textSize = 20;
			} else if (textSize > 100) {
				textSize = 100;
			}
			if (hexTextView != null){
				hexTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			// A zeroed lastTextSize makes rows rerun the ellipsis check at the new size.
			lastTextSize = 0;
			updateBytesPerLine();
			return true;
		}

	}


	/**
	 * Loads the history list in the background and, unless cancelled, shows it as the open-files
	 * dialog.
	 */
	class HistoryTask extends CommonTask {

		boolean cancelled = false;
		File[] files = null;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadHistory((Void[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onHistoryLoaded((Void) result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}


		protected Void loadHistory(Void... params) {
			if (!cancelled) {
				files = readHistory();
				if (cancelled) files = null;
			}
			return null;
		}


		protected void onHistoryLoaded(Void result) {
			super.onPostExecute(result);
			if (cancelled || isCancelled()){
			}else{
				if (files != null && files.length > 0) {
					showOpenFilesDialog(files);
				}
			}
		}


		public void cancelHistory() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}


		/**
		 * Parses each "start,end,millis" preference value and keeps entries whose file still
		 * exists. Non-string values, values with fewer than 3 fields and unparsable times are
		 * skipped. Entries are sorted newest first, and the first 20 are returned. The older ones
		 * are deleted from the preferences, so 25 valid entries leave 20 stored.
		 */
		private File[] readHistory() {
			File[] result = null;
			SharedPreferences pref = getSharedPreferences("hex_edit_history", MODE_PRIVATE);

			class HistoryEntry {
				String path;
				long time;
			}

			ArrayList<HistoryEntry> list = new ArrayList<HistoryEntry>();
			list.removeAll(list);

			Map<String, ?> prefs = pref.getAll();
			for (Map.Entry<String, ?> entry : prefs.entrySet()) {
				if (cancelled) return null;
				Object obj = entry.getValue();
				if (obj instanceof String) {
					String[] vals = ((String) obj).split(",");
					if (vals.length >= 3) {
						try {
							HistoryEntry he = new HistoryEntry();
							he.path = entry.getKey();
							he.time = Long.parseLong(vals[2]);
							if (new File(he.path).exists()) {
								list.add(he);
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
				}
			}
			if (list.size() == 0) return null;
			Collections.sort(list, new Comparator<HistoryEntry>() {
				@Override
				public int compare(HistoryEntry lhs, HistoryEntry rhs) {
					if (rhs.time < lhs.time) return -1;
					if (rhs.time > lhs.time) return 1;
					return 0;
				}

			});
			if (cancelled) return null;
			int max = list.size();
			if (max > 20) max = 20;
			result = new File[max];
			// keep the newest 20 entries, drop the rest from the history
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0, size = list.size(); i < size; i++) {
				if (i < max) {
					File file = new File(list.get(i).path);
					result[i] = file;
				} else {
					editor.remove(list.get(i).path);
				}
			}
			editor.apply();
			return result;
		}

	}


	/**
	 * Reads the same history in the background and, unless cancelled, fills owner.fileListAdapter
	 * with it, only if that adapter does not exist yet. The owner field must be set before the
	 * task starts.
	 */
	class RecentFilesTask extends CommonTask {

		boolean cancelled;
		File[] files;
		HexEditorActivity owner;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadRecentFiles((Void[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onRecentFilesLoaded((Void) result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}


		protected Void loadRecentFiles(Void... params) {
			if (!cancelled) {
				files = findRecentFiles();
				if (cancelled) files = null;
			}
			return null;
		}


		protected void onRecentFilesLoaded(Void result) {
			super.onPostExecute(result);
			if (cancelled || isCancelled()){
			}else{
				if (files != null && files.length > 0) {
					if (owner.fileListAdapter == null) {
						owner.fileListAdapter = owner.new FileListAdapter();
						owner.fileListAdapter.addFiles(files);
					}
				}
			}
		}


		public void cancelLoad() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
			}
		}


		/**
		 * Same parsing, sorting and trimming to the newest 20 entries as HistoryTask.readHistory,
		 * reading preferences through owner.
		 */
		private File[] findRecentFiles() {
			SharedPreferences pref = owner.getSharedPreferences("hex_edit_history", MODE_PRIVATE);

			class HistoryEntry {
				String path;
				long time;
			}

			ArrayList<HistoryEntry> list = new ArrayList<HistoryEntry>();
			list.removeAll(list);

			Map<String, ?> prefs = pref.getAll();
			for (Map.Entry<String, ?> entry : prefs.entrySet()) {
				if (cancelled) return null;
				Object obj = entry.getValue();
				if (obj instanceof String) {
					String[] vals = ((String) obj).split(",");
					if (vals.length >= 3) {
						try {
							HistoryEntry he = new HistoryEntry();
							he.path = entry.getKey();
							he.time = Long.parseLong(vals[2]);
							if (new File(he.path).exists()) {
								list.add(he);
							}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
					}
				}
			}
			if (list.size() == 0) return null;
			Collections.sort(list, new Comparator<HistoryEntry>() {
				@Override
				public int compare(HistoryEntry lhs, HistoryEntry rhs) {
					if (rhs.time < lhs.time) return -1;
					if (rhs.time > lhs.time) return 1;
					return 0;
				}

			});
			if (cancelled) return null;
			int max = list.size();
			if (max > 20) max = 20;
			File[] result = new File[max];
			// keep the newest 20 entries, drop the rest from the history
			SharedPreferences.Editor editor = pref.edit();
			for (int i = 0, size = list.size(); i < size; i++) {
				if (i < max) {
					File file = new File(list.get(i).path);
					result[i] = file;
				} else {
					editor.remove(list.get(i).path);
				}
			}
			editor.apply();
			return result;
		}

	}


	/**
	 * Holds a list of files and shows each one's path in a row.
	 */
	class FileListAdapter extends BaseAdapter {

		private ArrayList<File> files = new ArrayList<File>();


		public void addFiles(File[] files) {
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					this.files.add(files[i]);
				}
				notifyDataSetChanged();
			}
		}


		@Override
		public int getCount() {
			return (files == null) ? 0 : files.size();
		}


		@Override
		public Object getItem(int index) {
			if (files != null && index >= 0 && index < files.size())
				return files.get(index);
			return null;
		}


		@Override
		public long getItemId(int index) {
			return index;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup retView = null;
			if (convertView == null) {
				retView = (ViewGroup) inflater.inflate(R.layout.hexeditor_draw_item, parent, false);
			} else {
				retView = (LinearLayout) convertView;
			}
			TextView contentTv = (TextView) retView.findViewById(R.id.contentTv);
			File file = (File) getItem(position);
			if (file != null) {
				contentTv.setText(file.getPath());
			}
			return retView;
		}
	}


	/**
	 * Reads a batch file written by SaveBatchTask and merges its edits into modifiedBytes. Lines
	 * up to and including "batch_file_magic_code" are skipped. After it, each "offset:value" line
	 * holds a decimal offset and a signed decimal byte: "4096:-1" sets offset 4096 to 0xFF. A file
	 * without the magic line is reported as not a batch file.
	 */
	class ApplyBatchTask extends CommonTask {

		private boolean cancelled = false;
		private AlertDialog progressDialog = null;
		private boolean failed = false;
		private String errorMessage = "";
		private String batchPath;
		boolean applied = false;
		/**
		 * Collects parsed edits off the UI thread; they reach modifiedBytes only in the UI-thread
		 * merge.
		 */
		private final HashMap<Long, Byte> pending = new HashMap<Long, Byte>();


		@Override
		protected Object doInBackground(Object[] params) {
			return applyBatch((Void[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onApplyFinished((Void) result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = showApplyingDialog(new WeakReference<ApplyBatchTask>(this), getString(R.string.applying));
		}


		protected Void applyBatch(Void... param) {
			BufferedReader br = null;
			try {
				if (cancelled) return null;
				File batchFile = new File(batchPath);
				if (cancelled) return null;

				File targetFile = new File(batchFile.getAbsolutePath());
				br = new BufferedReader(new FileReader(targetFile));
				String line = null;
				while ((line = br.readLine()) != null) {
					if (cancelled) return null;
					line = line.trim();
					if (!applied) {
						if ("batch_file_magic_code".equals(line)) {
							applied = true;
						}
						continue;
					}
					int splitIdx = line.indexOf(':');
					// Lines with no colon, or with the colon first or last, are skipped. A bad
					// number throws, which ends the read and marks the task failed.
					if (splitIdx <= 0 || splitIdx >= line.length() - 1) {
						continue;
					}
					String addrS = line.substring(0, splitIdx);
					if (!TextUtils.isEmpty(addrS)) {
						long addr = Long.parseLong(addrS);
						byte byteV = Byte.parseByte(line.substring(splitIdx + 1));
						pending.put(addr, byteV);
					}
				}
				br.close();
				if (!applied) {
					errorMessage = getString(R.string.msg_not_batch_file);
					failed = true;
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				failed = true;
				if (null != e.getMessage()) errorMessage = e.getMessage();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						ErrorLogger.logError(e);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The merge is posted whether reading completed, failed or was cancelled,
						// so whatever was parsed before stopping is merged. It bypasses
						// writeBytes, so no undo entries are recorded and the title is unchanged.
						modifiedBytes.putAll(pending);
					}
				});
			}
			return null;
		}


		protected void onApplyFinished(Void result) {
			super.onPostExecute(result);
			if (null != progressDialog) progressDialog.dismiss();

			if (cancelled || isCancelled()){
			}else{
				if (failed && !TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showToastWithDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
				} else {
					if (applied) {
						if (hexAdapter != null) hexAdapter.notifyDataSetChanged();
						ToastUtil.showToastWithDuration(HexEditorActivity.this, getString(R.string.succeed_to_apply_batch_file), Toast.LENGTH_SHORT);
					}
				}
			}
		}


		/**
		 * cancel(false) does not interrupt the thread; the flag is checked before each line.
		 */
		public void cancelApply(boolean hideDialog) {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
				if (hideDialog && progressDialog != null) progressDialog.dismiss();
			}
		}


		public ApplyBatchTask(String batchPath) {
			this.batchPath = batchPath;
		}

	}


	/**
	 * Writes every pending edit to a text batch file that ApplyBatchTask can read back. The magic
	 * line comes first, then one "offset:value" line per edit, with the value as a signed decimal
	 * byte. The lines follow the HashMap's iteration order.
	 */
	class SaveBatchTask extends CommonTask {

		private boolean cancelled = false;
		private AlertDialog progressDialog = null;
		private boolean failed = false;
		private String errorMessage = "";
		private String batchPath;


		@Override
		protected Object doInBackground(Object[] params) {
			return saveBatch((Void[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onSaveBatchFinished((Void) result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = showSavingDialog(new WeakReference<SaveBatchTask>(this), getString(R.string.saving));
		}


		protected Void saveBatch(Void... param) {
			try {
				if (cancelled) return null;
				File batchFile = new File(batchPath);
				if (cancelled) return null;

				File targetFile = new File(batchFile.getAbsolutePath());
				net.a.a.d.a.TextFileWriter os = new net.a.a.d.a.TextFileWriter(ImageViewerApp.getInstance(), targetFile);
				os.write("batch_file_magic_code");
				os.write("\n");
				Set<Long> keys = modifiedBytes.keySet();
				for (long addr : keys) {
					if (cancelled) break;
					byte b_t = modifiedBytes.get(addr);
					os.write(String.valueOf(addr) + ":" + String.valueOf(b_t) + "\n");
				}
				os.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
				failed = true;
				if (null != e.getMessage()) errorMessage = e.getMessage();
			}
			return null;
		}


		protected void onSaveBatchFinished(Void result) {
			super.onPostExecute(result);
			if (null != progressDialog) progressDialog.dismiss();

			if (cancelled || isCancelled()){
			}else{
				if (failed && !TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showToastWithDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
				} else {
					ToastUtil.showToastWithDuration(HexEditorActivity.this, getString(R.string.succeed_to_save_batch_file), Toast.LENGTH_SHORT);
				}
			}
		}


		public void cancelSaveBatch(boolean hideDialog) {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
				if (hideDialog && progressDialog != null) progressDialog.dismiss();
			}
		}


		public SaveBatchTask(String batchPath) {
			this.batchPath = batchPath;
		}

	}


	/**
	 * Writes the edits to disk in one of two modes. Save As (saveAs true) copies the current file
	 * to targetFilePath and writes the edits into the copy. Save (saveAs false) renames the
	 * original to a free ".bak" name, copies the backup back under the original path and writes
	 * the edits there. On success onSuccess runs if given; otherwise reopenFile loads the target,
	 * which clears the edits and undo history.
	 */
	class SaveFileTask extends CommonTask {

		private boolean cancelled = false;
		private AlertDialog progressDialog = null;
		private boolean failed = false;
		private String errorMessage = "";
		private boolean saveAs;
		private boolean backupFile;
		private String targetFilePath;
		private Runnable onSuccess;


		@Override
		protected Object doInBackground(Object[] params) {
			return saveContent((Void[]) params);
		}


		@Override
		protected void onPostExecute(Object result) {
			onSaveFinished((Void) result);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = showSaveProgressDialog(new WeakReference<SaveFileTask>(this));

			// Stamps the file's history entry before saving starts.
			saveReadPosition(filePath, 0, 0);
		}


		protected Void saveContent(Void... param) {
			try {
				// The open file is closed first, because the steps below copy or rename it.
				if (hexFile != null) hexFile.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			try {
				if (saveAs) {
					copyFile(filePath, targetFilePath);
				}

				if (cancelled) return null;

				if (backupFile) {
					File srcFile = new File(filePath);
					String orgName = srcFile.getName();
					int dotIdx = orgName.lastIndexOf('.');
					File targetFile = null;
					// Tries "<base>.bak", then "<base>1.bak" through "<base>9.bak", taking the
					// first name that does not exist. Example: "data.bin" first tries "data.bak".
					for (int i = 0; i < 10; i++) {
						String name2;
						if (dotIdx > 0) {
							name2 = orgName.substring(0, dotIdx);
						} else {
							name2 = orgName;
						}
						if (i > 0) name2 += String.valueOf(i);
						name2 += ".bak";
						targetFile = new File(srcFile.getParent(), name2);
						if (!targetFile.exists()) {
							break;
						}
					}

					if (cancelled) return null;

					if (!LollipopFileUtils.renameFile(ImageViewerApp.getInstance(), srcFile.getParentFile(), srcFile.getName(), targetFile.getName())) {
						errorMessage = getString(R.string.msg_failed_to_create_backup_file);
						failed = true;
						return null;
					}
					String succMsg = String.format(getString(R.string.msg_succeed_create_backup_file), targetFile.getName());
					showToast(succMsg, Toast.LENGTH_SHORT);

					// A cancel right after the rename undoes it and reopens the original, so the
					// file stays under its own name.
					if (cancelled) {
						LollipopFileUtils.renameFile(ImageViewerApp.getInstance(), srcFile.getParentFile(), targetFile.getName(), srcFile.getName());
						reopenSourceFile();
						return null;
					}
					// For a plain save targetFilePath is filePath, so the backup is copied back
					// under the original name before the edits are written.
					copyFile(targetFile.getAbsolutePath(), targetFilePath);
				}

				if (cancelled) return null;

				if (hexFile != null) hexFile.close();

				File targetFile = new File(targetFilePath);
				// The edits are written into the target file, not the original.
				hexFile = new net.a.a.d.a.SeekableFile(ImageViewerApp.getInstance(), targetFile);
				byte[] emptyBuf = new byte[128];

				Set<Long> keys = modifiedBytes.keySet();
				for (long addr : keys) {
					if (cancelled) break;
					byte b_t = modifiedBytes.get(addr);
					// An offset past hexFile.length() is reached by passing zeros from emptyBuf in
					// chunks of at most 128: a gap of 300 goes as 128, 128 and 44.
					int gap = (int) (addr - hexFile.length());
					// HashMap order is arbitrary, so a high offset may be written first. The zero
					// padding it adds is then overwritten by any lower edit that comes later.
					if (gap > 0) {
						hexFile.seek(hexFile.length());
						while (gap > 0) {
							int write = Math.min(emptyBuf.length, gap);
							hexFile.write(emptyBuf, 0, write);
							gap -= write;
						}
					}
					hexFile.seek(addr);
					hexFile.write(b_t);
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
				failed = true;
				if (null != e.getMessage()) errorMessage = e.getMessage();
			}
			return null;
		}


		/**
		 * Points hexFile back at filePath. copyFile calls it after every copy, and saveContent
		 * then reopens the target.
		 */
		private void reopenSourceFile() {
			if (hexFile != null) {
				try {
					hexFile.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
			try {
				File openningFile = new File(filePath);
				hexFile = new net.a.a.d.a.SeekableFile(ImageViewerApp.getInstance(), openningFile);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}


		protected void onSaveFinished(Void result) {
			super.onPostExecute(result);
			if (null != progressDialog) progressDialog.dismiss();

			// On success onSuccess replaces the reopen. The discard prompt uses this to finish or
			// to switch files right after saving.
			if (cancelled || isCancelled()){
			}else{
				if (failed && !TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showToastWithDuration(HexEditorActivity.this, errorMessage, Toast.LENGTH_SHORT);
				} else {
					if (onSuccess != null) {
						onSuccess.run();
					} else {
						reopenFile(targetFilePath);
					}
				}
			}
		}


		public void cancelSave(boolean hideDialog) {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
				if (hideDialog && progressDialog != null) progressDialog.dismiss();
			}
		}


		/**
		 * Copies a regular, readable file in 4 KB chunks. A directory destination receives a file
		 * with the source's name. Any missing, non-file or unreadable source throws IOException
		 * before anything is opened.
		 */
		private void copyFile(String sourceFileName, String dstFileName) throws IOException {
			File sFile;
			File dFile;
			sFile = new File(sourceFileName);
			dFile = new File(dstFileName);
			if (!sFile.exists()) {
				throw new IOException("FileCopy: no such source file: " + sourceFileName);
			}
			if (!sFile.isFile()) {
				throw new IOException("FileCopy: can't copy directory: " + sourceFileName);
			}
			if (!sFile.canRead()) {
				throw new IOException("FileCopy: source file is unreadable: " + sourceFileName);
			}
			if (dFile.isDirectory()) {
				dFile = new File(dFile, sFile.getName());
			}

			FileInputStream in = null;
			OutputStream out = null;

			try {
				// The destination stream comes from LollipopFileUtils.openOutputStream2, which is
				// given the app context and the destination file.
				out = LollipopFileUtils.openOutputStream2(ImageViewerApp.getInstance(), dFile);
				in = new FileInputStream(sFile);

				byte[] buff = new byte[4096];
				int total = -1;
				while ((total = in.read(buff)) != -1) {
					out.write(buff, 0, total);
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						ErrorLogger.logError(ex);
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (IOException ex) {
						ErrorLogger.logError(ex);
					}
				}
				reopenSourceFile();
			}

		}


		public SaveFileTask(boolean saveAs, String targetFilePath, Runnable onSuccess) {
			this.saveAs = saveAs;
			this.targetFilePath = targetFilePath;
			this.onSuccess = onSuccess;
			// Save in place always makes a backup; Save As never does.
			if (!saveAs) backupFile = true;
		}

	}


}
