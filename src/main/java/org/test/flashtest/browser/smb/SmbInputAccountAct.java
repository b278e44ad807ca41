/*
 * Edits the SMB account shared through the static SmbSelectAccountAct.selectedAccount, closing at
 * once if none is set. Fields are filled from that object, and an empty address is prefilled with
 * the Wi-Fi subnet prefix. Save checks the address and, unless anonymous is checked, the user
 * name. It then writes the values back into the shared object and persists it with SmbSettingsDao.
 * Success returns RESULT_OK with a "result" extra of true.
 */
package org.test.flashtest.browser.smb;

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
import android.widget.Toast;

import java.net.InetAddress;

import com.renvanix.WifiAddressHelper;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.settings.SmbSettingsDao;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

public class SmbInputAccountAct extends AppCompatActivity implements android.view.View.OnClickListener {

	private EditText addressEt;
	private EditText nameEt;
	private EditText passwordEt;
	private Button saveBtn;
	private Button cancelBtn;
	private Button ipScanBtn;
	private CheckBox anonymousChk;
	/**
	 * Read from "extra_mode_type"; with 1, an account without user name and password opens with
	 * anonymous checked.
	 */
	private int modeType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smb_input_account);
		if (getIntent() != null) {
			modeType = getIntent().getIntExtra("extra_mode_type", 0);
		}

		addressEt = (EditText) findViewById(R.id.addrServerEt);
		nameEt = (EditText) findViewById(R.id.nameEt);
		passwordEt = (EditText) findViewById(R.id.passwordEt);
		saveBtn = (Button) findViewById(R.id.saveBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		ipScanBtn = (Button) findViewById(R.id.ipScanBtn);
		anonymousChk = (CheckBox) findViewById(R.id.anonymousChk);

		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		ipScanBtn.setOnClickListener(this);
		anonymousChk.setOnClickListener(this);

		// Without a selected account there is nothing to fill or save, so the activity closes.
		if (SmbSelectAccountAct.selectedAccount == null) {
			finish();
		} else {
			addressEt.setPrivateImeOptions("defaultInputmode=english;");
			nameEt.setPrivateImeOptions("defaultInputmode=english;");
			addressEt.setText(SmbSelectAccountAct.selectedAccount.getAddress());
			nameEt.setText(SmbSelectAccountAct.selectedAccount.getUserName());
			passwordEt.setText(SmbSelectAccountAct.selectedAccount.getPassword());

			if (modeType == 1) {
				if (TextUtils.isEmpty(SmbSelectAccountAct.selectedAccount.getUserName())
						&& TextUtils.isEmpty(SmbSelectAccountAct.selectedAccount.getPassword())) {
					// performClick toggles the box and also runs onClick, which disables the name
					// and password fields to match.
					anonymousChk.performClick();
				}
			}

			// prefill the address with the local network prefix
			if (TextUtils.isEmpty(addressEt.getText().toString())) {
				try {
					InetAddress inetAddr = WifiAddressHelper.getWifiAddress(this);
					if (inetAddr != null) {
						String addr = inetAddr.getHostAddress();
						if (TextUtils.isEmpty(addr) == false) {
							int idx = addr.lastIndexOf('.');
							if (idx > 0 && idx + 1 < addr.length()) {
								addr = addr.substring(0, idx + 1);
								addressEt.setText(addr);
								addressEt.setSelection(addressEt.length());
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (saveBtn == v) {
			String addr = addressEt.getText().toString();
			// Only the trimmed value is tested; the address is stored as typed.
			if (TextUtils.isEmpty(addr.trim())) {
				ToastUtil.showToastWithDuration(SmbInputAccountAct.this, getString(R.string.ftp_input_server_addr),
						Toast.LENGTH_SHORT);
				addressEt.requestFocus();
				return;
			}
			String name = nameEt.getText().toString();
			String password = passwordEt.getText().toString();
			// Anonymous login stores empty credentials whatever the fields contain.
			if (anonymousChk.isChecked()) {
				name = "";
				password = "";
			} else {
				if (TextUtils.isEmpty(name.trim())) {
					ToastUtil.showToastWithDuration(SmbInputAccountAct.this, getString(R.string.smb_input_userId),
							Toast.LENGTH_SHORT);
					nameEt.requestFocus();
					return;
				}
			}
			// The shared object is changed before saving, so it keeps these values even if saving
			// fails.
			SmbSelectAccountAct.selectedAccount.setAddress(addr);
			SmbSelectAccountAct.selectedAccount.setUserName(name);
			SmbSelectAccountAct.selectedAccount.setPassword(password);

			if (new SmbSettingsDao(ImageViewerApp.smbManager).save(SmbSelectAccountAct.selectedAccount)) {
				finishWithResult(true);
			} else {
				ToastUtil.showToastWithDuration(SmbInputAccountAct.this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
		} else if (cancelBtn == v) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (ipScanBtn == v) {
			startActivity(new Intent(this, NetScanActivity.class));
		} else if (anonymousChk == v) {
			if (anonymousChk.isChecked()) {
				nameEt.setEnabled(false);
				// Making a view unfocusable also clears focusability in touch mode, which is why
				// the other branch restores it too.
				nameEt.setFocusable(false);
				passwordEt.setEnabled(false);
				passwordEt.setFocusable(false);
			} else {
				nameEt.setEnabled(true);
				nameEt.setFocusable(true);
				nameEt.setFocusableInTouchMode(true);
				passwordEt.setEnabled(true);
				passwordEt.setFocusable(true);
				passwordEt.setFocusableInTouchMode(true);
			}
		}
	}

	public void finishWithResult(boolean result) {
		Intent intent = new Intent();
		// The caller reads the "result" boolean; this method is only called with true.
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale override is reapplied after each configuration change.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
}
