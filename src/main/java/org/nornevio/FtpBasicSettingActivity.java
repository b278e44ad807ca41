/*
 * Edits address, port, user name, password, start path and the anonymous flag of the server held
 * in FtpSelectServerActivity.selectedServer, alone or as the first tab of FtpSettingTabActivity.
 * onCreate closes at once without a selection; otherwise it copies the object's fields into the
 * form. Save checks the address and port, writes the fields back into that same shared object and
 * persists it with ServerInfoDao. When the parent tab activity is in add mode, a successful save
 * moves on to the advanced tab instead of finishing. The anonymous checkbox switches whether name
 * and password can be edited.
 */
package org.nornevio;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.nornevio.database.ServerInfoDao;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

/**
 * 기본 설정 화면
 */
public class FtpBasicSettingActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView addrServerLabel;
	private EditText addrServerEdit;
	private TextView portServerLabel;
	private EditText portServerEdit;
	private TextView nameLabel;
	private EditText nameEdit;
	private TextView passwordLabel;
	private EditText passwordEdit;
	private TextView pathLabel;
	private EditText pathEdit;
	private Button saveButton;
	private Button cancelButton;
	private CheckBox anonymousCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView; clickCount 1 picks the
		// dark no-action-bar style.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_basicsetting);

		addrServerLabel = (TextView) findViewById(R.id.addrServerTv);
		addrServerEdit = (EditText) findViewById(R.id.addrServerEt);
		portServerLabel = (TextView) findViewById(R.id.portServerTv);
		portServerEdit = (EditText) findViewById(R.id.portServerEt);
		nameLabel = (TextView) findViewById(R.id.nameTv);
		nameEdit = (EditText) findViewById(R.id.nameEt);
		passwordLabel = (TextView) findViewById(R.id.passwordTv);
		passwordEdit = (EditText) findViewById(R.id.passwordEt);
		pathLabel = (TextView) findViewById(R.id.pathTv);
		pathEdit = (EditText) findViewById(R.id.pathEt);

		saveButton = (Button) findViewById(R.id.saveBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		anonymousCheck = (CheckBox) findViewById(R.id.anonymousChk);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		anonymousCheck.setOnClickListener(this);

		// All form values come from the static selection, so without one the screen closes before
		// touching the fields.
		if (FtpSelectServerActivity.selectedServer == null) {
			finish();
			return;
		} else {
			addrServerEdit.setPrivateImeOptions("defaultInputmode=english;");
			nameEdit.setPrivateImeOptions("defaultInputmode=english;");

			addrServerEdit.setText(FtpSelectServerActivity.selectedServer.getAddress());
			// Port 21 is left out of the field, and a blank field is read back as 21 on save, so
			// the default round-trips unchanged.
			if (FtpSelectServerActivity.selectedServer.getPort() != 21)
				portServerEdit.setText(String.valueOf(FtpSelectServerActivity.selectedServer.getPort()));
			nameEdit.setText(FtpSelectServerActivity.selectedServer.getUserName());
			passwordEdit.setText(FtpSelectServerActivity.selectedServer.getPassword());
			pathEdit.setText(FtpSelectServerActivity.selectedServer.getPath());
			anonymousCheck.setChecked(FtpSelectServerActivity.selectedServer.isAnonymous());
			// An anonymous server opens with name and password locked, though the stored values
			// are still shown.
			if (anonymousCheck.isChecked()) {
				nameEdit.setEnabled(false);
				nameEdit.setFocusable(false);
				passwordEdit.setEnabled(false);
				passwordEdit.setFocusable(false);
			}

			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (saveButton == v) {
			String address = addrServerEdit.getText().toString();
			// With an empty address the screen stays open with focus on that field, and nothing is
			// written to the shared object.
			if (TextUtils.isEmpty(address)) {
				ToastUtil.showToastWithDuration(this, getString(R.string.ftp_input_server_addr), Toast.LENGTH_SHORT);
				addrServerEdit.requestFocus();
			} else {
				// A blank field after trimming keeps 21; text that does not parse, such as "2a",
				// shows a toast and returns before any field of the shared object changes.
				int port = 21;
				String sport = portServerEdit.getText().toString().trim();
				if (sport.length() > 0) {
					try {
						port = Integer.parseInt(sport);
					} catch (NumberFormatException e) {
						ErrorLogger.log(e);
						ToastUtil.showToastWithDuration(this, getString(R.string.ftp_input_server_port), Toast.LENGTH_SHORT);
						portServerEdit.requestFocus();
						return;
					}
				}
				String name = nameEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String path = pathEdit.getText().toString();
				// For anonymous logins, whatever the disabled fields still show is discarded and
				// empty strings are stored instead.
				if (anonymousCheck.isChecked()) {
					// 사용자명과 비밀번호는 공백으로 한다.
					name = "";
					password = "";
				}
				// The shared object is changed before saving; the advanced tab later saves this
				// same object, so its save carries these values as well.
				FtpSelectServerActivity.selectedServer.setAddress(address);
				FtpSelectServerActivity.selectedServer.setPort(port);
				FtpSelectServerActivity.selectedServer.setUserName(name);
				FtpSelectServerActivity.selectedServer.setPassword(password);
				FtpSelectServerActivity.selectedServer.setPath(path);
				FtpSelectServerActivity.selectedServer.setAnonymous(anonymousCheck.isChecked());
				// server저장
				ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.ftpManager);
				boolean result = dao.save(FtpSelectServerActivity.selectedServer);
				if (result) {
					FtpSettingTabActivity parent = getParentTabActivity();
					// In add mode the user goes on to the advanced tab, index 1. When editing, or
					// when shown without the tab parent, the screen closes with a result.
					if (parent != null && parent.isAddMode()) {
						switchToAdvancedTab();
					} else {
						finishWithResult(true);
					}
				} else {
					ToastUtil.showToastWithDuration(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
					finish();
				}
			}
		} else if (cancelButton == v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (anonymousCheck == v) {
			// Re-enabling also needs setFocusableInTouchMode, because setFocusable(false) clears
			// focus-in-touch-mode as well; without it the fields could not be tapped into.
			if (anonymousCheck.isChecked()) {
				nameEdit.setEnabled(false);
				nameEdit.setFocusable(false);
				passwordEdit.setEnabled(false);
				passwordEdit.setFocusable(false);
			} else {
				nameEdit.setEnabled(true);
				nameEdit.setFocusable(true);
				nameEdit.setFocusableInTouchMode(true);
				passwordEdit.setEnabled(true);
				passwordEdit.setFocusable(true);
				passwordEdit.setFocusableInTouchMode(true);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs super first so that the locale override applied next is the last setting made.
		super.onConfigurationChanged(newConfig);

		// application locale설정
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * 액티비티를 종료한다.
	 */
	private void finishWithResult(boolean result) {
		// Inside the tab activity, the parent receives RESULT_OK and finishes, closing both tabs;
		// standalone, this activity returns the result itself in the "result" extra.
		FtpSettingTabActivity parent = getParentTabActivity();
		if (parent != null) {
			Intent intent = new Intent();
			intent.putExtra("result", result);
			parent.setResult(Activity.RESULT_OK, intent);
			parent.finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("result", result);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 고급설정 tab으로 이동시킨다.
	 */
	private void switchToAdvancedTab() {
		// Does nothing without the tab parent; index 1 is the advanced tab, and the advanced
		// screen sends users back to index 0 for this one.
		FtpSettingTabActivity parent = getParentTabActivity();
		if (parent != null) {
			parent.getTabHost().setCurrentTab(1);// 고급설정 tab을 현재 tab으로 설정한다.
		}
	}

	/**
	 * 부모 액티비티를 얻는다.
	 */
	private FtpSettingTabActivity getParentTabActivity() {
		// Follows getParent upward until it reaches an FtpSettingTabActivity, or returns null when
		// the chain ends without one.
		boolean finded = false;
		Activity parent = this;
		while (true) {
			parent = parent.getParent();
			if (parent != null && parent instanceof FtpSettingTabActivity) {
				finded = true;
				break;
			} else if (parent == null) {
				break;
			}
		}
		if (finded) {
			return (FtpSettingTabActivity) parent;
		}
		return null;
	}
}
