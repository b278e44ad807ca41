/*
 * Edits the nine read, write and execute bits of one file. The listing-style mode string passed to
 * show sets the check boxes when the dialog is created, and every toggle rewrites the octal value
 * shown beside them. OK applies the boxes through FilePermissions, re-reads the mode with
 * FileModeSetter and keeps it as the current string; on failure the boxes are restored from the
 * last known string. The dialog stays open after OK. The cancel button or a cancel hands the
 * current mode string to the callback.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.root.permission.FileModeSetter;
import org.test.flashtest.browser.root.permission.FilePermissions;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class FilePermissionDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, OnClickListener {
	private Context context;

	private CheckBox userReadCB;
	private CheckBox userWriteCB;
	private CheckBox userExecCB;
	private CheckBox groupReadCB;
	private CheckBox groupWriteCB;
	private CheckBox groupExecCB;
	private CheckBox otherReadCB;
	private CheckBox otherWriteCB;
	private CheckBox otherExecCB;
	private Button okButton;
	private Button cancelButton;
	private TextView permissionText;

	private File file;
	private String permissionString;
	private TaskWithExtras<String> callback;

	private FilePermissions filePermissions;

	public FilePermissionDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_permission_dialog);
		// Picks a different info icon on light themes; the left icon slot exists because show
		// requested FEATURE_LEFT_ICON before this runs.
		int iconid = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(getContext())) {
			iconid = DialogHelper.getInfoIcon(2);
		}
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconid);

		filePermissions = new FilePermissions();

		initViews();
	}

	private void initViews() {
		userReadCB = (CheckBox) findViewById(R.id.userReadCB);
		userWriteCB = (CheckBox) findViewById(R.id.userWriteCB);
		userExecCB = (CheckBox) findViewById(R.id.userExecCB);

		groupReadCB = (CheckBox) findViewById(R.id.gpReadCB);
		groupWriteCB = (CheckBox) findViewById(R.id.gpWriteCB);
		groupExecCB = (CheckBox) findViewById(R.id.gpExecCB);

		otherReadCB = (CheckBox) findViewById(R.id.pubReadCB);
		otherWriteCB = (CheckBox) findViewById(R.id.pubWriteCB);
		otherExecCB = (CheckBox) findViewById(R.id.pubExecCB);

		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		permissionText = (TextView) findViewById(R.id.permissionValTv);

		userReadCB.setOnClickListener(this);
		userWriteCB.setOnClickListener(this);
		userExecCB.setOnClickListener(this);
		groupReadCB.setOnClickListener(this);
		groupWriteCB.setOnClickListener(this);
		groupExecCB.setOnClickListener(this);
		otherReadCB.setOnClickListener(this);
		otherWriteCB.setOnClickListener(this);
		otherExecCB.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		setOnCancelListener(this);
		// Runs after all boxes are found, since it checks them and updates the text.
		loadPermissions();
	}

	@Override
	public void onClick(View v) {
		if (okButton == v) {
			savePermissions();
		} else if (cancelButton == v) {
			// Returns the mode string as it stands, which reflects any successful save made with
			// OK rather than necessarily the one passed to show.
			callback.run(this.permissionString);
			dismiss();
		} else {
			// Any of the nine check boxes ends up here.
			updatePermissionText();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		callback.run(this.permissionString);
	}

	// Shows the checked permissions as an octal mode, e.g. "755"
	private void updatePermissionText() {
		// Each digit sums read 4, write 2 and execute 1 for user, group and others in turn; for
		// example rw- r-- r-- gives 6, 4, 4, shown as "644".
		StringBuilder sb = new StringBuilder();
		int total = 0;
		if (userReadCB.isChecked()) {
			total += 4;
		} else {
			total += 0;
		}
		if (userWriteCB.isChecked()) {
			total += 2;
		} else {
			total += 0;
		}
		if (userExecCB.isChecked()) {
			total += 1;
		} else {
			total += 0;
		}
		sb.append(String.valueOf(total));
		total = 0;
		if (groupReadCB.isChecked()) {
			total += 4;
		} else {
			total += 0;
		}
		if (groupWriteCB.isChecked()) {
			total += 2;
		} else {
			total += 0;
		}
		if (groupExecCB.isChecked()) {
			total += 1;
		} else {
			total += 0;
		}
		sb.append(String.valueOf(total));
		total = 0;
		if (otherReadCB.isChecked()) {
			total += 4;
		} else {
			total += 0;
		}
		if (otherWriteCB.isChecked()) {
			total += 2;
		} else {
			total += 0;
		}
		if (otherExecCB.isChecked()) {
			total += 1;
		} else {
			total += 0;
		}
		sb.append(String.valueOf(total));
		permissionText.setText(sb.toString());
	}

	// Reads the rwx characters of a listing-style mode string such as "-rwxr-xr-x"
	private void loadPermissions() {
		boolean[] res = new boolean[1];
		try {
			// Index 0 is the file type character and is skipped; indices 1 to 9 hold the bits. Any
			// character other than '-' counts as set, so 's' or 't' checks the execute box. A null
			// or shorter string throws, is logged, and leaves the boxes and text unchanged.
			String s = permissionString.substring(1, 10);
			byte[] array = s.getBytes();
			if (array != null) {
				if (array[0] == '-') {
					userReadCB.setChecked(false);
				} else {
					userReadCB.setChecked(true);
				}
				if (array[1] == '-') {
					userWriteCB.setChecked(false);
				} else {
					userWriteCB.setChecked(true);
				}
				if (array[2] == '-') {
					userExecCB.setChecked(false);
				} else {
					userExecCB.setChecked(true);
				}

				if (array[3] == '-') {
					groupReadCB.setChecked(false);
				} else {
					groupReadCB.setChecked(true);
				}
				if (array[4] == '-') {
					groupWriteCB.setChecked(false);
				} else {
					groupWriteCB.setChecked(true);
				}
				if (array[5] == '-') {
					groupExecCB.setChecked(false);
				} else {
					groupExecCB.setChecked(true);
				}

				if (array[6] == '-') {
					otherReadCB.setChecked(false);
				} else {
					otherReadCB.setChecked(true);
				}
				if (array[7] == '-') {
					otherWriteCB.setChecked(false);
				} else {
					otherWriteCB.setChecked(true);
				}
				if (array[8] == '-') {
					otherExecCB.setChecked(false);
				} else {
					otherExecCB.setChecked(true);
				}

				updatePermissionText();
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
			res[0] = false;
		}
	}

	private void savePermissions() {
		boolean res = false;
		try {
			// Applies all nine boxes at once; a false return or an exception counts as failure.
			res = filePermissions.setPermissions(file, userReadCB.isChecked(), userWriteCB.isChecked(),
					userExecCB.isChecked(), groupReadCB.isChecked(), groupWriteCB.isChecked(), groupExecCB.isChecked(),
					otherReadCB.isChecked(), otherWriteCB.isChecked(), otherExecCB.isChecked());
			if (res) {
				boolean[] ret0 = new boolean[1];
				// ret0[0] reports whether the read worked; if not, the old string is kept while
				// the save still counts as success.
				String perm = FileModeSetter.readPermissions(file, ret0);
				if (ret0[0]) {
					this.permissionString = perm;
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
			res = false;
		}

		if (res) {
			ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_success_to_save), Toast.LENGTH_LONG);
		} else {
			ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_fail_to_save), Toast.LENGTH_LONG);
			// Restores the boxes from the last known mode string so they don't show bits that were
			// not applied.
			loadPermissions();
		}
	}

	/**
	 * Sets file, mode string and callback before show(), because creating the dialog reads the
	 * string, and the buttons use the callback and file.
	 */
	public static FilePermissionDialog show(Context context, String title, final File file, String permission,
			TaskWithExtras<String> callback) {
		FilePermissionDialog dialog = new FilePermissionDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.file = file;
		dialog.permissionString = permission;
		dialog.callback = callback;
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

}
