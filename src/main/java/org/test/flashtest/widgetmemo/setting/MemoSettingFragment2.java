/*
 * Lets the user edit one memo widget's text and styling, shows a live preview, and on OK stores
 * the result and asks the matching widget provider to redraw. onCreate fills the shared memoData
 * with built-in defaults, then either replaces it with a stored database record or fills it from
 * per-widget preferences. bindViews then builds the preview and pushes memoData into every
 * control. Each control's handler changes one memoData field and calls a narrow update method that
 * touches only the preview parts that field affects. Saving renders the visible preview text to a
 * PNG when a custom font is on, writes the record, records history in the host activity, and
 * broadcasts a widget update.
 */
package org.test.flashtest.widgetmemo.setting;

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
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
import org.test.flashtest.widgetmemo.MemoPrefs;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x1;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x2;
import org.test.flashtest.widgetmemo.MemoWidgetProviderResizable;
import org.test.flashtest.widgetmemo.MemoWidgetSettingFragAct;
import org.test.flashtest.widgetmemo.style.SpanStyler;
import org.test.flashtest.widgetmemo.font.FontChooserDialog;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.data.WidgetSendData;
import org.test.flashtest.widgetmemo.memodb.MemoDao;
import org.test.flashtest.widgetmemo.memodb.MemoWidgetData;

/**
 * Must be attached to a MemoWidgetSettingFragAct. The fragment is the click listener for every
 * tappable control and tells them apart in onClick by view identity.
 */
public class MemoSettingFragment2 extends Fragment implements OnClickListener {

	private ImageView topAlignIv;
	private ImageView leftAlignIv;

	private ImageView horzCenterIv;
	private ImageView rightAlignIv;

	private ImageView vertCenterIv;
	private ImageView bottomAlignIv;

	private MemoWidgetSettingFragAct settingActivity;
	private int widgetId;
	private EditText inputEdit;
	private ImageView inputCancelBtn;
	private TextView textColorLabel;
	private SelectedColorRectView textColorView;
	private SelectedColorRectView backColorView;
	private CheckBox backColorCheck;
	private CheckBox backBorderCheck;
	private SelectedColorRectView backBorderColorView;
	private CheckBox customFontCheck;
	private EditText customFontPreview;
	private ImageView customFontChooser;
	private TextView textSizeValue;
	private LinearLayout previewHolder;
	private TextView previewTextView;
	private View previewView;
	private Button okBtn;
	private Button cancelBtn;
	private ImageView boldIv;
	private ImageView italicIv;
	private ImageView underlineIv;
	private ImageView textSizeLeftBtn;
	private SeekBar textSizeSeekBar;
	private ImageView textSizeRightBtn;
	private SelectedColorRectView shadowColorView;
	private CheckBox shadowCheckBox;
	/**
	 * Widget size kind. 1 selects the 2x1 layout and provider, 2 the 2x2 ones, and 6 the resizable
	 * provider with the 2x2 preview layout. onCreate replaces this default with -1 when the
	 * argument is missing.
	 */
	private int sizeType = 1;

	/**
	 * Single working copy that every handler edits. loadMemoData may swap in a different instance,
	 * so no other reference to it should be held across onCreate.
	 */
	MemoWidgetData memoData = new MemoWidgetData();

	/**
	 * Only the latest font scan is kept here. Opening the chooser again or destroying the fragment
	 * cancels it.
	 */
	FontListTask fontListTask;

	/**
	 * onCreate reads the widget id and size kind back from the arguments under these same keys.
	 */
	public static MemoSettingFragment2 newInstance(int widgetId, int sizeType) {
		MemoSettingFragment2 fragment = new MemoSettingFragment2();
		Bundle args = new Bundle();
		args.putInt("widget_id", widgetId);
		args.putInt("size_type", sizeType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing argument gives -1 for both the id and the size kind.
			widgetId = getArguments().getInt("widget_id", -1);
			sizeType = getArguments().getInt("size_type", -1);
		}

		// initDefaults must run first, because the preference lookups in loadMemoData use the
		// current field values as their fallbacks. If loading throws, memoData keeps whatever it
		// had been filled with so far.
		try {
			initDefaults();
			loadMemoData();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		// Runs after loading so that the argument values win, including over a record read from
		// the database.
		memoData.widgetId = widgetId;
		memoData.sizeType = sizeType;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved. On recreation, onCreate rebuilds memoData from the arguments and
		// from storage.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host activity fails this cast. onAttach runs before onCreate, so loadMemoData
		// can already use this reference.
		settingActivity = (MemoWidgetSettingFragAct) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fontListTask != null) {
			fontListTask.cancelLoad();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent; the framework attaches the returned view.
		View v = inflater.inflate(R.layout.widget_memo_setting, null);
		bindViews(v);
		return v;
	}

	/**
	 * Only the memo text is compared with the text loaded at start, so style changes alone never
	 * prompt. A true result means the yes/no dialog is now open, and the activity finishes only if
	 * the user answers yes. A false result means nothing was shown and the caller decides on its
	 * own.
	 */
	public boolean confirmCloseIfChanged() {
		boolean isChanged = !memoData.originalText.equals(memoData.text);
		if (isChanged) {
			final String title = getString(R.string.confirm);
			final String msg = getString(R.string.msg_close_question);
			DialogHelper.showYesNoDialogSimple(settingActivity, title, msg, new TaskWithExtras() {
				@Override
				public void run(Object result) {
					onConfirmed((Boolean) result);
				}

				public void onConfirmed(Boolean confirmed) {
					if (confirmed) {
						settingActivity.finish();
					}
				}
			});
		}
		return isChanged;
	}

	/**
	 * Looks up every control, wires the listeners, then builds the preview. The text watcher and
	 * seek bar listener are attached before buildPreview, so the setText and setProgress calls it
	 * makes pass through them.
	 */
	private void bindViews(View rootView) {
		inputEdit = (EditText) rootView.findViewById(R.id.inputEdit);
		inputCancelBtn = (ImageView) rootView.findViewById(R.id.inputCancelBtn);
		textColorLabel = (TextView) rootView.findViewById(R.id.textColorTv);
		textColorView = (SelectedColorRectView) rootView.findViewById(R.id.textColorValueView);
		backColorView = (SelectedColorRectView) rootView.findViewById(R.id.backColorValueView);
		backBorderCheck = (CheckBox) rootView.findViewById(R.id.backBorderChk);
		backBorderColorView = (SelectedColorRectView) rootView.findViewById(R.id.backBorderColorValueView);
		backColorCheck = (CheckBox) rootView.findViewById(R.id.backColorChk);
		customFontCheck = (CheckBox) rootView.findViewById(R.id.customFontChk);
		customFontPreview = (EditText) rootView.findViewById(R.id.customFontPreviewTv);
		customFontChooser = (ImageView) rootView.findViewById(R.id.customFontChooserIv);
		textSizeValue = (TextView) rootView.findViewById(R.id.textSizeValueTv);
		previewHolder = (LinearLayout) rootView.findViewById(R.id.previewHolder);
		okBtn = (Button) rootView.findViewById(R.id.okBtn);
		cancelBtn = (Button) rootView.findViewById(R.id.cancelBtn);

		boldIv = (ImageView) rootView.findViewById(R.id.boldIv);
		italicIv = (ImageView) rootView.findViewById(R.id.italicIv);
		underlineIv = (ImageView) rootView.findViewById(R.id.underlineIv);

		leftAlignIv = (ImageView) rootView.findViewById(R.id.leftAlignIv);
		horzCenterIv = (ImageView) rootView.findViewById(R.id.horzCenterIv);
		rightAlignIv = (ImageView) rootView.findViewById(R.id.rightIv);

		topAlignIv = (ImageView) rootView.findViewById(R.id.topAlignIv);
		vertCenterIv = (ImageView) rootView.findViewById(R.id.vertCenterIv);
		bottomAlignIv = (ImageView) rootView.findViewById(R.id.bottomIv);

		textSizeLeftBtn = (ImageView) rootView.findViewById(R.id.textSizeLeft);
		textSizeSeekBar = (SeekBar) rootView.findViewById(R.id.textSizeSeekBar);
		textSizeRightBtn = (ImageView) rootView.findViewById(R.id.textSizeRight);

		shadowColorView = (SelectedColorRectView) rootView.findViewById(R.id.shadowColorValueView);
		shadowCheckBox = (CheckBox) rootView.findViewById(R.id.shadowChk);

		textColorView.setOnClickListener(this);
		backColorView.setOnClickListener(this);
		backBorderColorView.setOnClickListener(this);
		customFontChooser.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		inputCancelBtn.setOnClickListener(this);

		boldIv.setOnClickListener(this);
		italicIv.setOnClickListener(this);
		underlineIv.setOnClickListener(this);

		leftAlignIv.setOnClickListener(this);
		horzCenterIv.setOnClickListener(this);
		rightAlignIv.setOnClickListener(this);
		topAlignIv.setOnClickListener(this);
		vertCenterIv.setOnClickListener(this);
		bottomAlignIv.setOnClickListener(this);

		backBorderCheck.setOnClickListener(this);
		backColorCheck.setOnClickListener(this);
		customFontCheck.setOnClickListener(this);

		textSizeLeftBtn.setOnClickListener(this);
		textSizeRightBtn.setOnClickListener(this);

		shadowCheckBox.setOnClickListener(this);
		shadowColorView.setOnClickListener(this);

		// Progress 0..60 maps to text size 5..65 through minTextSize. For example, progress 5
		// gives size 10.
		textSizeSeekBar.setMax(60);
		customFontPreview.setBackgroundColor(Color.parseColor("#00000000"));

		inputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The equality check ignores the echo from buildPreview's
				// inputEdit.setText(memoData.text), so unchanged text does not redo the preview.
				if (!s.toString().equals(MemoSettingFragment2.this.memoData.text)) {
					MemoSettingFragment2.this.memoData.text = s.toString();
					updatePreviewText();
				}
			}
		});

		textSizeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 2 gives 5 + 2 = 7, the same value as hdTextSize.
				MemoSettingFragment2.this.memoData.textSize = minTextSize + progress;
				updatePreviewSize(settingActivity);
				textSizeValue.setText("(" + MemoSettingFragment2.this.memoData.textSize + ")");
			}
		});

		// Must come last, after every view field is bound, because buildPreview writes into those
		// fields.
		buildPreview(settingActivity, previewHolder, memoData.sizeType);
	}

	/**
	 * These are in the same units as memoData.textSize. loadMemoData picks defaultTextSize or
	 * hdTextSize as the fallback according to screen density.
	 */
	final int minTextSize = 5;
	final int defaultTextSize = 10;
	final int hdTextSize = 7;

	/**
	 * Baseline values used when nothing is stored. Gravity 4 is the centre cell of the 3x3 grid,
	 * and the border colour is black with partial alpha.
	 */
	private void initDefaults() {
		memoData.bgColor = Color.YELLOW;
		memoData.textColor = Color.BLACK;
		memoData.borderColor = Color.parseColor("#7d000000");
		memoData.gravity = 4;
		memoData.isBold = true;
		memoData.isItalic = false;
		memoData.isUnderline = false;
		memoData.isBorder = false;
		memoData.isBgColor = true;
		memoData.isCustomFont = false;
		memoData.customFontPath = "";
		memoData.customFontName = "";
		memoData.customFontImgPath = "";
		memoData.fontPreviewText = "";
		memoData.title = "";
		memoData.text = "";
		memoData.originalText = "";
		memoData.textSize = defaultTextSize;
		memoData.isShadow = false;
		memoData.shadowColor = Color.WHITE;
		memoData.memoDate = null;
		memoData.isDeleted = false;
		memoData.widgetType = 0;
	}

	private void loadMemoData() {
		// Density only chooses the fallback text size. If reading the display metrics fails, it
		// stays at 1.0.
		float density = 1.0f;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) settingActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			density = dm.density;
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		MemoDao mDao = new MemoDao(getContext().getApplicationContext());
		// A stored record replaces memoData as a whole, so neither the defaults nor the
		// preferences are consulted. Only sizeType is refreshed from the arguments.
		MemoWidgetData oldData = mDao.getMemo(widgetId);
		if (oldData != null) {
			oldData.sizeType = sizeType;
			memoData = oldData;
		} else {
			memoData.widgetId = widgetId;
			// With no stored record, each preference is keyed by the widget id and falls back to
			// the default already in the field.
			memoData.bgColor = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_bgcolor", memoData.bgColor);
			memoData.textColor = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_textcolor", memoData.textColor);
			memoData.borderColor = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_border_color", memoData.borderColor);
			memoData.gravity = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_gravity", memoData.gravity);
			memoData.isBold = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_bold", memoData.isBold);
			memoData.isItalic = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_italic", memoData.isItalic);
			memoData.isUnderline = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_underline", memoData.isUnderline);
			memoData.isBorder = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_border", memoData.isBorder);
			memoData.isBgColor = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_bgcolor", memoData.isBgColor);
			memoData.isCustomFont = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_customfont", memoData.isCustomFont);
			memoData.customFontPath = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_custom_font_path", memoData.customFontPath);
			memoData.customFontName = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_custom_font_name", memoData.customFontName);
			memoData.customFontImgPath = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_custom_font_imgpath", memoData.customFontImgPath);
			memoData.fontPreviewText = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_font_preview_text", memoData.fontPreviewText);
			memoData.title = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_title", memoData.title);
			memoData.text = MemoPrefs.getString(settingActivity, memoData.widgetId, "memo_text", memoData.text);
			// This is the baseline that confirmCloseIfChanged compares against.
			memoData.originalText = memoData.text;
			// The test is strictly greater than 2.0. Density 3.0 falls back to size 7, while
			// density 2.0 falls back to 10.
			if (density > 2.0f) {
				memoData.textSize = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_textsize", hdTextSize);
			} else {
				memoData.textSize = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_textsize", defaultTextSize);
			}
			memoData.isShadow = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_shadow", memoData.isShadow);
			memoData.shadowColor = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_shadow_color", memoData.shadowColor);

			long dateMillis = MemoPrefs.getLong(settingActivity, memoData.widgetId, "memo_date", 0L);
			// Zero, which is the lookup's own fallback, or any negative value means no date.
			if (dateMillis > 0) {
				try {
					memoData.memoDate = new Date(dateMillis);
				} catch (Exception e) {
					ErrorLogger.logError(e);
					memoData.memoDate = null;
				}
			} else {
				memoData.memoDate = null;
			}

			memoData.isDeleted = MemoPrefs.getBoolean(settingActivity, memoData.widgetId, "memo_is_deleted", memoData.isDeleted);
			memoData.widgetType = MemoPrefs.getInt(settingActivity, memoData.widgetId, "memo_widget_type", memoData.widgetType);

			// gravity 0..8 is row-major: vertGravity 1 top, 2 center, 3 bottom; horzGravity 4 left, 5 center, 6 right
			switch (memoData.gravity) {
			case 0:
				memoData.valign = 1;
				memoData.halign = 4;
				break;
			case 1:
				memoData.valign = 1;
				memoData.halign = 5;
				break;
			case 2:
				memoData.valign = 1;
				memoData.halign = 6;
				break;
			case 3:
				memoData.valign = 2;
				memoData.halign = 4;
				break;
			case 4:
				memoData.valign = 2;
				memoData.halign = 5;
				break;
			case 5:
				memoData.valign = 2;
				memoData.halign = 6;
				break;
			case 6:
				memoData.valign = 3;
				memoData.halign = 4;
				break;
			case 7:
				memoData.valign = 3;
				memoData.halign = 5;
				break;
			case 8:
				memoData.valign = 3;
				memoData.halign = 6;
				break;
			}
		}
	}

	private synchronized void saveMemo() {
		// Cleared first, so a record saved without a custom font never keeps an earlier image
		// path.
		memoData.customFontImgPath = "";
		if (memoData.isCustomFont) {
			// The preview is rendered only for custom fonts, and its path is recorded only if the
			// file actually exists.
			File previewImg = savePreviewImage();
			if (previewImg != null && previewImg.exists()) {
				memoData.customFontImgPath = previewImg.getAbsolutePath();
			}
		}
		// The record is marked as type 1 and stamped with the current time, whatever type it was
		// loaded with.
		memoData.widgetType = 1;
		memoData.memoDate = new Date();

		MemoDao mDao = new MemoDao(getContext().getApplicationContext());
		mDao.addOrUpdateMemo2(memoData);

		// The history entry uses type 1, the size kind and the raw, unstyled text.
		settingActivity.saveHistory(String.valueOf(memoData.widgetId), 1, memoData.sizeType, memoData.text);
	}

	@Override
	public void onClick(View v) {
		if (textColorView == v) {
			// Each colour-picker callback ignores a null colour. Otherwise it updates the swatch,
			// the memoData field, and only the matching part of the preview.
			showColorPicker(textColorView.getFillColor(), new TaskWithExtras<Integer>() {
				@Override
				public void run(Integer color) {
					onColorPicked(color);
				}

				public void onColorPicked(Integer color) {
					if (color != null) {
						textColorView.setFillColor(color);
						memoData.textColor = color;
						updateTextColor();
					}
				}
			});
		} else if (backColorView == v) {
			showColorPicker(backColorView.getFillColor(), new TaskWithExtras<Integer>() {
				@Override
				public void run(Integer color) {
					onColorPicked(color);
				}

				public void onColorPicked(Integer color) {
					if (color != null) {
						backColorView.setFillColor(color);
						memoData.bgColor = color;
						updateBackground();
					}
				}
			});
		} else if (backBorderColorView == v) {
			showColorPicker(backBorderColorView.getFillColor(), new TaskWithExtras<Integer>() {
				@Override
				public void run(Integer color) {
					onColorPicked(color);
				}

				public void onColorPicked(Integer color) {
					if (color != null) {
						backBorderColorView.setFillColor(color);
						memoData.borderColor = color;
						updateBorder();
					}
				}
			});
		} else if (customFontChooser == v) {
			openFontChooser();
		} else if (okBtn == v) {
			// A record loaded with type 2 gets a yes/no prompt before it is overwritten; any other
			// type saves at once. Both paths run the same order of steps: save, broadcast to the
			// provider for sizeType, toast, then finish with a positive result.
			if (memoData.widgetType == 2) {
				final String title = getString(R.string.confirm);
				final String msg = getString(R.string.msg_do_you_want_to_overwrite) + "\n("
						+ getString(R.string.dday_display_normal) + " --> " + getString(R.string.dday_Memo) + ")";
				DialogHelper.showYesNoDialogSimple(settingActivity, title, msg, new TaskWithExtras() {
					@Override
					public void run(Object result) {
						onConfirmed((Boolean) result);
					}

					public void onConfirmed(Boolean confirmed) {
						if (confirmed) {
							saveMemo();
							WidgetSendData wData = new WidgetSendData(String.valueOf(memoData.widgetId));
							broadcastWidgetUpdate(settingActivity, wData);
							ToastUtil.showToastResWithDuration(settingActivity, R.string.saved,
									Toast.LENGTH_SHORT);

							settingActivity.finishWithResult(true);
						}
					}
				});
			} else {
				saveMemo();
				WidgetSendData wData = new WidgetSendData(String.valueOf(memoData.widgetId));
				broadcastWidgetUpdate(settingActivity, wData);
				ToastUtil.showToastResWithDuration(settingActivity, R.string.saved, Toast.LENGTH_SHORT);

				settingActivity.finishWithResult(true);
			}
		} else if (cancelBtn == v) {
			settingActivity.finish();
		} else if (inputCancelBtn == v) {
			// Clearing the field goes through the text watcher, so memoData.text and the preview
			// follow it.
			inputEdit.setText("");
		} else if (boldIv == v || italicIv == v || underlineIv == v) {
			if (boldIv == v) {
				memoData.isBold = !memoData.isBold;
				boldIv.setSelected(memoData.isBold);
			} else if (italicIv == v) {
				memoData.isItalic = !memoData.isItalic;
				italicIv.setSelected(memoData.isItalic);
			} else if (underlineIv == v) {
				memoData.isUnderline = !memoData.isUnderline;
				underlineIv.setSelected(memoData.isUnderline);
			}
			// Style toggles restyle only the visible cell, through updatePreviewText.
			updatePreviewText();
		} else if (leftAlignIv == v || horzCenterIv == v || rightAlignIv == v || topAlignIv == v || vertCenterIv == v
				|| bottomAlignIv == v) {
			if (leftAlignIv == v) {
				memoData.halign = 4;
			} else if (horzCenterIv == v) {
				memoData.halign = 5;
			} else if (rightAlignIv == v) {
				memoData.halign = 6;
			} else if (topAlignIv == v) {
				memoData.valign = 1;
			} else if (vertCenterIv == v) {
				memoData.valign = 2;
			} else if (bottomAlignIv == v) {
				memoData.valign = 3;
			}

			// This chain computes gravity = (valign - 1) * 3 + (halign - 4). For example, bottom
			// (3) with centre (5) gives 6 + 1 = 7. If either half is outside its range, the method
			// returns before refreshing the preview.
			if (memoData.valign == 1 && memoData.halign == 4) {
				memoData.gravity = 0;
			} else if (memoData.valign == 1 && memoData.halign == 5) {
				memoData.gravity = 1;
			} else if (memoData.valign == 1 && memoData.halign == 6) {
				memoData.gravity = 2;
			} else if (memoData.valign == 2 && memoData.halign == 4) {
				memoData.gravity = 3;
			} else if (memoData.valign == 2 && memoData.halign == 5) {
				memoData.gravity = 4;
			} else if (memoData.valign == 2 && memoData.halign == 6) {
				memoData.gravity = 5;
			} else if (memoData.valign == 3 && memoData.halign == 4) {
				memoData.gravity = 6;
			} else if (memoData.valign == 3 && memoData.halign == 5) {
				memoData.gravity = 7;
			} else if (memoData.valign == 3 && memoData.halign == 6) {
				memoData.gravity = 8;
			} else {
				return;
			}
			refreshPreviewViews(settingActivity);
		} else if (backBorderCheck == v) {
			memoData.isBorder = backBorderCheck.isChecked();
			updateBorder();
		} else if (backColorCheck == v) {
			memoData.isBgColor = backColorCheck.isChecked();
			updateBackground();
		} else if (customFontCheck == v) {
			memoData.isCustomFont = customFontCheck.isChecked();
			// A shadow is only offered with a custom font. Turning the font off also unchecks and
			// clears the shadow, so it is not saved.
			if (memoData.isCustomFont) {
				shadowCheckBox.setEnabled(true);
				shadowColorView.setEnabled(true);
			} else {
				shadowCheckBox.setEnabled(false);
				shadowCheckBox.setChecked(false);
				shadowColorView.setEnabled(false);

				memoData.isShadow = false;
				updateShadow();
			}

			updatePreviewTypeface();
		} else if (textSizeLeftBtn == v) {
			// The arrow buttons move the seek bar by one step. SeekBar keeps its progress within
			// 0..max, and its listener then updates the text size and label.
			textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() - 1);
		} else if (textSizeRightBtn == v) {
			textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() + 1);
		} else if (shadowCheckBox == v) {
			memoData.isShadow = shadowCheckBox.isChecked();
			updateShadow();
		} else if (shadowColorView == v) {
			showColorPicker(shadowColorView.getFillColor(), new TaskWithExtras<Integer>() {
				@Override
				public void run(Integer color) {
					onColorPicked(color);
				}

				public void onColorPicked(Integer color) {
					if (color != null) {
						shadowColorView.setFillColor(color);
						memoData.shadowColor = color;
						updateShadow();
					}
				}
			});
		}
	}

	/**
	 * Inflates the layout for appWidgetType: 1 gives the 2x1 layout, and 2 or 6 give the 2x2
	 * layout. Any other value leaves previewView null, which skips everything below, including the
	 * control setup.
	 */
	private void buildPreview(Context context, ViewGroup rootView, int appWidgetType) {
		float density = 1.0f;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = getActivity().getWindowManager();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			density = dm.density;
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		float resultWidth = 0f, resultHeight = 0f;
		View previewView = null;
		File fontFile = getFontFile();
		LayoutInflater inflater = (LayoutInflater) settingActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (appWidgetType == 1) {
			previewView = inflater.inflate(R.layout.widget_v_2x1, null);
			// At density 2 or more the _dp dimensions are used. For the 2x2 layout at lower
			// density, the width dimension is used for both sides, which makes the preview square.
			if (density >= 2) {
				resultWidth = getResources().getDimension(R.dimen.widget2x1With);
				resultHeight = getResources().getDimension(R.dimen.preview1x1Height_dp);
			} else {
				resultWidth = getResources().getDimension(R.dimen.preview2x1With);
				resultHeight = getResources().getDimension(R.dimen.preview1x1Height);
			}
		} else if (appWidgetType == 2 || appWidgetType == 6) {
			previewView = inflater.inflate(R.layout.widget_v_2x2, null);
			if (density >= 2) {
				resultWidth = getResources().getDimension(R.dimen.widget2x1With);
				resultHeight = getResources().getDimension(R.dimen.preview2x2Height_dp);
			} else {
				resultWidth = getResources().getDimension(R.dimen.preview2x1With);
				resultHeight = getResources().getDimension(R.dimen.preview2x1With);
			}
		}

		// Sizes stored on the record override the resource dimensions when both are positive.
		if (memoData.widgetMinWidth > 0 && memoData.widgetMaxHeight > 0) {
			resultWidth = memoData.widgetMinWidth;
			resultHeight = memoData.widgetMaxHeight;
		}

		if (previewView != null) {
			this.previewView = previewView;

			CharSequence txt = memoData.text;
			float fontSize = toScaledPixels(context, memoData.textSize);

			ViewGroup widgetLayout = (ViewGroup) previewView.findViewById(R.id.memo_widget);

			// Maps each gravity value 0..8 to one of nine TextViews, in the same row-major order
			// as gravity itself.
			Hashtable<Integer, Integer> gravArray = new Hashtable<Integer, Integer>();
			gravArray.put(0, R.id.top_left_text);
			gravArray.put(1, R.id.top_text);
			gravArray.put(2, R.id.top_right_text);
			gravArray.put(3, R.id.left_text);
			gravArray.put(4, R.id.center_text);
			gravArray.put(5, R.id.right_text);
			gravArray.put(6, R.id.bottom_left_text);
			gravArray.put(7, R.id.bottom_text);
			gravArray.put(8, R.id.bottom_right_text);

			// All nine cells get the same text, size, colour, font and shadow and are hidden. Only
			// the cell for memoData.gravity is shown after the loop.
			for (Integer k : gravArray.values()) {
				TextView tv = (TextView) previewView.findViewById(k);
				tv.setVisibility(View.INVISIBLE);
				if (memoData.isBold || memoData.isItalic || memoData.isUnderline) {
					SpanStyler styler = new SpanStyler();
					txt = styler.applyStyles(txt, memoData.isBold, memoData.isItalic, memoData.isUnderline);
				}
				tv.setText(txt);
				tv.setTextSize(fontSize);
				tv.setTextColor(memoData.textColor);
				if (memoData.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}

				if (memoData.isShadow && memoData.isCustomFont) {
					// The shadow colour applies only when a custom font is on. Otherwise a
					// transparent shadow replaces any earlier one.
					tv.setShadowLayer(0.1f, 0, 2, memoData.shadowColor);
				} else {
					tv.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
				}
			}

			TextView resultTv = (TextView) previewView.findViewById(gravArray.get(memoData.gravity));
			resultTv.setVisibility(View.VISIBLE);
			// previewTextView is the handle that every update method works through.
			previewTextView = resultTv;

			if (memoData.isBgColor) {
				widgetLayout.setBackgroundColor(memoData.bgColor);
			} else {
				widgetLayout.setBackgroundColor(0x00000000);
			}

			View borderTop = previewView.findViewById(R.id.border_top);
			View borderBottom = previewView.findViewById(R.id.border_bottom);
			View borderLeft = previewView.findViewById(R.id.border_left);
			View borderRight = previewView.findViewById(R.id.border_right);
			if (memoData.isBorder) {
				borderTop.setVisibility(View.VISIBLE);
				borderBottom.setVisibility(View.VISIBLE);
				borderLeft.setVisibility(View.VISIBLE);
				borderRight.setVisibility(View.VISIBLE);
				borderTop.setBackgroundColor(memoData.borderColor);
				borderBottom.setBackgroundColor(memoData.borderColor);
				borderLeft.setBackgroundColor(memoData.borderColor);
				borderRight.setBackgroundColor(memoData.borderColor);
			} else {
				borderTop.setVisibility(View.INVISIBLE);
				borderBottom.setVisibility(View.INVISIBLE);
				borderLeft.setVisibility(View.INVISIBLE);
				borderRight.setVisibility(View.INVISIBLE);
			}

			rootView.removeAllViews();
			// Replaces any earlier preview, with its size truncated to whole pixels.
			rootView.addView(previewView, (int) resultWidth, (int) resultHeight);

			// initialize views
			textColorView.setFillColor(memoData.textColor);
			backColorView.setFillColor(memoData.bgColor);
			backBorderColorView.setFillColor(memoData.borderColor);
			backBorderCheck.setChecked(memoData.isBorder);
			backColorCheck.setChecked(memoData.isBgColor);
			customFontCheck.setChecked(memoData.isCustomFont);

			inputEdit.setText(memoData.text);
			// This triggers the seek bar listener, which sets textSize again to the same value.
			// For example, 10 gives progress 5, which gives back 10.
			textSizeSeekBar.setProgress(memoData.textSize - minTextSize);
			textSizeValue.setText("(" + memoData.textSize + ")");

			// The layout's own text stays in place when no font name is stored.
			if (!TextUtils.isEmpty(memoData.customFontName)) {
				customFontPreview.setText(memoData.customFontName);
			}

			if (fontFile != null) {
				customFontPreview.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
			}

			// An empty memo makes the input field shake sideways by 10 px, seven cycles within one
			// second.
			if (TextUtils.isEmpty(memoData.text)) {
				TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
				shake.setDuration(1000);
				shake.setInterpolator(new CycleInterpolator(7));
				inputEdit.startAnimation(shake);
			}

			if (memoData.isCustomFont) {
				shadowCheckBox.setEnabled(true);
				shadowCheckBox.setChecked(memoData.isShadow);
				shadowColorView.setEnabled(true);

				updateShadow();
			} else {
				shadowCheckBox.setEnabled(false);
				shadowCheckBox.setChecked(false);
				shadowColorView.setEnabled(false);
			}
			shadowColorView.setFillColor(memoData.shadowColor);

			if (memoData.isBold) {
				boldIv.setSelected(true);
			} else {
				boldIv.setSelected(false);
			}

			if (memoData.isItalic) {
				italicIv.setSelected(true);
			} else {
				italicIv.setSelected(false);
			}

			if (memoData.isUnderline) {
				underlineIv.setSelected(true);
			} else {
				underlineIv.setSelected(false);
			}

			// Only sets selections, since these icons are freshly bound; refreshPreviewViews
			// clears them first.
			switch (memoData.gravity) {
			case 0:
				topAlignIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 1:
				topAlignIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 2:
				topAlignIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;

			case 3:
				vertCenterIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 4:
				vertCenterIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 5:
				vertCenterIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;

			case 6:
				bottomAlignIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 7:
				bottomAlignIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 8:
				bottomAlignIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Changes only the visible cell, and gives the host activity's contentTextView the raw text.
	 * It does nothing before buildPreview has created the preview.
	 */
	private void updatePreviewText() {
		if (previewView != null && previewTextView != null) {
			CharSequence txt = memoData.text;
			CharSequence printTxt = txt;
			if (memoData.isBold || memoData.isItalic || memoData.isUnderline) {
				SpanStyler styler = new SpanStyler();
				printTxt = styler.applyStyles(txt, memoData.isBold, memoData.isItalic, memoData.isUnderline);
			}
			previewTextView.setText(printTxt);

			settingActivity.contentTextView.setText(memoData.text);
		}
	}

	/**
	 * Runs after an alignment change. It clears all six alignment icons, selects the two that
	 * match gravity, restyles all nine cells, then shows the cell that is now chosen.
	 */
	private void refreshPreviewViews(Context context) {
		if (previewView != null) {
			leftAlignIv.setSelected(false);
			horzCenterIv.setSelected(false);
			rightAlignIv.setSelected(false);

			topAlignIv.setSelected(false);
			vertCenterIv.setSelected(false);
			bottomAlignIv.setSelected(false);

			File fontFile = getFontFile();
			switch (memoData.gravity) {
			case 0:
				topAlignIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 1:
				topAlignIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 2:
				topAlignIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;

			case 3:
				vertCenterIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 4:
				vertCenterIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 5:
				vertCenterIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;

			case 6:
				bottomAlignIv.setSelected(true);
				leftAlignIv.setSelected(true);
				break;
			case 7:
				bottomAlignIv.setSelected(true);
				horzCenterIv.setSelected(true);
				break;
			case 8:
				bottomAlignIv.setSelected(true);
				rightAlignIv.setSelected(true);
				break;
			}

			View previewView = this.previewView;
			CharSequence txt = memoData.text;
			float fontSize = toScaledPixels(context, memoData.textSize);

			Hashtable<Integer, Integer> gravArray = new Hashtable<Integer, Integer>();
			gravArray.put(0, R.id.top_left_text);
			gravArray.put(1, R.id.top_text);
			gravArray.put(2, R.id.top_right_text);
			gravArray.put(3, R.id.left_text);
			gravArray.put(4, R.id.center_text);
			gravArray.put(5, R.id.right_text);
			gravArray.put(6, R.id.bottom_left_text);
			gravArray.put(7, R.id.bottom_text);
			gravArray.put(8, R.id.bottom_right_text);

			for (Integer k : gravArray.values()) {
				TextView tv = (TextView) previewView.findViewById(k);
				tv.setVisibility(View.INVISIBLE);
				if (memoData.isBold || memoData.isItalic || memoData.isUnderline) {
					SpanStyler styler = new SpanStyler();
					txt = styler.applyStyles(txt, memoData.isBold, memoData.isItalic, memoData.isUnderline);
				}
				tv.setText(txt);
				tv.setTextSize(fontSize);
				tv.setTextColor(memoData.textColor);
				if (memoData.isCustomFont && fontFile != null) {
					tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
				}

				if (memoData.isShadow && memoData.isCustomFont) {
					tv.setShadowLayer(0.1f, 0, 2, memoData.shadowColor);
				} else {
					tv.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
				}
			}

			// previewTextView moves to the new cell, so later updates reach it.
			TextView resultTv = (TextView) previewView.findViewById(gravArray.get(memoData.gravity));
			CharSequence printTxt = txt;
			if (memoData.isBold || memoData.isItalic || memoData.isUnderline) {
				SpanStyler styler = new SpanStyler();
				printTxt = styler.applyStyles(txt, memoData.isBold, memoData.isItalic, memoData.isUnderline);
			}
			resultTv.setText(printTxt);
			resultTv.setTextSize(fontSize);
			resultTv.setTextColor(memoData.textColor);
			resultTv.setVisibility(View.VISIBLE);

			previewTextView = resultTv;
		}
	}

	/**
	 * Converts the size through toScaledPixels before applying it, and reapplies the text colour
	 * as well.
	 */
	private void updatePreviewSize(Context context) {
		if (previewTextView != null) {
			float fontSize = toScaledPixels(context, memoData.textSize);
			previewTextView.setTextSize(fontSize);
			previewTextView.setTextColor(memoData.textColor);
		}
	}

	/**
	 * Hides every cell and then re-shows previewTextView. With the custom font on but its file
	 * missing, a cell keeps its current typeface. With the font off, cells reset to the default
	 * typeface in normal style.
	 */
	private void updatePreviewTypeface() {
		if (previewView != null) {
			File fontFile = getFontFile();
			View previewView = this.previewView;

			Hashtable<Integer, Integer> gravArray = new Hashtable<Integer, Integer>();
			gravArray.put(0, R.id.top_left_text);
			gravArray.put(1, R.id.top_text);
			gravArray.put(2, R.id.top_right_text);
			gravArray.put(3, R.id.left_text);
			gravArray.put(4, R.id.center_text);
			gravArray.put(5, R.id.right_text);
			gravArray.put(6, R.id.bottom_left_text);
			gravArray.put(7, R.id.bottom_text);
			gravArray.put(8, R.id.bottom_right_text);

			for (Integer k : gravArray.values()) {
				TextView tv = (TextView) previewView.findViewById(k);
				tv.setVisibility(View.INVISIBLE);
				if (memoData.isCustomFont) {
					if (fontFile != null) {
						tv.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
					}
				} else {
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}

			previewTextView.setVisibility(View.VISIBLE);
		}
	}

	private void updateTextColor() {
		if (previewTextView != null) {
			previewTextView.setTextColor(memoData.textColor);
		}
	}

	/**
	 * Shows a shadow only when both the shadow and the custom font are on. Otherwise it sets a
	 * transparent shadow layer.
	 */
	private void updateShadow() {
		if (previewTextView != null) {
			if (memoData.isShadow && memoData.isCustomFont) {
				previewTextView.setShadowLayer(0.1f, 0, 2, memoData.shadowColor);
			} else {
				previewTextView.setShadowLayer(0.1f, 0, 2, Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Shows the four border strips in the border colour, or hides them all.
	 */
	private void updateBorder() {
		if (previewView != null) {
			View previewView = this.previewView;
			View borderTop = previewView.findViewById(R.id.border_top);
			View borderBottom = previewView.findViewById(R.id.border_bottom);
			View borderLeft = previewView.findViewById(R.id.border_left);
			View borderRight = previewView.findViewById(R.id.border_right);
			if (memoData.isBorder) {
				borderTop.setVisibility(View.VISIBLE);
				borderBottom.setVisibility(View.VISIBLE);
				borderLeft.setVisibility(View.VISIBLE);
				borderRight.setVisibility(View.VISIBLE);
				borderTop.setBackgroundColor(memoData.borderColor);
				borderBottom.setBackgroundColor(memoData.borderColor);
				borderLeft.setBackgroundColor(memoData.borderColor);
				borderRight.setBackgroundColor(memoData.borderColor);
			} else {
				borderTop.setVisibility(View.INVISIBLE);
				borderBottom.setVisibility(View.INVISIBLE);
				borderLeft.setVisibility(View.INVISIBLE);
				borderRight.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Uses a fully transparent background when the background colour is off. The chosen colour
	 * stays in memoData for when it is turned back on.
	 */
	private void updateBackground() {
		if (previewView != null) {
			ViewGroup widgetLayout = (ViewGroup) previewView.findViewById(R.id.memo_widget);
			if (memoData.isBgColor) {
				widgetLayout.setBackgroundColor(memoData.bgColor);
			} else {
				widgetLayout.setBackgroundColor(0x00000000);
			}
		}
	}

	/**
	 * Returns the font file only when the path names an existing, readable regular file. Otherwise
	 * it clears customFontPath, so the stale path is not saved later. An empty path returns null.
	 */
	private File getFontFile() {
		File fontFile = null;
		if (!TextUtils.isEmpty(memoData.customFontPath)) {
			File f = new File(memoData.customFontPath);
			if (f.exists() && f.canRead() && f.isFile()) {
				fontFile = f;
			} else {
				memoData.customFontPath = "";
			}
		}
		return fontFile;
	}

	/**
	 * Multiplies by scaledDensity and truncates to a whole number. For example, scaledDensity 1.5
	 * with size 7 gives 10.5, which is returned as 10.0.
	 */
	float toScaledPixels(Context context, float scaledDpi) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (scale * scaledDpi);
	}

	/**
	 * Snapshots the visible cell through its drawing cache and writes it as a PNG into the memo
	 * widget directory, named with the current time in milliseconds. Returns null when the cache
	 * cannot be built; saveMemo checks that the file exists before using it.
	 */
	private File savePreviewImage() {
		File imgFile = null;
		Bitmap bitmap;

		File previewDir = new File(StoragePaths.memoWidgetDir);
		FileUtils2.ensureDirectoryExists(previewDir);

		try {
			previewTextView.setDrawingCacheEnabled(true);
			previewTextView.buildDrawingCache();
			bitmap = previewTextView.getDrawingCache();
			if (bitmap == null) {
				previewTextView.setDrawingCacheEnabled(false);
				return null;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
			return null;
		}

		FileOutputStream fos = null;
		try {
			try {
				// The file has no extension; its name is only a timestamp.
				imgFile = new File(previewDir, String.valueOf(System.currentTimeMillis()));
				fos = new FileOutputStream(imgFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception e) {
				ErrorLogger.logError(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} catch (OutOfMemoryError e) {
			// out of memory skips the drawing cache cleanup
			ErrorLogger.logError(e);
			return imgFile;
		}

		try {
			// After writing, the drawing cache is turned off and the bitmap is recycled.
			previewTextView.setDrawingCacheEnabled(false);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
		}

		return imgFile;
	}

	/**
	 * The callback runs for each colour the picker's listener reports. Hex input and the alpha
	 * slider are enabled, so a picked colour may include transparency.
	 */
	private void showColorPicker(int iniColor, final TaskWithExtras<Integer> callback) {
		final ColorPickerDialog colorPicker = new ColorPickerDialog();
		colorPicker.show(settingActivity, iniColor);
		colorPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				callback.run(color);
			}
		});
		colorPicker.setHexValueEnabled(true);
		colorPicker.setAlphaSliderVisible(true);
	}

	/**
	 * Returns the field itself, so the caller sees and can change the same object the handlers
	 * edit.
	 */
	public MemoWidgetData getMemoData() {
		return memoData;
	}

	/**
	 * Chooses the provider by sizeType (1 for 2x1, 2 for 2x2, 6 for resizable) and sends it an
	 * update for every one of its placed widget ids.
	 */
	private void broadcastWidgetUpdate(Context ctx, Parcelable data) {
		int[] appWidgetIds = null;
		Intent updateIntent = null;

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		if (memoData.sizeType == 1) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, MemoWidgetProvider2x1.class));
			updateIntent = new Intent(ctx, MemoWidgetProvider2x1.class);
		} else if (memoData.sizeType == 2) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, MemoWidgetProvider2x2.class));
			updateIntent = new Intent(ctx, MemoWidgetProvider2x2.class);
		} else if (memoData.sizeType == 6) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx,
					MemoWidgetProviderResizable.class));
			updateIntent = new Intent(ctx, MemoWidgetProviderResizable.class);
		}

		// Nothing is sent when sizeType is not 1, 2 or 6, or when no widget of that provider is
		// placed.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// The ids are sent twice, under the standard extra and under a custom key, alongside
			// the parcelable data.
			updateIntent.putExtra("ZMemoWidgetParent_Ids_Key", appWidgetIds);
			updateIntent.putExtra("ZMemoWidgetParent_Data_Key", data);
			ctx.sendBroadcast(updateIntent);
		}
	}

	private void openFontChooser() {
		// Any earlier scan is cancelled so that only one chooser dialog can follow.
		if (fontListTask != null) {
			fontListTask.cancelLoad();
		}
		fontListTask = new FontListTask(settingActivity, new TaskWithExtras<HashMap<String, String>>() {
			@Override
			public void run(HashMap<String, String> fontMap) {
				onFontListLoaded(fontMap);
			}

			public void onFontListLoaded(HashMap<String, String> fontMap) {
				FontChooserDialog dlg = new FontChooserDialog();
				dlg.show(settingActivity, memoData.customFontPath, memoData.fontPreviewText, fontMap, new TaskWithExtras<String[]>() {
					@Override
					public void run(String[] result) {
						onFontSelected(result);
					}

					public void onFontSelected(String[] result) {
						// The result holds the name at index 0, the path at index 1 and the
						// preview text at index 2. The font changes only when both the name and
						// the path are non-empty and the path is a readable file. The preview text
						// is stored whenever three entries come back, even if the font is
						// rejected.
						if (result != null && result.length == 3) {
							if (!TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {
								memoData.customFontName = result[0];
								customFontPreview.setText(memoData.customFontName);
	
								File f = new File(result[1]);
								if (f.exists() && f.canRead() && f.isFile()) {
									memoData.customFontPath = f.getAbsolutePath();
									customFontPreview.setTypeface(Typeface.createFromFile(f.getAbsolutePath()));
									if (memoData.isCustomFont) {
										// Only the visible cell gets the new font, and only while
										// the custom font option is on.
										previewTextView.setTypeface(Typeface.createFromFile(f.getAbsolutePath()));
									}
								}
							}
							memoData.fontPreviewText = result[2];
						}
					}
				});
			}
		});
		fontListTask.startTask((Void) null);
	}

	/**
	 * Scans font files in the background behind a progress dialog and passes the resulting map to
	 * the callback. It holds the activity only through a weak reference.
	 */
	class FontListTask extends CommonTask<Void, Void, Void> {
		/**
		 * This flag and the task's own isCancelled() are both checked in every phase.
		 */
		boolean cancelled = false;
		WeakReference<MemoWidgetSettingFragAct> activityRef;
		TaskWithExtras<HashMap<String, String>> callback;
		ProgressDialog progressDialog;
		HashMap<String, String> resultMap;

		public FontListTask(MemoWidgetSettingFragAct activity, TaskWithExtras<HashMap<String, String>> onFinish) {
			activityRef = new WeakReference<MemoWidgetSettingFragAct>(activity);
			callback = onFinish;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while the activity is still reachable and not finishing.
			if (!cancelled && !isCancelled() && activityRef.get() != null && !activityRef.get().isFinishing()) {
				String title = "";
				String msg = getString(R.string.msg_wait_a_moment);
				progressDialog = ProgressDialogs.showProgressDialogOptions(activityRef.get(), title, msg, true, true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!cancelled && !isCancelled()) {
				resultMap = FontScanner.scanFontFiles();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed even when the task was cancelled.
			if (progressDialog != null)
				progressDialog.dismiss();

			// The callback runs once, and then the callback, the result and the activity reference
			// are dropped.
			if (!cancelled && !isCancelled()) {
				callback.run(resultMap);
				callback = null;
				resultMap = null;
				activityRef.clear();
			}
		}

		/**
		 * Repeated calls do nothing. The flag keeps onPostExecute from calling back, even if the
		 * scan has already started.
		 */
		public void cancelLoad() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}
	}
}
