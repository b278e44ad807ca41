/*
 * Shows an image file that may need root access to read. onCreate checks the path and size extras,
 * then starts PictureLoadTask, which runs a root "cat" of the file through RootExecManager and
 * streams its output into an app-private temp file. While it runs, a horizontal progress dialog
 * tracks bytes written against the expected size. If the copy succeeds and the user has not
 * cancelled, a second root command runs and showResult decodes the temp file through ImageLoader,
 * bounded to 800x800, into the image view. The dialog's cancel button stops the running command,
 * and onDestroy cancels the task; the rotate button turns a TouchImageView2 by 90 degrees per tap.
 */
package org.test.flashtest.browser.root.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.browser.root.shell.command.CommandCallback;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.ui.image.TouchImageView2;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.FileIntentHelper;

public class PictureViewerAct2 extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate: true on API level 8 and above, which selects the layout with the rotate
	 * button and zoom text; otherwise only a bare ImageView is shown.
	 */
	public boolean rotationSupported = false;

	private ImageView imageView;
	private ImageView rotateButton;
	private TextView zoomValueView;

	private int taskId = 0;
	private PictureLoadTask loadTask;
	/**
	 * Written by the background copy and read by showResult; deleted when the copy fails or the
	 * user cancels.
	 */
	private File tempFile;

	private ImageSize imageSize;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Activity-level flag, set only by onCancelClicked and read by runInBackground after the copy;
	 * separate from the task's own flag of the same name.
	 */
	private boolean cancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppSettings settings = AppSettings.getInstance();
		// The theme is applied before super.onCreate and setContentView so the window is built
		// with it.
		if (settings.clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		try {
			// Must come before setContentView; any failure while building the views is logged and
			// onCreate carries on to read the intent.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			rotationSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
			if (rotationSupported == true) {
				setContentView(R.layout.root_picture_viewer);
				imageView = (ImageView) findViewById(R.id.imageView);
				rotateButton = (ImageView) findViewById(R.id.rotateIv);
				zoomValueView = (TextView) findViewById(R.id.zoomValueTv);

				rotateButton.setOnClickListener(this);
			} else {
				// Fallback view: rotateButton stays null, so onClick never rotates.
				imageView = new ImageView(this);
				setContentView(imageView);
			}

		} catch (Throwable e1) {
			ErrorLogger.logException(e1);
		}

		Intent it = getIntent();
		if (it == null) {
			finish();
			return;
		}

		// Both extras are required, and a size of zero or less also closes the activity, since
		// updateProgress divides by it.
		if (it.hasExtra("intent_file_path") && it.hasExtra("intent_file_Size")) {
			String filePath = it.getStringExtra("intent_file_path");
			long fileSize = it.getLongExtra("intent_file_Size", 0);
			if (fileSize <= 0) {
				finish();
				return;
			}

			imageSize = new ImageSize(800, 800);// set the maximum
			displayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.circle_menu_transparent)
					.showImageOnFail(R.drawable.circle_menu_transparent)
					.cacheInMemory(true).considerExifParams(true).build();
			// requestId inside the task starts at 0, so the cat command gets id 0 and the
			// follow-up echo gets id 1.
			loadTask = new PictureLoadTask(filePath, fileSize);
			loadTask.startTask(new Void[]{null});
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early without starting a load.
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
	}

	class PictureLoadTask extends CommonTask {
		private String filePath;
		private long fileSize;
		private ProgressDialog progressDialog;
		private CommandCallback request;
		private int requestId;
		/**
		 * Task-local flag set by cancelLoad and by showResult; onData stops writing once it is
		 * true.
		 */
		private boolean cancelled = false;

		public PictureLoadTask(String filePath, long fileSize) {
			this.filePath = filePath;
			this.fileSize = fileSize;
			cancelled = false;
			requestId = 0;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Boolean) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is only built while the activity is not finishing.
			if (isFinishing() == false) {
				progressDialog = ProgressDialogs.createProgressDialog(PictureViewerAct2.this);
				progressDialog.setMessage(getString(R.string.reading_a_file));
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCancelClicked();
					}
				});
				// Not cancelable, so Back cannot dismiss it; only the cancel button ends the load
				// early.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

		}

		protected Boolean runInBackground(Void... params) {
			if (isFinishing() == true) {
				return false;
			}

			boolean bRet = false;
			// Takes the text after the last '/', e.g. "/data/x/a.png" gives "a.png"; with no
			// slash, lastIndexOf returns -1 and the whole path is used.
			int pos = filePath.lastIndexOf('/');
			String filename = filePath.substring(pos + 1);
			File dir = getDir("TempDir", Context.MODE_PRIVATE);
			tempFile = new File(dir, filename);
			String cmd = "cat " + RootCommand.quote(filePath);
			bRet = runCommandToFile(new String[]{cmd}, tempFile.getAbsolutePath());
			// The echo runs only after a successful copy with no user cancel, and its result
			// becomes the task result; otherwise the partial temp file is removed.
			if (bRet == true && PictureViewerAct2.this.cancelled == false) {
				StringBuilder sbResult = new StringBuilder();
				String[] cmd2 = new String[]{"echo Ended"};
				bRet = RootExecManager.getInstance().runCommand(requestId++, cmd2, sbResult, 0);
			} else {
				if (tempFile.exists()) tempFile.delete();
			}
			ErrorLogger.logDebug("PictureViewerAct2", "result=" + bRet);
			return bRet;
		}

		protected void updateProgress(Long... values) {
			long downloadedByte = values[0];
			long fileSize = values[1];
			// Rounds to the nearest percent, e.g. 512 of 2048 bytes gives 25.0 + 0.5, which is 25;
			// 1 of 3 gives 33.83, truncated to 33.
			int progress = (int) ((100.0 * downloadedByte) / fileSize + 0.5);
			progressDialog.setProgress(progress);
		}

		protected void showResult(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// Nothing is shown if the load was cancelled by either path or the activity is
			// closing.
			if (cancelled == true || isCancelled() == true || isFinishing() == true) {
				return;
			}
			if (result == true) {
				// Marks the task done so a later cancelLoad from onDestroy does nothing.
				cancelled = true;
				Uri uri = Uri.fromFile(tempFile);
				// loadImageSync decodes on the calling thread, bounded by imageSize and using
				// displayOptions.
				Bitmap bitmap = imageLoader.loadImageSync(uri.toString(), imageSize, displayOptions);
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * The guard makes cancel run at most once per task.
		 */
		public void cancelLoad() {
			if (cancelled == false) {
				cancel(false);
				cancelled = true;
			}
		}

		/**
		 * Marks the root callback stopped so onData ignores further chunks, cancels the task, and
		 * sets the activity flag that stops the echo step; repeated taps are no-ops.
		 */
		private void onCancelClicked() {
			if (PictureViewerAct2.this.cancelled == false) {
				if (request != null) {
					request.setState(RootCommand.STATE_STOPPED);
				}
				cancelLoad();
				PictureViewerAct2.this.cancelled = true;
				progressDialog.dismiss();
			}
		}

		/**
		 * Returns true only when execute reports success and no chunk write has failed by the time
		 * it returns.
		 */
		private boolean runCommandToFile(final String[] cmds, String saveFile) {
			File dstFile = new File(saveFile);
			if (dstFile.exists() == true) dstFile.delete();//remove old file

			FileOutputStream fos = null;
			boolean bRet = false;
			try {
				fos = new FileOutputStream(dstFile);
				final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(fos));
				// A one-element array lets the anonymous callback record a write failure for the
				// enclosing method.
				final boolean[] writeFailed = new boolean[]{false};

				request = new CommandCallback(requestId++, fileSize, cmds) {
					@Override
					public void onData(byte[] buf, int bufOff, int size, boolean error) {
						// done, stopped and bytesWritten come from CommandCallback; chunks
						// arriving after a stop or cancel are dropped.
						if (done == false && stopped == false && PictureLoadTask.this.cancelled == false) {
							try {
								output.write(buf, bufOff, size);
								PictureLoadTask.this.publishProgress(new Long[]{bytesWritten, PictureLoadTask.this.fileSize});
							} catch (IOException e) {
								writeFailed[0] = true;
								ErrorLogger.logException(e);
							}
							super.onData(buf, bufOff, size, error);
						}

					}

					@Override
					public void onTimeout() {
						ErrorLogger.logDebug("PictureViewerAct2", "onTimeout");
					}
				};
				if (RootExecManager.getInstance().execute(request) == false) {
					bRet = false;
					ErrorLogger.logDebug("PictureViewerAct2", "Fail (" + cmds + ")");
				} else {
					bRet = !writeFailed[0];
				}
				// The flush moves the buffered bytes into fos; the finally block closes only fos,
				// so without this the tail of the image would be lost.
				output.flush();
			} catch (Exception e) {
				bRet = false;
				ErrorLogger.logException(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e2) {
						ErrorLogger.logException(e2);
					}
				}
			}
			return bRet;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Reapplies the app's locale override after each configuration change.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	public void onZoomChanged(float scale, int zoomPercent) {
	}

	@Override
	public void onClick(View v) {
		// Rotation needs the layout's TouchImageView2; the angle cycles 0, 90, 180, 270, then (270
		// + 90) % 360 = 0.
		if (rotateButton == v && imageView instanceof TouchImageView2) {
			TouchImageView2 photoView = (TouchImageView2) imageView;
			int angle = photoView.getAngle();
			angle = (angle + 90) % 360;
			photoView.setAngle(angle);
		}
	}

}
