/*
 * Entry screen of the FTP client: lists saved servers from ServerInfoDao in a spinner and lets the
 * user connect to, add, edit or delete one. onResume starts LoadServersTask behind a progress
 * dialog; when the task finishes, it swaps in the new list, attaches a new adapter, reselects the
 * previously chosen server and enables the buttons. The static selectedServer is how the settings
 * screens get the object they edit in place, and the list is reloaded from the database whenever
 * this screen resumes. The full-awake checkbox is stored in the "FtpClient" preferences and passed
 * to the remote site screen on connect.
 */
package org.nornevio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import org.nornevio.model.FtpServerInfo;
import org.nornevio.model.SessionHolder;
import org.nornevio.database.ServerInfoDao;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;

/**
 * ftp프로그램 entry page
 */
public class FtpSelectServerActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener {
	private Button connectButton;// 연결
	private Button addServerButton;// 서버추가
	private Button editServerButton;// 서버설정
	private Button deleteServerButton;// 서버삭제
	/**
	 * Non-null while a load is running: loadServers uses it as a guard, and dismissProgress clears
	 * it.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Read directly by ServerAdapter and the selection listener, and replaced wholesale on each
	 * load.
	 */
	private Vector<FtpServerInfo> servers;
	/**
	 * Shared with the settings activities, which read and change this same object; an id of -1 or
	 * less marks a server added in the settings screens.
	 */
	public static FtpServerInfo selectedServer;
	private ServerAdapter serverAdapter;

	private Spinner serverSpinner;

	// more감안하여 full-awake flag를 둔다.
	private CheckBox fullAwakeCheck;
	/**
	 * Stays true when no preference has been stored yet.
	 */
	private boolean fullAwake = true;
	private boolean useLightTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Themes must be applied before super.onCreate: 1 picks the dark style, 2 and 3 the white
		// one, and any other value keeps the declared theme. The light-theme check below then
		// picks the matching layout.
		switch (AppSettings.getInstance().clickCount) {
		case 1:
			setTheme(R.style.AppCompat_NoActionBar_Black900);
			break;
		case 2:
		case 3:
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		}
		super.onCreate(savedInstanceState);

		useLightTheme = ThemeUtils.isLightTheme(this);

		if (useLightTheme) {
			setContentView(R.layout.ftp_selectserver_light);
		} else {
			setContentView(R.layout.ftp_selectserver);
		}

		connectButton = (Button) findViewById(R.id.connectBtn);

		serverSpinner = (Spinner) findViewById(R.id.serverListSpn);

		addServerButton = (Button) findViewById(R.id.addServerBtn);
		editServerButton = (Button) findViewById(R.id.editServerBtn);
		deleteServerButton = (Button) findViewById(R.id.delServerBtn);
		fullAwakeCheck = (CheckBox) findViewById(R.id.fullawake_checkbox);

		connectButton.setOnClickListener(this);
		addServerButton.setOnClickListener(this);
		editServerButton.setOnClickListener(this);
		deleteServerButton.setOnClickListener(this);
		fullAwakeCheck.setOnClickListener(this);

		// 서버가 있는경우만 enable시킨다.
		serverSpinner.setEnabled(false);
		// Add stays disabled as well until loading ends; onServersLoaded enables it even when the
		// list is empty.
		connectButton.setEnabled(false);
		addServerButton.setEnabled(false);
		editServerButton.setEnabled(false);
		deleteServerButton.setEnabled(false);

		SharedPreferences pref = getSharedPreferences("FtpClient", MODE_PRIVATE);
		fullAwake = pref.getBoolean("fullAwake", fullAwake);
		fullAwakeCheck.setChecked(fullAwake);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!isFinishing()) {
			// ftp서버 목록을 DB에서 load한다.
			loadServers();
		}
	}

	/**
	 * ftp서버 목록을 load한다.<br/>
	 * DB에서 로드한다.
	 */
	private void loadServers() {
		// A non-null dialog means a load is already in flight, so repeated resumes do not start a
		// second task.
		if (progressDialog == null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			LoadServersTask task = new LoadServersTask();
			task.startTask(new Void[] { null });
		}
	}

	/**
	 * ftp서버 목록 DB loading
	 */
	private class LoadServersTask extends CommonTask {
		/**
		 * Stays null when the activity was already finishing during the background step.
		 */
		private Vector<FtpServerInfo> loaded;

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because loadServers passes a Void[], which arrives as the varargs
			// array itself.
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onServersLoaded((Void) result);
		}

		/**
		 * Runs off the UI thread and loads the list; onServersLoaded() replaces servers. The
		 * adapter reads that field directly, so it only sees the new list after
		 * notifyDataSetChanged().
		 */
		protected Void loadInBackground(Void... argu) {
			if (!FtpSelectServerActivity.this.isFinishing()) {
				ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.ftpManager);
				loaded = dao.findAll();
			}
			return null;
		}

		protected void onServersLoaded(Void result) {
			super.onPostExecute(result);
			// When the activity is finishing or the task was cancelled, nothing is updated and the
			// progress dialog is not dismissed here.
			if (FtpSelectServerActivity.this.isFinishing() || isCancelled()) {
				return;
			}
			if (servers != null) {
				servers.clear();
			}
			servers = loaded;

			// A new adapter is attached on every load; it holds no items of its own and reads
			// servers through getCount and getItem.
			serverAdapter = new ServerAdapter(FtpSelectServerActivity.this, android.R.layout.simple_spinner_item);
			serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serverSpinner.setAdapter(serverAdapter);
			serverSpinner.setSelection(0);
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Skips positions beyond the end of the current list.
					if (position < servers.size()) {
						selectedServer = servers.get(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			serverAdapter.notifyDataSetChanged();
			if (serverAdapter.getCount() > 0) {
				// After a return from settings, an id above -1 finds the reloaded copy with the
				// same id, so selectedServer points to the fresh object from the database. An id
				// of -1 or less means a server was added, and the last entry is chosen: with three
				// servers loaded, count is 3 and index 2 is selected.
				if (selectedServer != null) {// ftp setting화면에서 설정이 변경되었을만한 상황
					if (selectedServer.getId() > -1) {// 기존 설정을 변경한 것이 있다면
						for (int i = 0; i < servers.size(); i++) {
							FtpServerInfo serverInfo = servers.get(i);
							if (selectedServer.getId() == serverInfo.getId()) {
								selectedServer = serverInfo;
								serverSpinner.setSelection(i);
								break;
							}
						}
					} else {// 새롭게 서버를 추가한 경우라면
						int count = serverSpinner.getAdapter().getCount();
						if (count > 0) {
							serverSpinner.setSelection(count - 1);
							selectedServer = servers.get(count - 1);
						}
					}
				} else {
					// On a first load with nothing chosen, the first server becomes the selection.
					selectedServer = servers.get(0);
				}
				serverSpinner.setEnabled(true);
				connectButton.setEnabled(true);

				editServerButton.setEnabled(true);
				deleteServerButton.setEnabled(true);

			}
			addServerButton.setEnabled(true);

			dismissProgress();
		}
	}

	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(FtpSelectServerActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			// The dialog is not cancelable, so this listener has little to react to.
			progressDialog.setOnCancelListener(FtpSelectServerActivity.this);
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Nothing to undo here, because the progress dialog cannot be cancelled by the user.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (connectButton == v) {// 접속클릭
			// An empty address means the basic settings were never completed, so connect does
			// nothing.
			if (selectedServer == null || TextUtils.isEmpty(selectedServer.getAddress())) {
				return;
			}
			// The remote screen gets the server from the shared session rather than from the
			// intent; only the full-awake flag travels as an extra, and finishing removes this
			// screen from the back stack.
			SessionHolder.getInstance().session.setServerInfo(selectedServer);

			Intent intent = new Intent(this, FtpRemoteSiteActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fullawake", fullAwake);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else if (addServerButton == v) {// 서버추가 클릭
			// 설정화면으로 이동
			selectedServer = new FtpServerInfo();

			// The fresh selectedServer created just above is what the settings tabs fill in and
			// save. Request codes are 0 for add and 1 for edit, but onActivityResult ignores both,
			// because onResume reloads the list anyway.
			Intent intent = new Intent(this, FtpSettingTabActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("add", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} else if (editServerButton == v) {// 서버수정 클릭
			if (selectedServer == null) {
				return;
			}
			// 설정화면으로 이동
			Intent intent = new Intent(this, FtpSettingTabActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("add", false);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		} else if (deleteServerButton == v) {// 서버삭제 클릭
			if (selectedServer == null) {
				return;
			}
			showConfirmDialog(FtpSelectServerActivity.this, getString(R.string.notice_caption), getString(R.string.msg_delete_qustion), new Runnable() {
				@Override
				public void run() {
					// Removes the spinner's current item from the list first and then from the
					// database. Once the list is empty, every button except add is disabled and
					// getSelectedItem yields null for selectedServer.
					if (servers.size() != 0) {
						FtpServerInfo serverInfo = (FtpServerInfo) serverSpinner.getSelectedItem();
						if (serverInfo != null) {
							servers.remove(serverInfo);
							serverAdapter.notifyDataSetChanged();
							new ServerInfoDao(ImageViewerApp.ftpManager).delete(serverInfo);
							if (servers.size() == 0) {
								editServerButton.setEnabled(false);
								deleteServerButton.setEnabled(false);
								serverSpinner.setEnabled(false);
								connectButton.setEnabled(false);
							}
							selectedServer = (FtpServerInfo) serverSpinner.getSelectedItem();
						}
					}
				}
			});
		} else if (fullAwakeCheck == v) {// fullAwake checkBox
			// Stored at once so the choice survives restarts; connect reads the field, not the
			// checkbox.
			fullAwake = fullAwakeCheck.isChecked();
			saveSetting("fullAwake", fullAwake);
		}
	}

	/**
	 * Overridden without calling super, so no view state is saved; the list and the selection come
	 * back through onResume and the static field.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * 설정 저장
	 */
	private void saveSetting(String key, Object value) {
		// Only String, Integer and Boolean values are written, and any other type commits no
		// change; apply writes in the background.
		SharedPreferences pref = getSharedPreferences("FtpClient", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		if (value instanceof String) {
			edit.putString(key, (String) value);
		} else if (value instanceof Integer) {
			edit.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			edit.putBoolean(key, (Boolean) value);
		}
		edit.apply();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// application locale설정
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * Built without an item list: getCount and getItem read the outer servers field, so changes to
	 * it only need notifyDataSetChanged to show.
	 */
	class ServerAdapter extends ArrayAdapter {
		private LayoutInflater inflater;

		public ServerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return servers.size();
		}

		@Override
		public Object getItem(int position) {
			return getServer(position);
		}

		/**
		 * Out-of-range positions return null instead of throwing; getView checks for null, and
		 * getSelectedItem passes the value on.
		 */
		public FtpServerInfo getServer(int position) {
			try {
				return servers.get(position);
			} catch (Exception e) {
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, otherwise inflates the platform spinner item; the row
			// shows only the server address.
			TextView view = null;
			if (convertView == null) {
				view = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				view = (TextView) convertView;
			}
			FtpServerInfo server = getServer(position);
			if (server != null) {
				String str = server.getAddress();
				if (str != null) {
					view.setText(str);
				}
			}
			return view;
		}
	}

	/**
	 * Same dialog setup as showProgress but without the cancel listener; message and activity must
	 * be assigned before run is called.
	 */
	static class ShowProgressRunnable implements Runnable {
		String message;
		FtpSelectServerActivity activity;

		@Override
		public void run() {
			if (activity.progressDialog == null) {
				activity.progressDialog = ProgressDialogs.createProgressDialog(activity);
				activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				activity.progressDialog.setMessage(message);
				activity.progressDialog.setCancelable(false);
				activity.progressDialog.show();
			}
		}
	}

	// 사용자 처리후 '확인'만 하는 dialog
	public void showConfirmDialog(Context context, String title, String msg, final Runnable onConfirm) {
		// onConfirm runs only for the positive button; the negative button and cancelling close
		// the dialog without any action.
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(msg);
		builder.setIcon(android.R.drawable.ic_menu_help);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					onConfirm.run();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		// This icon replaces the help icon set above: getInfoIcon(2) under a light theme,
		// otherwise getInfoIcon(0).
		int res = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(context)) {
			res = DialogHelper.getInfoIcon(2);
		}
		builder.setIcon(res);
		builder.show();
	}
}
