/*
 * Screen for choosing a saved SMB account. On every resume it loads the accounts from
 * SmbSettingsDao in a background LoadAccountsTask behind a progress dialog, then fills the spinner
 * and enables the buttons. The chosen account is kept in the static selectedAccount, which the
 * click handlers set or read and which the loader uses to restore the spinner position. Connect
 * passes the account to SmbConnector and opens SmbFileBrowserWrapperAct. Add and edit open
 * SmbInputAccountAct, and delete removes the account from both the list and the DAO once the user
 * confirms.
 */
package org.test.flashtest.browser.smb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.smb.account.SmbAccount;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.settings.SmbSettingsDao;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;

/**
 * SMB 접속 정보 화면
 * 
 */
public class SmbSelectAccountAct extends AppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Static, so the selection outlives this activity instance and is still there when the screen
	 * resumes after the add or edit screen closes.
	 */
	public static SmbAccount selectedAccount = null;

	private Spinner serverSpinner;
	private Button addButton, editButton, deleteButton;
	private Button connectButton;
	private Vector<SmbAccount> accounts;
	private AccountAdapter accountAdapter;
	/**
	 * Null means no dialog is showing. startLoading uses this as its guard, so a resume that comes
	 * while a load is still running doesn't start a second task.
	 */
	ProgressDialog progressDialog = null;
	private LoadAccountsTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A clickCount of 1 picks the dark no-action-bar theme; setTheme has to run before
		// super.onCreate and setContentView to take effect.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.smb_select_account);
		connectButton = (Button) findViewById(R.id.connectBtn);
		serverSpinner = (Spinner) findViewById(R.id.serverListSpn);
		addButton = (Button) findViewById(R.id.addServerBtn);
		editButton = (Button) findViewById(R.id.editServerBtn);
		deleteButton = (Button) findViewById(R.id.delServerBtn);

		connectButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// Every control stays disabled until applyAccounts has filled the spinner.
		serverSpinner.setEnabled(false);
		connectButton.setEnabled(false);
		addButton.setEnabled(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);

		showTutorialIfFirstRun();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs when the add or edit screen returns, so the list is reloaded from
		// storage each time.
		if (!this.isFinishing()) {
			startLoading();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the task's stop flag, so applyAccounts returns early instead of touching the views
		// of a destroyed activity.
		if (loadTask != null) {
			loadTask.requestCancel();
		}
	}

	private void startLoading() {
		if (progressDialog == null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			loadTask = new LoadAccountsTask();
			// loadAccountList ignores its parameters; the single null only fills the varargs.
			loadTask.startTask(new Void[]{null});
		}
	}

	private void showTutorialIfFirstRun() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written right after the first launch, so the tutorial opens only once per
		// install.
		boolean launchedBefore = pref.getBoolean("pref_launched_smb_tutorial_act", false);
		if (!launchedBefore) {
			startActivity(new Intent(this, SmbTutorialAct.class));
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("pref_launched_smb_tutorial_act", true);
			editor.apply();
		}
	}

	private void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			// The user can't dismiss the dialog; only dismissProgress at the end of applyAccounts
			// closes it.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (connectButton == view) {
			// Connects only when an account with a non-empty address is selected.
			if (selectedAccount != null && !TextUtils.isEmpty(selectedAccount.getAddress())) {
				SmbConnector.getInstance().applyAccount(selectedAccount);
				startActivity(new Intent(this, SmbFileBrowserWrapperAct.class));
				finish();
			}
		} else if (addButton == view) {
			// Add replaces the selection with a fresh SmbAccount and uses mode 0 and request code
			// 0. Edit uses mode 1 and request code 1 and keeps the current selection.
			selectedAccount = new SmbAccount();
			Intent intent = new Intent(this, SmbInputAccountAct.class);
			intent.putExtra("extra_mode_type", 0);
			startActivityForResult(intent, 0);
		} else if (editButton == view) {
			if (selectedAccount != null) {
				Intent intent = new Intent(this, SmbInputAccountAct.class);
				intent.putExtra("extra_mode_type", 1);
				startActivityForResult(intent, 1);
			}
		} else if (deleteButton == view) {
			if (selectedAccount == null) {
				return;
			}

			showConfirmDialog(SmbSelectAccountAct.this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new Runnable() {

				@Override
				public void run() {
					// Runs only after OK in the confirm dialog.
					if (accounts.size() == 0) {
						return;
					}

					// Deletes the item the spinner shows. This normally matches selectedAccount,
					// because the item-selected listener keeps the two in step.
					SmbAccount account = (SmbAccount) serverSpinner.getSelectedItem();

					if (account == null) {
						return;
					}

					// The in-memory list and adapter are updated first, then the account is
					// removed from storage.
					accounts.remove(account);
					accountAdapter.notifyDataSetChanged();
					new SmbSettingsDao(ImageViewerApp.smbManager).delete(account);
					// Once the last account is gone, only the add button stays enabled.
					if (accounts.size() == 0) {
						editButton.setEnabled(false);
						deleteButton.setEnabled(false);
						serverSpinner.setEnabled(false);
						connectButton.setEnabled(false);
					}

					// The selection becomes whatever the spinner now shows, or null once the list
					// is empty.
					selectedAccount = (SmbAccount) serverSpinner.getSelectedItem();
				}

			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the locale override again, because a configuration change can reset the locale.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * The runnable runs only on the positive button; the negative button and cancelling just close
	 * the dialog.
	 */
	public void showConfirmDialog(Context context, String title, String message, final Runnable runnable) {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					runnable.run();
				}
			}
		};

		builder.setPositiveButton(R.string.ok, click);
		builder.setNegativeButton(R.string.cancel, click);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		// Light themes get info icon variant 2, other themes variant 0.
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);

		builder.show();
	}

	/**
	 * 계정 리스트에서 사용하는 spinner용 adapter
	 * 
	 */
	class AccountAdapter extends ArrayAdapter {

		/**
		 * The adapter reads straight from the outer accounts vector rather than ArrayAdapter's own
		 * storage; getCount, getItem and getView all go through that vector.
		 */
		private LayoutInflater inflater;

		@Override
		public Object getItem(int position) {
			return getAccount(position);
		}

		public AccountAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		/**
		 * Returns null instead of throwing when the position is out of range, for example position
		 * 3 when there are three accounts.
		 */
		public SmbAccount getAccount(int position) {
			SmbAccount account = null;
			try {
				account = accounts.get(position);
			} catch (Exception e) {
			}
			return account;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			// Reuses the recycled view when there is one and shows the account's server address.
			if (convertView == null) {
				view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				view = (TextView) convertView;
			}

			SmbAccount account = getAccount(position);
			if (account != null) {
				String server = account.getAddress();
				if (server != null) {
					view.setText(server);
				}
			}
			return view;
		}

	}

	/**
	 * SMB 계정 정보 호출
	 * 
	 */
	private class LoadAccountsTask extends CommonTask {
		/**
		 * Set by requestCancel; isStopRequested checks it together with the task's own cancelled
		 * state.
		 */
		boolean cancelled = false;
		private Vector<SmbAccount> loadedAccounts;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs in the background; the loaded list is passed on through the loadedAccounts
			// field, not through the return value.
			return loadAccountList((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is always null; applyAccounts reads the loadedAccounts field instead.
			applyAccounts((Void) result);
		}

		/**
		 * This runs off the UI thread and loads the DAO's result; applyAccounts replaces accounts
		 * with it on the UI thread.
		 */
		protected Void loadAccountList(Void... params) {
			if (isStopRequested()) {
				return null;
			}
			SmbSettingsDao dao = new SmbSettingsDao(ImageViewerApp.smbManager);
			loadedAccounts = dao.getAll();

			return null;
		}

		protected void applyAccounts(Void result) {
			super.onPostExecute(result);

			if (isStopRequested()) {
				return;
			}

			// The old vector is cleared before the new one from the DAO replaces it.
			if (accounts != null) {
				accounts.clear();
			}
			accounts = loadedAccounts;

			// A new adapter is built on each load, bound to the freshly loaded vector.
			accountAdapter = new AccountAdapter(SmbSelectAccountAct.this, android.R.layout.simple_spinner_item);
			accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serverSpinner.setAdapter(accountAdapter);
			serverSpinner.setSelection(0);

			// Keeps selectedAccount in step with the spinner. The bounds check skips positions
			// past the end of the list.
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int postion, long id) {
					if (postion < accounts.size()) {
						selectedAccount = accounts.get(postion);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			accountAdapter.notifyDataSetChanged();

			// Checked again because the adapter work above may have taken time.
			if (isStopRequested()) {
				return;
			}

			// Restores the previous selection. For example, with three accounts loaded and a
			// selected id of 7 matching index 1, the spinner moves to 1 and selectedAccount
			// becomes the loaded instance. An id of -1 or less instead selects the last entry,
			// index 2.
			if (accountAdapter.getCount() > 0) {
				if (selectedAccount != null) {
					if (selectedAccount.getId() > -1) {
						for (int i = 0; i < accounts.size(); i++) {
							SmbAccount account = accounts.get(i);
							if (selectedAccount.getId() == account.getId()) {
								selectedAccount = account;
								serverSpinner.setSelection(i);
								break;
							}
						}
					} else {
						SpinnerAdapter adapter = serverSpinner.getAdapter();
						int count = adapter.getCount();
						if (count > 0) {
							serverSpinner.setSelection(count - 1);
							selectedAccount = accounts.get(count - 1);
						}
					}
				} else {
					// With no earlier selection, the first account is chosen.
					selectedAccount = accounts.get(0);
				}
				serverSpinner.setEnabled(true);
				connectButton.setEnabled(true);
				editButton.setEnabled(true);
				deleteButton.setEnabled(true);
			}
			// Add is enabled even when no accounts were loaded.
			addButton.setEnabled(true);
			dismissProgress();
		}

		public void requestCancel() {
			// Only the first call has any effect.
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}

		private boolean isStopRequested() {
			return (cancelled || isCancelled());
		}
	}

	/**
	 * Does the same as showProgress for an activity held in a field, without a cancel listener.
	 * The caller sets message and activity before running it.
	 */
	static class ShowProgressRunnable implements Runnable
	{

		public void run()
		{
			if(activity.progressDialog == null)
			{
				activity.progressDialog = ProgressDialogs.createProgressDialog(activity);
				activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				activity.progressDialog.setMessage(message);
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.show();
			}
		}

		String message;
		SmbSelectAccountAct activity;
	}
}
