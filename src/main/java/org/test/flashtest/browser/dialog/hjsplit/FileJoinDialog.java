/*
 * Joins split file parts named base.001, base.002 and so on into one file at the source path
 * without its last extension, inside a dialog with confirm, rename and progress panels. onCreate
 * first checks that a .002 sibling exists and closes the dialog if it does not. startJoin picks
 * the destination and may ask whether to overwrite, cancel or rename. It then hands the source and
 * output to JoinTask, which sums the part sizes, checks free space, copies the parts in order,
 * reports progress and finally asks through the callback whether to open the result. Stopping or
 * cancelling the dialog cancels the running task.
 */
package org.test.flashtest.browser.dialog.hjsplit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DocumentFileWriter;
import org.test.flashtest.util.TouchSimulator;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;

public class FileJoinDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

	private Callback2<Boolean, File> callback;

	private Context context;
	/**
	 * The three panels are steps of the dialog: whenever the code switches step it makes one
	 * visible and hides the other two.
	 */
	private ViewGroup confirmLayout, renameLayout, progressLayout;
	private TextView confirmText, newNameExp, progressPercent, progressFile;
	private Button okButton, cancelButton, renameOkButton, renameCancelButton, progressCancelButton;
	private ProgressBar progressBar;
	private EditText newNameEdit;

	private File sourceFile;
	/**
	 * Name of the second part, set by checkFilesExist; fileName holds the first part's name. Both
	 * are used only in the confirmation text.
	 */
	private String joinedName;
	private String fileName;

	/**
	 * Set by startJoinTask and cleared by cancelTask; null while no join is running or after a
	 * cancel.
	 */
	private JoinTask joinTask;

	/**
	 * @param context
	 * @param sourceFile
	 * @param callback  parameter first:  true = open the joined file, false = do not open it
	 *                  parameter second: output file
	 */
	public FileJoinDialog(Context context, File sourceFile, Callback2<Boolean, File> callback) {
		super(context);
		this.context = context;
		this.sourceFile = sourceFile;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle svaedInstanceState) {
		super.onCreate(svaedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.join_file_dialog);

		// checkFilesExist must run before bindViews because it fills fileName and joinedName for
		// the confirmation message; if the second part is missing the dialog closes without
		// binding any views.
		boolean s = checkFilesExist();
		if (!s) {
			dismiss();
		} else {
			bindViews();
		}
	}

	@Override
	protected void onStop() {
		// Every stop of the dialog, including dismiss, cancels a running join, so the task's
		// cleanup deletes the partial output.
		super.onStop();
		onCancel(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelTask();
	}

	private void bindViews() {
		confirmLayout = (ViewGroup) findViewById(R.id.joinConfirmLayout);
		confirmText = (TextView) findViewById(R.id.joinConfirmTv);
		okButton = (Button) findViewById(R.id.joinOkBtn);
		cancelButton = (Button) findViewById(R.id.joinCancelBtn);

		renameLayout = (ViewGroup) findViewById(R.id.renameLayout);
		newNameEdit = (EditText) findViewById(R.id.newNameEd);
		newNameExp = (TextView) findViewById(R.id.newNameExpTv);
		renameOkButton = (Button) findViewById(R.id.renameOkBtn);
		renameCancelButton = (Button) findViewById(R.id.renameCancelBtn);

		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressPercent = (TextView) findViewById(R.id.progress_percent);
		progressFile = (TextView) findViewById(R.id.progress_file);
		progressCancelButton = (Button) findViewById(R.id.progressCancelBtn);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		renameOkButton.setOnClickListener(this);
		renameCancelButton.setOnClickListener(this);
		progressCancelButton.setOnClickListener(this);

		String msg = String.format(context.getString(R.string.msg_do_you_want_to_join_files), fileName, joinedName);
		confirmText.setText(msg);

		// The argument lists the characters the hint shows as not allowed; the rename handler
		// itself only rejects an empty name or a taken one.
		msg = String.format(context.getString(R.string.msg_warning_new_name), "/:*?<>|");
		newNameExp.setText(msg);

		progressPercent.setText("");
		progressFile.setText("");
	}

	/**
	 * For movie.avi.001 the last dot gives baseName movie.avi, so movie.avi.002 must exist as a
	 * file in the same folder. A name with no dot, or whose only dot is its first character,
	 * returns false.
	 */
	private boolean checkFilesExist() {
		boolean re = false;
		fileName = sourceFile.getName();
		int dotIdx = fileName.lastIndexOf('.');
		if (dotIdx > 0) {
			String baseName = fileName.substring(0, dotIdx);
			joinedName = baseName + ".002";
			File secondF = new File(sourceFile.getParentFile(), joinedName);
			if (sourceFile.exists() && sourceFile.isFile() && secondF.exists() && secondF.isFile()) {
				re = true;
			}
		}
		return re;
	}

	@Override
	public void onClick(View v) {
		if (okButton == v) {
			startJoin();
		} else if (cancelButton == v) {
			dismiss();
			cancelTask();
		} else if (renameOkButton == v) {
			// A name that is empty after trimming leaves the rename panel open with no message.
			final String newName = newNameEdit.getText().toString().trim();
			if (newName.length() == 0) {
				return;
			}

			// Same default destination as in startJoin. Here it serves only to find the target
			// folder and to let the default name itself through.
			String dstFolderStr = "";
			int dotIdx = sourceFile.getAbsolutePath().lastIndexOf('.');
			if (dotIdx > 0) {
				dstFolderStr = sourceFile.getAbsolutePath().substring(0, dotIdx);
			}

			File dstFolder = new File(dstFolderStr);
			File newFile = new File(dstFolder.getParentFile(), newName);
			// An existing file is rejected unless it is the default destination, so typing the
			// default name again overwrites it, just like the Overwrite choice.
			if (newFile.exists() && !FileUtils2.isSamePath(dstFolder, newFile)) {
				String toastMsg = String.format(context.getString(R.string.msg_exist_filename), newName);
				ToastUtil.showToastWithDuration(context, toastMsg, Toast.LENGTH_SHORT);
			} else {
				// The confirm panel shows only briefly; the task's onPreExecute replaces it with
				// the progress panel.
				confirmLayout.setVisibility(View.VISIBLE);
				renameLayout.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);

				try {
					startJoinTask(sourceFile, newFile);
				} catch (Exception e) {
					ErrorLogger.log(e);
					showError(e);
				}
			}
		} else if (renameCancelButton == v) {
			confirmLayout.setVisibility(View.VISIBLE);
			renameLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		} else if (progressCancelButton == v) {
			dismiss();
			cancelTask();
		}
	}

	/**
	 * The destination is the source's absolute path with its last extension removed, e.g.
	 * /sdcard/a/movie.avi.001 becomes /sdcard/a/movie.avi. If it already exists, a three-button
	 * dialog offers overwrite, cancel or rename; otherwise the join starts at once.
	 */
	private void startJoin() {
		String dstFolderStr = "";
		int dotIdx = sourceFile.getAbsolutePath().lastIndexOf('.');
		if (dotIdx > 0) {
			dstFolderStr = sourceFile.getAbsolutePath().substring(0, dotIdx);
		}

		final File dstFolder = new File(dstFolderStr);
		if (dstFolder.exists()) {
			String msg = String.format(this.context.getString(R.string.msg_do_you_want_overwwrite_rename), dstFolder.getName());

			DialogHelper.showThreeButtonDialogWithCancel(this.context, this.context.getString(R.string.notice_caption), msg, this.context.getString(R.string.overwrite_capital),
					new Runnable() {
						@Override
						public void run() {
							try {
								startJoinTask(sourceFile, dstFolder);
							} catch (Exception e) {
								try {
									ErrorLogger.log(e);
									showError(e);
								} catch (Exception ex) {
									ErrorLogger.log(ex);
								}
							}
						}
					}, this.context.getString(R.string.cancel_btn), new Runnable() {
						@Override
						public void run() {
							try {
								dismiss();
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}, this.context.getString(R.string.rename_capital), new Runnable() {
						@Override
						public void run() {
							try {
								renameLayout.setVisibility(View.VISIBLE);
								confirmLayout.setVisibility(View.GONE);
								progressLayout.setVisibility(View.GONE);

								// After showing the keyboard, a touch at 10,10 inside the name
								// field is simulated 500 ms later.
								KeyboardUtils.showKeyboard(context, newNameEdit, true);
								newNameEdit.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											TouchSimulator.dispatchTouch(newNameEdit, false, 10, 10);
										} catch (Exception e) {
											ErrorLogger.log(e);
										}
									}
								}, 500);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}, null);
		} else {
			try {
				startJoinTask(sourceFile, dstFolder);
			} catch (Exception e) {
				ErrorLogger.log(e);
				showError(e);
			}
		}
	}

	/**
	 * Each call creates a new task and replaces joinTask; an earlier task is not cancelled here.
	 */
	private void startJoinTask(File sourceFile, File outputFile) {
		joinTask = new JoinTask(context, sourceFile, outputFile);
		joinTask.startTask((Void) null);
	}

	/**
	 * cancelJoin asks the task to stop without interrupting it. Nulling the field makes repeated
	 * calls, e.g. from cancel and then onStop, do nothing.
	 */
	private void cancelTask() {
		if (joinTask != null) {
			joinTask.cancelJoin();
			joinTask = null;
		}
	}

	/**
	 * Only a non-empty exception message is shown; an exception while showing the toast is logged
	 * and dropped.
	 */
	private void showError(Exception e) {
		try {
			if (StringUtils.isNotEmpty(e.getMessage())) {
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
			}
		} catch (Exception x) {
			ErrorLogger.log(x);
		}
	}

	/**
	 * Pads the number to at least three digits, so 7 gives base.007 and 12 gives base.012. The
	 * path is returned only if it names an existing regular file; an empty string tells callers
	 * the sequence has ended.
	 */
	private String buildPartName(String basePartName, int partNum) {
		String numStr = String.valueOf(partNum);
		while (numStr.length() < 3) {
			numStr = "0" + numStr;
		}
		String partStr = basePartName + "." + numStr;
		File part = new File(partStr);
		boolean exist = part.isFile() && part.exists();

		if (exist)
			return partStr;
		else
			return "";
	}

	class JoinTask extends CommonTask<Void, Void, Void> {

		/**
		 * Byte counts shared by the background loop and onProgressUpdate, which derives the
		 * percent and the bar position from them.
		 */
		private long totalSize = 0;
		private long doneSize = 0;
		private File sourceFile;
		private File targetFile;
		private File currentProcessFile;
		/**
		 * cancelled is set by cancelJoin. failed and msg carry the outcome from doInBackground to
		 * onPostExecute, and permissionNotGranted marks a failure that launched a storage
		 * permission request.
		 */
		private boolean cancelled;
		private boolean failed;
		private String msg;
		private Context context;
		private boolean permissionNotGranted = false;

		public JoinTask(Context context, File sourceFile, File targetFile) {
			this.context = context;
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressLayout.setVisibility(View.VISIBLE);
			confirmLayout.setVisibility(View.GONE);
			renameLayout.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped()) {
				return null;
			}

			// Free space is measured on the first entry of AppSettings.selectedFiles whose path
			// prefixes the source path, falling back to the external storage root.
			String targetStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (AppSettings.selectedFiles.size() > 0) {
				for (File f : AppSettings.selectedFiles) {
					if (sourceFile.getAbsolutePath().startsWith(f.getAbsolutePath())) {
						if (!targetStorage.equals(f.getAbsolutePath())) {
							targetStorage = f.getAbsolutePath();
						}
						break;
					}
				}
			}
			// If freeBytes throws, availableSize stays -1, so any total size fails the space check
			// below.
			long availableSize = -1;
			try {
				availableSize = DeviceInfo.freeBytes(new File(targetStorage));
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			// A 4 KB buffer by default, and a larger one when the device reports more than 50 MB
			// of available memory.
			int bufferSize = 1024 * 4;
			int freeMemInMb = DeviceUtil.getAvailableMemoryMb(context);
			if (freeMemInMb > 50) {
				bufferSize = 64535;
			}

			byte[] buf = new byte[bufferSize];

			// get total size
			String targetFilePathString = "";
			int dotIdx = sourceFile.getAbsolutePath().lastIndexOf('.');
			if (dotIdx > 0) {
				targetFilePathString = sourceFile.getAbsolutePath().substring(0, dotIdx);
			}

			// This local shadows the field: it is the base path of the parts, derived from the
			// source. this.targetFile is the output, which may carry a new name from the rename
			// step.
			File targetFile = new File(targetFilePathString);

			// Parts are counted from .001 upward and stop at the first gap, at most 999 of them;
			// e.g. with .001 to .003 present and .004 missing, three lengths are summed.
			for (int i = 1; i < 1000; ++i) {
				String partPath = buildPartName(targetFile.getAbsolutePath(), i);
				if (StringUtils.isNotEmpty(partPath)) {
					File f = new File(partPath);
					totalSize += f.length();
				} else {
					break;
				}
			}

			if (isStopped()) {
				return null;
			}

			// do join
			if (totalSize > availableSize) {
				failed = true;
				msg = "insufficient space on the device";
			} else {
				OutputStream out = null;
				try {
					try {
						out = new FileOutputStream(this.targetFile);
					} catch (Exception e) {
						// fall back to the storage access permission when direct writing fails
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// Only paths the app already has storage access to are retried. If the
							// folder is not writable, a permission request is launched and the
							// exception thrown is caught just below, leaving out null.
							if (SdCardPermissionHelper.hasAccessToPath(context, this.targetFile.getParentFile().getAbsolutePath())) {
								try {
									if (!LollipopFileUtils.isDirWritable(context, this.targetFile.getParentFile())) {
										SdCardPermissionHelper.launchPermissionRequest(context, this.targetFile);
										permissionNotGranted = true;
										throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
									}
									out = SdCardPermissionHelper.openOutputStream(context, this.targetFile.getParentFile(), this.targetFile.getName());
								} catch (Exception ex) {
									ErrorLogger.log(ex);
								}
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							DocumentFileWriter dfw = new DocumentFileWriter(context.getContentResolver(), this.targetFile);
							try {
								out = dfw.getOutputStream();
							} catch (IOException ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					// A null stream here means every way of opening the output failed; the
					// IOException below turns that into the failed outcome with a message.
					if (out != null) {
						for (int i = 1; i < 1000; ++i) {
							// Cancellation is checked only before each part, so a part already
							// being copied is finished before the loop stops.
							if (isStopped()) {
								break;
							}

							String partPath = buildPartName(targetFile.getAbsolutePath(), i);
							if (StringUtils.isNotEmpty(partPath)) {
								currentProcessFile = new File(partPath);
								FileInputStream fin = new FileInputStream(partPath);
								try {
									int read;
									while ((read = fin.read(buf)) != -1) {
										out.write(buf, 0, read);
										doneSize += read;
										// Progress is published after every buffer written.
										publishProgress();
									}
								} finally {
									fin.close();
								}
							} else {
								break;
							}
						}

					} else {
						throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					failed = true;
					if (StringUtils.isNotEmpty(e.getMessage())) {
						msg = e.getMessage();
					}
				} finally {
					// When the output was never opened, no delete is attempted.
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						// A cancelled or failed join leaves no partial output under the joined name.
						if (failed || isStopped()) {
							LollipopFileUtils.deleteFile(context, this.targetFile);
						}
					}
				}
			}

			if (isStopped()) {
				return null;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// E.g. 250 of 1000 bytes done gives 25.0, shown as 25%.
			double donePercent = (double) doneSize / (double) totalSize * 100;
			int pv = (int) donePercent;
			progressPercent.setText(String.valueOf(pv) + "%");

			// ProgressBar takes int values, so both sizes are divided by a scale. 5,368,709,120
			// bytes gives scale 3 and max 1,789,569,706; any total below Integer.MAX_VALUE gives
			// scale 1.
			long scale = totalSize / Integer.MAX_VALUE + 1;
			if (progressBar.getMax() != (int) (totalSize / scale)) {
				progressBar.setMax((int) (totalSize / scale));
			}

			progressBar.setProgress((int) (doneSize / scale));
			if (currentProcessFile != null) {
				progressFile.setText(currentProcessFile.getName());
			}
		}

		@Override
		protected void onPostExecute(Void value) {
			super.onPostExecute(value);

			// process canceled
			if (isStopped()) {
				return;
			}

			try {
				// After a permission request the confirm panel returns, and its OK button can
				// start the join again; other failures only show their message.
				if (failed) {
					if (permissionNotGranted) {
						confirmLayout.setVisibility(View.VISIBLE);
						renameLayout.setVisibility(View.GONE);
						progressLayout.setVisibility(View.GONE);
					} else if (StringUtils.isNotEmpty(msg)) {
						ToastUtil.showToastWithDuration(context, msg, Toast.LENGTH_LONG);
					}
				} else {
					// Here targetFile is the field, the output. Only a non-empty regular file
					// leads to the open question; otherwise the dialog stays on the progress
					// panel.
					if (targetFile != null && targetFile.isFile() && targetFile.exists() && targetFile.length() > 0) {
						String title = context.getString(R.string.notice);
						String message = String.format(context.getString(R.string.msg_do_you_want_to_execute_joined_file), targetFile.getName());
						// OK passes true and Cancel passes false to the callback, each with the
						// output file. The dismiss below closes this dialog, whose onStop calls
						// cancelTask on the finished task.
						DialogHelper.showTwoButtonDialogCancelable(context, title, message, context.getString(R.string.ok_btn), new Runnable() {

							@Override
							public void run() {
								try {
									callback.accept(true, targetFile);
								} catch (Exception e) {
									ErrorLogger.log(e);
								}
							}
						}, context.getString(R.string.cancel_btn), new Runnable() {
							@Override
							public void run() {
								callback.accept(false, targetFile);
							}
						}, true);

						try {
							dismiss();
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * The flag makes repeated calls do nothing; cancel(false) does not interrupt the running
		 * thread, so the copy loop stops at its own checks.
		 */
		public void cancelJoin() {
			if (!cancelled) {
				cancelled = true;
				this.cancel(false);
			}
		}

		/**
		 * Covers both this task's own flag and the cancelled state kept by CommonTask.
		 */
		private boolean isStopped() {
			return cancelled || this.isCancelled();
		}
	}

}
