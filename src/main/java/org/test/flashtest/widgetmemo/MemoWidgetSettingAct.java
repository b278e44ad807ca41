/*
 * Lets the user edit the text and look of one memo home-screen widget and preview it before
 * saving. onCreate reads the widget id and size type from the launching intent. loadSettings then
 * fills a MemoWidgetData from MemoDao, or from per-widget MemoPrefs values when no memo is stored,
 * and initViews wires the controls and builds the preview through renderPreview. Each control
 * event changes a field of the shared settings object and then refreshes only the affected part of
 * the preview. OK saves through the DAO and broadcasts an update to every widget of the matching
 * provider class. A FontLoadTask scans for fonts, and its result opens a font chooser dialog.
 */
package org.test.flashtest.widgetmemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.fingerpainter.fonts.FontScanner;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.control.SlideHolder;
import org.test.flashtest.widgetmemo.font.FontChooserDialog;
import org.test.flashtest.widgetmemo.memodb.MemoDao;
import org.test.flashtest.widgetmemo.memodb.MemoWidgetData;
import org.test.flashtest.widgetmemo.style.SpanStyler;
import org.test.flashtest.widgetmemo.data.WidgetSendData;

/**
 * One listener serves every clickable control; onClick tells them apart by comparing the clicked
 * view with each field.
 */
public class MemoWidgetSettingAct extends Activity implements View.OnClickListener {

	private SlideHolder slideHolder;
	private EditText inputEdit;
	private ImageView inputCancelBtn;
	private TextView inputContentTv;

	private TextView textColorLabel;
	private SelectedColorRectView textColorSwatch;

	private SelectedColorRectView backColorSwatch;

	private CheckBox backBorderChk;
	private SelectedColorRectView backBorderColorSwatch;

	private CheckBox backColorChk;

	private CheckBox customFontChk;
	private EditText customFontPreview;
	private ImageView customFontChooser;

	private SeekBar textSizeSeekBar;
	private TextView textSizeValue;
	private ImageView textSizeLeft;
	private ImageView textSizeRight;

	private LinearLayout previewHolder;
	private Button okBtn;
	private Button cancelBtn;

	// style fields
	private ImageView boldIv;
	private ImageView italicIv;
	private ImageView underlineIv;

	// gravity buttons
	private ImageView leftAlignIv;
	private ImageView horzCenterIv;
	private ImageView rightAlignIv;
	private ImageView topAlignIv;
	private ImageView vertCenterIv;
	private ImageView bottomAlignIv;

	private View previewView;
	private TextView previewTextView;

	/**
	 * Set only from the INTENT_WIDGET_ID extra. It keys both the DAO lookup and the MemoPrefs
	 * fallback, and is sent as a string inside the update broadcast.
	 */
	private int widgetId;
	/**
	 * Maps seek bar progress to text size as size = progress + 5. With the maximum of 60 set in
	 * initViews, sizes run from 5 to 65; for example, progress 10 gives size 15.
	 */
	final int MAX_PROGRESS_OFFSET = 5;

	/**
	 * Shared state that every handler edits in place. If the DAO holds a memo, loadSettings
	 * replaces this object, so the size type copied from the intent in onCreate survives only in
	 * the fallback path.
	 */
	private MemoWidgetData settings = new MemoWidgetData();
	// 4: left, 5: center, 6: right
	private int horzGravity;
	// 1: top, 2: center, 3: bottom
	private int vertGravity;

	/**
	 * Closes the screen right away unless the intent carries a widget id; otherwise it loads
	 * settings and builds the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_memo_setting_wrapper);

		// A missing intent or a missing widget id ends the screen. The size type extra is optional
		// and otherwise keeps the MemoWidgetData default.
		boolean validParam = true;
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("INTENT_WIDGET_ID")) {
				widgetId = intent.getIntExtra("INTENT_WIDGET_ID", 0);
			} else {
				validParam = false;
			}
			if (intent.hasExtra("INTENT_SIZE_TYPE")) {
				settings.sizeType = intent.getIntExtra("INTENT_SIZE_TYPE", settings.sizeType);
			}
		} else {
			validParam = false;
		}

		if (!validParam) {
			finish();
		} else {
			// Order matters: initViews ends with renderPreview, which reads settings and the
			// gravity axis fields that loadSettings fills.
			loadSettings();
			initViews();
		}
	}

	/**
	 * Sets the loader's cancelled flag, which onPostExecute checks before it calls the callback
	 * that opens the font chooser.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fontLoader != null) {
			fontLoader.cancelTask();
		}
	}

	/**
	 * Back first closes an open slide panel. Otherwise it asks for confirmation only when the text
	 * differs from the text loaded at start.
	 */
	@Override
	public void onBackPressed() {
		if (slideHolder.isOpened()) {
			slideHolder.close();
		} else {
			// settings.text follows every edit through the TextWatcher, so any change since
			// loading triggers the prompt. Answering yes finishes without saving.
			if (!settings.originalText.equals(settings.text)) {
				DialogHelper.showYesNoDialogSimple(this, "Confirm", "Do you want to quit?", new TaskWithExtras() {

					@Override
					public void run(Object object) {
						confirmQuit((Boolean) object);
					}

					public void confirmQuit(Boolean run) {
						if (run) {
							MemoWidgetSettingAct.this.finish();
						}
					}
				});
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Looks up every control, attaches listeners, sets the seek bar range and then renders the
	 * preview for the current size type.
	 */
	private void initViews() {
		// fetch views
		inputEdit = (EditText) findViewById(R.id.inputEdit);
		inputCancelBtn = (ImageView) findViewById(R.id.inputCancelBtn);
		textColorLabel = (TextView) findViewById(R.id.textColorTv);
		textColorSwatch = (SelectedColorRectView) findViewById(R.id.textColorValueView);
		backColorSwatch = (SelectedColorRectView) findViewById(R.id.backColorValueView);
		backBorderChk = (CheckBox) findViewById(R.id.backBorderChk);
		backBorderColorSwatch = (SelectedColorRectView) findViewById(R.id.backBorderColorValueView);
		backColorChk = (CheckBox) findViewById(R.id.backColorChk);
		customFontChk = (CheckBox) findViewById(R.id.customFontChk);
		customFontPreview = (EditText) findViewById(R.id.customFontPreviewTv);
		customFontChooser = (ImageView) findViewById(R.id.customFontChooserIv);
		textSizeValue = (TextView) findViewById(R.id.textSizeValueTv);
		previewHolder = (LinearLayout) findViewById(R.id.previewHolder);
		okBtn = (Button) findViewById(R.id.okBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		// style fields
		boldIv = (ImageView) findViewById(R.id.boldIv);
		italicIv = (ImageView) findViewById(R.id.italicIv);
		underlineIv = (ImageView) findViewById(R.id.underlineIv);
		// for custom Gravity
		leftAlignIv = (ImageView) findViewById(R.id.leftAlignIv);
		horzCenterIv = (ImageView) findViewById(R.id.horzCenterIv);
		rightAlignIv = (ImageView) findViewById(R.id.rightIv);
		topAlignIv = (ImageView) findViewById(R.id.topAlignIv);
		vertCenterIv = (ImageView) findViewById(R.id.vertCenterIv);
		bottomAlignIv = (ImageView) findViewById(R.id.bottomIv);
		textSizeLeft = (ImageView) findViewById(R.id.textSizeLeft);
		textSizeSeekBar = (SeekBar) findViewById(R.id.textSizeSeekBar);
		textSizeRight = (ImageView) findViewById(R.id.textSizeRight);
		inputContentTv = (TextView) findViewById(R.id.inputContentTv);
		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);

		// All these controls share onClick, so adding a control means adding both a listener here
		// and a branch there.
		textColorSwatch.setOnClickListener(this);
		backColorSwatch.setOnClickListener(this);
		backBorderColorSwatch.setOnClickListener(this);
		customFontChooser.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		inputCancelBtn.setOnClickListener(this);
		// style fields
		boldIv.setOnClickListener(this);
		italicIv.setOnClickListener(this);
		underlineIv.setOnClickListener(this);
		// for custom Gravity
		leftAlignIv.setOnClickListener(this);
		horzCenterIv.setOnClickListener(this);
		rightAlignIv.setOnClickListener(this);
		topAlignIv.setOnClickListener(this);
		vertCenterIv.setOnClickListener(this);
		bottomAlignIv.setOnClickListener(this);
		backBorderChk.setOnClickListener(this);
		backColorChk.setOnClickListener(this);
		customFontChk.setOnClickListener(this);
		textSizeLeft.setOnClickListener(this);
		textSizeRight.setOnClickListener(this);

		// Progress 0..60 becomes text sizes 5..65 through MAX_PROGRESS_OFFSET.
		textSizeSeekBar.setMax(60);
		customFontPreview.setBackgroundColor(Color.parseColor("#00000000"));

		// set listeners
		inputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The equality check turns the setText in renderPreview, which fires this watcher
				// with the same text, into a no-op.
				if (!s.toString().equals(settings.text)) {
					settings.text = s.toString();
					updatePreviewText();
				}
			}
		});

		// Also fires on the programmatic setProgress calls from renderPreview and the arrow
		// buttons, so this listener is the one place where textSize follows the bar.
		textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 gives size 5 and progress 60 gives size 65.
				settings.textSize = progress + MAX_PROGRESS_OFFSET;
				updatePreviewTextSize(MemoWidgetSettingAct.this);
				textSizeValue.setText("(" + settings.textSize + ")");
			}
		});

		// The listeners are attached before this call, so the setText and setProgress calls inside
		// renderPreview pass through them.
		int type = settings.sizeType;
		renderPreview(this, previewHolder, type);
	}

	/**
	 * Fills settings from the DAO, or from MemoPrefs when no memo is stored. In both cases it then
	 * splits the gravity into its two axes.
	 */
	private void loadSettings() {
		// load the saved memo, otherwise fall back to the widget preferences
		MemoDao dao = new MemoDao(getApplicationContext());
		// A memo found in the DAO is used as stored; none of the per-widget preference values are
		// read in that case.
		MemoWidgetData data = dao.getMemo(widgetId);
		if (data != null) {
			settings = data;
		} else {
			settings.widgetId = widgetId;
			settings.bgColor = MemoPrefs.getInt(this, widgetId, "memo_bgcolor", settings.bgColor);
			settings.textColor = MemoPrefs.getInt(this, widgetId, "memo_textcolor", settings.textColor);
			settings.borderColor = MemoPrefs.getInt(this, widgetId, "memo_border_color", settings.borderColor);
			settings.gravity = MemoPrefs.getInt(this, widgetId, "memo_gravity", settings.gravity);
			settings.isBold = MemoPrefs.getBoolean(this, widgetId, "memo_is_bold", settings.isBold);
			settings.isItalic = MemoPrefs.getBoolean(this, widgetId, "memo_is_italic", settings.isItalic);
			settings.isUnderline = MemoPrefs.getBoolean(this, widgetId, "memo_is_underline",
					settings.isUnderline);
			settings.isBorder = MemoPrefs.getBoolean(this, widgetId, "memo_is_border", settings.isBorder);
			settings.isBgColor = MemoPrefs.getBoolean(this, widgetId, "memo_is_bgcolor", settings.isBgColor);
			settings.isCustomFont = MemoPrefs.getBoolean(this, widgetId, "memo_is_customfont", settings.isCustomFont);
			settings.customFontPath = MemoPrefs.getString(this, widgetId, "memo_custom_font_path",
					settings.customFontPath);
			settings.customFontName = MemoPrefs.getString(this, widgetId, "memo_custom_font_name",
					settings.customFontName);
			settings.customFontImgPath = MemoPrefs.getString(this, widgetId, "memo_custom_font_imgpath",
					settings.customFontImgPath);
			settings.fontPreviewText = MemoPrefs.getString(this, widgetId, "memo_font_preview_text",
					settings.fontPreviewText);
			settings.title = MemoPrefs.getString(this, widgetId, "memo_title", settings.title);
			settings.text = MemoPrefs.getString(this, widgetId, "memo_text", settings.text);
			// Baseline for the unsaved-change check in onBackPressed.
			settings.originalText = settings.text;
			settings.textSize = MemoPrefs.getInt(this, widgetId, "memo_textsize", settings.textSize);
			long l = MemoPrefs.getLong(this, widgetId, "memo_date", 0L);
			// A stored value of 0 or less means no date, so settings.memoDate is left null.
			if (l > 0) {
				try {
					settings.memoDate = new Date(l);
				} catch (Exception e) {
					ErrorLogger.log(e);
					settings.memoDate = null;
				}
			} else {
				settings.memoDate = null;
			}

			settings.isDeleted = MemoPrefs.getBoolean(this, widgetId, "memo_is_deleted",
					settings.isDeleted);
		}
			// Splits the stored cell index 0..8 into a row (1 top, 2 center, 3 bottom) and a
			// column (4 left, 5 center, 6 right). It is the inverse of the mapping in onClick. For
			// example, gravity 5 gives vertGravity 2 and horzGravity 6. A saved memo and the
			// fallback both set the two axis fields here.
			switch (settings.gravity) {
				case 0 :
					vertGravity = 1;
					horzGravity = 4;
					break;
				case 1 :
					vertGravity = 1;
					horzGravity = 5;
					break;
				case 2 :
					vertGravity = 1;
					horzGravity = 6;
					break;
				case 3 :
					vertGravity = 2;
					horzGravity = 4;
					break;
				case 4 :
					vertGravity = 2;
					horzGravity = 5;
					break;
				case 5 :
					vertGravity = 2;
					horzGravity = 6;
					break;
				case 6 :
					vertGravity = 3;
					horzGravity = 4;
					break;
				case 7 :
					vertGravity = 3;
					horzGravity = 5;
					break;
				case 8 :
					vertGravity = 3;
					horzGravity = 6;
					break;
			}
	}

	/**
	 * Writes the whole settings object through addOrUpdateMemo2. Only the OK branch of onClick
	 * calls it.
	 */
	private void saveSettings() {
		MemoDao dao = new MemoDao(getApplicationContext());
		dao.addOrUpdateMemo2(settings);
	}

	// writes the preview text view as a PNG into the memo widget folder
	private File savePreviewImage() {
		// Returns the file object once it is created, or null if an error occurs before then.
		File file = null;
		File dir = new File(StoragePaths.memoWidgetDir);
		FileUtils2.ensureDirectoryExists(dir);
		try {
			// The drawing cache is switched on only for this capture and switched off again after
			// the write.
			previewTextView.setDrawingCacheEnabled(true);
			previewTextView.buildDrawingCache();
			Bitmap bitmap = previewTextView.getDrawingCache();
			FileOutputStream fos = null;
			try {
				// The file name is the current time in milliseconds, with no extension.
				file = new File(dir, String.valueOf(System.currentTimeMillis()));
				fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
			previewTextView.setDrawingCacheEnabled(false);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.log(e);
		}
		return file;
	}

	/**
	 * Returns the custom font file only when the path is non-empty and names an existing, readable
	 * regular file. Otherwise it clears customFontPath to "" and returns null, so a later save
	 * stores the empty path.
	 */
	private File getCustomFontFile() {
		File f = null;

		if (!TextUtils.isEmpty(settings.customFontPath)) {
			f = new File(settings.customFontPath);
			if (!f.exists() || !f.canRead() || !f.isFile()) {
				settings.customFontPath = "";
				f = null;
			}
		}
		return f;
	}

	/**
	 * Inflates a widget-sized layout for the size type, applies every setting to it, places it in
	 * the container and syncs all controls to the settings. It also sets previewView and
	 * previewTextView, which the update methods require.
	 */
	private void renderPreview(Context context, ViewGroup previewContainer, int type) {
		File fontFile = getCustomFontFile();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float width = 0;
		float height = 0;
		View widget = null;

		// Type 1 uses the 2x1 layout with a short height. Types 2 and 6 use the 2x2 layout, with
		// the same dimension for width and height, which makes the preview square. Any other type
		// renders nothing and leaves previewView null, so the update methods do nothing.
		if (type == 1) {
			widget = inflater.inflate(R.layout.widget_v_2x1, null);
			width = getResources().getDimension(R.dimen.preview2x1With);
			height = getResources().getDimension(R.dimen.preview1x1Height);
		} else if (type == 2 || type == 6) {
			widget = inflater.inflate(R.layout.widget_v_2x2, null);
			width = getResources().getDimension(R.dimen.preview2x1With);
			height = getResources().getDimension(R.dimen.preview2x1With);
		}

		if (widget != null) {
			previewView = widget;
			CharSequence text = settings.text;
			// The value returned by MemoWidgetParent.spToPx, truncated to an int, is what each
			// text view receives.
			int textSize = (int) MemoWidgetParent.spToPx(context, settings.textSize);

			// set default text setting and gravity setting
			final ViewGroup holder = (ViewGroup) widget.findViewById(R.id.memo_widget);
			// Key i is the gravity value whose text view shows the memo. The nine views form a 3x3
			// grid read row by row, so 0 is top left, 4 is the center and 8 is bottom right.
			Hashtable<Integer, Integer> buttonIds = new Hashtable<Integer, Integer>();
			buttonIds.put(0, R.id.top_left_text);
			buttonIds.put(1, R.id.top_text);
			buttonIds.put(2, R.id.top_right_text);
			buttonIds.put(3, R.id.left_text);
			buttonIds.put(4, R.id.center_text);
			buttonIds.put(5, R.id.right_text);
			buttonIds.put(6, R.id.bottom_left_text);
			buttonIds.put(7, R.id.bottom_text);
			buttonIds.put(8, R.id.bottom_right_text);
			// Every view gets the text, size, color and font, so a later gravity change only needs
			// to switch which view is visible. Iteration order does not matter because all nine
			// are handled.
			for (Integer btnId : buttonIds.values()) {
				TextView tv = (TextView) widget.findViewById(btnId);
				tv.setVisibility(View.INVISIBLE);
				if (settings.isBold || settings.isItalic || settings.isUnderline) {
					text = new SpanStyler().applyStyles(text, settings.isBold, settings.isItalic, settings.isUnderline);
				}
				tv.setText(text);
				tv.setTextSize(textSize);
				tv.setTextColor(settings.textColor);

				// When the option is on but no valid file exists, the typeface from the layout is
				// kept.
				if (settings.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}
			}

			// Only the view for the stored gravity is shown. It becomes the target of the
			// per-field update methods.
			TextView tv = (TextView) widget.findViewById(buttonIds.get(Integer.valueOf(settings.gravity)));
			tv.setVisibility(View.VISIBLE);
			previewTextView = tv;

			// set background color
			if (settings.isBgColor) {
				holder.setBackgroundColor(settings.bgColor);
			} else {
				holder.setBackgroundColor(Color.TRANSPARENT);
			}

			// set border color
			final View borderTop = widget.findViewById(R.id.border_top);
			final View borderBottom = widget.findViewById(R.id.border_bottom);
			final View borderLeft = widget.findViewById(R.id.border_left);
			final View borderRight = widget.findViewById(R.id.border_right);

			if (settings.isBorder) {
				borderTop.setVisibility(View.VISIBLE);
				borderBottom.setVisibility(View.VISIBLE);
				borderLeft.setVisibility(View.VISIBLE);
				borderRight.setVisibility(View.VISIBLE);
				borderTop.setBackgroundColor(settings.borderColor);
				borderBottom.setBackgroundColor(settings.borderColor);
				borderLeft.setBackgroundColor(settings.borderColor);
				borderRight.setBackgroundColor(settings.borderColor);
			} else {
				borderTop.setVisibility(View.INVISIBLE);
				borderBottom.setVisibility(View.INVISIBLE);
				borderLeft.setVisibility(View.INVISIBLE);
				borderRight.setVisibility(View.INVISIBLE);
			}

			// Clearing the container first means a second render replaces the preview rather than
			// adding another.
			previewContainer.removeAllViews();
			previewContainer.addView(widget, (int) width, (int) height);

			// setting values
			textColorSwatch.setFillColor(settings.textColor);
			backColorSwatch.setFillColor(settings.bgColor);
			backBorderColorSwatch.setFillColor(settings.borderColor);
			backBorderChk.setChecked(settings.isBorder);
			backColorChk.setChecked(settings.isBgColor);
			customFontChk.setChecked(settings.isCustomFont);
			inputEdit.setText(settings.text);
			inputContentTv.setText(settings.text);
			// Reverses the seek bar mapping, so size 15 gives progress 10.
			textSizeSeekBar.setProgress(settings.textSize - MAX_PROGRESS_OFFSET);
			textSizeValue.setText("(" + settings.textSize + ")");
			if (!TextUtils.isEmpty(settings.customFontName)) {
				customFontPreview.setText(settings.customFontName);
			}

			if (fontFile != null) {
				customFontPreview.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
			}

			// An empty memo makes the input field shake sideways by up to 10 pixels.
			// CycleInterpolator(7) repeats this seven times within the 1000 ms.
			if (TextUtils.isEmpty(settings.text)) {
				TranslateAnimation slideLeftAnim = new TranslateAnimation(0, 10, 0, 0);
				slideLeftAnim.setDuration(1000);
				slideLeftAnim.setInterpolator(new CycleInterpolator(7));
				inputEdit.startAnimation(slideLeftAnim);
			}

			// check style check box
			if (settings.isBold) {
				boldIv.setSelected(true);
			} else {
				boldIv.setSelected(false);
			}
			if (settings.isItalic) {
				italicIv.setSelected(true);
			} else {
				italicIv.setSelected(false);
			}
			if (settings.isUnderline) {
				underlineIv.setSelected(true);
			} else {
				underlineIv.setSelected(false);
			}
			
			// set gravity selected
			switch (settings.gravity) {
				case 0 :
					topAlignIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 1 :
					topAlignIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 2 :
					topAlignIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
				case 3 :
					vertCenterIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 4 :
					vertCenterIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 5 :
					vertCenterIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
				case 6 :
					bottomAlignIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 7 :
					bottomAlignIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 8 :
					bottomAlignIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
			}
		}
	}

	/**
	 * Refreshes only the visible preview view, with the style spans applied. The content label
	 * gets the plain text without spans.
	 */
	private void updatePreviewText() {
		if (previewView != null && previewTextView != null) {
			CharSequence text = settings.text;
			if (settings.isBold || settings.isItalic || settings.isUnderline) {
				text = new SpanStyler().applyStyles(text, settings.isBold, settings.isItalic, settings.isUnderline);
			}
			previewTextView.setText(text);
			inputContentTv.setText(settings.text);
		}
	}
	
	/**
	 * Used after a gravity change. It reselects the alignment buttons, reapplies text, size, color
	 * and font to all nine views, then shows the view for the new gravity.
	 */
	private void updateWidgetPreview(Context context) {
		if (previewView != null) {
			// reset selection of gravity setting
			leftAlignIv.setSelected(false);
			horzCenterIv.setSelected(false);
			rightAlignIv.setSelected(false);
			topAlignIv.setSelected(false);
			vertCenterIv.setSelected(false);
			bottomAlignIv.setSelected(false);
			
			File fontFile = getCustomFontFile();
			
			// select current gravity
			switch (settings.gravity) {
				case 0 :
					topAlignIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 1 :
					topAlignIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 2 :
					topAlignIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
				case 3 :
					vertCenterIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 4 :
					vertCenterIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 5 :
					vertCenterIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
				case 6 :
					bottomAlignIv.setSelected(true);
					leftAlignIv.setSelected(true);
					break;
				case 7 :
					bottomAlignIv.setSelected(true);
					horzCenterIv.setSelected(true);
					break;
				case 8 :
					bottomAlignIv.setSelected(true);
					rightAlignIv.setSelected(true);
					break;
			}

			// set default text setting and gravity setting
			final View widget = previewView;
			CharSequence text = settings.text;
			int textSize = (int) MemoWidgetParent.spToPx(context, settings.textSize);

			Hashtable<Integer, Integer> buttonIds = new Hashtable<Integer, Integer>();
			buttonIds.put(0, R.id.top_left_text);
			buttonIds.put(1, R.id.top_text);
			buttonIds.put(2, R.id.top_right_text);
			buttonIds.put(3, R.id.left_text);
			buttonIds.put(4, R.id.center_text);
			buttonIds.put(5, R.id.right_text);
			buttonIds.put(6, R.id.bottom_left_text);
			buttonIds.put(7, R.id.bottom_text);
			buttonIds.put(8, R.id.bottom_right_text);
			for (Integer btnId : buttonIds.values()) {
				TextView tv = (TextView) widget.findViewById(btnId);
				tv.setVisibility(View.INVISIBLE);
				if (settings.isBold || settings.isItalic || settings.isUnderline) {
					text = new SpanStyler().applyStyles(text, settings.isBold, settings.isItalic, settings.isUnderline);
				}
				tv.setText(text);
				tv.setTextSize(textSize);
				tv.setTextColor(settings.textColor);

				if (settings.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}
			}
			// The view for the new gravity becomes previewTextView, so later text, size, color and
			// font updates reach the visible view.
			TextView tv = (TextView) widget.findViewById(buttonIds.get(Integer.valueOf(settings.gravity)));
			if (settings.isBold || settings.isItalic || settings.isUnderline) {
				tv.setText(new SpanStyler().applyStyles(text, settings.isBold, settings.isItalic, settings.isUnderline));
			} else {
				tv.setText(text);
			}
			tv.setTextSize(textSize);
			tv.setTextColor(settings.textColor);
			tv.setVisibility(View.VISIBLE);
			previewTextView = tv;
		}
	}

	/**
	 * Resizes only the visible view and reapplies its text color, using the same sp conversion as
	 * renderPreview.
	 */
	private void updatePreviewTextSize(Context context) {
		if (previewTextView != null) {
			int textSize = (int) MemoWidgetParent.spToPx(context, settings.textSize);
			previewTextView.setTextSize(textSize);
			previewTextView.setTextColor(settings.textColor);
		}
	}

	/**
	 * Applies or resets the custom font on all nine views, so the setting survives a later gravity
	 * change, then shows only the current view again.
	 */
	private void updateFontVisibility() {
		if (previewView != null) {
			File fontFile = getCustomFontFile();

			// apply or reset the custom font on all text views
			final View widget = previewView;
			Hashtable<Integer, Integer> buttonIds = new Hashtable<Integer, Integer>();
			buttonIds.put(0, R.id.top_left_text);
			buttonIds.put(1, R.id.top_text);
			buttonIds.put(2, R.id.top_right_text);
			buttonIds.put(3, R.id.left_text);
			buttonIds.put(4, R.id.center_text);
			buttonIds.put(5, R.id.right_text);
			buttonIds.put(6, R.id.bottom_left_text);
			buttonIds.put(7, R.id.bottom_text);
			buttonIds.put(8, R.id.bottom_right_text);
			for (Integer btnId : buttonIds.values()) {
				TextView tv = (TextView) widget.findViewById(btnId);
				tv.setVisibility(View.INVISIBLE);
				if (settings.isCustomFont) {
					if (fontFile != null) {
						tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
					}
				} else {
					// With the option off, every view is reset to the default typeface in normal
					// style.
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}

			// The loop hid all nine views, so the current one has to be shown again here.
			previewTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the visible view changes color; the hidden views get the new color at the next gravity
	 * change.
	 */
	private void updatePreviewTextColor() {
		if (previewTextView != null) {
			previewTextView.setTextColor(settings.textColor);
		}
	}

	/**
	 * Shows the four border strips in the border color, or hides them when borders are off. The
	 * color is kept in settings either way.
	 */
	private void updatePreviewBorder() {
		if (previewView != null) {
			View previewView = this.previewView;
			final View borderTop = previewView.findViewById(R.id.border_top);
			final View borderBottom = previewView.findViewById(R.id.border_bottom);
			final View borderLeft = previewView.findViewById(R.id.border_left);
			final View borderRight = previewView.findViewById(R.id.border_right);
			if (settings.isBorder) {
				borderTop.setVisibility(View.VISIBLE);
				borderBottom.setVisibility(View.VISIBLE);
				borderLeft.setVisibility(View.VISIBLE);
				borderRight.setVisibility(View.VISIBLE);
				borderTop.setBackgroundColor(settings.borderColor);
				borderBottom.setBackgroundColor(settings.borderColor);
				borderLeft.setBackgroundColor(settings.borderColor);
				borderRight.setBackgroundColor(settings.borderColor);
			} else {
				borderTop.setVisibility(View.INVISIBLE);
				borderBottom.setVisibility(View.INVISIBLE);
				borderLeft.setVisibility(View.INVISIBLE);
				borderRight.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The background color applies only while isBgColor is set; otherwise the widget root is
	 * transparent.
	 */
	private void updatePreviewBackground() {
		if (previewView != null) {
			View previewView = this.previewView;
			final ViewGroup holder = (ViewGroup) previewView.findViewById(R.id.memo_widget);
			// set background color
			if (settings.isBgColor) {
				holder.setBackgroundColor(settings.bgColor);
			} else {
				holder.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Opens the color picker at defColor and hands each color the user picks to the task as a
	 * boxed Integer.
	 */
	private void showColorPicker(int defColor, final TaskWithExtras<Integer> task) {
		ColorPickerDialog cp = new ColorPickerDialog();
		cp.show(this, defColor);
		cp.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color) {
				task.run(Integer.valueOf(color));
			}
		});
		// Hex entry and the alpha slider let the picked color carry transparency.
		cp.setHexValueEnabled(true);
		cp.setAlphaSliderVisible(true);
	}

	/**
	 * Applies one control's change to settings, then refreshes just the part of the preview that
	 * the change affects.
	 */
	@Override
	public void onClick(View view) {
		if (textColorSwatch == view) {
			showColorPicker(textColorSwatch.getFillColor(), new TaskWithExtras() {

				public void applyTextColor(Integer answer) {
					if (answer != null) {
						textColorSwatch.setFillColor(answer.intValue());
						settings.textColor = answer.intValue();
						updatePreviewTextColor();
					}
				}

				@Override
				public void run(Object object) {
					applyTextColor((Integer) object);
				}
			});
		} else if (backColorSwatch == view) {
			showColorPicker(backColorSwatch.getFillColor(), new TaskWithExtras() {

				public void applyBackColor(Integer answer) {
					if (answer != null) {
						backColorSwatch.setFillColor(answer.intValue());
						settings.bgColor = answer.intValue();
						updatePreviewBackground();
					}
				}

				@Override
				public void run(Object object) {
					applyBackColor((Integer) object);
				}
			});
		} else if (backBorderColorSwatch == view) {
			showColorPicker(backBorderColorSwatch.getFillColor(), new TaskWithExtras() {

				public void applyBorderColor(Integer answer) {
					if (answer != null) {
						backBorderColorSwatch.setFillColor(answer.intValue());
						settings.borderColor = answer.intValue();
						updatePreviewBorder();
					}
				}

				@Override
				public void run(Object object) {
					applyBorderColor((Integer) object);
				}
			});
		} else if (customFontChooser == view) {
			showFontChooser();
		} else if (okBtn == view) {
			// The memo is stored before the update broadcast goes out, and the screen closes only
			// after both steps.
			saveSettings();
			notifyWidgetUpdate(MemoWidgetSettingAct.this, new WidgetSendData(String.valueOf(widgetId)));
			ToastUtil.showToastResWithDuration(MemoWidgetSettingAct.this, R.string.saved, Toast.LENGTH_SHORT);
			finish();
		} else if (cancelBtn == view) {
			// Cancel closes without saving and without the confirmation that Back shows.
			finish();
		} else if (inputCancelBtn == view) {
			// Clearing the field fires the TextWatcher, which updates settings.text and the
			// preview.
			inputEdit.setText("");
		} else if (boldIv == view || italicIv == view || underlineIv == view) {
			if (boldIv == view) {
				settings.isBold = !settings.isBold;
				boldIv.setSelected(settings.isBold);
			} else if (italicIv == view) {
				settings.isItalic = !settings.isItalic;
				italicIv.setSelected(settings.isItalic);
			} else if (underlineIv == view) {
				settings.isUnderline = !settings.isUnderline;
				underlineIv.setSelected(settings.isUnderline);
			}
			// Style flags affect only the text spans, so only the text is refreshed.
			updatePreviewText();
		} else if (leftAlignIv == view || horzCenterIv == view || rightAlignIv == view || topAlignIv == view
				|| vertCenterIv == view || bottomAlignIv == view) {
			// Each button changes one axis; the other axis keeps its last value.
			if (leftAlignIv == view) {
				horzGravity = 4;
			} else if (horzCenterIv == view) {
				horzGravity = 5;
			} else if (rightAlignIv == view) {
				horzGravity = 6;
			} else if (topAlignIv == view) {
				vertGravity = 1;
			} else if (vertCenterIv == view) {
				vertGravity = 2;
			} else if (bottomAlignIv == view) {
				vertGravity = 3;
			}
			// Combines the axes as (vertGravity - 1) * 3 + (horzGravity - 4). For example,
			// vertical 3 with horizontal 5 gives 7, the bottom center view.
			if (vertGravity == 1 && horzGravity == 4) {
				settings.gravity = 0;
			} else if (vertGravity == 1 && horzGravity == 5) {
				settings.gravity = 1;
			} else if (vertGravity == 1 && horzGravity == 6) {
				settings.gravity = 2;
			} else if (vertGravity == 2 && horzGravity == 4) {
				settings.gravity = 3;
			} else if (vertGravity == 2 && horzGravity == 5) {
				settings.gravity = 4;
			} else if (vertGravity == 2 && horzGravity == 6) {
				settings.gravity = 5;
			} else if (vertGravity == 3 && horzGravity == 4) {
				settings.gravity = 6;
			} else if (vertGravity == 3 && horzGravity == 5) {
				settings.gravity = 7;
			} else if (vertGravity == 3 && horzGravity == 6) {
				settings.gravity = 8;
			} else {
				// Reached while one axis is still 0. That happens when the loaded gravity was
				// outside 0..8 and only one axis has been picked since.
				return;
			}
			updateWidgetPreview(this);
		} else if (backBorderChk == view) {
			// A CheckBox has already toggled its state when the click listener runs, so isChecked
			// reflects the new value.
			settings.isBorder = backBorderChk.isChecked();
			updatePreviewBorder();
		} else if (backColorChk == view) {
			settings.isBgColor = backColorChk.isChecked();
			updatePreviewBackground();
		} else if (customFontChk == view) {
			settings.isCustomFont = customFontChk.isChecked();
			updateFontVisibility();
		} else if (textSizeLeft == view) {
			// Moving the bar fires onProgressChanged, which updates textSize and the label.
			// setProgress keeps the value within 0..60, so at either end the step has no effect.
			int prog = textSizeSeekBar.getProgress();
			textSizeSeekBar.setProgress(prog - 1);
		} else if (textSizeRight == view) {
			int prog = textSizeSeekBar.getProgress();
			textSizeSeekBar.setProgress(prog + 1);
		}
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE to the provider class that matches the size type, listing
	 * every id that provider has placed.
	 */
	private void notifyWidgetUpdate(Context context, Parcelable sendData) {
		Intent intent = null;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = null;

		// Size types 1, 2 and 6 select the 2x1, 2x2 and resizable providers. Any other type leaves
		// appWidgetIds null, and no broadcast is sent.
		if (settings.sizeType == 1) {
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
			intent = new Intent(this, MemoWidgetProvider2x1.class);
		} else if (settings.sizeType == 2) {
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
			intent = new Intent(this, MemoWidgetProvider2x2.class);
		} else if (settings.sizeType == 6) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					MemoWidgetProviderResizable.class));
			intent = new Intent(this, MemoWidgetProviderResizable.class);
		}

		// With no placed widgets of that provider, nothing is sent.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// The ids go out under both the standard key and a custom key, along with the data
			// parcel.
			intent.putExtra("ZMemoWidgetParent_Ids_Key", appWidgetIds);
			intent.putExtra("ZMemoWidgetParent_Data_Key", sendData);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The most recent font scan, if any. It is kept so that a new request or onDestroy can cancel
	 * it.
	 */
	FontLoadTask fontLoader;

	/**
	 * Scans for font files, shows a wait dialog while it runs, and passes the resulting map to a
	 * callback. Its own cancelled flag and the task's isCancelled state both suppress the
	 * callback.
	 */
	class FontLoadTask extends CommonTask<Void, Void, Void> {
		HashMap<String, String> fontMap;
		ProgressDialog progress;
		boolean cancelled = false;
		/**
		 * The activity is held weakly, and the wait dialog is shown only if the activity still
		 * exists and is not finishing.
		 */
		WeakReference<MemoWidgetSettingAct> mainR;
		TaskWithExtras<HashMap<String, String>> resultCallback;

		public FontLoadTask(MemoWidgetSettingAct main, TaskWithExtras<HashMap<String, String>> callback) {
			mainR = new WeakReference<MemoWidgetSettingAct>(main);
			resultCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!cancelled && !isCancelled() && mainR.get() != null && !mainR.get().isFinishing()) {
				String message = MemoWidgetSettingAct.this.getString(R.string.msg_wait_a_moment);
				progress = ProgressDialogs.showProgressDialogOptions(mainR.get(), "", message, true, true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!cancelled && !isCancelled()) {
				// The scan is skipped when cancelled before it starts, and fontMap then stays
				// null.
				fontMap = FontScanner.scanFontFiles();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The wait dialog is dismissed whether or not the task was cancelled.
			if (progress != null) {
				progress.dismiss();
			}
			// After the callback runs, the task drops its references to the callback, the map and
			// the activity.
			if (!cancelled && !isCancelled()) {
				resultCallback.run(fontMap);
				resultCallback = null;
				fontMap = null;

				mainR.clear();
			}
		}

		/**
		 * Safe to call repeatedly; the flag makes every call after the first a no-op.
		 * cancel(false) does not interrupt a scan already running, so the flag is what stops
		 * delivery.
		 */
		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}
	}

	/**
	 * Cancels any earlier scan, so only the newest scan's result opens a chooser, then starts a
	 * fresh task.
	 */
	private void showFontChooser() {
		if (fontLoader != null) {
			fontLoader.cancelTask();
		}

		fontLoader = new FontLoadTask(this, new TaskWithExtras() {

			@Override
			public void run(Object results) {
				handleFontResult((HashMap<String, String>) results);
			}

			public void handleFontResult(HashMap<String, String> results) {
				FontChooserDialog fdlg = new FontChooserDialog();
				// The chooser opens with the current font path, the preview text and the scanned
				// map, and returns its choice as a string array.
				fdlg.show(MemoWidgetSettingAct.this, settings.customFontPath, settings.fontPreviewText, results,
						new TaskWithExtras<String[]>() {

							@Override
							public void run(String[] results) {
								applyFontSelection(results);
							}

							/**
							 * @param results
							 *            0: font name, 1: font location, 2:
							 *            preview text
							 */
							public void applyFontSelection(String[] results) {
								// Only an array of exactly three entries is applied. The name and
								// path are used only when both are non-empty.
								if (results != null && results.length == 3) {
									if (!TextUtils.isEmpty(results[0]) && !TextUtils.isEmpty(results[1])) {
										settings.customFontName = results[0];
										customFontPreview.setText(settings.customFontName);
										File f = new File(results[1]);
										// The name is shown even when the file fails these checks,
										// but the path and typefaces change only for a readable
										// regular file. The visible preview view gets the font
										// only while the custom font option is on.
										if (f.exists() && f.canRead() && f.isFile()) {
											settings.customFontPath = f.getAbsolutePath();
											customFontPreview.setTypeface(Typeface.createFromFile(f
													.getAbsolutePath()));
											if (settings.isCustomFont) {
												previewTextView.setTypeface(Typeface.createFromFile(f
														.getAbsolutePath()));
											}
										}
									}
									// The preview text is stored whenever the array has three
									// entries, even if the name or path was empty.
									settings.fontPreviewText = results[2];
								}
							}
						});
			}
		});

		// Starts the font scan.
		fontLoader.startTask((Void) null);
	}
}
