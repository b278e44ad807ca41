/*
 * Shows a small screen for a file Uri with buttons that open the file or its folder in ScrollMain.
 * onResume checks the intent: with no data the activity finishes, with any category it finishes,
 * and with the "file" scheme it enables both buttons, shows the path and, for an existing regular
 * file, clicks the open-file button itself. Each click launches the browser and then finishes the
 * activity.
 */
package org.test.flashtest.webbrowser;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;

public class WebBrowserDownloadActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView messageView;
	private TextView openDirButton;
	private TextView openFileButton;
	private final String TAG = WebBrowserDownloadActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		} else {
			setTitle("");
		}
		setContentView(R.layout.webbrowser_download);

		messageView = (TextView) findViewById(R.id.messageTitle);
		openFileButton = (TextView) findViewById(R.id.btn_open_file);
		openDirButton = (TextView) findViewById(R.id.btn_display_directory);

		String title = getString(R.string.file_opens);
		messageView.setText(title);

		openFileButton.setText(getString(R.string.file_info_file));
		openDirButton.setText(getString(R.string.file_info_folder));

		openFileButton.setOnClickListener(this);
		openDirButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The buttons are turned back on only for a file: Uri, so any other scheme leaves both
			// buttons disabled.
			openFileButton.setEnabled(false);
			openDirButton.setEnabled(false);

			Intent intent = this.getIntent();
			String type = intent.getType();
			ErrorLogger.logDebug(TAG, "intent type:" + type);
			Uri data = intent.getData();
			if (data == null) {
				finish();
				return;
			}
			String path = data.getPath();
			String scheme = data.getScheme();
			String action = intent.getAction();
			String intentScheme = intent.getScheme();
			ErrorLogger.logDebug(TAG, action);
			ErrorLogger.logDebug(TAG, intentScheme);
			Set<String> categories = intent.getCategories();
			// Only the first category is logged, and an intent that carries any category finishes
			// the screen.
			if (categories != null) {
				for (final Iterator<String> iter = categories.iterator(); iter.hasNext();) {
					final String category = iter.next();
					ErrorLogger.logDebug(TAG, "category:" + category);
					break;
				}
				finish();
			} else {
				ErrorLogger.logDebug(TAG, "intent data:" + data);
				ErrorLogger.logDebug(TAG, "intent data host:" + data.getHost());
				ErrorLogger.logDebug(TAG, "intent data path:" + path);
				ErrorLogger.logDebug(TAG, "intent data authority:" + data.getAuthority());
				if ("file".equals(scheme)) {
					if (data == null) {
						this.finish();
					} else {
						openDirButton.setEnabled(true);
						openFileButton.setEnabled(true);
						String title = getString(R.string.file_opens);
						messageView.setText(title + "\n" + path);

						if (StringUtils.isNotEmpty(path)) {
							File file = new File(path);
							if (file.exists() && file.isFile()) {
								// performClick calls onClick right away, which starts the browser
								// and finishes the activity.
								openFileButton.performClick();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onClick(View v) {
		try {
			// If the file is missing, openFolder opens its parent instead, so a missing
			// /sdcard/a/b.zip opens the browser at /sdcard/a.
			if (openFileButton == v) {
				Intent intent = getIntent();
				Uri data = intent.getData();
				if (data != null) {
					String path = data.getPath();
					File file = new File(path);
					if (file.exists())
						openFile(file);
					else
						openFolder(file);
				}
			} else if (openDirButton == v) {
				Intent intent = getIntent();
				// There is no null check on getData here; a null Uri throws and is caught and
				// logged below.
				String dataStr = intent.getData().getPath();
				File file = new File(dataStr);
				if (file.exists()) {
					openFolder(file);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			// The activity finishes after any click, including a failed one.
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is itself a ContextWrapper, so the cast always succeeds.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * For a directory the browser opens inside it, otherwise in the parent; startpath and
	 * browserroot are equal.
	 */
	private void openFolder(File file) {
		String openPath;
		if (file.isDirectory()) {
			openPath = file.getAbsolutePath();
		} else {
			openPath = file.getParent();
		}
		Intent brIntent = new Intent();
		brIntent.setClass(getApplicationContext(), ScrollMain.class);
		brIntent.putExtra("startpath", openPath);
		brIntent.putExtra("browserroot", openPath);
		startActivity(brIntent);
	}

	private void openFile(File file) {
		String openPath;
		if (file.isDirectory()) {
			openPath = file.getAbsolutePath();
		} else {
			openPath = file.getParent();
		}
		Intent brIntent = new Intent();
		brIntent.setClass(getApplicationContext(), ScrollMain.class);
		brIntent.putExtra("startpath", openPath);
		brIntent.putExtra("browserroot", openPath);
		// Names the file within openPath along with the folder path.
		brIntent.putExtra("lauchfile", file.getName());
		startActivity(brIntent);
	}
}
