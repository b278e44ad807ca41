/*
 * Edits the advanced settings of the server held in FtpSelectServerActivity.selectedServer; in
 * practice only the character encoding is read back on save. The screen runs alone or as a tab
 * inside FtpSettingTabActivity. onCreate closes at once when no server is selected; otherwise it
 * preselects the encoding entry that matches the stored value. Saving writes the encoding into
 * that shared object and persists the whole object through ServerInfoDao. The connect and send
 * mode spinners are hidden and never read, and the result goes to the enclosing tab activity when
 * getParentTabActivity finds one.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.nornevio.database.ServerInfoDao;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 고급 설정 화면
 */
public class FtpAdavancedSettingActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView encodingLabel;
	private Spinner encodingSpinner;
	private TextView connectModeLabel;
	private Spinner connectModeSpinner;
	private TextView sendModeLabel;
	private Spinner sendModeSpinner;
	private Button saveButton;
	private Button cancelButton;

	/**
	 * Items of the connect mode spinner, which is set to index 0 and then hidden.
	 */
	private String[] modeNames;
	/**
	 * Display names from the ftpencoding array; on save, the text inside parentheses of the chosen
	 * name becomes the stored encoding.
	 */
	private String[] encodingNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// would not use it; any clickCount other than 1 keeps the declared theme.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_advancedsetting);

		modeNames = new String[] { "Manual", "Basic" };
		encodingNames = getResources().getStringArray(R.array.ftpencoding);
		encodingLabel = (TextView) findViewById(R.id.encodingTv);
		encodingSpinner = (Spinner) findViewById(R.id.encodingSpn);
		connectModeLabel = (TextView) findViewById(R.id.connectModeTv);
		connectModeSpinner = (Spinner) findViewById(R.id.connectModeSpn);
		sendModeLabel = (TextView) findViewById(R.id.sendModeTv);
		sendModeSpinner = (Spinner) findViewById(R.id.sendModeSpn);
		saveButton = (Button) findViewById(R.id.saveBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);

		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Everything below reads the static selection, so without one the screen closes before any
		// adapter is built.
		if (FtpSelectServerActivity.selectedServer == null) {
			finish();
			return;
		} else {
			// encoding String List
			ArrayAdapter<String> encodingList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Arrays.asList(encodingNames));
			encodingList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			encodingSpinner.setAdapter(encodingList);
			String encoding = FtpSelectServerActivity.selectedServer.getEncoding();
			FtpSettingTabActivity parent = getParentTabActivity();
			// Matching ignores case and looks for a substring: a stored "x1" picks the first name
			// containing it, such as "Label (X1)". With no match, sel stays 0, and an empty stored
			// encoding leaves the spinner on its first item.
			if (StringUtils.isNotEmpty(encoding)) {
				encoding = encoding.toLowerCase();
				int sel = 0;
				for (int i = 0; i < encodingNames.length; i++) {
					if (encodingNames[i].toLowerCase().contains(encoding)) {
						sel = i;
						break;
					}
				}
				encodingSpinner.setSelection(sel);
			}

			// connect mode String list
			ArrayAdapter<String> connectList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Arrays.asList(modeNames));
			connectList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			connectModeSpinner.setAdapter(connectList);
			connectModeSpinner.setSelection(0);

			// 연결모드는 보여주지 않는다.
			connectModeLabel.setVisibility(View.GONE);
			connectModeSpinner.setVisibility(View.GONE);

			// 전송모드는 보여주지 않는다.
			sendModeLabel.setVisibility(View.GONE);
			sendModeSpinner.setVisibility(View.GONE);

			if (getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Saving needs the address from the basic tab; when it is empty, the user is sent to tab 0
		// and nothing is persisted.
		if (saveButton == v) {
			if (TextUtils.isEmpty(FtpSelectServerActivity.selectedServer.getAddress())) {// 설정이 영 엉망이다.
				ToastUtil.showToastWithDuration(this, getString(R.string.ftp_input_basic_setting), Toast.LENGTH_SHORT);
				FtpSettingTabActivity parent = getParentTabActivity();
				if (parent != null) {
					parent.getTabHost().setCurrentTab(0);
				}
				return;
			}
			// A name like "Label (X1)" gives start 6 and end 9, so substring(7, 9) stores "X1". A
			// name with no parentheses, with '(' at index 0, or with empty ones such as "Label ()"
			// (start 6, end 7) is stored whole.
			String encoding = (String) encodingSpinner.getSelectedItem();
			if (encoding != null && encoding.length() > 0) {
				int start = encoding.indexOf('(');
				int end = encoding.indexOf(')');
				if (start > 0 && end > start + 1) {
					encoding = encoding.substring(start + 1, end);
				}
				FtpSelectServerActivity.selectedServer.setEncoding(encoding);
			}
			// server저장
			ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.ftpManager);
			// Persists the whole shared object, including fields set on the basic tab; on failure
			// the screen closes without setting a result.
			boolean result = dao.save(FtpSelectServerActivity.selectedServer);
			if (result) {
				finishWithResult(true);
			} else {
				ToastUtil.showToastWithDuration(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
				finish();
			}
		} else if (cancelButton == v) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The locale override is reapplied after super has applied the new configuration, so it is
		// the last setting made.
		super.onConfigurationChanged(newConfig);

		// application locale설정
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * 액티비티를 종료한다.
	 */
	private void finishWithResult(boolean result) {
		// Inside the tab activity, the result and the finish go to that parent, which closes both
		// tabs together; standalone, this activity returns RESULT_OK itself with the flag in the
		// "result" extra.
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
	 * 부모 액티비티를 얻는다.
	 */
	private FtpSettingTabActivity getParentTabActivity() {
		// Climbs the getParent chain until it reaches an FtpSettingTabActivity, and returns null
		// once the chain ends, as when this screen was started on its own.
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
