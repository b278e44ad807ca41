/*
 * Shows the resize options as a list of three rows: scale percentage, save folder and custom width
 * × height. Each row opens a sub-dialog that updates this object's public fields and replaces that
 * row's label in the shared list. OK copies the fields into the activity and runs the callback
 * with {true}; Cancel or back runs it with null. The static show sets every field before
 * showOptionsDialog, because the row labels are built from them.
 */
package org.test.flashtest.convertimgformat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class ImageResizeDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private ConvertImgFormatActivity activity;

	/**
	 * Index into activity.sizeNames; getScalePercent maps 0 to 9 onto 100% down to 10%.
	 */
	public int scaleIndex = 0;

	/** 10 ~ 2048 */
	public int customWidth = 0;
	/** 10 ~ 2048 */
	public int customHeight = 0;
	public String saveFolder = "";

	/**
	 * Copied to activity.saveToMediaStore when OK is pressed.
	 */
	public boolean changed;
	public String title;

	/** callback */
	private TaskWithExtras<Boolean[]> callback;

	/**
	 * Constructor
	 */
	public ImageResizeDialog(ConvertImgFormatActivity activity) {
		this.activity = activity;
	}

	/**
	 * show options dialog
	 */
	@SuppressLint({
		"InflateParams", "DefaultLocale"
	})
	public void showOptionsDialog() {
		AlertDialog.Builder builder = null;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		{
			inflater.inflate(android.R.layout.simple_list_item_1, null);
			builder = new RoundCornerAlertDialogBuilder(activity);
			builder.setTitle(title);

			// Falls back to the custom-size label when scaleIndex is outside 0 to 9, where
			// getScalePercent returns an empty string.
			String scalePercent = activity.getString(R.string.img_res_custom_size);
			String scaleStr = getScalePercent();
			if (StringUtils.isNotEmpty(scaleStr)) {
				scalePercent = scaleStr;
			}
			String customSize = customWidth + " x " + customHeight;
			CharSequence[] sizeStrs = {
					buildOptionText(activity.getString(R.string.img_res_image_size), scalePercent), //
					buildOptionText(activity.getString(R.string.img_res_save_folder), saveFolder), //
					buildOptionText(activity.getString(R.string.img_res_custom_size), customSize), //
			};
			// A mutable copy is needed because the sub-dialogs remove and re-add rows, and the
			// fixed-size list from Arrays.asList does not support that.
			final List<CharSequence> optionList = new ArrayList<CharSequence>(Arrays.asList(sizeStrs));

			final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, optionList);
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// Positions 0, 1 and 2 follow the order of sizeStrs; each sub-dialog gets its
					// position so it can replace that row.
					switch (which) {
					case 0:
						showSizeDialog(adapter, optionList, which);
						break;
					case 1:
						showFolderDialog(adapter, optionList, which, saveFolder);
						break;
					case 2:
						showCustomSizeDialog(adapter, optionList, which);
						break;
					}
				}
			});

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The activity is changed only here, so edits made in the sub-dialogs are
						// dropped if the user cancels.
						activity.sizeIndex = scaleIndex;
						activity.customWidth = customWidth;
						activity.customHeight = customHeight;
						activity.workingDir = saveFolder;
						activity.saveToMediaStore = changed;

						// An exception thrown by the callback is logged and does not reach the
						// dialog.
						callback.run(new Boolean[]{true});
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						callback.run(null);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						callback.run(null);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * show image resize dialog
	 */
	public static ImageResizeDialog show(ConvertImgFormatActivity activity, String title, String saveFolder, int customWidth, int customHeight, int scaleIndex, boolean changed, TaskWithExtras<Boolean[]> callback) {
		ImageResizeDialog fragment = new ImageResizeDialog(activity);

		fragment.customWidth = customWidth;
		fragment.customHeight = customHeight;
		fragment.scaleIndex = scaleIndex;
		fragment.saveFolder = saveFolder;
		fragment.changed = changed;
		fragment.title = title;

		fragment.callback = callback;
		fragment.showOptionsDialog();
		return fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
	}

	private void showSizeDialog(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> dlist, final int pos) {
		String firstTitle = activity.getString(R.string.img_res_image_size);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle(firstTitle);
		// The current scaleIndex is preselected; picking an entry closes this dialog and updates
		// the index and the row label.
		builder.setSingleChoiceItems(activity.sizeNames, scaleIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				scaleIndex = which;
				String scalePercent = activity.getString(R.string.img_res_custom_size);
				String scaleStr = getScalePercent();
				if (StringUtils.isNotEmpty(scaleStr)) {
					scalePercent = scaleStr;
				}

				String text = activity.getString(R.string.img_res_image_size);
				CharSequence label = buildOptionText(text, scalePercent);
				if (label != null) {
					// Removing and re-adding at pos replaces the row in place;
					// notifyDataSetChanged then redraws the list.
					synchronized (dlist) {
						dlist.remove(pos);
						dlist.add(pos, label);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		builder.show();
	}

	private void showFolderDialog(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> dlist, final int pos, String currentdir) {
		// A null or empty folder falls back to a Temp folder under external storage.
		if (currentdir == null || currentdir.length() == 0) {
			currentdir = Environment.getExternalStorageDirectory() + "/Temp";
		}

		File startDir = new File(currentdir);
		// A missing start folder is created first; if that throws, the error is logged and the
		// browser is not opened.
		if (!startDir.exists() || !startDir.isDirectory()) {
			try {
				FileUtils.createDirectory(activity, startDir.getParentFile(), startDir.getName());
			} catch (Exception e) {
				ErrorLogger.log(e);
				return;
			}
		}

		CmdBrowserDialog.show(activity, activity.getString(R.string.img_res_save_folder), startDir.getAbsolutePath(), 4, "", false, new TaskWithExtras<String[]>() {
			@Override
			public void run(String[] result) {
				handleSelection(result);
			}

			/**
			 * handle the selected folder
			 */
			public void handleSelection(String[] path) {
				// A null or empty result leaves the folder unchanged; only the first path is used.
				if (path == null || path.length < 1)
					return;

				File selDir = new File(path[0]);
				boolean craeteOrWritable = false;
				// An existing, writable folder is accepted at once; otherwise
				// FileUtils.canWriteToDirectory decides, and an exception counts as not writable.
				if (!selDir.exists() || !selDir.isDirectory() || !selDir.canWrite()) {
					try {
						craeteOrWritable = FileUtils.canWriteToDirectory(activity, selDir);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				} else {
					craeteOrWritable = true;
				}
				if (!craeteOrWritable) {
					ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
					return;
				}

				// saveFolder changes only after the write check passes.
				saveFolder = selDir.getAbsolutePath();

				CharSequence label = buildOptionText(activity.getString(R.string.img_res_save_folder), saveFolder);
				if (label != null) {
					synchronized (dlist) {
						dlist.remove(pos);
						dlist.add(pos, label);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void showCustomSizeDialog(final ArrayAdapter<CharSequence> adapter, final List<CharSequence> dlist, final int pos) {
		String firstTitle = activity.getString(R.string.img_res_image_size);

		LinearLayout dialogView = new LinearLayout(activity);
		dialogView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogView.setOrientation(LinearLayout.VERTICAL);
		int btmMargin = (int) DisplayUtil.dpToPx(activity, 12);
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Margins are 12 dp on the left and top, 6 dp on the right and 0 at the bottom.
		marginParams.setMargins(btmMargin, btmMargin, btmMargin / 2, 0);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle(firstTitle);

		// set alert view
		final ArrayList<TextView> inputs = new ArrayList<TextView>();
		TextView textMsgUp = new TextView(activity);
		textMsgUp.setText(activity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
		textMsgUp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textMsgUp.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
		dialogView.addView(textMsgUp);
		// Both fields start with the current values, fully selected, so typing replaces them.
		String defWidthText = String.valueOf(customWidth);
		String defHeightText = String.valueOf(customHeight);
		final AppCompatEditText edtWidth = new AppCompatEditText(activity);
		edtWidth.setText(defWidthText);
		if (defWidthText.length() > 0) {
			edtWidth.setSelection(0, defWidthText.length());
		}
		edtWidth.setSingleLine(true);
		edtWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtWidth.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
		inputs.add(edtWidth);
		dialogView.addView(edtWidth);

		TextView textMsgLow = new TextView(activity);
		textMsgLow.setText(activity.getString(R.string.img_res_height) + ": (10 ~ 2048)");
		textMsgLow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textMsgLow.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
		dialogView.addView(textMsgLow);

		final AppCompatEditText edtHeight = new AppCompatEditText(activity);
		edtHeight.setText(defHeightText);
		if (defHeightText.length() > 0) {
			edtHeight.setSelection(0, defHeightText.length());
		}
		edtHeight.setSingleLine(true);
		edtHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtHeight.setLayoutParams(new LinearLayout.LayoutParams(marginParams));
		inputs.add(edtHeight);
		dialogView.addView(edtHeight);
		builder.setView(dialogView);

		DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				if (button == DialogInterface.BUTTON_POSITIVE) {
					int[] withes = new int[2];
					try {
						// Width and then height are parsed. Any value outside 10 to 2048 returns
						// before either is stored, so "640" and "4096" change nothing; non-numeric
						// text throws NumberFormatException, which is logged.
						for (int idx = 0; idx < withes.length; idx++) {
							String input = inputs.get(idx).getText().toString();
							withes[idx] = Integer.parseInt(input);
							if (withes[idx] < 10 || withes[idx] > 2048) {
								return;
							}
						}
						customWidth = withes[0];
						customHeight = withes[1];

						String customSize = customWidth + " x " + customHeight;
						CharSequence label = buildOptionText(activity.getString(R.string.img_res_custom_size), customSize);
						if (label != null) {
							synchronized (dlist) {
								dlist.remove(pos);
								dlist.add(pos, label);
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}

				// Reached after Cancel or a valid OK; the range-check return above skips it.
				inputs.clear();
			}
		};
		builder.setPositiveButton(R.string.ok, btnListener);
		builder.setNegativeButton(R.string.cancel, btnListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				inputs.clear();
			}
		});
		// Icon variant 2 is used with a light theme, variant 0 otherwise.
		int iconRes = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(activity)) {
			iconRes = DialogHelper.getInfoIcon(2);
		}
		builder.setIcon(iconRes);

		builder.show();
	}

	/**
	 * build options text: title on the first line, a smaller grey description below
	 */
	private CharSequence buildOptionText(String title, String desc) {
		// start is the index just past the newline, that is title length + 1, so only the
		// description gets the grey colour and the 12 dp size.
		StringBuilder sb = new StringBuilder(title);
		sb.append("\n");
		int start = sb.length();
		sb.append(desc);
		int end = sb.length();

		SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#7f8c8d")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(12.0f)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * get scale percent string
	 */
	private String getScalePercent() {
		// Indexes 0 to 9 step down by 10 percent; any other index returns an empty string, which
		// callers replace with the custom-size label.
		String scalePercent = "";
		switch (scaleIndex) {
		case 0:
			scalePercent = "100%";
			break;
		case 1:
			scalePercent = "90%";
			break;
		case 2:
			scalePercent = "80%";
			break;
		case 3:
			scalePercent = "70%";
			break;
		case 4:
			scalePercent = "60%";
			break;
		case 5:
			scalePercent = "50%";
			break;
		case 6:
			scalePercent = "40%";
			break;
		case 7:
			scalePercent = "30%";
			break;
		case 8:
			scalePercent = "20%";
			break;
		case 9:
			scalePercent = "10%";
			break;
		}
		return scalePercent;
	}
}
