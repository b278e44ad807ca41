/*
 * Computes the total byte size, folder count and file count under a folder on its own thread. It
 * runs a recursive ls listing through the root shell and parses the listing line by line. run()
 * calls runShellCommand(), which splits the shell output into lines. run() then sums the sizes of
 * non-directory entries and passes a three-element array to the listener. The failed and lsFailed
 * flags are shared by both methods, and once an exception is caught they stop the listener from
 * being called.
 */
package org.test.flashtest.browser.root.task2;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.ErrorLogger;

/**
 * Class for calculating folder size
 * 
 */
public class FolderSizeCalculator extends Thread {
	private final String tag = "CalcFolderSizeHandler";
	private boolean failed = false;
	private boolean lsFailed = false;
	private File folder;
	private TaskWithExtras<long[]> listener;
	private long[] sizes;
	private String errorMessage = "";

	/**
	 * Incremented after each use, so each command from this instance gets its own session id.
	 */
	private int sessionId = 0;

	public FolderSizeCalculator(File folder, TaskWithExtras<long[]> listener) {
		this.folder = folder;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (!failed) {
			try {
				String path = RootCommand.quote(folder.getPath());
				// use ls command
				ArrayList<String> lines = new ArrayList<String>();
				long size = 0;
				int folderCount = 0;
				int fileCount = 0;

				// -R recurses into subfolders, -l gives the long format that LsEntry parses, and
				// -a includes hidden entries. The shell gets 2 * 60 * 1000 = 120000 ms.
				if (!runShellCommand("ls -Rl -a " + path, lines, 2 * 60 * 1000)) {
					// Failed!
					lsFailed = true;
				} else {
					if (!lsFailed) {
						if (lines.size() > 0) {
							for (String line : lines) {
								if (line.length() > 0) {
									char c = line.charAt(0);
									// Only lines whose type character is d, - or l are treated as
									// entries, so other lines in the listing are ignored.
									if (c == 'd' || c == '-' || c == 'l') {
										LsEntry lsEntry = new LsEntry(line);
										if (lsEntry.isValid()) {
											// The . and .. entries are skipped so that a directory
											// is not counted again under itself or its parent.
											if (".".equals(lsEntry.getName()) || "..".equals(lsEntry.getName()) || TextUtils.isEmpty(lsEntry.getName())) {
												continue;
											}
											if (lsEntry.isDirectory()) {
												folderCount++;
											} else {
												fileCount++;
												// Entries that are not directories add to the file
												// count, but a size of zero or less adds nothing to
												// the total.
												if (lsEntry.getSize() > 0) {
													size += lsEntry.getSize();
												}
											}
										}
									}
								}
							}
						}

						// The order is size, folder count, file count. For example, 2 subfolders
						// and 5 files of 100 bytes each give {500, 2, 5}.
						sizes = new long[] { size, folderCount, fileCount };
						lines.clear();
					} else {
						sizes = null;
					}

					if (!failed) {
						// call the listener
						if (listener != null) {
							listener.run(sizes);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
				failed = true;
			}
		}
	}

	private boolean runShellCommand(String command, ArrayList<String> result, int timeout) {
		boolean rtn = false;
		try {
			result.clear();
			StringBuilder lines = new StringBuilder();
			rtn = RootExecManager.getInstance().runCommand(sessionId++, new String[] { command }, lines, timeout);
			if (rtn && lines.length() > 0) {
				// Output is split on newline only. No output, or a failed command, leaves result
				// empty.
				String[] lineAry = lines.toString().split("\n");
				for (int i = 0; i < lineAry.length; i++) {
					result.add(lineAry[i]);
				}
			}

			ErrorLogger.logDebug(tag, command + "--> " + lines.toString());
		} catch (Exception e) {
			ErrorLogger.logException(e);
			errorMessage = e.getMessage();
			lsFailed = true;
			failed = true;
		}
		return rtn;
	}
}
