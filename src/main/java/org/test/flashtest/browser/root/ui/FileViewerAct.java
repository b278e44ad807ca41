/*
 * Copies a file that may be readable only through a root shell into a reachable location, then
 * opens the copy. onCreate checks the launch extras and handles zero-size files without copying;
 * otherwise it starts a FileLoadTask. The task shows a progress dialog and streams the output of a
 * root "cat" into the destination file. handleResult then picks a viewer from the launch command
 * or media type and finishes the activity. The fields file and cancelled are shared between the
 * activity and its inner task, and onDestroy cancels the task.
 */
package org.test.flashtest.browser.root.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import dk.raldetor.asqlitemanager.DBViewer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.CommandCallback;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

public class FileViewerAct extends Activity {

	/**
	 * Destination of the copy, chosen in copyInBackground and read later by handleResult to open
	 * the viewer.
	 */
	private File file;
	/**
	 * Set only by abortCopy; once true, copyInBackground skips the follow-up command and deletes
	 * the partial file.
	 */
	private boolean cancelled;
	private FileLoadTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate so that the theme applies to this activity's
		// window.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		if (intent == null) {
			finish();
			return;
		}
		
		// Path, size and media type are required, and without any one of them the activity ends
		// with no UI; every other extra falls back to 0 or null.
		if (!intent.hasExtra("intent_file_path") || !intent.hasExtra("intent_file_Size") || !intent.hasExtra("intent_media_type")) {
			finish();
			return;
		}
		
		int launchCmd = intent.getIntExtra("intent_launch_cmd", 0);
		
		String filepath = intent.getStringExtra("intent_file_path");
		long filesize = intent.getLongExtra("intent_file_Size", 0);
		long modifiedtime = intent.getLongExtra("intent_file_modified_time", 0);
		int mediaType = intent.getIntExtra("intent_media_type", 0);
		String outputFilePath = intent.getStringExtra("intent_output_file_path");
		
		// A size of 0 here was sent by the caller, since the extra is known to be present, so
		// there is nothing to copy; only launch command 87 produces output before finishing.
		if (filesize == 0) {
			// an empty file is created directly and handed to the zip editor
			if (launchCmd == 87) {
				File file = new File(outputFilePath);
				// The old file is removed first so that createNewFile always leaves a fresh
				// zero-length file.
				if (file.exists()) {
					file.delete();
				}
				try {
					file.createNewFile();
				} catch (Exception e) {
					ErrorLogger.log(e);
					finish();
					return;
				}

				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				it.setComponent(new ComponentName(
						"joa.zipper.editor",
						"joa.zipper.editor.Main"));
				it.putExtra("extra_no_advertise", true);
				it.setData(Uri.parse(FileUriUtil.getUriForFile(file, it).toString()));
				startActivity(it);
			}
			
			finish();
			return;
		}
		
		// The task carries every extra, because the copy and the viewer choice both happen after
		// onCreate returns.
		this.loadTask = new FileLoadTask(launchCmd, filepath, filesize, modifiedtime, mediaType, outputFilePath);
		this.loadTask.startTask(new Void[]{null});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// loadTask stays null when onCreate returned early.
		if (this.loadTask != null) {
			this.loadTask.cancelTask();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale override when the activity handles a configuration change itself
		// instead of being recreated.
		FileIntentHelper.applyLocaleOverride(this);
	}
	
	
	class FileLoadTask extends CommonTask {
		
		private int launchCmd;
		private String filePath;
		private long fileSize;
		private long modifiedTime;
		private int mediaType;
		private String outputPath;
		
		private ProgressDialog progressDialog;
		private CommandCallback command;
		
		/**
		 * Becomes true through cancelTask or a successful handleResult; after that, onData stops
		 * writing and handleResult only finishes the activity.
		 */
		private boolean finished = false;
		/**
		 * Volatile because it is set inside the command callback and read after execute returns.
		 */
		private volatile boolean writeFailed = false;
		/**
		 * Incremented for each root command, so "cat" gets 0 and "echo Ended" gets 1.
		 */
		private int requestId;
		
		public FileLoadTask(int launchCmd, String filepath, long fileSize, long modifiedTime, int mediaType, String outputPath) {
			this.launchCmd = launchCmd;
			this.filePath = filepath;
			this.fileSize = fileSize;
			this.modifiedTime = modifiedTime;
			this.mediaType = mediaType;
			this.outputPath = outputPath;
			this.finished = false;
			requestId = 0;
		}		
		
		@Override
		protected Object doInBackground(Object[] params) {
			return copyInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Boolean) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (!isFinishing()) {
				progressDialog = ProgressDialogs.createProgressDialog(FileViewerAct.this);
				progressDialog.setMessage(getString(R.string.reading_a_file));
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						abortCopy();
					}
				});
				// The back key cannot close the dialog, so the Cancel button and abortCopy are the
				// only way out.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		
		protected Boolean copyInBackground(Void... params) {
			if (isFinishing())
				return false;

			if (!TextUtils.isEmpty(outputPath)) {
				file = new File(outputPath);
			} else {
				// With no '/' in the path, pos is -1 and the whole string becomes the name;
				// "/data/x/a.db" gives "a.db".
				int pos = filePath.lastIndexOf('/');
				String filename = filePath.substring(pos + 1);
				File dir = null;
				// Files over 3 MiB (3,145,728 bytes) go to the shared temp directory, and smaller
				// ones go to the app-private "TempDir".
				if (fileSize > 3 * 1024 * 1024) {
					dir = new File(StoragePaths.tempDir);
				} else {
					dir = getDir("TempDir", MODE_PRIVATE);
				}
				file = new File(dir, filename);
			}
			
			// Quoting keeps paths with spaces or shell characters intact as one argument to cat.
			String quoted = RootCommand.quote(filePath);
	    	boolean result = execCommandToFile(new String[]{"cat "+quoted}, file.getAbsolutePath());
	    	if (result == true && !cancelled) {
				StringBuilder output = new StringBuilder();
				// After a good copy, a second command runs and its outcome replaces result, so the
				// task succeeds only if both commands do.
				result = RootExecManager.getInstance().runCommand(requestId++, new String[]{"echo Ended"}, output, 0);
	    	} else {
	    		// A failed or cancelled copy leaves no partial file behind.
	    		if (file.exists())
	    			file.delete();
	    	}
			ErrorLogger.logDebug("FileViewerAct","result="+result);
			return result;
		}
		
		
		private void abortCopy() {
			// The guard makes repeated Cancel clicks act once: it stops the root command, marks
			// the task finished and dismisses the dialog.
			if (!cancelled) {
				if (command != null) {
					command.setState(RootCommand.STATE_STOPPED);
				}
				cancelTask();
				cancelled = true;
				progressDialog.dismiss();
			}
		}		
		
		
		private boolean execCommandToFile(String[] command, String destFile) {
			boolean result = false;
			FileOutputStream fos = null;
			File file = new File(destFile);
			// The old content is deleted so that the new stream starts from an empty file.
			if(file.exists()) {
				file.delete();
			}
			try {
				fos = new FileOutputStream(file);
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
			
				this.command = new CommandCallback(requestId++, fileSize, command) {
					@Override
					public void onData(byte[] bs, int id, int len, boolean isStdErr) {
						if (stopped || this.done)
							return;
						if (!FileLoadTask.this.finished) {
							try {
								out.write(bs, id, len);
								// Sends the bytes written so far and the expected total;
								// updateProgress turns them into a percentage.
								FileLoadTask.this.publishProgress(new Long[]{bytesWritten, FileLoadTask.this.fileSize});
							} catch (IOException e) {
								// The exception cannot leave the callback, so the failure is
								// recorded and checked after execute returns.
								writeFailed = true;
								ErrorLogger.log(e);
							}
							super.onData(bs, id, len, isStdErr);
						}
					}

					@Override
					public void onTimeout() {
						ErrorLogger.logDebug("FileViewerAct", "onTimeout");
					}
				};
				
				// Success needs the command to report success and every write to have gone
				// through.
				result = RootExecManager.getInstance().execute(this.command) && !writeFailed;
				if (!result) {
					ErrorLogger.logDebug("FileViewerAct", "Fail ("+command+")");
				}
				// Pushes buffered bytes to the file before the finally block closes the underlying
				// stream.
				out.flush();
			} catch (Exception e) {
				result = false;
				ErrorLogger.log(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
						// Copies the source's modification time onto the result, but only when the
						// caller supplied a positive value.
						if (file.exists() && modifiedTime > 0) {
							file.setLastModified(modifiedTime);
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
			return result;
		}
		
		
		protected void updateProgress(Long... values) {
			// Rounds to the nearest percent: 2 of 3 bytes gives 66.67 + 0.5, which truncates to
			// 67.
			int progress = (int) (100.0 * values[0] / values[1] + 0.5);
			progressDialog.setProgress(progress);
		}		

		
		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			// A cancelled task, a finishing activity or a failed copy all end the activity without
			// opening anything.
			if (finished || isCancelled() || isFinishing() || !result) {
				FileViewerAct.this.finish();
				return;
			}
			// Marks the work done so that a later cancelTask from onDestroy does nothing.
			this.finished = true;

			if (launchCmd == 0) {
				// Exact codes are checked before the 0xF0 masks that share their high bits: 96 and
				// 97 reach the text viewer, while 98 & 0xF0 = 96 goes to the office opener, and 33
				// & 0xF0 = 32 matches no mask and falls through to its own exact check.
				if (mediaType == 32) {
					FileIntentHelper.openFlash(FileViewerAct.this, file, false);
					
				} else if ((mediaType & 0xF0) == 16) {
					FileIntentHelper.openImageViewer(FileViewerAct.this, file, false);
					
				} else if ((mediaType & 0xF0) == 48) {
					FileIntentHelper.openAudio(FileViewerAct.this, file, false);
					
				} else if ((mediaType & 0xF0) == 64) {
					FileIntentHelper.openVideo(FileViewerAct.this, file, false);
					
				} else if ((mediaType & 0xF0) == 80) {
					// do nothing
					
				} else if (mediaType == 96 || mediaType == 97) {
					Intent it = new Intent(FileViewerAct.this, ActText.class);
					it.setData(FileUriUtil.getUriForFile(file, it));
					it.putExtra("codefile", false);
					it.putExtra("orgfile", file.getAbsolutePath());
					startActivity(it);
				} else if ((mediaType & 0xF0) == 96) {
					FileIntentHelper.openOfficeDocument(FileViewerAct.this, file, mediaType, false);
				} else if (mediaType == 33) {
					FileIntentHelper.openPdf(FileViewerAct.this, file, false);
				} else if (mediaType == 35) {
					FileIntentHelper.openApk(FileViewerAct.this, file, false);
				} else if (mediaType == 36) {
					FileIntentHelper.openWithChooser(FileViewerAct.this, file, false);
				} else if (mediaType == 37) {
					// The viewer gets the local copy to read and the original root-side path to
					// show.
					Intent it = new Intent(FileViewerAct.this, DBViewer.class);
					it.putExtra("db", file.getPath());
					it.putExtra("file_caption", filePath); // pass a path from root shell
					startActivity(it);
				} else {
					FileIntentHelper.openWithAnyApp(FileViewerAct.this, file, false);
				}
			} else {
				// Launch commands other than 87 and 30 open nothing before the activity finishes.
				switch (launchCmd) {
					case 87: {
						Intent it = new Intent();
						it.setAction(Intent.ACTION_VIEW);
						it.setComponent(new ComponentName(
								"joa.zipper.editor",
								"joa.zipper.editor.Main"));
						it.putExtra("extra_no_advertise", true);
						it.setData(Uri.parse(FileUriUtil.getUriForFile(file, it).toString()));
						startActivity(it); 
					}
					break;
					
					case 30: {
						Intent it = new Intent(FileViewerAct.this, HexViewerActivity.class);
						it.putExtra("filepath", file.getPath());
						startActivity(it);
					}
					break;
				}
			}
			
			FileViewerAct.this.finish();
			return;
		}

		
		public void cancelTask() {
			// Setting finished makes onData drop further output and makes handleResult end the
			// activity without opening a viewer.
			if (!this.finished) {
				cancel(false);
				this.finished = true;
			}
		}		
	}	
}
