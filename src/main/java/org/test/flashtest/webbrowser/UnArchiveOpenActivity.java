/*
 * Receives a VIEW or SEND intent, resolves its Uri to a local path and passes the file or folder
 * on to another screen. When the path lookup throws IllegalArgumentException, the activity queries
 * the provider for a display name and size and copies the stream into the temp directory on a
 * SaveStreamTask, then opens the copy. Opening a file tries an external viewer chosen by file type
 * code while StartPageActivity is active; otherwise it falls back to the in-app browser
 * ScrollMain. Whichever task is running takes over finishing the activity, so handleIncomingIntent
 * finishes only when neither task field is set.
 */
package org.test.flashtest.webbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import dranoto.utils.ImageUtils;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class UnArchiveOpenActivity extends AppCompatActivity {
	/**
	 * Set only by checkEncodingAndOpen; while it is non-null, the other paths leave finishing to
	 * its callback.
	 */
	private EncodingCheckerTask encodingTask;
	/**
	 * The current copy task; it is stopped on back press and on destroy.
	 */
	private SaveStreamTask saveTask;

	private final String TAG = UnArchiveOpenActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		} else {
			setTitle("");
		}
		setContentView(R.layout.unarchive_open_activity);

		handleIncomingIntent();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Both the copy loop and openSavedFile check isStopped, so stopping here ends the copy
		// early and skips opening the file.
		if (saveTask != null) {
			saveTask.stopTask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (saveTask != null) {
			saveTask.stopTask();
		}
	}

	private void handleIncomingIntent() {
		Uri targetUri = null;
		Intent intent = null;
		try {
			intent = getIntent();

			// EXTRA_STREAM is read only for SEND, and an extra that is not a Uri is ignored.
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					Object obj = extras.get(Intent.EXTRA_STREAM);
					if (obj != null && obj instanceof Uri) {
						targetUri = (Uri) obj;
					}
				}
			}
			// if no stream was shared, fall back to the intent data
			if (targetUri == null) {
				targetUri = intent.getData();
			}
			if (targetUri != null) {
				String filePathFromContentUri = ImageUtils.getFilePathFromUri(this, targetUri);
				if (StringUtils.isNotEmpty(filePathFromContentUri)) {
					File targetFile = new File(filePathFromContentUri);
					if (targetFile.exists()) {
						if (targetFile.isFile()) {
							openFile(targetFile);
						} else if (targetFile.isDirectory()) {
							openFolder(targetFile);
						}
					}
				}
			}
		} catch (IllegalArgumentException ex) {
			// Reached when a call in the block above throws IllegalArgumentException; the content
			// is then copied instead of being opened in place.
			ErrorLogger.logError(ex);

			// try to detect file name, size
			if (targetUri != null) {
				// -1 means the size is unknown; it passes both limit checks below, so a stream of
				// unknown size is still copied.
				long fileSize = -1;
				String fileName = "";
				try {
					Map<String, Object> map = ImageUtils.queryFileInfo(this, targetUri, null, null);
					Object _size = map.get(OpenableColumns.SIZE);
					if (_size != null && _size instanceof Long) {
						fileSize = (Long) _size;
					}
					Object _disPlayname = map.get(OpenableColumns.DISPLAY_NAME);
					if (_disPlayname != null && _disPlayname instanceof String) {
						fileName = (String) _disPlayname;
						// An invalid display name is cleared so that SaveStreamTask derives its
						// own name.
						if (StringUtils.isNotEmpty(fileName) && !FileIntentHelper.isValidFileName(fileName)) {
							fileName = "";
						}
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

				File extDir = Environment.getExternalStorageDirectory();
				long availSize = extDir.getUsableSpace();
				// file size must less or equal 1GB
				if (!(fileSize > 1 * (1024 * 1024 * 1024))) {
					if (fileSize <= availSize) {
						// a shared stream (SEND) is copied as the data of a VIEW is
						if (intent.getData() == null) {
							intent.setDataAndType(targetUri, intent.getType());
						}
						startSaveTask(intent, fileName);
						// The finally block still runs, but saveTask is now set, so it does not
						// finish the activity.
						return;
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
		} finally {
			// a running task finishes the activity itself
			if (saveTask == null && encodingTask == null) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For a directory the browser starts inside it, and for a file it starts in the parent;
	 * startpath and browserroot are equal, so the browser is rooted at that folder.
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
		// While the start page is not running, or no type matches, the file is shown in the in-app browser.
		boolean openWithExternalApp = false;
		if (StartPageActivity.isActive) {
			openWithExternalApp = openWithExternalApp(file);
		}
		if (!openWithExternalApp) {
			openFileInBrowser(file);
		}
	}

	private void openFileInBrowser(File file) {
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

	/**
	 * Copies the intent's data stream into StoragePaths.tempDir under a derived name, then opens
	 * the copy after the background work completes.
	 */
	class SaveStreamTask extends CommonTask2 {
		private Intent intent;
		private String fileName;
		private File savedFile;
		private boolean completed;

		public SaveStreamTask(Intent intent, String fileName) {
			this.intent = intent;
			this.fileName = fileName;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return saveStream((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background result is always null.
			openSavedFile((Void) result);
		}

		protected Void saveStream(Void... params) {
			FileOutputStream os = null;
			InputStream stream = null;
			boolean canceled = false;
			boolean failed = false;
			try {
				// If the task is stopped before it starts, nothing is written and savedFile stays
				// null, so openSavedFile returns early.
				if (isStopped()) {
					return null;
				}
				// write input stream data to temp file
				stream = getContentResolver().openInputStream(intent.getData());
				if (stream != null) {
					// Names are tried in this order: the provider's display name, then the Uri's
					// last path segment, then "temp__<millis>".
					if (TextUtils.isEmpty(fileName)) {
						try {
							fileName = intent.getData().getLastPathSegment();
							if (!StringUtils.isNotEmpty(fileName)) {
								String fileExt = FileUtils2.getFileExtensionFromName(intent.getData().toString());
								fileName = "temp__" + System.currentTimeMillis();

								// An extension of up to five characters is kept, so "zip" gives
								// "temp__<millis>.zip" and a six-character extension is dropped.
								if (StringUtils.isNotEmpty(fileExt) && fileExt.length() < 6) {
									fileName = fileName + "." + fileExt;
								}
							}
						} catch (Exception ex) {
							ErrorLogger.logError(ex);
						}
					}
					// Last fallback: "<millis>.dat" for a name that is still empty or invalid.
					if (TextUtils.isEmpty(fileName) || !FileIntentHelper.isValidFileName(fileName)) {
						fileName = System.currentTimeMillis() + ".dat";
					}
					// Only the base name is cut to 200 characters before the extension is added
					// back, so a 250-character base with "txt" becomes 204 characters.
					if (fileName.length() > 200) {
						String[] splitNameAndExtensionFromName = FileUtils2.splitNameAndExtensionFromName(fileName);
						fileName = splitNameAndExtensionFromName[0].substring(0, Math.min(200, splitNameAndExtensionFromName[0].length()));
						String extension = splitNameAndExtensionFromName[1];
						if (StringUtils.isNotEmpty(extension)) {
							fileName = fileName + "." + extension;
						}
					}

					File topDir = new File(StoragePaths.tempDir);
					if (!topDir.exists()) {
						// The result of mkdirs is not checked; if the directory is missing, the
						// FileOutputStream constructor throws and the copy counts as failed.
						topDir.mkdirs();
					}

					// A file with the same name in the temp directory is truncated and
					// overwritten.
					savedFile = new File(topDir, fileName);
					os = new FileOutputStream(savedFile);

					final byte[] buffer = new byte[16 * 1024];
					int read = 0;
					long totalRead = 0;
					while ((read = stream.read(buffer)) != -1) {
						os.write(buffer, 0, read);
						totalRead += read;
						// if size is greater than 1GB
						if (isStopped() || totalRead > (1 * (1024 * 1024 * 1024))) {
							canceled = true;
							break;
						}
					}
				}
			} catch (Throwable ex) {
				// Catching Throwable also covers errors such as running out of memory; failed
				// causes the partial file to be deleted below.
				ErrorLogger.logError(ex);
				failed = true;
			} finally {
				// Both streams are closed on every path; errors while closing are only logged.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						ErrorLogger.logError(e);
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						ErrorLogger.logError(e);
					}
					// task was canceled or failed
					if (canceled || failed) {
						// delete the saved file
						savedFile.delete();
					}
				}
			}
			return null;
		}

		protected void openSavedFile(Void result) {
			super.onPostExecute(result);
			try {
				// savedFile is null when the provider returned no stream or the task was stopped
				// before opening it.
				if (isStopped() || savedFile == null)
					return;
				// A zero-length copy, or one deleted after a cancel or failure, is not opened.
				if (savedFile.exists() && savedFile.length() > 0) {
					openFile(savedFile);
				}
			} finally {
				completed = true;
				// If openFile started an encoding check, that task's callback finishes the
				// activity instead.
				if (encodingTask == null) {
					finish();
				}
			}

		}
	};

	private void startSaveTask(Intent intent, String fileName) {
		// Stops any earlier copy, so only one copy is running at a time.
		if (saveTask != null) {
			saveTask.stopTask();
		}

		saveTask = new SaveStreamTask(intent, fileName);
		saveTask.startTask(new Void[] { null });
	}

	/**
	 * Dispatches on the code from getFileTypeCode, which also fills extBuilder with the extension.
	 * Exact codes are checked before masked groups, so 96 and 97 go to openTextDirect while 98
	 * falls into the 0xF0 == 96 group. A return value of false sends the file to the in-app
	 * browser.
	 */
	private boolean openWithExternalApp(final File file) {
		boolean open = true;
		StringBuilder extBuilder = new StringBuilder();
		final int typeCode = FileUtils2.getFileTypeCode(file, extBuilder);
		if (typeCode == 32) {
			FileIntentHelper.openFlash(UnArchiveOpenActivity.this, file, true);
		} else if ((typeCode & 0xF0) == 16) {
			FileIntentHelper.openImageViewer(UnArchiveOpenActivity.this, file, true);
		} else if ((typeCode & 0xF0) == 48) {
			FileIntentHelper.openAudio(UnArchiveOpenActivity.this, file, true);
		} else if ((typeCode & 0xF0) == 64) {
			FileIntentHelper.openVideo(UnArchiveOpenActivity.this, file, true);
		} else if ((typeCode & 0xF0) == 80) {
			// This group gets no external viewer and falls through to the in-app browser.
			open = false;
		} else if (typeCode == 96 || typeCode == 97) {
			FileIntentHelper.openTextDirect(UnArchiveOpenActivity.this, file, true);
		} else if ((typeCode & 0xF0) == 96) {
			FileIntentHelper.openOfficeDocument(UnArchiveOpenActivity.this, file, typeCode, true);
		} else if (typeCode == 33) {
			FileIntentHelper.openPdf(UnArchiveOpenActivity.this, file, true);
		} else if (typeCode == 35) {
			FileIntentHelper.openApk(UnArchiveOpenActivity.this, file, false);
		} else if (typeCode == 36) {
			FileIntentHelper.openWithChooser(UnArchiveOpenActivity.this, file, false);
		} else if (AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(extBuilder.toString())) {
			checkEncodingAndOpen(file);
		} else {
			open = false;
		}
		return open;
	}

	/**
	 * Replaces any earlier check, and its callback receives the detected encoding as extraInfo.
	 * The callback always calls finish, which is why a non-null encodingTask stops the other paths
	 * from finishing the activity.
	 */
	void checkEncodingAndOpen(final File file) {
		if (encodingTask != null) {
			encodingTask.stop();
		}

		// The field is assigned synchronously inside handleIncomingIntent's try block, so its
		// finally block already sees the task.
		encodingTask = new EncodingCheckerTask(this, file, new TaskWithExtras() {
			@Override
			public void run(Object extraInfo) {
				String encoding = (String) extraInfo;
				if (!ActivityUtils.isActivityAlive(UnArchiveOpenActivity.this)) {
					if (StringUtils.isNotEmpty(encoding)) {
						FileIntentHelper.openTextWithEncoding(UnArchiveOpenActivity.this, file, encoding, false);
					}
				}
				finish();
			}
		});
		encodingTask.start();
	}

}
