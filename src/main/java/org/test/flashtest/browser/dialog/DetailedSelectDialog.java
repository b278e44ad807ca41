/*
 * Asks which entries to select (files, folders or all) and for an optional name filter, then
 * returns the answer through the callback as a five-string array, or null when cancelled. The
 * static show method puts the initial values into fields before showing, and onCreate copies them
 * into the views. A broadcast receiver registered in onCreate closes the dialog with a null result
 * when external storage is ejected, removed, unmounted or shared. It is unregistered on cancel or
 * on stop, whichever comes first, and the field is nulled so it is not unregistered twice.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class DetailedSelectDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, OnClickListener {
	private Context context;
	private TaskWithExtras<String[]> callback;
	private final String logTag = "DetailedSelectDialog";

	private CheckBox useFilterCheck;
	private EditText beginEdit;
	private EditText endEdit;
	private EditText containEdit;
	private RadioGroup targetGroup;
	private RadioButton fileRadio;
	private RadioButton folderRadio;
	private RadioButton allRadio;
	private Button okButton;
	private Button cancelButton;
	private TextView inputMsg;

	private MediaEventReceiver mediaReceiver;

	private String fileFilterType;
	private boolean filterEnabled;
	private String beginWith;
	private String endWith;
	private String containWith;

	public DetailedSelectDialog(Context context, TaskWithExtras<String[]> callback) {
		super(context);
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_select_dialog);

		setOnCancelListener(this);

		useFilterCheck = (CheckBox) findViewById(R.id.useFileFilterChk);
		inputMsg = (TextView) findViewById(R.id.inputMsgTv);
		inputMsg.setText(R.string.input_select_filetype);
		beginEdit = (EditText) findViewById(R.id.beginwithEd);
		beginEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		beginEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		endEdit = (EditText) findViewById(R.id.endwithEd);
		endEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		endEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		containEdit = (EditText) findViewById(R.id.containwithEd);
		containEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		containEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		targetGroup = (RadioGroup) findViewById(R.id.targetRG);
		fileRadio = (RadioButton) findViewById(R.id.fileRB);
		folderRadio = (RadioButton) findViewById(R.id.folderRB);
		allRadio = (RadioButton) findViewById(R.id.allRB);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);

		useFilterCheck.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Matched ignoring case; null or any other value leaves the layout's default checks, and
		// OK then reports "all" unless file or folder is checked.
		if ("all".equalsIgnoreCase(fileFilterType)) {
			allRadio.setChecked(true);
		} else if ("file".equalsIgnoreCase(fileFilterType)) {
			fileRadio.setChecked(true);
		} else if ("folder".equalsIgnoreCase(fileFilterType)) {
			folderRadio.setChecked(true);
		}

		useFilterCheck.setChecked(this.filterEnabled);

		beginEdit.setText(beginWith);
		endEdit.setText(endWith);
		containEdit.setText(containWith);
		// Syncs the enabled state of the three fields with the restored check box.
		updateFilterFields();

		mediaReceiver = new MediaEventReceiver();
		// Registered with the outer context, so it has to be unregistered on cancel or stop to
		// avoid leaking the receiver.
		context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
	}

	@Override
	public void onClick(View v) {
		if (useFilterCheck == v) {
			// The check box has already toggled when its click listener runs, so the fields follow
			// the new state.
			updateFilterFields();
		} else if (okButton == v) {
			// Result: target type, filter enabled flag, begins-with, ends-with, contains
			String[] results = new String[5];
			// Example: with folder checked the result starts with "folder"; with neither file nor
			// folder checked it falls back to "all".
			if (targetGroup.getCheckedRadioButtonId() == fileRadio.getId()) {
				results[0] = "file";
			} else if (targetGroup.getCheckedRadioButtonId() == folderRadio.getId()) {
				results[0] = "folder";
			} else {
				results[0] = "all";
			}
			if (useFilterCheck.isChecked()) {
				results[1] = "true";
				results[2] = beginEdit.getText().toString();
				results[3] = endEdit.getText().toString();
				results[4] = containEdit.getText().toString();
				// All three patterns empty with the filter on is refused: a toast asks for a name
				// pattern and the dialog stays open with no callback.
				if (results[2].length() == 0 && results[3].length() == 0 && results[4].length() == 0) {
					ToastUtil.showToastWithDuration(context, context.getString(R.string.input_file_name_filter), Toast.LENGTH_SHORT);
					return;
				}
			} else {
				// With the filter off the patterns are sent as empty strings, never null, whatever
				// the fields hold.
				results[1] = "false";
				results[2] = "";
				results[3] = "";
				results[4] = "";
			}
			callback.run(results);
			// dismiss leads to onStop, which unregisters the media receiver.
			dismiss();
		} else if (cancelButton == v) {
			callback.run(null);
			dismiss();
		}
	}

	private void updateFilterFields() {
		if (useFilterCheck.isChecked()) {
			beginEdit.setEnabled(true);
			endEdit.setEnabled(true);
			containEdit.setEnabled(true);
		} else {
			beginEdit.setEnabled(false);
			endEdit.setEnabled(false);
			containEdit.setEnabled(false);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling also dismisses and reaches onStop, where the nulled field skips a second
		// unregister, which would throw.
		callback.run(null);
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * The fields are filled before show(), since show runs onCreate, which reads them. The
	 * left-icon feature is requested here because window features must be requested before content
	 * is set. filterEnabled counts as true only for exactly "true"; null or "TRUE" give false.
	 */
	public static DetailedSelectDialog show(Context context, String title, final String fileFilterType,
			final String filterEnabled, final String beginWith, final String endWith, final String containWith,
			final TaskWithExtras<String[]> callback) {
		DetailedSelectDialog dialog = new DetailedSelectDialog(context, callback);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		dialog.fileFilterType = fileFilterType;
		dialog.filterEnabled = "true".equals(filterEnabled);
		dialog.beginWith = beginWith;
		dialog.endWith = endWith;
		dialog.containWith = containWith;

		dialog.show();
		return dialog;
	}

	// Closes the dialog when external storage goes away
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: URI as data. A filter without a data scheme would
			// match only intents with no data, so these would never arrive.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorLogger.logDebug(logTag, "Received MEDIA event: " + intent);
			// Acts only while the dialog is shown, and skips an activity that is already
			// finishing; a null or non-activity context still closes the dialog.
			if (isShowing()) {
				if (DetailedSelectDialog.this.context == null
						|| !(DetailedSelectDialog.this.context instanceof Activity)
						|| !((Activity) DetailedSelectDialog.this.context).isFinishing()) {
					callback.run(null);
					// A dismiss failure is logged rather than thrown out of the receiver.
					try {
						DetailedSelectDialog.this.dismiss();
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}
			}
		}
	}

}
