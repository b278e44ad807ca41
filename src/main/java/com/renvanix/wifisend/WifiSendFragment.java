/*
 * Drives the Wi-Fi client screen. It collects an access key and server address to start
 * ClientService, then sends text and files (media pickers, basket preference lists, a single
 * browsed file, or a whole scanned folder) through the service singleton. Chat lines and transfer
 * progress all live in the shared transferItems vector, which MessageAdapter renders as either a
 * text row or a progress row. The progress callbacks update existing rows or create new ones, and
 * the upload callbacks post a coalesced refresh through the handler. refreshState runs on every
 * resume and re-derives the labels and button states from ClientService and WifiManager. The
 * file-upload button's text also acts as state: it reads cancel while a multi-file send is
 * registered, and clicking it then cancels that send instead of opening the upload dialog.
 */
package com.renvanix.wifisend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.renvanix.ClientActivity3;
import com.renvanix.ClientService;
import com.renvanix.WifiAddressHelper;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.core.AppContextHolder;
import com.renvanix.core.DownloadPath;
import com.renvanix.control.DecimalInputFilter;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileRecvPacket;
import com.renvanix.message.MultiFileSendPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.serverfrag.TransferFile;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.util.text.StringSplitter;
import com.renvanix.video.CustomVideoActivity;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

import org.nornevio.model.FtpFileInfo;
import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.FileUtils2;

/**
 * A single onClick handles every header control by comparing the clicked view to the stored
 * fields, so any new control must be registered in initViews and added to that chain.
 */
public class WifiSendFragment extends BaseFragment implements View.OnClickListener {
	private final String tag = "WifiSend";
	/**
	 * Set in onAttach by casting the host, so the fragment can only be attached to a
	 * ClientActivity3; any other host fails with ClassCastException.
	 */
	private ClientActivity3 activity;
	private MessageAdapter adapter;
	/**
	 * Created in initHandler. Message 0 is its only case and means refresh the list.
	 */
	private Handler handler;

	/**
	 * Written only by refreshState. It is true only for WIFI_STATE_ENABLED, so the enabling and
	 * disabling states count as off.
	 */
	private boolean wifiEnabled = false;
	/**
	 * Backing list for the adapter, holding both chat lines and transfer rows. It is cleared on
	 * connect, on stop and by the clear button.
	 */
	private Vector<TransferFile> transferItems = new Vector<TransferFile>();

	private ProgressDialog progressDialog = null;
	/**
	 * Holds at most one folder scan. Every new scan cancels the previous one before replacing it.
	 */
	private FileScanTask scanTask;

	private ListView messageList;
	private Button startStopButton;
	private ToggleButton wifiToggle;
	private Button sendButton, fileUpdateButton, clearTextButton;
	private EditText inputEditText;
	private TextView serverStatusView;
	private TextView ipAddressView;
	private TextView wifiStatusView;
	private ViewGroup basketLayout, helpLayout;

	public WifiSendFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (ClientActivity3) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The steps run in this order because initAdapter needs messageList from initViews. The
		// transfer buttons start disabled and the activity is told nothing is running until
		// refreshState in onResume works out the real state.
		View v = inflater.inflate(R.layout.wifi_client_act2, null);
		initViews(v);

		initAdapter();

		initHandler();

		disableTransferButtons();

		activity.setServiceRunning(false);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancelScan sets the task's cancelled flag, so collectFiles stops at its next check and
		// finishScan returns without sending anything into a destroyed view.
		if (scanTask != null) {
			scanTask.cancelScan();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume picks up changes made elsewhere, such as Wi-Fi toggled in
		// system settings or the service stopping while another activity was shown.
		refreshState();
	}

	private void initViews(View v) {
		startStopButton = (Button) v.findViewById(R.id.start_stop_button);
		wifiToggle = (ToggleButton) v.findViewById(R.id.wifiSettingBtn);
		basketLayout = (ViewGroup) v.findViewById(R.id.basketLayout);
		helpLayout = (ViewGroup) v.findViewById(R.id.helpLayout);
		inputEditText = (EditText) v.findViewById(R.id.inputEdit);
		sendButton = (Button) v.findViewById(R.id.sendBtn);
		fileUpdateButton = (Button) v.findViewById(R.id.fileUpdateBtn);
		fileUpdateButton.setOnClickListener(this);
		clearTextButton = (Button) v.findViewById(R.id.clearTextBtn);
		ipAddressView = (TextView) v.findViewById(R.id.ip_address);
		serverStatusView = (TextView) v.findViewById(R.id.server_status);
		wifiStatusView = (TextView) v.findViewById(R.id.wifi_status);

		messageList = (ListView) v.findViewById(R.id.messageList);

		startStopButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		clearTextButton.setOnClickListener(this);
		basketLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		wifiToggle.setOnClickListener(this);

		ImageView selfAdIv = (ImageView) v.findViewById(R.id.selfAdIv);
		selfAdIv.setVisibility(View.GONE);
	}

	private void initAdapter() {
		adapter = new MessageAdapter(activity);
		messageList.setAdapter(adapter);
	}

	private void initHandler() {
		// A Handler built with no argument binds to the looper of the thread that creates it,
		// which is the main thread because onCreateView runs there, so list refreshes happen on
		// the UI thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Drops refreshes once the activity is finishing, so the adapter is not touched
				// during teardown.
				if (activity.isFinishing())
					return;
				switch (msg.what) {
				case 0:
					adapter.notifyDataSetChanged();
					break;
				}
			}

		};
	}

	/**
	 * Works in two stages. The service stage sets the labels; when the service is running and
	 * connected it enables the transfer buttons, registers the activity as the UI listener and
	 * marks AppContextHolder enabled. When running but not connected it only clears the enabled
	 * flag and leaves the buttons as they were. The Wi-Fi stage then disables the buttons if Wi-Fi
	 * is not fully enabled.
	 */
	public void refreshState() {
		WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int wifiState = wm.getWifiState();
		if (ClientService.isRunning()) {
			startStopButton.setText(R.string.stop_server);
			InetAddress ia = ClientService.getLocalAddress();
			if (ia != null) {
				// With no service instance only the local address is known, so the server line is
				// left out.
				if (ClientService.getInstance() == null) {
					ipAddressView.setText("myIp: " + ia.getHostAddress());
				} else {
					String text = "My IP: " + ia.getHostAddress() + "\n" + "Server IP: " + ClientService.getInstance().getServerAddress();
					ipAddressView.setText(text);
				}
			} else {
				ipAddressView.setText(R.string.cant_get_url);
			}
			serverStatusView.setText(R.string.running);
			boolean connected = ClientService.isConnected();
			if (connected) {
				enableTransferButtons();
				if (ClientService.getInstance() != null) {
					ClientService.getInstance().setUiListener(activity);
				}
				AppContextHolder.setEnabled(true);
			} else {
				AppContextHolder.setEnabled(false);
			}
		} else {
			ipAddressView.setText(R.string.no_url_yet);
			serverStatusView.setText(R.string.stopped);
			startStopButton.setText(R.string.start_server);
			disableTransferButtons();
			AppContextHolder.setEnabled(false);
		}
		// The activity's running flag mirrors AppContextHolder, so it reads true only when the
		// service is both running and connected.
		activity.setServiceRunning(AppContextHolder.isEnabled());

		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			wifiStatusView.setText(R.string.enabled);
			wifiEnabled = true;
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			wifiStatusView.setText(R.string.disabled);
			wifiEnabled = false;
			break;
		default:
			wifiStatusView.setText(R.string.waiting);
			wifiEnabled = false;
			break;
		}
		// The toggle only mirrors the Wi-Fi state. Clicking it opens system settings and does not
		// switch Wi-Fi itself.
		wifiToggle.setChecked(wifiEnabled);

		// Wi-Fi being off overrides any enabling done in the service branch above.
		if (!wifiEnabled) {
			disableTransferButtons();
		}
	}

	public void enableTransferButtons() {
		sendButton.setEnabled(true);
		fileUpdateButton.setEnabled(true);
	}

	public void disableTransferButtons() {
		sendButton.setEnabled(false);
		fileUpdateButton.setEnabled(false);
	}

	/**
	 * Dialog item indexes follow the MEDIAS array order. Indexes 0 to 3 start picker activities
	 * with request codes 1 to 4, and onActivityResult handles all of those in one shared branch.
	 * Index 4 opens a file browser and index 5 a folder picker.
	 */
	private void showMediaTypeDialog() {
		final String[] MEDIAS = new String[] { this.getString(R.string.image), this.getString(R.string.music), this.getString(R.string.video), this.getString(R.string.application),
				this.getString(R.string.file), this.getString(R.string.folder) };
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(activity);
		builder.setTitle("Media Types");
		builder.setItems(MEDIAS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0: {
					Intent intent = new Intent(activity, CustomGalleryActivity.class);
					startActivityForResult(intent, 1);
					break;
				}
				case 1: {
					Intent intent = new Intent(activity, CustomAudioActivity.class);
					startActivityForResult(intent, 2);
					break;
				}
				case 2: {
					Intent intent = new Intent(activity, CustomVideoActivity.class);
					startActivityForResult(intent, 3);
					break;
				}
				case 3: {
					Intent intent = new Intent(activity, CustomApkActivity.class);
					startActivityForResult(intent, 4);
					break;
				}
				case 4: {
					String dirPath = DownloadPath.storagePath;
					File startDir = new File("/");
					int selectType = 14;
					SelectFileBrowserDialog.showWithOptions(activity, getString(R.string.msg_select_file), dirPath, selectType, startDir, false, new Callback2<FtpFileInfo[], String>() {

						@Override
						public void accept(FtpFileInfo[] files, String baseDirPath) {
							// A null array means the browser returned nothing. isGone stops work
							// once the fragment is no longer shown.
							if (files == null)
								return;
							if (isGone())
								return;

							if (files.length < 1) {
								ToastUtil.showToastWithDuration(activity, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
							} else {
								ArrayList<File> selectFiles = new ArrayList<>();
								for (int i = 0; i < files.length; i++) {
									File f = new File(files[i].getPath());
									// Only existing regular files are kept, so selected
									// directories are dropped. If nothing remains, no send is
									// started and no toast is shown.
									if (f.isFile() && f.exists()) {
										selectFiles.add(f);
									}
								}
								if (selectFiles.size() > 0) {
									uploadFiles(selectFiles);
								}
							}
						}
					});
					break;
				}
				case 5:
					pickFolder(new TaskWithExtras<File>() {

						@Override
						public void run(File folder) {
							handleFolder(folder);
						}

						// A readable directory replaces any scan still running. A null or
						// unreadable choice is ignored.
						public void handleFolder(File folder) {
							if (folder != null) {
								if (folder.exists() && folder.isDirectory() && folder.canRead()) {
									if (scanTask != null) {
										scanTask.cancelScan();
									}
									scanTask = new FileScanTask();
									scanTask.startTask(new File[] { folder });
								}
							}
						}
					});
					break;
				}
			}
		});
		builder.show();
	}

	private void showUploadTypeDialog() {
		String title = getString(R.string.which_type);
		String body = getString(R.string.msg_select_type_for_upload);
		new RoundCornerAlertDialogBuilder(activity).setTitle(title).setMessage(body).setPositiveButton(getString(R.string.basket), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<File> fileList = new ArrayList<File>();

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
				// Each basket category is stored as one string of paths joined by "||". Parts that
				// are blank after trimming are skipped, and the remaining paths are added without
				// an existence check.
				String[] keys = { "pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key",
						"pref_inner_files_key" };
				for (int i = 0; i < keys.length; i++) {
					String strFiles = pref.getString(keys[i], "");
					if (strFiles.length() > 0) {
						StringSplitter ss = new StringSplitter(strFiles, "||");
						for (int j = 0; j < ss.count(); j++) {
							String path = ss.partAt(j).trim();
							if (path.length() == 0)
								continue;

							File f = new File(path);
							fileList.add(f);
						}

					}
				}

				if (fileList.size() == 0) {
					ToastUtil.showToastWithDuration(activity, "There is no file in basket", Toast.LENGTH_SHORT);
				} else {
					// Same steps as uploadFiles. A null result means the service started no send,
					// so no row is added and the button keeps its text.
					MultiFileSendPacket task = ClientService.getInstance().sendFiles(fileList);
					if (task != null) {
						// The cancel label marks a send in progress; onClick reads this text to
						// decide between opening the dialog and cancelling.
						fileUpdateButton.setText(R.string.cancel);
						// The row starts with zero sizes. Its task reference is what onUploadBytes
						// later matches against each entry's parent packet.
						TransferFile item = new TransferFile(task.file.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
						item.task = task;
						transferItems.add(item);
						adapter.notifyDataSetChanged();
						messageList.setSelection(adapter.getCount() - 1);
					}
				}
			}
		}).setNegativeButton(getString(R.string.file), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMediaTypeDialog();
			}
		}).create().show();
	}

	/**
	 * The path taken depends on the numeric code from FileUtils2, which also writes the extension
	 * into sBuilder for the final fallback. Some branches test exact codes and others test only
	 * the upper four bits. The exact test for 96 and 97 must come before the group test on 96, or
	 * those codes would open as office documents. Codes that match no branch, such as 34, reach
	 * the extension check.
	 */
	private void openFile(File f) {
		StringBuilder sBuilder = new StringBuilder();
		int fileType = FileUtils2.getFileTypeCode(f, sBuilder);
		if (fileType == 32) {
			FileIntentHelper.openFlash(activity, f, true);
		} else if ((fileType & 0xF0) == 16) {
			FileIntentHelper.openImageViewer(activity, f, true);
		} else if ((fileType & 0xF0) == 48) {
			FileIntentHelper.openAudio(activity, f, true);
		} else if ((fileType & 0xF0) == 64) {
			FileIntentHelper.openVideo(activity, f, true);
		} else if ((fileType & 0xF0) == 80) {
			FileIntentHelper.openInZipper(activity, f, false);
		} else if (fileType == 96 || fileType == 97) {
			FileIntentHelper.openTextDirect(activity, f, true);
		} else if ((fileType & 0xF0) == 96) {
			FileIntentHelper.openOfficeDocument(activity, f, fileType, true);
		} else if (fileType == 33) {
			FileIntentHelper.openPdf(activity, f, true);
		} else if (fileType == 35) {
			FileIntentHelper.openApk(activity, f, false);
		} else if (fileType == 36) {
			FileIntentHelper.openWithChooser(activity, f, false);
		} else {
			String ext = sBuilder.toString();
			if (FileIntentHelper.isCodeFile(ext)) {
				FileIntentHelper.openTextDirect(activity, f, true);
			} else {
				FileIntentHelper.openWithAnyApp(activity, f, false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The start/stop branch disables the transfer buttons first. They come back on only
		// through refreshState once the service reports a connection.
		if (startStopButton == v) {
			disableTransferButtons();

			Intent intent = new Intent(activity, ClientService.class);
			String START_SERVER_STRING = getString(R.string.start_server);
			String STOP_SERVER_STRING = getString(R.string.stop_server);
			String currentTitle = startStopButton.getText().toString();

			// The action is chosen from the localized label, not from ClientService.isRunning, so
			// the label must stay in sync through refreshState. If the label matches neither
			// string, nothing happens.
			if (currentTitle.equals(START_SERVER_STRING)) {
				showServerLoginDialog();
			} else if (currentTitle.equals(STOP_SERVER_STRING)) {
				activity.setProgressBarIndeterminateVisibility(false);

				AppContextHolder.setEnabled(false);
				transferItems.clear();
				adapter.notifyDataSetChanged();
				// Detaches the activity as the service's UI listener before stopping the service.
				// The list is cleared first so no stale rows survive a reconnect.
				if (ClientService.getInstance() != null) {
					ClientService.getInstance().setUiListener(null);
				}
				activity.stopService(intent);
			}
		} else if (fileUpdateButton == v) {
			if (ClientService.getInstance() != null) {
				// The button text decides the action: the upload label opens the type dialog, and
				// any other label, in practice cancel, cancels.
				if (fileUpdateButton.getText().equals(getString(R.string.file_upload))) {
					showUploadTypeDialog();
				} else {
					// cancel
					for (TransferFile f : transferItems) {
						if (f.task != null) {
							f.checked = true;
							f.task.markSent();
						}
					}
					fileUpdateButton.setText(R.string.file_upload);
				}
			}

		} else if (sendButton == v) {
			if (ClientService.getInstance() != null) {
				String message = inputEditText.getText().toString();
				if (message.length() > 0) {
					// The message is sent with the current path from AppContextHolder. The field
					// is cleared only after a non-empty message has been handed to the service.
					ClientService.getInstance().sendText(AppContextHolder.getCurrentPath(), message);
					inputEditText.setText("");
				}
			}
		} else if (clearTextButton == v) {
			// Clearing is refused while any multi-file send row is still pending, meaning neither
			// cancelled (set on completion) nor checked (set by cancel). For example, a single
			// MultiFileSendPacket row with both flags false returns early and keeps the whole
			// list.
			for (TransferFile item : transferItems) {
				if (item.task != null) {
					if (item.task instanceof MultiFileSendPacket && !item.cancelled && !item.checked) {
						return;
					}
				}
			}
			transferItems.clear();
			adapter.notifyDataSetChanged();
		} else if (basketLayout == v) {
			Intent intent = new Intent(activity, BasketActivity.class);
			startActivity(intent);
		} else if (helpLayout == v) {
			Intent intent = new Intent(activity, TutorialActivity.class);
			startActivity(intent);
		} else if (wifiToggle == v) {
			// Opens system Wi-Fi settings. The new state is read back by refreshState in onResume.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}

	/**
	 * Get server IP and connect to server
	 */
	private void showServerLoginDialog() {
		// Without Wi-Fi the dialog and the download-folder toast below are both skipped.
		if (!NetworkState.getInstance().isWifiEnabled(activity)) {
			activity.showMessageDialog(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
			return;
		}

		// The dialog is built only when the service is stopped. The toast at the end is still
		// shown when it is already running.
		if (!ClientService.isRunning()) {
			InetAddress wifiAddress = WifiAddressHelper.getWifiAddress(activity);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// Filled in by the positive button on the last successful start, and used both to
			// prefill the field and to skip the subnet guess.
			String sOldIp = pref.getString("pref_input_server_addr", "");
			RoundCornerAlertDialogBuilder alertDialogBuilder = new RoundCornerAlertDialogBuilder(activity);
			alertDialogBuilder.setTitle(getString(R.string.accesskey));
			alertDialogBuilder.setMessage(getString(R.string.msg_input_access_key));
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View parentView = inflater.inflate(R.layout.wifi_client_input_access, null);
			final EditText accessKeyEdit = (EditText) parentView.findViewById(R.id.accessKeyEd);
			final EditText serverIpEdit = (EditText) parentView.findViewById(R.id.serverIpEd);

			alertDialogBuilder.setView(parentView);
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String accessKey = accessKeyEdit.getText().toString().trim();
					// The key must be exactly six characters after trimming. An empty server
					// address returns silently without starting the service.
					if (accessKey.length() != 6) {
						ToastUtil.showToastWithDuration(activity, getString(R.string.invalid_access_key), Toast.LENGTH_SHORT);
						return;
					}
					String serverIp = serverIpEdit.getText().toString().trim();
					if (serverIp.length() == 0) {
						return;
					}
					// The token is stored first because the intent extra below reads it back from
					// AppContextHolder and not from the local variable.
					AppContextHolder.setToken(accessKey);
					Intent intent;
					activity.setProgressBarIndeterminateVisibility(true);

					activity.checkStorageMounted();

					// A new connection starts with an empty list, so rows from an earlier session
					// are dropped.
					transferItems.clear();
					adapter.notifyDataSetChanged();

					intent = new Intent(activity, ClientService.class);
					intent.putExtra("intent_access_key", AppContextHolder.getToken());
					intent.putExtra("intent_server_addr_key", serverIp);
					activity.startService(intent);

					// The address is saved only after startService has been called, so rejected
					// input never overwrites the saved one.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("pref_input_server_addr", serverIp);
					edit.apply();

				}
			});

			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			final AlertDialog dialog = alertDialogBuilder.create();
			// Pressing Done in either field clicks the positive button. Returning false lets the
			// editor continue its default handling.
			accessKeyEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			accessKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (b != null) {
							b.performClick();
						}
						break;
					}
					return false;
				}
			});

			serverIpEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			serverIpEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (b != null) {
							b.performClick();
						}
						break;
					}
					return false;
				}
			});
			if (!TextUtils.isEmpty(sOldIp)) {
				serverIpEdit.setText(sOldIp);
			}
			DecimalInputFilter inputFilter = new DecimalInputFilter(15);
			serverIpEdit.setFilters(new InputFilter[] { inputFilter });

			if (wifiAddress != null && TextUtils.isEmpty(sOldIp)) {
				String myIp = wifiAddress.getHostAddress();
				if (!TextUtils.isEmpty(myIp)) {
					int lastIdx = myIp.lastIndexOf('.');
					if (lastIdx > 0 && (lastIdx + 1) < myIp.length()) {
						myIp = myIp.substring(0, lastIdx + 1);
						serverIpEdit.setText(myIp);
						serverIpEdit.setSelection(serverIpEdit.length());
					}
				}
			}
			dialog.show();
		}

		// Reached whenever Wi-Fi is on, whether or not the dialog was shown.
		String message = String.format(getString(R.string.msg_download_folder), DownloadPath.storagePath);
		ToastUtil.showToastWithDuration(activity, message, Toast.LENGTH_SHORT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: // Images
			case 2: // Audios
			case 3: // Videos
			case 4: // Apks
			case 5: {
				String[] arrayExtra = data.getStringArrayExtra("extra_select_files");
				if (arrayExtra != null && arrayExtra.length > 0) {
					ArrayList<File> fileList = new ArrayList<File>();
					for (int i = 0; i < arrayExtra.length; i++) {
						fileList.add(new File(arrayExtra[i]));
					}

					uploadFiles(fileList);
				}
				break;
			}
			case 6: { // Select folder for Sending
				// Code 6 reads a directory path from the "DIRPATH" extra. A readable directory
				// starts a new scan that replaces any current one.
				String dirPath = data.getExtras().getString("DIRPATH");

				File rootFile = new File(dirPath);
				if (rootFile.exists() && rootFile.isDirectory() && rootFile.canRead()) {
					if (scanTask != null) {
						scanTask.cancelScan();
					}
					scanTask = new FileScanTask();
					scanTask.startTask(new File[] { rootFile });
				}
				break;
			}
			default:
				break;
			}
		}
	}

	public void onStatusUpdate(String status, int type) {
	}

	/**
	 * The caller's type picks the row layout through getItemViewType: 0 gives a text row and 1 a
	 * progress row. The list scrolls to the new last row.
	 */
	public void addMessage(int type, String from, String message) {
		TransferFile item = new TransferFile(type, from + ": " + message);
		transferItems.add(item);
		adapter.notifyDataSetChanged();
		messageList.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Handles only FileSendPacket and finds the row by timestamp, creating one if none exists.
	 * finished is set false, which getView reads as the upload label. cancelled is set once
	 * progress reaches 100, which is what the clear button treats as done.
	 */
	public void onUploadProgress(OutgoingPacket packet, int size, int sentBytes, int progress) {
		if (packet instanceof FileSendPacket) {
			FileSendPacket task = (FileSendPacket) packet;
			TransferFile item = null;
			for (TransferFile tf : transferItems) {
				if (tf.timestamp == packet.getTimestamp()) {
					item = tf;
					break;
				}
			}
			if (item == null) {
				item = new TransferFile(task.file.getAbsolutePath(), size, sentBytes, progress, packet.getTimestamp());
				transferItems.add(item);
			}
			item.totalBytes = size;
			item.transferredBytes = sentBytes;
			item.progress = progress;
			item.finished = false;
			if (progress >= 100) {
				item.cancelled = true;
			}

			// Removing any queued message 0 before sending a new one keeps at most one refresh
			// pending, however often progress arrives.
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			messageList.setSelection(adapter.getCount() - 1);
		} else {
			return;
		}
	}

	/**
	 * Same matching as the upload path, but finished is true so getView shows the download label.
	 * A row created here is also handed to the receive fragment when it exists.
	 */
	public void onDownloadProgress(IncomingPacket packet, int size, int recvBytes, int progress) {
		if (packet instanceof FileRecvPacket) {
			FileRecvPacket task = (FileRecvPacket) packet;

			TransferFile item = null;
			for (TransferFile tf : transferItems) {
				if (tf.timestamp == task.getTimestamp()) {
					item = tf;
					break;
				}
			}
			if (item == null) {
				item = new TransferFile(task.file.getAbsolutePath(), size, recvBytes, progress, task.getTimestamp());
				transferItems.add(item);
				if (activity.receiveFragment != null) {
					activity.receiveFragment.addItem(item);
				}
			}
			item.totalBytes = size;
			item.transferredBytes = recvBytes;
			item.progress = progress;
			item.finished = true;
			if (progress >= 100) {
				item.cancelled = true;
			}
			adapter.notifyDataSetChanged();

			messageList.setSelection(adapter.getCount() - 1);
		} else {
			return;
		}
	}

	/**
	 * Handles multi-file entry packets. The matching row is the one whose task is this entry's
	 * parent, and its path and file are switched to the entry now being sent, so the row shows the
	 * current file.
	 */
	public void onUploadBytes(OutgoingPacket packet, long totalCount, long sentCount, long totalBytes, long sentBytes) {
		if (packet instanceof MultiFileEntryPacket) {
			MultiFileEntryPacket task = (MultiFileEntryPacket) packet;
			TransferFile item = null;
			for (TransferFile tf : transferItems) {
				if (tf.task == task.parent) {
					item = tf;
					item.path = task.file.getAbsolutePath();
					item.file = new File(item.path);
					break;
				}
			}
			// Both percentages truncate and fall back to 0 when the denominator is 0. For example,
			// 512 of 2048 bytes gives 25, and 1 of 4 files gives a total of 25.
			int progress = 0;
			if (totalBytes > 0) {
				double p = ((double) sentBytes) / totalBytes;
				p = p * 100;
				progress = (int) p;
			}
			int totalProg = 0;
			if (totalCount > 0) {
				double p = ((double) sentCount) / totalCount;
				p = p * 100;
				totalProg = (int) p;
			}

			if (item == null) {
				item = new TransferFile(task.file.getAbsolutePath(), totalBytes, sentBytes, progress, packet.getTimestamp());
				transferItems.add(item);
			}
			// retryCount holds the file count, attempts the files sent and state the overall
			// percentage. getView shows them as "[attempts/retryCount]" and as the second progress
			// bar.
			item.totalBytes = totalBytes;
			item.transferredBytes = sentBytes;
			item.progress = progress;
			item.finished = false;
			item.retryCount = (int) totalCount;
			item.attempts = (int) sentCount;
			item.state = totalProg;

			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			messageList.setSelection(adapter.getCount() - 1);
			// The batch counts as complete only when both bytes and counts match. Resetting the
			// button text lets the next click open the upload dialog again.
			if (sentBytes == totalBytes && sentCount == totalCount) {
				item.cancelled = true;
				fileUpdateButton.setText(R.string.file_upload);
			}
		} else {
			return;
		}
	}

	/**
	 * Rows are matched by comparing their timestamp field with the packet's total size, and a new
	 * row is created with that same value, so later calls for the batch find it. Each match
	 * appends the current entry's path to paths, which the open button lists.
	 */
	public void onDownloadBytes(IncomingPacket packet, long totalCount, long recvCount, long totalBytes, long recvBytes) {
		if (packet instanceof MultiFileRecvPacket) {
			MultiFileRecvPacket task = (MultiFileRecvPacket) packet;

			TransferFile item = null;
			for (TransferFile tf : transferItems) {
				if (tf.timestamp == task.getTotalSize()) {
					item = tf;
					item.path = task.file.getAbsolutePath();
					item.file = new File(item.path);
					item.paths.add(item.path);
					break;
				}
			}
			int progress = 0;
			if (totalBytes > 0) {
				double p = ((double) recvBytes) / totalBytes;
				p = p * 100;
				progress = (int) p;
			}
			int totalProg = 0;
			if (totalCount > 0) {
				double p = ((double) recvCount) / totalCount;
				p = p * 100;
				totalProg = (int) p;
			}

			if (item == null) {
				item = new TransferFile(task.file.getAbsolutePath(), totalBytes, recvBytes, progress, task.getTotalSize());
				transferItems.add(item);
				if (activity.receiveFragment != null) {
					activity.receiveFragment.addItem(item);
				}
			}
			item.totalBytes = totalBytes;
			item.transferredBytes = recvBytes;
			item.progress = progress;
			item.finished = true;
			item.retryCount = (int) totalCount;
			item.attempts = (int) recvCount;
			item.state = totalProg;
			// cancelled marks the batch complete here, the same flag the clear button and the
			// upload paths use.
			if (recvBytes == totalBytes && recvCount == totalCount) {
				item.cancelled = true;
			}
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Requires a live service instance. A null result from sendFiles leaves the list and button
	 * unchanged.
	 */
	private void uploadFiles(ArrayList<File> selectFiles) {
		MultiFileSendPacket task = ClientService.getInstance().sendFiles(selectFiles);
		if (task != null) {
			fileUpdateButton.setText(R.string.cancel);
			TransferFile item = new TransferFile(task.file.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
			item.task = task;
			transferItems.add(item);
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Two row layouts selected by item type. isEnabled returns false for every row, so rows are
	 * not clickable and only the open button inside a finished row reacts.
	 */
	class MessageAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater inflater;
		private int textColor;
		private final int viewTypeCount = 2;

		public MessageAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			textColor = ColorUtils.getThemeAccentColor(context);
		}

		@Override
		public int getCount() {
			return transferItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the list return null. getView then skips binding and
			// getItemViewType falls back to 0.
			if (position >= 0 && position < transferItems.size()) {
				return transferItems.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The returned type must lie between 0 and getViewTypeCount() minus 1 for ListView
			// recycling, so item types other than 0 and 1 would break view reuse.
			int type = getItemViewType(position);
			TransferFile item = (TransferFile) getItem(position);
			if (item != null) {
				ItemViewHolder ivh = null;
				if (convertView == null) {
					ivh = new ItemViewHolder();
					switch (type) {
					case 0:
						convertView = inflater.inflate(R.layout.wifi_client_list_item1, null);
						break;
					case 1:
						convertView = inflater.inflate(R.layout.wifi_client_list_item2, null);
						break;
					}

					// Views missing from a layout come back as null, which is why only whatText is
					// checked before use here.
					ivh.whatText = (TextView) convertView.findViewById(R.id.whatTv);
					if (ivh.whatText != null) {
						ivh.whatText.setTextColor(textColor);
					}
					ivh.messageText = (TextView) convertView.findViewById(R.id.messageTv);
					ivh.progressLayout = (ViewGroup) convertView.findViewById(R.id.progressBarLayout);
					ivh.progressBar = (ProgressBar) convertView.findViewById(R.id.progressPB);
					ivh.totalProgressBar = (ProgressBar) convertView.findViewById(R.id.totalProgressPB);
					ivh.percentText = (TextView) convertView.findViewById(R.id.percentTv);
					ivh.filePathText = (TextView) convertView.findViewById(R.id.filePathTv);
					ivh.switcher = (ViewSwitcher) convertView.findViewById(R.id.viewSwiter);
					ivh.savePathText = (TextView) convertView.findViewById(R.id.savePathTv);
					ivh.openButton = (ImageButton) convertView.findViewById(R.id.openBtn);
					convertView.setTag(ivh);
				} else {
					ivh = (ItemViewHolder) convertView.getTag();
				}

				if (type == 0) {
					ivh.messageText.setText(item.title);
				} else if (type == 1) {
					File file = item.file;
					// A progress row whose file no longer exists is returned without rebinding, so
					// it shows whatever the recycled view last held.
					if (!file.exists()) {
						return convertView;
					}

					// Only a finished row at 100 percent, which is a completed download, switches
					// to the second child with the name and an open button tagged with its
					// position. All other rows show text such as "512/2048 25%[1/4]"; the bracket
					// appears only when retryCount is above 1.
					if (item.finished && item.progress >= 100) {
						ivh.switcher.setDisplayedChild(1);
						ivh.savePathText.setText(item.file.getName());
						ivh.openButton.setTag(Integer.valueOf(position));
						ivh.openButton.setOnClickListener(this);
					} else {
						ivh.switcher.setDisplayedChild(0);
						String text = item.transferredBytes + "/" + item.totalBytes + " " + item.progress + "%";
						if (item.retryCount > 1) {
							text += "[" + item.attempts + "/" + item.retryCount + "]";
						}
						ivh.percentText.setText(text);
						ivh.progressBar.setMax(100);
						ivh.progressBar.setProgress(item.progress);
						ivh.totalProgressBar.setMax(100);
						ivh.totalProgressBar.setProgress(item.state);
						ivh.filePathText.setText(item.file.getName());
						if (item.finished) {
							ivh.whatText.setText(R.string.download);
						} else {
							ivh.whatText.setText(R.string.upload);
						}
						// Clearing the tag keeps a recycled open button from acting on an old
						// position, because onClick treats a missing tag as index -1 and does
						// nothing.
						ivh.openButton.setTag(null);
					}
				}
			}

			return convertView;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.BaseAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			TransferFile item = (TransferFile) getItem(position);
			return item != null ? item.type : 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// The row is found from the position tag, and all received paths are copied into a
			// final array for the dialog. Choosing an entry opens it through openFile only if the
			// file still exists.
			Object tag = v.getTag();
			int idx;
			if (tag != null && tag instanceof Integer) {
				idx = (Integer) tag;
			} else {
				idx = -1;
			}
			if (idx >= 0) {
				final TransferFile item = (TransferFile) getItem(idx);
				if (item != null) {
					int id = v.getId();
					if (id == R.id.openBtn) {
						final String[] paths = new String[item.paths.size()];
						int i = 0;
						for (String s : item.paths) {
							paths[i++] = s;
						}
						String title = getString(R.string.file_open);

						RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(activity);
						builder.setTitle(title);
						builder.setItems(paths, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								final String path = paths[which];
								File f = new File(path);
								if (f.exists()) {
									openFile(f);
								}
							}
						});
						builder.show();
					}
				}
			}
		}
	}

	/**
	 * Caches the views of one inflated row. Fields stay null for views that the chosen layout does
	 * not contain.
	 */
	class ItemViewHolder {
		TextView whatText;
		TextView messageText;
		ViewGroup progressLayout;
		ProgressBar progressBar;
		ProgressBar totalProgressBar;
		TextView percentText;
		TextView filePathText;
		ViewSwitcher switcher;
		TextView savePathText;
		ImageButton openButton;
	}

	/**
	 * Get file list using recursive method in background task
	 *
	 */
	class FileScanTask extends CommonTask {
		private File rootFile;
		/**
		 * Set only by cancelScan and checked between directory entries, so a running scan stops at
		 * its next entry.
		 */
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = "";
		/**
		 * Directories are collected as well as files, in listFiles order. For example, root
		 * holding a.txt and sub/b.txt yields root, a.txt, sub and b.txt.
		 */
		private ArrayList<File> foundFiles = new ArrayList<File>();

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.test.flashtest.util.CommonTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// The params are the one-element File array passed to startTask.
			return scanFiles((File[]) params);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.test.flashtest.util.CommonTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			finishScan((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.showLoading();
		}

		private void collectFiles(File f, ArrayList<File> flist) {
			if (cancelled)
				return;
			// A root that is a plain file or unreadable adds nothing, which makes finishScan
			// return without sending. Unreadable children are skipped one by one.
			if (f.isDirectory() && f.canRead()) {
				flist.add(f);
				File[] list = f.listFiles();
				if (list != null && list.length > 0) {
					for (int i = 0; i < list.length; i++) {
						if (cancelled)
							return;
						if (list[i].canRead()) {
							if (list[i].isDirectory()) {
								collectFiles(list[i], flist);
							} else {
								flist.add(list[i]);
							}
						}
					}
				}
			}
		}

		/**
		 * Both exceptions and OutOfMemoryError set failed. errorMessage keeps its empty default
		 * when the error has no message.
		 */
		protected Void scanFiles(File... params) {
			try {
				rootFile = params[0];
				collectFiles(rootFile, foundFiles);
			} catch (Exception e) {
				failed = true;
				if (!TextUtils.isEmpty(e.getMessage())) {
					errorMessage = e.getMessage();
				}
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				failed = true;
				if (!TextUtils.isEmpty(e.getMessage())) {
					errorMessage = e.getMessage();
				}
				ErrorLogger.log(e);
			}
			return null;
		}

		protected void finishScan(Void progress) {
			super.onPostExecute(progress);
			if (activity.isFinishing())
				return;

			activity.hideLoading();

			// The empty check comes before the failure check, so a failed scan that collected
			// nothing shows no toast.
			if (cancelled || foundFiles.size() == 0)
				return;
			if (failed) {
				ToastUtil.showToastWithDuration(activity, errorMessage, Toast.LENGTH_LONG);
			} else {
				// Sends the root together with the collected list. A non-null packet gets a row
				// and the cancel label like any other multi-file send.
				MultiFileSendPacket task = ClientService.getInstance().sendFolder(rootFile, foundFiles);
				if (task != null) {
					fileUpdateButton.setText(R.string.cancel);
					TransferFile item = new TransferFile(task.file.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
					item.task = task;
					transferItems.add(item);
					adapter.notifyDataSetChanged();
					messageList.setSelection(adapter.getCount() - 1);
				}
				foundFiles.clear();
			}
		}

		/**
		 * Besides setting the flag, it calls the task's cancel with false.
		 */
		public void cancelScan() {
			cancelled = true;
			cancel(false);
		}
	}

	/**
	 * Opens a directory browser rooted at external storage. The callback runs only for a directory
	 * and only while the fragment is still shown, and any exception from building the dialog is
	 * logged and dropped.
	 */
	private void pickFolder(final TaskWithExtras<File> callback) {
		try {
			File rootF = Environment.getExternalStorageDirectory();
			String title = getString(R.string.fav_select_folder);
			String newName = "";
			String ok = getString(R.string.open_btn);
			CmdBrowserDialog.show(activity, title, rootF.getAbsolutePath(), 30, newName, ok, true, false, new TaskWithExtras<String[]>() {

				@Override
				public void run(String[] paths) {
					handleSelection(paths);
				}

				public void handleSelection(String[] paths) {
					// A null or empty selection is ignored, and only the first path is used.
					if (paths == null || paths.length < 1) {
						return;
					}
					if (isGone())
						return;

					File file = new File(paths[0]);
					if (file.isDirectory()) {
						callback.run(file);
					}
				}
			});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
