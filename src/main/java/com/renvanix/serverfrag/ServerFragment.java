/*
 * Hosts the server screen of a Wi-Fi file-transfer feature: it starts and stops ServerService,
 * shows the address, access key and Wi-Fi state, and lets the user send chat text and files to the
 * selected client session. Sends begin from the upload dialog, a media picker, a file browser or a
 * background folder scan, and each hands a file list to ServerService and adds a row to
 * transferItems. The service side reports progress through the public update methods, which find
 * or create the matching TransferFile row and refresh the list. The TransferAdapter reads
 * transferItems directly, so every change to that vector must be followed by notifyDataSetChanged,
 * either directly or through the handler's message 0.
 */
package com.renvanix.serverfrag;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;
import com.renvanix.WifiAddressHelper;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.core.AppContextHolder;
import com.renvanix.core.DownloadPath;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileRecvPacket;
import com.renvanix.message.MultiFileSendPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.session.ClientSession;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.ui.transfer.ConnectionCallback;
import com.renvanix.util.text.StringSplitter;
import com.renvanix.video.CustomVideoActivity;

import java.io.File;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ToastUtil;

public class ServerFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Sender name placed before chat text; onCreate replaces the default with the localized server
	 * string.
	 */
	public static String serverName = "Server";

	private Button startStopButton, sendButton, fileUpdateButton, clearTextButton;
	private ViewGroup basketLayout;
	private ViewGroup helpLayout;
	private ToggleButton wifiSettingButton;
	private EditText inputEdit;
	private TextView ipAddress;
	private TextView serverStatus;
	private TextView wifiStatus;
	private ListView messageList;

	private TransferAdapter adapter;
	private ServerActivity3 serverActivity;
	private Handler handler;
	/**
	 * At most one folder scan is tracked; each new scan cancels the previous one, as does
	 * onDestroyView.
	 */
	private FileScanTask fileScanTask;
	private ProgressDialog progressDialog = null;

	private boolean wifiEnabled = false;

	/**
	 * Session that sends and chat go to; it stays null until selectClient runs or updateUi picks
	 * one from the service's client list.
	 */
	private ClientSession connectedClient = null;
	/**
	 * Backing list for the message ListView, holding chat lines and transfer rows; the adapter
	 * indexes into it directly.
	 */
	private Vector<TransferFile> transferItems = new Vector<TransferFile>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the static name, so every fragment instance shares the last localized value.
		serverName = getString(R.string.server);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ServerActivity3; updateUi also casts it to ConnectionCallback, so it
		// has to implement that too.
		this.serverActivity = (ServerActivity3) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wifi_server_act2, null);
		// Views are bound first because setupAdapter attaches to messageList; buttons start
		// disabled until onResume runs updateUi.
		bindViews(view);
		setupAdapter();
		setupHandler();
		disableButtons();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Setting the cancel flag makes onScanFinished skip sending, so a scan that ends after the
		// view is gone does not touch fileUpdateButton or the list.
		if (fileScanTask != null) {
			fileScanTask.cancelScan();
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
		// Runs on every resume, so server and Wi-Fi state are re-read after returning from Wi-Fi
		// settings or a picker.
		updateUi();
	}

	private void bindViews(View v) {
		startStopButton = (Button) v.findViewById(R.id.start_stop_button);
		wifiSettingButton = (ToggleButton) v.findViewById(R.id.wifiSettingBtn);
		basketLayout = (ViewGroup) v.findViewById(R.id.basketLayout);
		helpLayout = (ViewGroup) v.findViewById(R.id.helpLayout);
		inputEdit = (EditText) v.findViewById(R.id.inputEdit);
		sendButton = (Button) v.findViewById(R.id.sendBtn);
		fileUpdateButton = (Button) v.findViewById(R.id.fileUpdateBtn);
		fileUpdateButton.setOnClickListener(this);
		clearTextButton = (Button) v.findViewById(R.id.clearTextBtn);
		ipAddress = (TextView) v.findViewById(R.id.ip_address);
		serverStatus = (TextView) v.findViewById(R.id.server_status);
		wifiStatus = (TextView) v.findViewById(R.id.wifi_status);
		messageList = (ListView) v.findViewById(R.id.messageList);

		startStopButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		clearTextButton.setOnClickListener(this);
		basketLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);
		wifiSettingButton.setOnClickListener(this);

		ImageView selfAdIv = (ImageView) v.findViewById(R.id.selfAdIv);
		// The image stays in the layout but is always hidden on this screen.
		selfAdIv.setVisibility(View.GONE);
	}

	private void setupAdapter() {
		adapter = new TransferAdapter(serverActivity);
		messageList.setAdapter(adapter);
	}

	private void setupHandler() {
		// Message 0 only refreshes the list; progress callbacks post it instead of calling the
		// adapter directly.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Refreshes are dropped once the activity is finishing, so late progress posts do
				// nothing.
				if (!serverActivity.isFinishing()) {
					switch (msg.what) {
					case 0:
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		};
	}

	/**
	 * Rebuilds the whole screen from ServerService's static state and the Wi-Fi state, so it can
	 * be called any time without knowing what changed.
	 */
	public void updateUi() {
		WifiManager manager = (WifiManager) serverActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int wifiState = manager.getWifiState();

		if (ServerService.isRunning()) {
			startStopButton.setText(R.string.stop_server);
			InetAddress addr = WifiAddressHelper.getWifiAddress(serverActivity);
			if (addr != null) {
				if (ServerService.getInstance() != null) {
					String ipAddr = "My IP: " + addr.getHostAddress();
					ipAddress.setText(ipAddr);
				} else {
					String myIp = "myIp: " + addr.getHostAddress();
					ipAddress.setText(myIp);
				}
			} else {
				ipAddress.setText(R.string.cant_get_url);
			}
			serverStatus.setText(R.string.running);

			// Send and upload are enabled only when the service reports clients; the fragment also
			// registers the activity as the service's UI listener here.
			if (ServerService.hasClients()) {
				enableButtons();
				if (ServerService.getInstance() != null) {
					ServerService.getInstance().setUiListener((ConnectionCallback) serverActivity);
				}
				// If no client was chosen yet, the most recently added session (the last in the
				// vector) becomes the target.
				if (connectedClient == null) {
					Vector<ClientSession> list = ServerService.getInstance().getClients();
					if (list.size() > 0) {
						connectedClient = list.get(list.size() - 1);
					}
				}

				serverActivity.setStatusText(AppContextHolder.getCurrentPath());
			}

			// The access key is written to the status bar after the current path, so the key is
			// shown whenever a token exists.
			String strAccessKey = AppContextHolder.getToken();
			if (!TextUtils.isEmpty(strAccessKey)) {
				strAccessKey = getString(R.string.accesskey) + ": " + strAccessKey;
				serverActivity.setStatusText(strAccessKey);
			}
		} else {
			ipAddress.setText(R.string.no_url_yet);
			serverStatus.setText(R.string.stopped);
			startStopButton.setText(R.string.start_server);
			disableButtons();
		}

		// Any transitional Wi-Fi state (enabling, disabling, unknown) shows the waiting text and
		// counts as disabled.
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLED:
			wifiStatus.setText(R.string.disabled);
			wifiEnabled = false;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			wifiStatus.setText(R.string.enabled);
			wifiEnabled = true;
			break;
		default:
			wifiStatus.setText(R.string.waiting);
			wifiEnabled = false;
			break;
		}

		wifiSettingButton.setChecked(wifiEnabled);
		// Without Wi-Fi, buttons are disabled even if the client branch above enabled them.
		if (!wifiEnabled) {
			disableButtons();
		}
	}

	private void enableButtons() {
		sendButton.setEnabled(true);
		fileUpdateButton.setEnabled(true);
	}

	private void disableButtons() {
		sendButton.setEnabled(false);
		fileUpdateButton.setEnabled(false);
	}

	/**
	 * Item index picks the source: 0 to 3 open picker activities, 4 opens a file browser, 5 opens
	 * a folder picker whose contents are scanned and sent.
	 */
	private void showMediaTypeDialog() {
		final CharSequence[] items = { getString(R.string.image), getString(R.string.music), getString(R.string.video), getString(R.string.application),
				getString(R.string.file), getString(R.string.folder) };
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(serverActivity);
		builder.setTitle("Media Types");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				switch (item) {
				case 0: {
					Intent intent = new Intent(serverActivity, CustomGalleryActivity.class);
					// Request codes 1 to 4 come back through onActivityResult, which sends the
					// returned paths for any of them.
					startActivityForResult(intent, 1);
				}
					break;
				case 1: {
					Intent intent = new Intent(serverActivity, CustomAudioActivity.class);
					startActivityForResult(intent, 2);
				}
					break;
				case 2: {
					Intent intent = new Intent(serverActivity, CustomVideoActivity.class);
					startActivityForResult(intent, 3);
				}
					break;
				case 3: {
					Intent intent = new Intent(serverActivity, CustomApkActivity.class);
					startActivityForResult(intent, 4);
				}
					break;
				case 4: {
					String defaultDirPath = DownloadPath.storagePath;
					File defaultDir = new File("/");
					// Browser results arrive as FtpFileInfo entries; only paths that exist and are
					// regular files are sent.
					SelectFileBrowserDialog.showWithOptions(serverActivity, getString(R.string.msg_select_file), defaultDirPath, 14, defaultDir, false,
							new Callback2<FtpFileInfo[], String>() {

						@Override
						public void accept(FtpFileInfo[] ftpFileInfoList, String accessKey) {
							// A null array, or a fragment no longer attached, means the browser
							// was dismissed.
							if (ftpFileInfoList == null || isGone()) {
								// canceled
								return;
							}

							if (ftpFileInfoList.length < 1) {
								ToastUtil.showToastWithDuration(serverActivity, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
							} else {
								ArrayList<File> fileList = new ArrayList<File>();
								for (int i = 0; i < ftpFileInfoList.length; i++) {
									File file = new File(ftpFileInfoList[i].getPath());
									if (file.isFile() && file.exists()) {
										fileList.add(file);
									}
								}
								// If every selected entry was filtered out, nothing is sent and no
								// toast is shown.
								if (fileList.size() > 0) {
									uploadFiles(fileList);
								}
							}
						}
					});
				}
					break;
				case 5: {
					showFolderPicker(new TaskWithExtras<File>() {
						@Override
						public void run(File o) {
							openFile(o);
						}

						public void openFile(File dir) {
							if (dir != null && dir.exists() && dir.isDirectory() && dir.canRead()) {
								// Cancelling first keeps an older scan from also sending its
								// results.
								if (fileScanTask != null) {
									fileScanTask.cancelScan();
								}
								fileScanTask = new FileScanTask();
								fileScanTask.startTask(new File[] { dir });
							}
						}
					});
				}
					break;
				}
			}
		});
		builder.show();
	}

	/**
	 * The positive button sends every path saved in the basket preferences; the negative button
	 * falls through to the media type dialog.
	 */
	private void showUploadDialog() {
		final String title = getString(R.string.which_type);
		final String message = getString(R.string.msg_select_type_for_upload);

		AlertDialog v = new RoundCornerAlertDialogBuilder(serverActivity).setTitle(title).setMessage(message)
				.setPositiveButton(getString(R.string.basket), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ArrayList<File> filesList = new ArrayList<File>();

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(serverActivity);
						// Each preference holds paths joined by "||"; the five lists are
						// concatenated in this order.
						String[] prefKeys = new String[] { "pref_img_files_key", "pref_audio_files_key", "pref_video_files_key",
								"pref_apk_files_key", "pref_inner_files_key" };
						StringSplitter spliiter;
						String part;
						for (int i = 0; i < prefKeys.length; i++) {
							String desDirs = pref.getString(prefKeys[i], "");
							if (desDirs.length() > 0) {
								// For example "a.jpg|| ||b.jpg" gives three parts, the blank
								// middle one is skipped after trim, and two files are added.
								spliiter = new StringSplitter(desDirs, "||");
								for (int j = 0; j < spliiter.count(); j++) {
									part = spliiter.partAt(j).trim();
									if (part.length() == 0)
										continue;
									filesList.add(new File(part));
								}
							}
						}

						if (filesList.size() == 0) {
							// no file in basket
							ToastUtil.showToastWithDuration(serverActivity, "There is no file in basket", Toast.LENGTH_SHORT);
						} else {
							// A null packet means the service started no transfer, so no row is
							// added and the button keeps its text.
							MultiFileSendPacket packet = ServerService.getInstance().sendFiles(connectedClient, filesList);
							if (packet != null) {
								// The button text doubles as state: while it reads cancel, a click
								// cancels instead of opening the upload dialog.
								fileUpdateButton.setText(R.string.cancel);
								TransferFile item = new TransferFile(packet.file.getAbsolutePath(), 0, 0, 0, packet.getTimestamp());
								item.task = packet;
								transferItems.add(item);
								adapter.notifyDataSetChanged();
								messageList.setSelection(adapter.getCount() - 1);
							}
						}
					}
				}).setNegativeButton(getString(R.string.file), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMediaTypeDialog();
					}
				}).create();
		v.show();
	}

	/**
	 * Chooses a viewer from the type code: most branches compare the high nibble (code & 0xf0),
	 * while some exact codes are matched on their own.
	 */
	private void openFile(File file) {
		StringBuilder outExt = new StringBuilder();
		int nResult = FileUtils2.getFileTypeCode(file, outExt);
		if (nResult == 32) {
			FileIntentHelper.openFlash(serverActivity, file, true);
		} else if ((nResult & 0xf0) == 0x10) {
			FileIntentHelper.openImageViewer(serverActivity, file, true);
		} else if ((nResult & 0xf0) == 0x30) {
			FileIntentHelper.openAudio(serverActivity, file, true);
		} else if ((nResult & 0xf0) == 0x40) {
			FileIntentHelper.openVideo(serverActivity, file, true);
		} else if ((nResult & 0xf0) == 0x50) {
			FileIntentHelper.openInZipper(serverActivity, file, false);
		} else if (nResult == 96 || nResult == 97) {
			FileIntentHelper.openTextDirect(serverActivity, file, true);
		} else if ((nResult & 0xf0) == 0x60) {
			FileIntentHelper.openOfficeDocument(serverActivity, file, nResult, true);
		} else if (nResult == 33) {
			FileIntentHelper.openPdf(serverActivity, file, true);
		} else if (nResult == 35) {
			FileIntentHelper.openApk(serverActivity, file, false);
		} else if (nResult == 36) {
			FileIntentHelper.openWithChooser(serverActivity, file, false);
		} else {
			if (FileIntentHelper.isCodeFile(outExt.toString())) {
				FileIntentHelper.openTextDirect(serverActivity, file, true);
			} else {
				FileIntentHelper.openWithAnyApp(serverActivity, file, false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (startStopButton == v) {
				disableButtons();
				Intent server = new Intent(serverActivity, ServerService.class);

				CharSequence startServer = getString(R.string.start_server);
				CharSequence stopServer = getString(R.string.stop_server);
				String strCurButtonText = startStopButton.getText().toString();
				// The label decides the action, so the label set by updateUi must stay in step
				// with whether the service is running.
				if (strCurButtonText.equals(startServer)) {
					startServer(server);
				} else if (strCurButtonText.equals(stopServer)) {
					serverActivity.setProgressBarIndeterminateVisibility(false);
					// Stopping clears all rows and detaches the UI listener before stopping the
					// service, so later callbacks do not reach this screen.
					transferItems.clear();
					adapter.notifyDataSetChanged();
					if (ServerService.getInstance() != null) {
						ServerService.getInstance().setUiListener((ConnectionCallback) null);
					}
					serverActivity.setStatusText("");
					serverActivity.setServerState(false);
					AppContextHolder.setEnabled(false);
					serverActivity.stopService(server);
				}
			} else if (v == fileUpdateButton) {
				if (ServerService.getInstance() != null) {
					// When the label is not file_upload, the click acts as cancel for every row
					// that owns a task.
					if (fileUpdateButton.getText().equals(getString(R.string.file_upload))) {
						showUploadDialog();
					} else {
						for (TransferFile t : transferItems) {
							if (t.task != null) {
								t.checked = true;
								// Marking rows checked lets the clear button remove them
								// afterwards.
								t.task.markSent();
							}
						}
						// to file upload button
						fileUpdateButton.setText(R.string.file_upload);
					}
				}
			} else if (v == sendButton) {
				if (ServerService.getInstance() != null) {
					String text = inputEdit.getText().toString();
					if (text.length() > 0) {
						ServerService.getInstance().sendMessage(connectedClient, serverName, text);
						inputEdit.setText("");

						// The line is echoed locally only if a connected client exists;
						// transferCounter is bumped only then.
						if (connectedClient != null && connectedClient.isConnected()) {
							addMessage(ServerService.transferCounter++, serverName, text);
						}
					}
				}

			} else if (v == clearTextButton) {
				// clear only when no file upload is still running
				for (TransferFile t : transferItems) {
					// Only unfinished multi-file sends block clearing: rows flagged cancelled or
					// checked are skipped, and any other such row aborts the clear.
					if (t.task != null && t.task instanceof MultiFileSendPacket) {
						if (t.cancelled || t.checked) {
							continue;
						}
						return;
					}
				}

				transferItems.clear();
				adapter.notifyDataSetChanged();
			} else if (v == basketLayout) {
				Intent intent = new Intent(serverActivity, BasketActivity.class);
				startActivity(intent);
			} else if (v == helpLayout) {
				Intent intent = new Intent(serverActivity, TutorialActivity.class);
				startActivity(intent);
			} else if (v == wifiSettingButton) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			// Exceptions with a null message are logged but not toasted.
			if (serverActivity != null && e.getMessage() != null) {
				ToastUtil.showToastWithDuration(serverActivity, e.getMessage(), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Refuses to start without Wi-Fi; if the service already runs it only repeats the
	 * download-folder toast.
	 */
	private void startServer(Intent server) {
		if (!NetworkState.getInstance().isWifiEnabled(serverActivity)) {
			String strTitle = getString(R.string.notice_caption);
			String msg = getString(R.string.wifi_not_enable);
			serverActivity.showNotice(strTitle, msg);
			return;
		}
		if (!ServerService.isRunning()) {
			SecureRandom rnd = new SecureRandom();
			// nextInt(900000) yields 0 to 899999, so adding 100000 gives a six-digit key from
			// 100000 to 999999.
			int nRnd = rnd.nextInt(900000) + 100000;
			AppContextHolder.setToken(String.valueOf(nRnd));

			String strMsg = String.format(getString(R.string.msg_accesskey_is), AppContextHolder.getToken());
			ToastUtil.showToastWithDuration(serverActivity, strMsg, Toast.LENGTH_LONG);

			String strAccessKey = getString(R.string.accesskey) + ": " + AppContextHolder.getToken();
			serverActivity.setStatusText(strAccessKey);

			serverActivity.setProgressBarIndeterminateVisibility(true);
			serverActivity.onServerStarting();
			transferItems.clear();
			adapter.notifyDataSetChanged();

			// The service receives the key through this extra, the same value stored in
			// AppContextHolder and shown to the user.
			server.putExtra("intent_access_key", AppContextHolder.getToken());
			serverActivity.startService(server);
			strMsg = String.format(getString(R.string.msg_download_folder), DownloadPath.storagePath);
			ToastUtil.showToastWithDuration(serverActivity, strMsg, Toast.LENGTH_SHORT);
		} else {
			String strMsg = String.format(getString(R.string.msg_download_folder), DownloadPath.storagePath);
			ToastUtil.showToastWithDuration(serverActivity, strMsg, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled pickers are ignored; codes 1 to 5 all return paths under extra_select_files.
		if (resultCode == android.app.Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				// Paths are sent as given, without the existence checks used by the file browser
				// path.
				String[] urls = data.getStringArrayExtra("extra_select_files");
				if (urls != null && urls.length > 0) {
					ArrayList<File> files = new ArrayList<File>();
					for (int i = 0; i < urls.length; i++) {
						files.add(new File(urls[i]));
					}
					uploadFiles(files);
				}
			}
				break;
			// A directory path returned under DIRPATH is scanned and sent the same way as a folder
			// chosen in the media dialog.
			case 6: {
				Bundle bundle = data.getExtras();
				String dirPath = bundle.getString("DIRPATH");
				File file = new File(dirPath);
				if (file.exists() && file.isDirectory() && file.canRead()) {
					if (fileScanTask != null) {
						fileScanTask.cancelScan();
					}
					fileScanTask = new FileScanTask();
					fileScanTask.startTask(new File[] { file });
				}
			}
				break;
			}
		}

	}

	public void onClientAdded(ClientSession session) {

	}

	/**
	 * Switching to another session closes the old session's streams first; a failure there is only
	 * logged so the new session is still selected.
	 */
	public void selectClient(ClientSession session) {
		if (connectedClient != null && connectedClient != session) {
			try {
				connectedClient.closeStreams();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		ServerService.getInstance().sendWelcome(session);
		connectedClient = session;
		enableButtons();
		// Connection notices use -1 as their transfer number, apart from counted chat lines.
		addMessage(-1, session.getUsername(), getString(R.string.connected));
	}

	public void onClientRemoved(ClientSession session) {

	}

	/**
	 * Appends a chat-style row and scrolls to it; the title is built as "name: text".
	 */
	public void addMessage(int transferNo, String username, String message) {
		TransferFile item = new TransferFile(transferNo, username + ": " + message);
		transferItems.add(item);
		adapter.notifyDataSetChanged();
		messageList.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Rows for single-file sends are keyed by packet timestamp; the first callback for a packet
	 * creates the row.
	 */
	public void updateSendItem(OutgoingPacket packet, int transferredBytes, int totalBytes, int percent) {
		if (packet instanceof FileSendPacket) {
			FileSendPacket fsp = (FileSendPacket) packet;

			TransferFile item = null;
			for (TransferFile t : transferItems) {
				if (t.timestamp == packet.getTimestamp()) {
					item = t;
					break;
				}
			}

			if (item == null) {
				item = new TransferFile(fsp.file.getAbsolutePath(), transferredBytes, totalBytes, percent, packet.getTimestamp());
				transferItems.add(item);
			}
			item.totalBytes = transferredBytes;
			item.transferredBytes = totalBytes;
			item.progress = percent;
			// finished is false for sends and true for receives, and the adapter uses it to label
			// rows upload or download.
			item.finished = false;
			if (percent >= 100) {
				item.cancelled = true;
			}

			// Removing pending refreshes first collapses a burst of progress callbacks into one
			// redraw.
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * A row is created on the first callback for a packet, and only then is the activity's receive
	 * listener told about it.
	 */
	public void updateReceiveItem(IncomingPacket packet, int transferredBytes, int totalBytes, int percent) {
		if (packet instanceof FileRecvPacket) {
			FileRecvPacket frp = (FileRecvPacket) packet;

			TransferFile item = null;
			for (TransferFile t : transferItems) {
				if (t.timestamp == frp.getTimestamp()) {
					item = t;
					break;
				}
			}

			if (item == null) {
				item = new TransferFile(frp.file.getAbsolutePath(), transferredBytes, totalBytes, percent, frp.getTimestamp());
				transferItems.add(item);
				if (serverActivity.receiveListener != null) {
					serverActivity.receiveListener.addFile(item);
				}
			}
			item.totalBytes = transferredBytes;
			item.transferredBytes = totalBytes;
			item.progress = percent;
			item.finished = true;
			if (percent >= 100) {
				item.cancelled = true;
			}

			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Multi-file send progress is matched to the row whose task is the entry's parent packet, and
	 * that row's path is moved to the file now in flight.
	 */
	public void updateSendProgress(OutgoingPacket packet, long totalCount, long currCount, long totalBytes, long transferredBytes) {
		if (packet instanceof MultiFileEntryPacket) {
			MultiFileEntryPacket mfp = (MultiFileEntryPacket) packet;

			TransferFile item = null;
			for (TransferFile t : transferItems) {
				if (t.task == mfp.parent) {
					item = t;
					item.path = mfp.file.getAbsolutePath();
					item.file = new File(item.path);
					break;
				}
			}

			int percentCurrent = 0;
			if (totalBytes > 0) {
				// Per-file percent, for example 512 of 2048 bytes gives 25.
				percentCurrent = (int) ((double) transferredBytes / totalBytes * 100);
			}
			int percentTotal = 0;
			if (totalCount > 0) {
				// Overall percent by file count, for example file 3 of 5 gives 60.
				percentTotal = (int) ((double) currCount / totalCount * 100);
			}

			if (item == null) {
				item = new TransferFile(mfp.file.getAbsolutePath(), totalBytes, transferredBytes, percentCurrent, packet.getTimestamp());
				transferItems.add(item);
			}
			item.totalBytes = totalBytes;
			item.transferredBytes = transferredBytes;
			item.progress = percentCurrent;
			item.finished = false;
			// For multi-file rows retryCount holds the file count and attempts the current file
			// number, shown as "[3/5]" by the adapter.
			item.retryCount = (int) totalCount;
			item.attempts = (int) currCount;
			item.state = percentTotal;

			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			messageList.setSelection(adapter.getCount() - 1);

			// When the last byte of the last file is reported, the row is flagged done and the
			// button goes back to file_upload.
			if (transferredBytes == totalBytes && currCount == totalCount) {
				item.cancelled = true;
				fileUpdateButton.setText(R.string.file_upload);
			}
		}
	}

	/**
	 * Receive rows are keyed by the packet's getTotalSize value, which a new row also stores as
	 * its timestamp so later callbacks find it.
	 */
	public void updateReceiveProgress(IncomingPacket packet, long totalCount, long currCount, long totalBytes, long transferredBytes) {
		if (packet instanceof MultiFileRecvPacket) {
			MultiFileRecvPacket mfr = (MultiFileRecvPacket) packet;

			TransferFile item = null;
			for (TransferFile t : transferItems) {
				if (t.timestamp == mfr.getTotalSize()) {
					item = t;
					item.path = mfr.file.getAbsolutePath();
					item.file = new File(item.path);
					// Each matching callback adds the current file path to paths, which later
					// fills the open-file dialog.
					item.paths.add(item.path);
					break;
				}
			}

			int percentCurrent = 0;
			if (totalBytes > 0) {
				percentCurrent = (int) ((double) transferredBytes / totalBytes * 100);
			}
			int percentTotal = 0;
			if (totalCount > 0) {
				percentTotal = (int) ((double) currCount / totalCount * 100);
			}

			if (item == null) {
				item = new TransferFile(mfr.file.getAbsolutePath(), totalBytes, transferredBytes, percentCurrent, mfr.getTotalSize());
				transferItems.add(item);
				if (serverActivity.receiveListener != null) {
					serverActivity.receiveListener.addFile(item);
				}
			}

			item.totalBytes = totalBytes;
			item.transferredBytes = transferredBytes;
			item.progress = percentCurrent;
			item.finished = true;
			item.retryCount = (int) totalCount;
			item.attempts = (int) currCount;
			item.state = percentTotal;

			// The row is flagged done when byte and file counts both reach their totals.
			if (transferredBytes == totalBytes && currCount == totalCount) {
				item.cancelled = true;
			}

			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Shared by the pickers and the file browser: one multi-file send goes to connectedClient and
	 * one row is added, as in the basket path.
	 */
	private void uploadFiles(ArrayList<File> fileList) {
		MultiFileSendPacket packet = ServerService.getInstance().sendFiles(connectedClient, fileList);
		if (packet != null) {
			fileUpdateButton.setText(R.string.cancel);

			TransferFile item = new TransferFile(packet.file.getAbsolutePath(), 0, 0, 0, packet.getTimestamp());
			item.task = packet;
			transferItems.add(item);
			adapter.notifyDataSetChanged();
			messageList.setSelection(adapter.getCount() - 1);
		}
	}

	/**
	 * Opens a folder browser at external storage and passes only the first selection, and only
	 * when it is a directory and the fragment is still attached.
	 */
	private void showFolderPicker(TaskWithExtras<File> callback) {
		try {
			File startFolder = Environment.getExternalStorageDirectory();
			CmdBrowserDialog.show(serverActivity, getString(R.string.fav_select_folder), startFolder.getAbsolutePath(), 30, "",
				getString(R.string.open_btn), true, false, new TaskWithExtras<String[]>() {
					@Override
					public void run(String[] o) {
						openSelected(o);
					}

					public void openSelected(String[] selectList) {
						if (selectList != null && selectList.length >= 1 && !isGone()) {
							File file = new File(selectList[0]);
							if (file.isDirectory()) {
								callback.run(file);
							}
						}
					}
				});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Caches row views; which fields exist depends on the layout inflated, so some may be null for
	 * chat rows.
	 */
	class ItemViewHolder {
		ProgressBar progressBar;
		ProgressBar totalProgressBar;
		TextView percentText;
		TextView messageText;
		ViewGroup progressLayout;
		TextView filePathText;
		TextView whatText;

		ViewSwitcher viewSwitcher;
		ImageButton openButton;
		TextView savePathText;
	}

	/**
	 * Draws transferItems with two row layouts chosen by each item's type: 0 for text lines, 1 for
	 * transfers.
	 */
	class TransferAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater;
		/**
		 * Must match the number of distinct values getItemViewType can return, or recycled views
		 * could use the wrong layout.
		 */
		private final int typeCount = 2;
		private int textColor;

		public TransferAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Accent color applied to each row's what label.
			textColor = ColorUtils.getThemeAccentColor(context);
		}

		@Override
		public int getCount() {
			return transferItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null so getView and onClick can skip them.
			if (position < 0 || position >= transferItems.size()) {
				return null;
			}
			return transferItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not clickable; only the open button inside a finished row reacts to taps.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemViewHolder holder = null;

			int type = getItemViewType(position);
			TransferFile item = (TransferFile) getItem(position);
			if (item != null) {
				if (convertView == null) {
					holder = new ItemViewHolder();
					switch (type) {
					case 0:
						view = inflater.inflate(R.layout.wifi_client_list_item1, null);
						break;
					case 1:
						view = inflater.inflate(R.layout.wifi_client_list_item2, null);
						break;
					}
					holder.whatText = (TextView) view.findViewById(R.id.whatTv);
					if (holder.whatText != null) {
						holder.whatText.setTextColor(textColor);
					}
					holder.messageText = (TextView) view.findViewById(R.id.messageTv);
					holder.progressLayout = (ViewGroup) view.findViewById(R.id.progressBarLayout);
					holder.progressBar = (ProgressBar) view.findViewById(R.id.progressPB);
					holder.totalProgressBar = (ProgressBar) view.findViewById(R.id.totalProgressPB);
					holder.percentText = (TextView) view.findViewById(R.id.percentTv);
					holder.filePathText = (TextView) view.findViewById(R.id.filePathTv);
					holder.viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwiter);
					holder.savePathText = (TextView) view.findViewById(R.id.savePathTv);
					holder.openButton = (ImageButton) view.findViewById(R.id.openBtn);

					view.setTag(holder);
				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}

				switch (type) {
				case 0:
					holder.messageText.setText(item.title);
					break;
				case 1:
					// Transfer rows whose file is missing are left with whatever the recycled view
					// last showed.
					if (item.file.exists()) {
						// Only received rows reaching 100 percent show the open button; its tag
						// carries the row position for onClick.
						if (item.finished && item.progress >= 100) {
							holder.viewSwitcher.setDisplayedChild(1);
							holder.savePathText.setText(item.file.getName());
							holder.openButton.setTag(position);
							holder.openButton.setOnClickListener(this);
						} else {
							holder.viewSwitcher.setDisplayedChild(0);
							String countText = item.transferredBytes + "/" + item.totalBytes + " " + item.progress + "%";
							// File counts are appended only for multi-file transfers, for example
							// "2048/4096 50%[2/3]".
							if (item.retryCount > 1) {
								countText += "[" + item.attempts + "/" + item.retryCount + "]";
							}
							holder.percentText.setText(countText);
							holder.progressBar.setMax(100);
							holder.progressBar.setProgress(item.progress);
							holder.totalProgressBar.setMax(100);
							holder.totalProgressBar.setProgress(item.state);
							holder.filePathText.setText(item.file.getName());
							if (item.finished) {
								holder.whatText.setText(R.string.download);
							} else {
								holder.whatText.setText(R.string.upload);
							}
							// Clearing the tag makes a recycled button ignore taps while its row
							// is still in progress.
							holder.openButton.setTag(null);
						}
					}
					break;
				}
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		/**
		 * Null items report type 0 so a layout is always chosen.
		 */
		@Override
		public int getItemViewType(int position) {
			TransferFile item = (TransferFile) getItem(position);
			return item != null ? item.type : 0;
		}

		/**
		 * Reads the row index from the button tag, then lists every path the row collected so the
		 * user can pick one to open.
		 */
		@Override
		public void onClick(View v) {
			int selIndex = -1;
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				selIndex = (Integer) tag;
			}
			if (selIndex >= 0) {
				TransferFile item = (TransferFile) getItem(selIndex);
				if (item != null) {
					switch (v.getId()) {
					case R.id.openBtn:
						// Paths are copied into an array because the dialog needs one and the
						// click callback indexes into it.
						String[] pathArray = new String[item.paths.size()];
						int i = 0;
						Iterator<String> iter = item.paths.iterator();
						while (iter.hasNext()) {
							pathArray[i++] = iter.next();
						}

						String title = getString(R.string.file_open);
						AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(serverActivity);
						builder.setTitle(title);
						builder.setItems(pathArray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String path = pathArray[which];
								File file = new File(path);
								if (file.exists()) {
									openFile(file);
								}
							}
						});
						builder.show();
						break;
					}
				}
			}
		}
	}

	/**
	 * Scans a folder on a background task, showing the activity's wait dialog, and on success
	 * sends everything found as one multi-file transfer rooted at that folder.
	 */
	class FileScanTask extends CommonTask {
		private File targetFile;
		private boolean cancelled = false;
		private boolean failed = false;
		private String errorMessage = "";
		private ArrayList<File> foundFiles = new ArrayList<File>();

		@Override
		protected Object doInBackground(Object[] params) {
			return scanFiles((File[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onScanFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			serverActivity.showWaitDialog();
		}

		/**
		 * Depth-first walk that adds each readable directory before its contents, then files and
		 * subfolders; entries that cannot be read are skipped, and the cancel flag is polled at
		 * every step.
		 */
		private void collectFiles(File dir, ArrayList<File> outFiles) {
			if (cancelled || !dir.isDirectory() || !dir.canRead())
				return;

			// The root folder itself is added, so a readable root gives at least one entry.
			outFiles.add(dir);
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (!files[i].canRead())
						continue;
					if (files[i].isDirectory()) {
						collectFiles(files[i], outFiles);
					} else {
						outFiles.add(files[i]);
					}
				}
			}
		}

		/**
		 * Only the first array element is scanned; errors set failed and keep a non-empty message
		 * for the toast.
		 */
		protected Void scanFiles(File... params) {
			Void result = null;
			try {
				targetFile = params[0];
				collectFiles(targetFile, foundFiles);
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
			return result;
		}

		/**
		 * Runs on the UI thread after the scan; it hides the wait dialog unless the activity is
		 * finishing, and does nothing more when cancelled.
		 */
		protected void onScanFinished(Void result) {
			super.onPostExecute(result);
			if (!serverActivity.isFinishing()) {
				serverActivity.hideWaitDialog();
				if (cancelled) {
					// canceled
				} else {
					// An empty result means the root was unreadable, so nothing is sent.
					if (foundFiles.size() == 0) {
						// to do nothing
					} else {
						if (failed) {
							ToastUtil.showToastWithDuration(serverActivity, errorMessage, Toast.LENGTH_LONG);
						} else {
							// The base folder is passed with the list, so the service can send
							// files relative to that root.
							MultiFileSendPacket packet = ServerService.getInstance().sendFilesWithBase(connectedClient, targetFile, foundFiles);
							if (packet != null) {
								fileUpdateButton.setText(R.string.cancel);

								TransferFile item = new TransferFile(packet.file.getAbsolutePath(), 0, 0, 0, packet.getTimestamp());
								item.task = packet;
								transferItems.add(item);
								adapter.notifyDataSetChanged();
								messageList.setSelection(adapter.getCount() - 1);
							}

							// The list is emptied after sending so this task's results cannot be
							// sent again.
							foundFiles.clear();
						}
					}
				}
			}
		}

		/**
		 * The flag stops collectFiles at its next check and makes onScanFinished skip sending.
		 */
		public void cancelScan() {
			cancelled = true;
			cancel(false);
		}
	}
}
