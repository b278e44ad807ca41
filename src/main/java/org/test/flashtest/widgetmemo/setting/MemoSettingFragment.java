/*
 * Edits the stored settings of one d-day memo widget and previews them live. onCreate fills a
 * MemoWidgetData record with defaults, then replaces them from MemoDao or, when no record exists,
 * from per-widget MemoPrefs values. onCreateView binds the form controls and builds a preview view
 * from that record. Click, text, seek-bar, spinner, colour and date handlers then change the
 * shared record and patch the preview in place. OK saves through MemoDao, records history in the
 * host activity, and broadcasts an update to the widget provider that matches the size type. The
 * font picker first scans fonts in a BackgroundTask, then shows a chooser.
 */
package org.test.flashtest.widgetmemo.setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
import org.test.flashtest.widgetmemo.MemoPrefs;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x1;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x2;
import org.test.flashtest.widgetmemo.MemoWidgetProviderResizable;
import org.test.flashtest.widgetmemo.MemoWidgetSettingFragAct;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.data.WidgetSendData;
import org.test.flashtest.widgetmemo.font.FontChooserDialog;
import org.test.flashtest.widgetmemo.memodb.MemoDao;
import org.test.flashtest.widgetmemo.memodb.MemoWidgetData;
import org.test.flashtest.widgetmemo.style.SpanStyler;

/**
 * One onClick serves every clickable control, matching the clicked view by identity. All preview
 * helpers read the shared data field and the cached previewView and previewTextView.
 */
public class MemoSettingFragment extends Fragment implements View.OnClickListener {
	
	private TextView titleLabel;
	
	private TextView dateLabel;
	
	private EditText titleEdit;
	
	private ImageView cancelInputBtn;
	
	private Button dateValueBtn;
	
	private TextView typeLabel;
	
	private TextView textColorLabel;
	
	private SelectedColorRectView textColorView;
	
	private SelectedColorRectView backColorView;
	
	private CheckBox backColorCheck;
	
	private CheckBox backBorderCheck;
	
	private SelectedColorRectView backBorderColorView;
	
	private CheckBox customFontCheck;
	
	private EditText customFontPreviewText;
	
	private ImageView customFontChooserIcon;
	
	private TextView textSizeValueLabel;

	private LinearLayout previewHolder;
	
	private TextView previewTextView;
	
	private View previewView;
	
	private Button okBtn;
	
	private Button cancelBtn;
	
	private ImageView boldIcon, italicIcon, underlineIcon;
	
	private ImageView leftAlignIcon, centerAlignIcon, rightAlignIcon;
	
	private ImageView topAlignIcon, middleAlignIcon, bottomAlignIcon;
	
	private ImageView textSizeDecIcon;
	
	private SeekBar textSizeSeekBar;
	
	private ImageView textSizeIncIcon;
	
	private SelectedColorRectView shadowColorView;
	
	private CheckBox shadowCheck;
	
	private Spinner typeSpinner;
	
	/**
	 * Smallest selectable text size. Seek-bar progress p maps to text size sizeSmall + p, so
	 * progress 0 is size 5.
	 */
	final int sizeSmall = 5;
	
	final int sizeLarge = 10;
	
	/**
	 * Integer division gives (5 + 10) / 2 = 7. loadSettings uses it as the default text size on
	 * screens with density above 2.0.
	 */
	final int sizeMedium = (sizeSmall + sizeLarge) / 2;
	
	private MemoWidgetSettingFragAct settingsActivity;
	
	/**
	 * Chooses the preview layout and the provider to notify. The shown branches handle 1, 2 and 6.
	 * onCreate replaces the initial 1 with the argument, or with -1 when arguments exist but lack
	 * the key.
	 */
	private int sizeType = 1;
	
	/**
	 * The font-scan task that is still running, if any. It is cancelled before a new scan starts
	 * and when the fragment is destroyed.
	 */
	BackgroundTask previewTask;
    
    /**
     * The record that every control edits. loadSettings may swap this starting object for the one
     * returned by MemoDao, so no other reference to the initial instance should be kept.
     */
    private MemoWidgetData data = new MemoWidgetData();
    
    private int widgetId;
    
    /**
     * Packs the widget id and size type into the arguments bundle under the keys that onCreate
     * reads back. The values survive fragment re-creation.
     */
    public static MemoSettingFragment newInstance(int _widgetId, int _sizeType) {
    	MemoSettingFragment fragment = new MemoSettingFragment();
        Bundle args = new Bundle();
        args.putInt("widget_id", _widgetId);
        args.putInt("size_type", _sizeType);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * applyDefaults must run before loadSettings, because each MemoPrefs lookup falls back to the
	 * value already in data. Any exception is only logged, so the form still opens with whatever
	 * values were set before the failure.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			widgetId = getArguments().getInt("widget_id", -1);
        	sizeType = getArguments().getInt("size_type", -1);
        }
		
		try {
			applyDefaults();
			loadSettings();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		
		// These are assigned after loading because loadSettings may have replaced data with the
		// database record. The size type passed to this fragment therefore wins over the stored
		// one.
		this.data.sizeType = sizeType;
		this.data.widgetId = widgetId;
	}
	
	/**
	 * Nothing is added to the bundle. On re-creation, onCreate reloads data from MemoDao or
	 * MemoPrefs, so unsaved edits are not kept.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MemoWidgetSettingFragAct, or this cast throws. The field is set here,
        // before onCreate, because loadSettings needs it as a Context.
        settingsActivity = (MemoWidgetSettingFragAct) activity;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling sets the task's stopped flag, so a scan that finishes later does not open the
		// font chooser for a fragment that is gone.
		if(previewTask != null) {
			previewTask.cancelTask();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.widget_dday_setting, null);
		bindViews(view);
		return view;
	}
	
	/**
	 * Only the title is compared with originalTitle, the snapshot taken at load. Style, colour and
	 * date changes do not count. A true result means a yes/no dialog was shown, and answering yes
	 * finishes the host activity. A false result means the caller may close at once.
	 */
	public boolean hasUnsavedChanges() {
		 if(!data.originalTitle.equals(data.title)) {
			 String title = getString(R.string.confirm);
			 String msg = getString(R.string.msg_close_question);
			 DialogHelper.showYesNoDialogSimple(settingsActivity, title, msg, new TaskWithExtras<Boolean>() {
				
				@Override
				public void run(Boolean extra) {
					handleResult(extra);
				}
				
				public void handleResult(Boolean result) {
					if(result == true) {
						settingsActivity.finish();
					}
				}
			 });
			 return true;
		 }
		 return false;
	}
	
	/**
	 * Controls are looked up and their listeners installed before buildPreview runs. As a result,
	 * buildPreview's own setText and setProgress calls pass through the title watcher and the
	 * seek-bar listener.
	 */
	private void bindViews(View view) {
		titleLabel = (TextView)view.findViewById(R.id.ddayTitleTv);
		dateLabel = (TextView)view.findViewById(R.id.ddayDateTv);
		titleEdit = (EditText)view.findViewById(R.id.ddayTitleEdit);
		cancelInputBtn = (ImageView)view.findViewById(R.id.inputCancelBtn);
		dateValueBtn = (Button)view.findViewById(R.id.ddayDateValueBtn);
		typeLabel = (TextView)view.findViewById(R.id.ddayTypeTv);
		textColorLabel = (TextView)view.findViewById(R.id.textColorTv);
		textColorView = (SelectedColorRectView)view.findViewById(R.id.textColorValueView);
		backColorView = (SelectedColorRectView)view.findViewById(R.id.backColorValueView);
		backBorderCheck = (CheckBox)view.findViewById(R.id.backBorderChk);
		backBorderColorView = (SelectedColorRectView)view.findViewById(R.id.backBorderColorValueView);
		backColorCheck = (CheckBox)view.findViewById(R.id.backColorChk);
		customFontCheck = (CheckBox)view.findViewById(R.id.customFontChk);
		customFontPreviewText = (EditText)view.findViewById(R.id.customFontPreviewTv);
		customFontChooserIcon = (ImageView)view.findViewById(R.id.customFontChooserIv);
		textSizeValueLabel = (TextView)view.findViewById(R.id.textSizeValueTv);
		previewHolder = (LinearLayout)view.findViewById(R.id.previewHolder);
		
		okBtn = (Button)view.findViewById(R.id.okBtn);
		cancelBtn = (Button)view.findViewById(R.id.cancelBtn);
		
		boldIcon = (ImageView)view.findViewById(R.id.boldIv);
		italicIcon = (ImageView)view.findViewById(R.id.italicIv);
		underlineIcon = (ImageView)view.findViewById(R.id.underlineIv);
		
		leftAlignIcon = (ImageView)view.findViewById(R.id.leftAlignIv);
		centerAlignIcon = (ImageView)view.findViewById(R.id.horzCenterIv);
		rightAlignIcon = (ImageView)view.findViewById(R.id.rightIv);
		
		topAlignIcon = (ImageView)view.findViewById(R.id.topAlignIv);
		middleAlignIcon = (ImageView)view.findViewById(R.id.vertCenterIv);
		bottomAlignIcon = (ImageView)view.findViewById(R.id.bottomIv);
		
		textSizeDecIcon = (ImageView)view.findViewById(R.id.textSizeLeft);
		textSizeSeekBar = (SeekBar)view.findViewById(R.id.textSizeSeekBar);
		textSizeIncIcon = (ImageView)view.findViewById(R.id.textSizeRight);
		
		shadowColorView = (SelectedColorRectView)view.findViewById(R.id.shadowColorValueView);
		shadowCheck = (CheckBox)view.findViewById(R.id.shadowChk);
		typeSpinner = (Spinner)view.findViewById(R.id.ddayTypeSpinner);
		
		// Each label gets the normal d-day display string as a prefix, followed by its field name.
		titleLabel.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Title));
		dateLabel.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Date));
		typeLabel.setText(getString(R.string.dday_display_normal) + " " + getString(R.string.dday_Type));
		
		
		textColorView.setOnClickListener(this);
		backColorView.setOnClickListener(this);
		backBorderColorView.setOnClickListener(this);
		customFontChooserIcon.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		cancelInputBtn.setOnClickListener(this);
		
		boldIcon.setOnClickListener(this);
		italicIcon.setOnClickListener(this);
		underlineIcon.setOnClickListener(this);
		
		leftAlignIcon.setOnClickListener(this);
		centerAlignIcon.setOnClickListener(this);
		rightAlignIcon.setOnClickListener(this);
		
		topAlignIcon.setOnClickListener(this);
		middleAlignIcon.setOnClickListener(this);
		bottomAlignIcon.setOnClickListener(this);
		
		backBorderCheck.setOnClickListener(this);
		backColorCheck.setOnClickListener(this);
		customFontCheck.setOnClickListener(this);
		
		textSizeDecIcon.setOnClickListener(this);
		textSizeIncIcon.setOnClickListener(this);
		
		shadowCheck.setOnClickListener(this);
		shadowColorView.setOnClickListener(this);
		
		// Progress 0..60 gives text sizes 5..65 through the sizeSmall offset.
		textSizeSeekBar.setMax(60);
		
		customFontPreviewText.setBackgroundColor(Color.parseColor("#00000000"));
		
		titleEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The guard skips the refresh when the text already matches data.title. This
				// happens when buildPreview loads the stored title into the field. A real edit
				// updates data.title and redraws the preview text.
				if(!s.toString().equals(data.title)) {
					data.title = s.toString();
					refreshPreview();
				}
			}
		});
		
		textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 5 gives 5 + 5 = 10, the default size. The preview cell is
				// resized at once and the label shows "(10)".
				data.textSize = sizeSmall + progress;
				updateTextSize(settingsActivity);
				textSizeValueLabel.setText("(" + data.textSize + ")");
			}
		});
		
		// displayType is 1-based and spinner positions are 0-based, so displayType 1 selects
		// position 0.
		typeSpinner.setSelection(data.displayType - 1);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 1 becomes displayType 2, which switches the preview's second line to a
				// count of days since the chosen date.
				if(typeSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
					data.displayType = (typeSpinner.getSelectedItemPosition() + 1);
					refreshPreview();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The preview and the initial state of every control both come from data, so data must be
		// fully loaded before onCreateView.
		buildPreview(settingsActivity, previewHolder, sizeType);
	}
	
	/**
	 * These are the baseline values that loadSettings falls back to for any preference key that is
	 * missing. Gravity 4 is the middle-centre cell, and text size 10 equals sizeLarge. valign and
	 * halign are not set here.
	 */
	private void applyDefaults() {
		data.bgColor = Color.YELLOW;
		data.textColor = Color.BLACK;
		data.borderColor = Color.parseColor("#7d000000");
		data.gravity = 4;
		data.isBold = true;
		data.isItalic = false;
		data.isUnderline = false;
		data.isBorder = false;
		data.isBgColor = true;
		data.isCustomFont = false;
		data.customFontPath = "";
		data.customFontName = "";
		data.customFontImgPath = "";
		data.fontPreviewText = "";
		data.title = "";
		data.text = "";
		data.originalTitle = "";
		data.textSize = 10;
		data.isShadow = false;
		data.shadowColor = Color.WHITE;
		data.memoDate = null;
		data.ddayDate = null;
		data.isDeleted = false;
		data.widgetType = 0;
		data.displayType = 1;
	}

	/**
	 * A record from MemoDao replaces data completely, and the preference branch is skipped.
	 * Otherwise every field is read from MemoPrefs under this widget id, with the current default
	 * as fallback. Screen density only affects the default text size.
	 */
	private void loadSettings() {
		float density = 1.0f;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) settingsActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			density = metrics.density;
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		
		// getContext() needs the fragment to be attached. That holds in onCreate, which is the
		// only caller.
		MemoDao memoDao = new MemoDao(getContext().getApplicationContext());
		MemoWidgetData memoData = memoDao.getMemo(widgetId);
		if (memoData != null) {
			this.data = memoData;
		} else {
			this.data.widgetId = widgetId;
			this.data.bgColor = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_bgcolor", this.data.bgColor);
			this.data.textColor = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_textcolor", this.data.textColor);
			this.data.borderColor = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_border_color", this.data.borderColor);
			this.data.gravity = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_gravity", this.data.gravity);
			this.data.isBold = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_bold", this.data.isBold);
			this.data.isItalic = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_italic", this.data.isItalic);
			this.data.isUnderline = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_underline", this.data.isUnderline);
			this.data.isBorder = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_border", this.data.isBorder);
			this.data.isBgColor = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_bgcolor", this.data.isBgColor);
			this.data.isCustomFont = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_customfont", this.data.isCustomFont);
			this.data.customFontPath = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_custom_font_path", this.data.customFontPath);
			this.data.customFontName = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_custom_font_name", this.data.customFontName);
			this.data.customFontImgPath = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_custom_font_imgpath", this.data.customFontImgPath);
			this.data.fontPreviewText = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_font_preview_text", this.data.fontPreviewText);
			this.data.title = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_title", this.data.title);
			this.data.text = MemoPrefs.getString(settingsActivity, this.data.widgetId, "memo_text", this.data.text);
			// This snapshot is what hasUnsavedChanges compares the edited title against.
			this.data.originalTitle = this.data.title;
			this.data.textSize = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_textsize", this.data.textSize);
			// This read replaces the one on the line before, so the fallback is density based.
			// With no stored size, density 3.0 gives sizeMedium (7) and density 2.0 gives
			// sizeLarge (10).
			if(density > 2.0f) {
				this.data.textSize = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_textsize", sizeMedium);
			} else {
				this.data.textSize = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_textsize", sizeLarge);
			}
			this.data.isShadow = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_shadow", this.data.isShadow);
			this.data.shadowColor = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_shadow_color", this.data.shadowColor);
			// A stored value of 0 or less, or a missing key, means no date.
			long millis = MemoPrefs.getLong(settingsActivity, this.data.widgetId, "memo_date", 0L);
			if(millis > 0) {
				try {
					this.data.memoDate = new Date(millis);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					this.data.memoDate = null;
				}
			} else {
				this.data.memoDate = null;
			}
			millis = MemoPrefs.getLong(settingsActivity, this.data.widgetId, "memo_dday_date", 0L);
			if(millis > 0) {
				try {
					this.data.ddayDate = new Date(millis);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					this.data.ddayDate = null;
				}
			} else {
				this.data.ddayDate = null;
			}
			this.data.isDeleted = MemoPrefs.getBoolean(settingsActivity, this.data.widgetId, "memo_is_deleted", this.data.isDeleted);
			this.data.widgetType = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_widget_type", this.data.widgetType);
			this.data.displayType = MemoPrefs.getInt(settingsActivity, this.data.widgetId, "memo_display_type", this.data.displayType);
			
			// gravity 0..8 is a 3x3 grid read row by row;
			// vertical align: 1 top, 2 middle, 3 bottom; horizontal align: 4 left, 5 center, 6 right
			switch (data.gravity) {
			case 0:
				data.valign = 1;
				data.halign = 4;
				break;
			case 1:
				data.valign = 1;
				data.halign = 5;
				break;
			case 2:
				data.valign = 1;
				data.halign = 6;
				break;
			case 3:
				data.valign = 2;
				data.halign = 4;
				break;
			case 4:
				data.valign = 2;
				data.halign = 5;
				break;
			case 5:
				data.valign = 2;
				data.halign = 6;
				break;
			case 6:
				data.valign = 3;
				data.halign = 4;
				break;
			case 7:
				data.valign = 3;
				data.halign = 5;
				break;
			case 8:
				data.valign = 3;
				data.halign = 6;
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * The PNG snapshot is only taken while a custom font is on, and its path is recorded only if
	 * the file exists afterwards. In every other case customFontImgPath stays empty.
	 */
	private synchronized void saveSettings() {
		// save
		this.data.customFontImgPath = "";
		if(data.isCustomFont) {
			File file = savePreviewImage();
			if(file != null && file.exists()) {
				this.data.customFontImgPath = file.getAbsolutePath();
			}
		}
		
		// widget type 2: d-day widget
		this.data.widgetType = 2;
		// Every save stamps memoDate with the current time. A missing d-day date is set to today,
		// so the stored record always has one.
		this.data.memoDate = new Date();
		if(this.data.ddayDate == null)
			this.data.ddayDate = new Date();
		
		MemoDao memoDao = new MemoDao(getContext().getApplicationContext());
		memoDao.addOrUpdateMemo2(data);
		
		// The history entry uses the record's widget id as a string, type 2, the size type and the
		// title.
		settingsActivity.saveHistory(String.valueOf(this.data.widgetId), 2, this.data.sizeType, this.data.title);
	}

	@Override
	public void onClick(View v) {
		if(textColorView == v) {
			// The chooser starts from the swatch's current colour. A non-null colour updates the
			// swatch, the record and the preview cell.
			showColorPicker(textColorView.getFillColor(), new TaskWithExtras<Integer>() {
				
				@Override
				public void run(Integer extra) {
					handleResult(extra);
				}
				
				public void handleResult(Integer color) {
					if(color != null) {
						textColorView.setFillColor(color);
						data.textColor = color;
						updateTextColor();
					}
				}
			});
		} else if(backColorView == v){
			showColorPicker(backColorView.getFillColor(), new TaskWithExtras<Integer>() {
				
				@Override
				public void run(Integer extra) {
					handleResult(extra);
				}
				
				public void handleResult(Integer color) {
					if(color != null) {
						backColorView.setFillColor(color);
						data.bgColor = color;
						updateBackground();
					}
				}
			});
		} else if(backBorderColorView == v) {
			showColorPicker(backBorderColorView.getFillColor(), new TaskWithExtras<Integer>() {
				
				@Override
				public void run(Integer extra) {
					handleResult(extra);
				}
				
				public void handleResult(Integer color) {
					if(color != null) {
						backBorderColorView.setFillColor(color);
						data.borderColor = color;
						updateBorder();
					}
				}
			});
		} else if(customFontChooserIcon == v) {
			startFontPicker();
		} else if(okBtn == v) {
			// widget type 1: plain memo widget
			if(data.widgetType == 1) {
				String title = getString(R.string.confirm);
				String msg = getString(R.string.msg_do_you_want_to_overwrite) + "\n(" + getString(R.string.dday_Memo) + " --> " + getString(R.string.dday_display_normal) + ")";
				DialogHelper.showYesNoDialogSimple(settingsActivity, title, msg, new TaskWithExtras<Boolean>() {
					
					@Override
					public void run(Boolean extra) {
						handleResult(extra);
					}
					
					public void handleResult(Boolean result) {
						if(result == true) {
							saveSettings();
							WidgetSendData widgetSendData = new WidgetSendData(String.valueOf(data.widgetId));
							notifyWidgetUpdate(settingsActivity, widgetSendData);
							ToastUtil.showToastResWithDuration(settingsActivity, R.string.saved, Toast.LENGTH_SHORT);
							settingsActivity.finishWithResult(true);
						}
					}
				});
			} else {
				saveSettings();
				WidgetSendData widgetSendData = new WidgetSendData(String.valueOf(data.widgetId));
				notifyWidgetUpdate(settingsActivity, widgetSendData);
				ToastUtil.showToastResWithDuration(settingsActivity, R.string.saved, Toast.LENGTH_SHORT);
				settingsActivity.finishWithResult(true);
			}
		} else if(cancelBtn == v) {
			settingsActivity.finish();
		} else if(cancelInputBtn == v) {
			// Clearing the field goes through the title watcher, which sets data.title to empty
			// and refreshes the preview.
			titleEdit.setText("");
		} else if(boldIcon == v || italicIcon == v || underlineIcon == v) {
			if(boldIcon == v) {
				// Each icon flips one flag and mirrors it as its selected state. The spans are
				// rebuilt from all three flags in refreshPreview.
				data.isBold = !data.isBold;
				boldIcon.setSelected(data.isBold);
			} else if(italicIcon == v){
				data.isItalic = !data.isItalic;
				italicIcon.setSelected(data.isItalic);
			} else if(underlineIcon == v) {
				data.isUnderline = !data.isUnderline;
				underlineIcon.setSelected(data.isUnderline);
			}
			
			refreshPreview();
		} else if(leftAlignIcon == v || centerAlignIcon == v || rightAlignIcon == v
				|| topAlignIcon == v || middleAlignIcon == v || bottomAlignIcon == v) {
			// A click changes only one axis, and gravity is rebuilt from the pair. For example,
			// valign 3 with halign 5 gives gravity 7. If either axis holds a value outside its
			// set, the method returns and the preview is left unchanged.
			if(leftAlignIcon == v) {
				data.halign = 4;
			} else if(centerAlignIcon == v) {
				data.halign = 5;
			} else if(rightAlignIcon == v) {
				data.halign = 6;
			} else if(topAlignIcon == v) {
				data.valign = 1;
			} else if(middleAlignIcon == v) {
				data.valign = 2;
			} else if(bottomAlignIcon == v) {
				data.valign = 3;
			}
			
			if(data.valign == 1 && data.halign == 4) {
				data.gravity = 0;
			} else if(data.valign == 1 && data.halign == 5) {
				data.gravity = 1;
			} else if(data.valign == 1 && data.halign == 6) {
				data.gravity = 2;
			} else if(data.valign == 2 && data.halign == 4) {
				data.gravity = 3;
			} else if(data.valign == 2 && data.halign == 5) {
				data.gravity = 4;
			} else if(data.valign == 2 && data.halign == 6) {
				data.gravity = 5;
			} else if(data.valign == 3 && data.halign == 4) {
				data.gravity = 6;
			} else if(data.valign == 3 && data.halign == 5) {
				data.gravity = 7;
			} else if(data.valign == 3 && data.halign == 6) {
				data.gravity = 8;
			} else {
				return;
			}
			
			updatePreviewStyle(settingsActivity);
		} else if(backBorderCheck == v) {
			// A CheckBox has already toggled itself when onClick runs, so isChecked() returns the
			// new state.
			data.isBorder = backBorderCheck.isChecked();
			updateBorder();
		} else if(backColorCheck == v) {
			data.isBgColor = backColorCheck.isChecked();
			updateBackground();
		} else if(customFontCheck == v) {
			// Shadow is only offered together with a custom font. Turning the font off also clears
			// isShadow, so a saved record never has a shadow without a custom font.
			data.isCustomFont = customFontCheck.isChecked();
			if(data.isCustomFont) {
				shadowCheck.setEnabled(true);
				shadowColorView.setEnabled(true);
			} else {
				shadowCheck.setEnabled(false);
				shadowCheck.setChecked(false);
				shadowColorView.setEnabled(false);
				data.isShadow = false;
				updateShadow();
			}
			updateTypeface();
		} else if(textSizeDecIcon == v) {
			// setProgress clamps to 0..60 and calls onProgressChanged when the value changes. That
			// keeps data.textSize and its label in step. Clicking at either end of the range does
			// nothing.
			textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() - 1);
		} else if(textSizeIncIcon == v) {
			textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() + 1);
		} else if(shadowCheck == v) {
			data.isShadow = shadowCheck.isChecked();
			updateShadow();
		} else if(shadowColorView == v) {
			showColorPicker(shadowColorView.getFillColor(), new TaskWithExtras<Integer>() {
				
				@Override
				public void run(Integer extra) {
					handleResult(extra);
				}
				
				public void handleResult(Integer color) {
					if(color != null) {
						shadowColorView.setFillColor(color);
						data.shadowColor = color;
						updateShadow();
					}
				}
			});
		} else if(dateValueBtn == v) {
			showDatePicker();
		}
	}
	
	/**
	 * Inflates the widget layout that matches the size type, styles it from data, puts it into
	 * parent, and then loads every form control from data. A size type other than 1, 2 or 6
	 * inflates nothing, so the whole block is skipped.
	 */
	private void buildPreview(Context context, ViewGroup parent, int sizeType) {
		float density = 1.0f;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = getActivity().getWindowManager();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			density = metrics.density;
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		
		float widgetWidth = 0; 
		float widgetHeight = 0;
		File fontFile = getCustomFontFile();
		
		LayoutInflater vi = (LayoutInflater) settingsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = null;
		
		// size type 1: 2x1 widget; 2: 2x2 widget; 6: resizable widget
		if(sizeType == 1) {
			v = vi.inflate(R.layout.widget_v_2x1, null);
			// At density 2.0 and above the preview size comes from the widget dimensions. Below
			// 2.0 it comes from the preview dimensions. If the density lookup fails, density stays
			// 1.0.
			if(density >= 2.0f) {
				widgetWidth = getResources().getDimension(R.dimen.widget2x1With);
				widgetHeight = getResources().getDimension(R.dimen.preview1x1Height_dp);
			} else {
				widgetWidth = getResources().getDimension(R.dimen.preview2x1With);
				widgetHeight = getResources().getDimension(R.dimen.preview1x1Height);
			}
		} else if(sizeType == 2 || sizeType == 6) {
			v = vi.inflate(R.layout.widget_v_2x2, null);
			if(density >= 2.0f) {
				widgetWidth = getResources().getDimension(R.dimen.widget2x1With);
				widgetHeight = getResources().getDimension(R.dimen.preview2x2Height_dp);
			} else {
				widgetWidth = getResources().getDimension(R.dimen.preview2x1With);
				widgetHeight = getResources().getDimension(R.dimen.preview2x1With);
			}
		}
		
		// Stored widget dimensions replace the resource sizes, but only when both are positive.
		if(data.widgetMinWidth > 0 && data.widgetMaxHeight > 0) {
			widgetWidth = data.widgetMinWidth;
			widgetHeight = data.widgetMaxHeight;
		}
		
		if(v != null) {
			previewView = v;
		
			// The first render shows only the title. The d-day line is added by getPreviewText
			// when the preview is next refreshed or restyled.
			CharSequence text = data.title;
			// scaleToPixels truncates to whole pixels. For example, size 10 with scaledDensity 2.0
			// gives 20, and that number is passed to setTextSize.
			int textSize = (int) scaleToPixels(context, data.textSize);
			ViewGroup memoWidgetLayout = (ViewGroup)v.findViewById(R.id.memo_widget);
			// Keys are gravity cells 0..8 in the same row-by-row order as the valign/halign grid.
			// All nine TextViews are styled and hidden, then only the cell for data.gravity is
			// shown. data.gravity must be in 0..8 so the lookup finds an id.
			Hashtable<Integer, Integer> textViewIds = new Hashtable<Integer, Integer>();
			
			textViewIds.put(0, R.id.top_left_text);
			textViewIds.put(1, R.id.top_text);
			textViewIds.put(2, R.id.top_right_text);
			textViewIds.put(3, R.id.left_text);
			textViewIds.put(4, R.id.center_text);
			textViewIds.put(5, R.id.right_text);
			textViewIds.put(6, R.id.bottom_left_text);
			textViewIds.put(7, R.id.bottom_text);
			textViewIds.put(8, R.id.bottom_right_text);
			
			for(Integer textViewId : textViewIds.values()) {
				TextView tv = (TextView)v.findViewById(textViewId);
				tv.setVisibility(View.INVISIBLE);
				boolean hasStyle = false;
				
				if(data.isBold || data.isItalic || data.isUnderline) {
					hasStyle = true;
				}
				
				if(hasStyle) {
					SpanStyler spanStyler = new SpanStyler();
					text = spanStyler.applyStyles(text, data.isBold, data.isItalic, data.isUnderline);
				}
				tv.setText(text);
				tv.setTextSize(textSize);
				tv.setTextColor(data.textColor);
				if(data.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}
				// Shadow only shows when both isShadow and isCustomFont are set. Otherwise a
				// transparent shadow hides it.
				if(data.isShadow && data.isCustomFont) {
					tv.setShadowLayer(0.1f, 0, 2, data.shadowColor);
				} else {
					tv.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
				}
			}
			
			TextView usingTv = (TextView)v.findViewById(textViewIds.get(data.gravity));
			usingTv.setVisibility(View.VISIBLE);
			
			// Later helpers such as updateTextSize, updateTextColor, updateShadow and
			// savePreviewImage work on this one visible cell only.
			this.previewTextView = usingTv;
			
			if(data.isBgColor) {
				memoWidgetLayout.setBackgroundColor(data.bgColor);
			} else {
				memoWidgetLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			
			View border_top = v.findViewById(R.id.border_top);
			View border_bottom = v.findViewById(R.id.border_bottom);
			View border_left = v.findViewById(R.id.border_left);
			View border_right = v.findViewById(R.id.border_right);
			
			if(data.isBorder) {
				border_top.setVisibility(View.VISIBLE);
				border_bottom.setVisibility(View.VISIBLE);
				border_left.setVisibility(View.VISIBLE);
				border_right.setVisibility(View.VISIBLE);
				border_top.setBackgroundColor(data.borderColor);
				border_bottom.setBackgroundColor(data.borderColor);
				border_left.setBackgroundColor(data.borderColor);
				border_right.setBackgroundColor(data.borderColor);
			} else {
				border_top.setVisibility(View.INVISIBLE);
				border_bottom.setVisibility(View.INVISIBLE);
				border_left.setVisibility(View.INVISIBLE);
				border_right.setVisibility(View.INVISIBLE);
			}
			
			// Removing old children first means a rebuild never stacks two previews. The pixel
			// sizes are truncated to int.
			parent.removeAllViews();
			parent.addView(v, (int)widgetWidth, (int)widgetHeight);
			
			textColorView.setFillColor(data.textColor);
			backColorView.setFillColor(data.bgColor);
			backBorderColorView.setFillColor(data.borderColor);
			
			backBorderCheck.setChecked(data.isBorder);
			backColorCheck.setChecked(data.isBgColor);
			customFontCheck.setChecked(data.isCustomFont);
			
			titleEdit.setText(data.title);
			// Subtracting sizeSmall maps the size back to progress. For example, size 10 becomes
			// progress 5. A change fires the listener, which writes sizeSmall + progress back into
			// data.textSize.
			textSizeSeekBar.setProgress(data.textSize - sizeSmall);
			textSizeValueLabel.setText("(" + data.textSize + ")");
			if(!TextUtils.isEmpty(data.customFontName))
				customFontPreviewText.setText(data.customFontName);
			if(fontFile != null) {
				customFontPreviewText.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
			}
			// An empty title makes the field shake as a hint. It moves 10 px horizontally, with
			// CycleInterpolator(7) giving seven back-and-forth cycles within 1000 ms.
			if(TextUtils.isEmpty(data.title)) {
				Animation shake = new TranslateAnimation(0, 10, 0, 0);
				shake.setDuration(1000);
				shake.setInterpolator(new CycleInterpolator(7));
				titleEdit.startAnimation(shake);
			}
			
			if(data.isCustomFont) {
				shadowCheck.setEnabled(true);
				shadowCheck.setChecked(data.isShadow);
				shadowColorView.setEnabled(true);
				updateShadow();
			} else {
				shadowCheck.setEnabled(false);
				shadowCheck.setChecked(false);
				shadowColorView.setEnabled(false);
			}
			shadowColorView.setFillColor(data.shadowColor);
			
			if(data.isBold) {
				boldIcon.setSelected(true);
			} else {
				boldIcon.setSelected(false);
			}
			if(data.isItalic) {
				italicIcon.setSelected(true);
			} else {
				italicIcon.setSelected(false);
			}
			if(data.isUnderline) {				
				underlineIcon.setSelected(true);
			} else {
				underlineIcon.setSelected(false);
			}
			
			// Marks the vertical and horizontal icons that match the stored gravity. A gravity
			// outside 0..8 leaves all six icons unselected.
			switch (data.gravity) {
			case 0:
				topAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 1:
				topAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 2:
				topAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;
			case 3:
				middleAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 4:
				middleAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 5:
				middleAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;
			case 6:
				bottomAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 7:
				bottomAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 8:
				bottomAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;

			default:
				break;
			}
			
			String dateStr = "";
			try {
				// A missing date is replaced with today and written back to data. From then on
				// getPreviewText and saveSettings always see a date.
				if(data.ddayDate == null)
					data.ddayDate = new Date();
				if(data.ddayDate != null) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
					dateStr = df.format(data.ddayDate);
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
			dateValueBtn.setText(dateStr);
			dateValueBtn.setOnClickListener(this);
		}
	}
	
	/**
	 * Calling this before buildPreview does nothing, so early watcher or spinner events are safe.
	 * Only the text of the visible cell changes. The host activity's content view receives the raw
	 * title, without the d-day line.
	 */
	private void refreshPreview() {
		if(previewView != null && previewTextView != null) {
			CharSequence text = getPreviewText();
			boolean hasStyle = false;
			
			if(data.isBold || data.isItalic || data.isUnderline) {
				hasStyle = true;
			}
			
			if(hasStyle) {
				SpanStyler spanStyler = new SpanStyler();
				text = spanStyler.applyStyles(text, data.isBold, data.isItalic, data.isUnderline);
			}
			
			previewTextView.setText(text);
			settingsActivity.contentTextView.setText(data.title);
		}
	}
	
	/**
	 * Runs after an alignment change. It clears all six alignment icons and selects the two that
	 * match the new gravity, then restyles all nine cells. It shows the cell for the new gravity
	 * and points previewTextView at it, so later single-cell updates reach the visible one.
	 */
	private void updatePreviewStyle(Context context) {
		if(previewView != null) {
			leftAlignIcon.setSelected(false);
			centerAlignIcon.setSelected(false);
			rightAlignIcon.setSelected(false);
			
			topAlignIcon.setSelected(false);
			middleAlignIcon.setSelected(false);
			bottomAlignIcon.setSelected(false);
			
			File fontFile = getCustomFontFile();
			switch (data.gravity) {
			case 0:
				topAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 1:
				topAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 2:
				topAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;
			case 3:
				middleAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 4:
				middleAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 5:
				middleAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;
			case 6:
				bottomAlignIcon.setSelected(true);
				leftAlignIcon.setSelected(true);
				break;
			case 7:
				bottomAlignIcon.setSelected(true);
				centerAlignIcon.setSelected(true);
				break;
			case 8:
				bottomAlignIcon.setSelected(true);
				rightAlignIcon.setSelected(true);
				break;
				
			default:
				break;
			}
			
			View v = previewView;
			CharSequence text = getPreviewText();
			int textSize = (int) scaleToPixels(context, data.textSize);
			Hashtable<Integer, Integer> textViewIds = new Hashtable<Integer, Integer>();
			
			textViewIds.put(0, R.id.top_left_text);
			textViewIds.put(1, R.id.top_text);
			textViewIds.put(2, R.id.top_right_text);
			textViewIds.put(3, R.id.left_text);
			textViewIds.put(4, R.id.center_text);
			textViewIds.put(5, R.id.right_text);
			textViewIds.put(6, R.id.bottom_left_text);
			textViewIds.put(7, R.id.bottom_text);
			textViewIds.put(8, R.id.bottom_right_text);
			
			for(Integer textViewId : textViewIds.values()) {
				TextView tv = (TextView)v.findViewById(textViewId);
				tv.setVisibility(View.INVISIBLE);
				boolean hasStyle = false;
				
				if(data.isBold || data.isItalic || data.isUnderline) {
					hasStyle = true;
				}
				
				if(hasStyle) {
					SpanStyler spanStyler = new SpanStyler();
					text = spanStyler.applyStyles(text, data.isBold, data.isItalic, data.isUnderline);
				}
				tv.setText(text);
				tv.setTextSize(textSize);
				tv.setTextColor(data.textColor);
				if(data.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}
				if(data.isShadow && data.isCustomFont) {
					tv.setShadowLayer(0.1f, 0, 2, data.shadowColor);
				} else {
					tv.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
				}
			}
			
			// The visible cell is styled again with the current text, size and colour, so its look
			// does not depend on the order in which the loop above visited it.
			TextView usingTv = (TextView)v.findViewById(textViewIds.get(data.gravity));
			boolean hasStyle = false;
			if(data.isBold || data.isItalic || data.isUnderline) {
				hasStyle = true;
			}
			if(hasStyle) {
				SpanStyler spanStyler = new SpanStyler();
				text = spanStyler.applyStyles(text, data.isBold, data.isItalic, data.isUnderline);
			}
			usingTv.setText(text);
			usingTv.setTextSize(textSize);
			usingTv.setTextColor(data.textColor);
			usingTv.setVisibility(View.VISIBLE);
			
			this.previewTextView = usingTv;
		}
	}
	
	/**
	 * Only the visible cell is resized. Hidden cells pick up the size the next time
	 * updatePreviewStyle restyles every cell.
	 */
	private void updateTextSize(Context context) {
		if(previewTextView != null) {
			float scaledPx = scaleToPixels(context, data.textSize);
			previewTextView.setTextSize((int)scaledPx);
			previewTextView.setTextColor(data.textColor);
		}
	}

	private void updateTextColor() {
		if(previewTextView != null) {
			previewTextView.setTextColor(data.textColor);
		}
	}
	
	/**
	 * A radius of 0.1 with a 2-pixel downward offset is used. A transparent colour hides the
	 * shadow without removing the layer.
	 */
	private void updateShadow() {
		if(previewTextView != null) {
			if(data.isShadow && data.isCustomFont) {
				previewTextView.setShadowLayer(0.1f, 0, 2, data.shadowColor);
			} else {
				previewTextView.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * The custom font is loaded from its file for each cell. When the font is off, the default
	 * typeface is restored. Bold, italic and underline come from spans, so they are not affected.
	 * The loop hides every cell, so the current visible cell is shown again at the end.
	 */
	private void updateTypeface() {
		if(previewView != null) {
			File fontFile = getCustomFontFile();
			View v = previewView;
			Hashtable<Integer, Integer> textViewIds = new Hashtable<Integer, Integer>();
			
			textViewIds.put(0, R.id.top_left_text);
			textViewIds.put(1, R.id.top_text);
			textViewIds.put(2, R.id.top_right_text);
			textViewIds.put(3, R.id.left_text);
			textViewIds.put(4, R.id.center_text);
			textViewIds.put(5, R.id.right_text);
			textViewIds.put(6, R.id.bottom_left_text);
			textViewIds.put(7, R.id.bottom_text);
			textViewIds.put(8, R.id.bottom_right_text);
			
			for(Integer textViewId : textViewIds.values()) {
				TextView tv = (TextView)v.findViewById(textViewId);
				tv.setVisibility(View.INVISIBLE);
				if(data.isCustomFont) {
					if(fontFile != null) {
						tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
					}
				} else {
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			
			previewTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateBorder() {
		if(this.previewView != null) {
			View v = previewView;
			View border_top = v.findViewById(R.id.border_top);
			View border_bottom = v.findViewById(R.id.border_bottom);
			View border_left = v.findViewById(R.id.border_left);
			View border_right = v.findViewById(R.id.border_right);
			if(data.isBorder) {
				border_top.setVisibility(View.VISIBLE);
				border_bottom.setVisibility(View.VISIBLE);
				border_left.setVisibility(View.VISIBLE);
				border_right.setVisibility(View.VISIBLE);
				border_top.setBackgroundColor(data.borderColor);
				border_bottom.setBackgroundColor(data.borderColor);
				border_left.setBackgroundColor(data.borderColor);
				border_right.setBackgroundColor(data.borderColor);
			} else {
				border_top.setVisibility(View.INVISIBLE);
				border_bottom.setVisibility(View.INVISIBLE);
				border_left.setVisibility(View.INVISIBLE);
				border_right.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void updateBackground() {
		if(previewView != null) {
			ViewGroup memoWidgetLayout = (ViewGroup)previewView.findViewById(R.id.memo_widget);
			if(data.isBgColor) {
				memoWidgetLayout.setBackgroundColor(data.bgColor);
			} else {
				memoWidgetLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Returns the title, plus a second line when a d-day date is set and displayType is 1 or 2.
	 * Any other case returns just the title.
	 */
	private CharSequence getPreviewText() {
		CharSequence text = data.title;
		// display type 2: days counted since the date; 1: d-day format
		if(data.displayType == 2) {
			if(data.ddayDate != null) {
				String fmt = getString(R.string.calc_day_format);				
				Date d1 = new Date(System.currentTimeMillis());  // today date
				Date d2 = data.ddayDate; 
				// The date is the start and today is the end, so a past date is positive. For
				// example, a date three days ago gives 3, formatted with calc_day_format.
				int days = daysBetween(d2, d1);
				text = data.title + "\n" + String.format(fmt, days);
			}
		} else if(data.displayType == 1) {
			if(data.ddayDate != null) {
				String fmt = null;
				String ddayText = null;
				Date d1 = new Date(System.currentTimeMillis());  // today date
				Date d2 = data.ddayDate; 
				int days = daysBetween(d2, d1);
				// For example, a date five days ahead gives -5, formatted as 5 with the minus
				// format. A date two days past uses the plus format with 2. Today uses the normal
				// d-day display string.
				if (days > 0) {
					fmt = getString(R.string.calc_dday_plus_format);
					ddayText = String.format(fmt, Math.abs(days));
				} else if (days < 0) {
					fmt = getString(R.string.calc_dday_minus_format);
					ddayText = String.format(fmt, Math.abs(days));
				} else {
					ddayText = getString(R.string.dday_display_normal);
				}
				
				text = data.title + "\n" + ddayText;
			}
		}
		
		return text;
	}
	
	/**
	 * Returns null when no path is stored, or when the path is not an existing, readable regular
	 * file. In the second case the stored path is also cleared, so the next save drops it.
	 */
	private File getCustomFontFile() {
		File fontFile = null;
		if(!TextUtils.isEmpty(data.customFontPath)) {
			fontFile = new File(data.customFontPath);
			if(!fontFile.exists() || !fontFile.canRead() || !fontFile.isFile()) {
				fontFile = null;
				data.customFontPath = "";
			}
		}
		return fontFile;
	}
	
	/**
	 * The value is multiplied by scaledDensity and truncated. For example, 10 × 2.75 = 27.5, which
	 * is returned as 27.0.
	 */
	float scaleToPixels(Context context, float dpi) {
		Resources r = context.getResources();
		float px = (dpi*r.getDisplayMetrics().scaledDensity);
		return (int)px;
	}
	
	/**
	 * Renders the visible preview cell through its drawing cache. The PNG is written to the memo
	 * widget directory, with the current time in milliseconds as its file name and no extension.
	 * The File is returned even if writing failed, so the caller checks that it exists.
	 */
	private File savePreviewImage() {
		File imageFile = null;
		File imageDir = new File(StoragePaths.memoWidgetDir);
		FileUtils2.ensureDirectoryExists(imageDir);
		
		Bitmap bm = null;
		FileOutputStream fos = null;
		try {
			previewTextView.setDrawingCacheEnabled(true);
			previewTextView.buildDrawingCache();
			bm = previewTextView.getDrawingCache();
			
			try {
				imageFile = new File(imageDir, String.valueOf(System.currentTimeMillis()));
				fos = new FileOutputStream(imageFile);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
			
			// The cache is turned off before the bitmap is recycled. Errors, including
			// OutOfMemoryError, are logged and still return the file reference, or null if no file
			// object was made.
			previewTextView.setDrawingCacheEnabled(false);
			if(bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
		}
		
		return imageFile;
	}
	
	/**
	 * The chosen colour reaches the caller's task through onColorChanged. Hex entry and the alpha
	 * slider are turned on, so colours can carry transparency.
	 */
	private void showColorPicker(int initColor, final TaskWithExtras<Integer> task) {
		ColorPickerDialog mColorPickerDialog = new ColorPickerDialog();
		mColorPickerDialog.show(settingsActivity, initColor);
		mColorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			
			@Override
			public void onColorChanged(int color) {
				task.run(color);
			}
		});
		mColorPickerDialog.setHexValueEnabled(true);
		mColorPickerDialog.setAlphaSliderVisible(true);
	}
	
	private void showDatePicker() {
		Calendar calendar = null;
		if(data.ddayDate != null) {
			calendar = Calendar.getInstance();
			calendar.setTime(data.ddayDate);
		} else {
			calendar = Calendar.getInstance();
		}

		// The dialog starts on the stored d-day date, or on today if none is set. Calendar months
		// and DatePickerDialog months are both 0-based, so the month passes through unchanged.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = new DatePickerDialog(settingsActivity, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				try {
					Calendar cal = Calendar.getInstance();
					// Only year, month and day are replaced. The time of day stays at the current
					// time, which daysBetween then drops by truncating to midnight.
					cal.set(year, monthOfYear, dayOfMonth);
					data.ddayDate = new Date();
					data.ddayDate.setTime(cal.getTimeInMillis());
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
					dateValueBtn.setText(df.format(data.ddayDate));
					refreshPreview();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			}
		}, year, month, day);

		dpd.show();
	}
	
	/**
	 * Returns the same object the form keeps editing, so the caller sees later changes too.
	 */
	public MemoWidgetData getSettings() {
		return data;
	}
	
	/**
	 * Picks the provider class from this.data.sizeType. The parameter named data is the payload
	 * and hides the field, which is why the field is read through this. The broadcast is sent only
	 * when at least one widget of that provider exists. It carries every id of that provider, not
	 * just this widget's.
	 */
	private void notifyWidgetUpdate(Context context, Parcelable data) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = null;
        Intent intent = null;
        
        if(this.data.sizeType == 1) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
            intent = new Intent(context,MemoWidgetProvider2x1.class);
        } else if(this.data.sizeType == 2) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
            intent = new Intent(context,MemoWidgetProvider2x2.class);
        } else if(this.data.sizeType == 6) {
        	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
            intent = new Intent(context, MemoWidgetProviderResizable.class);
        }
        
    	if(appWidgetIds != null && appWidgetIds.length > 0) {
    		// The ids go both under the standard update extra and under a custom key, with the
    		// payload under a second custom key. The provider side reads these keys.
    		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    		intent.putExtra("ZMemoWidgetParent_Ids_Key", appWidgetIds);
    		intent.putExtra("ZMemoWidgetParent_Data_Key", data);
			context.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Each call cancels the previous scan, so only the latest one can open a chooser. The chooser
	 * receives the current font path, the preview text and the scan result map.
	 */
	private void startFontPicker() {
        // First Cancel Previous
		if(previewTask != null) {
			previewTask.cancelTask();
		}
		
		previewTask = new BackgroundTask(settingsActivity, new TaskWithExtras<HashMap<String, String>>() {

			@Override
			public void run(HashMap<String, String> extra) {
				handleResult(extra);
			}

			public void handleResult(HashMap<String, String> result) {
				FontChooserDialog dialog = new FontChooserDialog();
        		dialog.show(settingsActivity, data.customFontPath, data.fontPreviewText, result, new TaskWithExtras<String[]>() {
					
					@Override
					public void run(String[] extra) {
						handleResult(extra);
					}
					
					public void handleResult(String[] result) {
						// The result must hold exactly three entries: name, path and preview text.
						// Name and path are applied only when both are non-empty, and the path
						// only when it points to a readable regular file. The preview text is
						// stored whenever the length is three.
						if(result != null && result.length == 3) {
							if(!TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {
								data.customFontName = result[0];
								customFontPreviewText.setText(data.customFontName);
								File file = new File(result[1]);
								if(file.exists() && file.canRead() && file.isFile()) {
									data.customFontPath = file.getAbsolutePath();
									customFontPreviewText.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
									// The visible preview cell gets the new font only while the
									// custom font option is on. Otherwise only the font name field
									// shows it.
									if(data.isCustomFont) {
										previewTextView.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
									}
								}
							}
							
							data.fontPreviewText = result[2];
						}
					}
				});
			}
		});
		previewTask.startTask((Void)null);
	}
	
	/**
	 * Both instants are truncated to local midnight, then their difference is divided by the
	 * length of a day and rounded. Rounding keeps 23- or 25-hour days counting as one. For
	 * example, 23:00 yesterday to 01:00 today gives 1. The result is positive when end is after
	 * start.
	 */
	private int daysBetween(Date start, Date end) {
		Calendar c1 = Calendar.getInstance();  
        c1.setTimeInMillis(start.getTime());  
        c1.set(Calendar.HOUR_OF_DAY, 0);  
        c1.set(Calendar.MINUTE, 0);  
        c1.set(Calendar.SECOND, 0);  
        c1.set(Calendar.MILLISECOND, 0);  
        long t1 = c1.getTimeInMillis();  
        
        Calendar c2 = Calendar.getInstance();  
        c2.setTimeInMillis(end.getTime());  
        c2.set(Calendar.HOUR_OF_DAY, 0);  
        c2.set(Calendar.MINUTE, 0);  
        c2.set(Calendar.SECOND, 0);  
        c2.set(Calendar.MILLISECOND, 0);  
        long t2 = c2.getTimeInMillis();  
        
        int betweenDays = (int) Math.round((t2-t1)/(1000.0*3600*24));  
        return betweenDays;
	}
	
	/**
	 * Runs the font scan off the UI thread with a progress dialog. The host activity is held
	 * weakly, and results reach the callback only if the task was not stopped. The doInBackground
	 * and onPostExecute overrides forward to loadData and deliverResult.
	 */
	class BackgroundTask extends CommonTask {
		ProgressDialog progressDialog;
		boolean stopped = false;
		WeakReference<MemoWidgetSettingFragAct> activityRef;
		TaskWithExtras<HashMap<String, String>> callback;
		/**
		 * Written by loadData on the background thread and read by deliverResult afterwards. It is
		 * null if the scan was skipped.
		 */
		HashMap<String, String> result;
		
		public BackgroundTask(MemoWidgetSettingFragAct _activity, TaskWithExtras<HashMap<String, String>> callback) {
			activityRef = new WeakReference<MemoWidgetSettingFragAct>(_activity);
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// No progress dialog is shown if the task was already stopped, or if the activity is
			// gone or finishing.
			if (stopped || isCancelled() || activityRef.get() == null || activityRef.get().isFinishing())
				return;
			
			// getString belongs to the enclosing fragment, so the fragment must still be attached
			// at this point.
			String msg = getString(R.string.msg_wait_a_moment);
			progressDialog = ProgressDialogs.showProgressDialogOptions(activityRef.get(), "", msg, true, true);
		}
		
		protected Void loadData(Void... params) {
			
			// Returning early leaves result null. deliverResult then drops it, because the same
			// flags stop delivery.
			if (stopped || isCancelled())
				return null;
			
			result = FontScanner.scanFontFiles();
			
			return null;
		}
		
		/**
		 * The dialog is dismissed before the stop check, so it closes even after cancellation.
		 * After a delivery, the callback, result and activity reference are cleared, so the
		 * finished task holds none of them.
		 */
		protected void deliverResult(Void result) {
			super.onPostExecute(result);
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (stopped || isCancelled())
				return;
			
			callback.run(this.result);
			
			this.callback = null;
			this.result = null;
			activityRef.clear();
		}
		
		/**
		 * The stopped flag makes repeat calls harmless. cancel(false) does not interrupt a scan
		 * that is running, but the later deliverResult skips the callback.
		 */
		public void cancelTask() {
			if(!stopped) {
				stopped = true;
				cancel(false);
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadData((Void[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((Void)result);
		}
	}
}
