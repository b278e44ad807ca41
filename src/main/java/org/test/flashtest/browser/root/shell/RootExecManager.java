package org.test.flashtest.browser.root.shell;

import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.test.flashtest.browser.root.model.FileEntry;
import org.test.flashtest.browser.root.task.FileListFilter;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.browser.root.shell.command.TimedCommand;
import org.test.flashtest.util.ErrorLogger;

/**
 * Command execution manager for the root shell
 * 
 */
public class RootExecManager {

	private final String tag = "RootExecMgr";

	/** Current instance of this class */
	private static RootExecManager instance = new RootExecManager();

	/** Root shell */
	private RootShell shell;

	/** Was the root shell started at all? */
	public boolean started = false;

	/** Global command incrementer */
	private int commandCounter = 0;

	/**
	 * Weak references keep registration from holding listeners alive. Cleared references are never
	 * removed from the list.
	 */
	private Vector<WeakReference<ShellListener>> listeners = new Vector<WeakReference<ShellListener>>();

	/**
	 * internal constructor for singleton pattern
	 */
	private RootExecManager() {
		started = false;
		commandCounter = 0;
	}

	/**
	 * Get instance of this class
	 * 
	 * @return current instance
	 */
	public static RootExecManager getInstance() {
		return instance;
	}

	/**
	 * Start the root shell
	 */
	public synchronized void startShell() {
		if (shell == null) {
			// Only one shell is ever created. started stays true after stopShell, and a stopped
			// shell is not replaced because shell is no longer null.
			shell = new RootShell("su");
			shell.start();
			started = true;
		}
	}

	/**
	 * Execute a command in the root shell
	 * 
	 * @param command
	 *            to execute
	 * @return true if the command was written to the root shell
	 */
	public synchronized boolean execute(RootCommand command) {
		// startShell must run first; until then shell is null. The manager lock is held for the
		// whole command, so callers run one command at a time.
		return shell.execute(command);
	}

	/**
	 * Stop the root shell
	 */
	public synchronized void stopShell() {

		if (started) {
			shell.stopShell();
		}
	}

	public void addListener(ShellListener listener) {

		int cnt = listeners.size();

		// Check for duplicates
		for (int i = 0; i < cnt; i++) {
			WeakReference<ShellListener> theRef = listeners.get(i);
			if (theRef != null && theRef.get() != null) {
				// Compared by identity, so the same listener object is registered only once.
				if (theRef.get() == listener) {
					return;
				}
			}
		}

		listeners.add(new WeakReference<ShellListener>(listener));

	}

	public void removeListener(ShellListener listener) {

		int cnt = listeners.size();

		for (int i = 0; i < cnt; i++) {
			WeakReference<ShellListener> theRef = listeners.get(i);
			if (theRef != null && theRef.get() != null) {
				if (theRef.get() == listener) {
					// Only the first matching entry is removed.
					listeners.remove(i);
					break;
				}
			}
		}

	}

	public void notifyListeners() {

		// Notify the listener list
		for (int i = 0; i < listeners.size(); i++) {
			WeakReference<ShellListener> theRef = listeners.get(i);
			if (theRef != null && theRef.get() != null) {
				theRef.get().onStateChanged();
			}
		}

	}

	/**
	 * List the contents of a directory using a root shell
	 * 
	 * @param dir
	 *            to list
	 * @param results
	 *            boolean result array (always 1 item)
	 * @return array of entries in the directory, empty array if empty
	 */
	public FileEntry[] listDirectory(File dir, boolean[] results) {
		// results needs at least one element; results[0] is false when an ls command fails. Never
		// returns null; failures and exceptions give an empty array.
		FileEntry[] mFileEntries = null;
		try {
			// Use the ls command to list this directory
			StringBuilder lsOutput = new StringBuilder();
			results[0] = runCommand(commandCounter++, new String[] { "ls -a -l " + RootCommand.quote(dir.getPath()) }, lsOutput, 0);
			if (results[0]) {
				// Root shell captures output bytes with root shell object
				String[] lines = lsOutput.toString().split("\n");

				String dirPath = dir.getPath();

				// If dir is link, linetargets will be not empty.
				if (lines.length == 1 && lines[0].startsWith("l")) {
					int idx = lines[0].indexOf("-> "); // search linktarget
					if (idx > -1) {
						dirPath = lines[0].substring(idx + 3);
					}
					lsOutput.delete(0, lsOutput.length());
					results[0] = runCommand(commandCounter++, new String[] { "ls -a -l " + RootCommand.quote(dirPath) }, lsOutput, 0);
					if (results[0]) {
						lines = lsOutput.toString().split("\n");
					}
				}

				int lineLength = lines.length;
				final ArrayList<FileEntry> mFileEntries_A = new ArrayList<FileEntry>();
				final Hashtable<String, String> fileTypes = new Hashtable<String, String>();
				final Vector<LsEntry> dirBuilderTemp = new Vector<LsEntry>();
				// For each ls result line, create an entry representing a
				// specific directory item to show to the user
				for (int i = 0; i < lineLength; i++) {
					LsEntry entry = new LsEntry(lines[i]);
					if (entry.isValid() && !".".equals(entry.getName()) && !"..".equals(entry.getName()) && !TextUtils.isEmpty(entry.getName())) {
						if (entry.isDirectory()) {
							dirBuilderTemp.add(entry);
						}
						// Entries are built under the original dir even when a link target was
						// listed.
						FileEntry f = new FileEntry(dir, entry);
						mFileEntries_A.add(f);
					}
				}
				// One "ls -d" call covers all subdirectories to fetch link details. Results are
				// matched by position, and applied only when the line count equals the number of
				// directories.
				if (dirBuilderTemp.size() > 0) {
					String fullCommand = "";
					StringBuilder targetbuilder = new StringBuilder();
					targetbuilder.append("ls -l -a -d");
					Iterator<LsEntry> it = dirBuilderTemp.iterator();
					while (it.hasNext()) {
						fullCommand = " " + RootCommand.quote(it.next().getPath());
						targetbuilder.append(fullCommand);
					}
					StringBuilder targetOutput = new StringBuilder();
					if (runCommand(commandCounter++, new String[] { targetbuilder.toString() }, targetOutput, 0)) {
						lines = targetOutput.toString().split("\n");
						if (lines != null && lines.length > 0 && lines.length == dirBuilderTemp.size()) {
							for (int i = 0; i < lines.length; i++) {
								LsEntry entry2 = new LsEntry(lines[i]);
								if (entry2.isValid()) {
									dirBuilderTemp.get(i).setLinkTarget(entry2.getLinkTarget());
									dirBuilderTemp.get(i).setLinkType(entry2.getLinkType());
								}
							}
						}
					}
					dirBuilderTemp.clear();
				}

				mFileEntries = mFileEntries_A.toArray(new FileEntry[mFileEntries_A.size()]);
			}

		} catch (Exception err) {
			mFileEntries = null;
			ErrorLogger.logError(err);
		}
		if (mFileEntries == null) {
			mFileEntries = new FileEntry[0];
		}
		return mFileEntries;
	}

	/**
	 * Returns only directories, taken from "ls -F" lines starting with "d " or "ld ". A null or
	 * cancelled filter, a failure or an exception gives an empty array.
	 */
	public File[] listFiles(File dir, boolean[] results, FileListFilter filter) {
		File[] mFileEntries = null;
		try {
			// Use the ls command to list this directory
			StringBuilder lsOutput = new StringBuilder();
			results[0] = runCommand(commandCounter++, new String[] { "ls -F " + RootCommand.quote(dir.getPath()) }, lsOutput, 0);
			if (results[0] && filter != null && filter.cancelled == false) {
				// Root shell captures output bytes with root shell object
				String[] lines = lsOutput.toString().split("\n");

				String dirPath = dir.getPath();

				// If dir is link, linetargets will be not empty.
				if (lines != null && lines.length == 1 && lines[0].startsWith("ld")) {
					lsOutput.delete(0, lsOutput.length());
					results[0] = runCommand(commandCounter++, new String[] { "ls -a -l -d " + RootCommand.quote(dirPath) }, lsOutput, 0);
					if (results[0] && filter != null && filter.cancelled == false) {
						lines = lsOutput.toString().split("\n");
						if (lines != null && lines.length == 1) {
							int idx = lines[0].indexOf("-> "); // search link target
							dirPath = dir.getPath();
							if (idx > -1) {
								dirPath = lines[0].substring(idx + 3);
							}
							lsOutput.delete(0, lsOutput.length());
							results[0] = runCommand(commandCounter++, new String[] { "ls -F " + RootCommand.quote(dirPath) }, lsOutput, 0);
							if (results[0]) {
								lines = lsOutput.toString().split("\n");
							} else {
								lines = null;
							}
						} else {
							lines = null;
						}
					} else {
						lines = null;
					}
				}
				if (lines != null) {
					int lineLength = lines.length;
					final ArrayList<File> mFileEntries_A = new ArrayList<File>();
					// Collect the directory entries ("d " and "ld " lines)
					for (int i = 0; i < lineLength; i++) {
						String line = lines[i];
						String name;
						if (line.startsWith("ld ")) {
							name = line.substring(3).trim();
						} else if (line.startsWith("d ")) {
							name = line.substring(2).trim();
						} else {
							continue;
						}
						// Built under the original dir, not under the resolved link target.
						File f = new File(dir, name);
						mFileEntries_A.add(f);
					}
					mFileEntries = mFileEntries_A.toArray(new File[mFileEntries_A.size()]);
				}
			}

		} catch (Exception err) {
			mFileEntries = null;
			ErrorLogger.logError(err);
		}
		if (mFileEntries == null) {
			mFileEntries = new File[0];
		}
		return mFileEntries;
	}

	/**
	 * Run a command in the root shell.
	 */
	public boolean runCommand(int id, String[] command, StringBuilder builder, int timeout) {

		boolean result = false;

		try {
			final StringBuilder output = new StringBuilder();
			final TimedCommand cmd = new TimedCommand(id, command) {
				public void appendOutput(byte[] buffer, int start, int length, boolean isEcho) {

					super.appendOutput(buffer, start, length, isEcho);

					// Chunks arriving once the command is done or stopped are not collected.
					if (this.done || this.stopped) {
						return;
					}

					// Get the append data as a string
					String chunk = new String(buffer, start, length);
					// Append to the output string
					output.append(chunk);
				}

				public void onTimeout() {
					ErrorLogger.logDebug("RootExecMgr", "onTimeout");
				}
			};
			if (timeout > 0)
				cmd.setTimeout(timeout);

			// Try to run the command
			result = getInstance().execute(cmd);
			if (result == false) {
				ErrorLogger.logDebug(tag, "Fail (" + command[0] + ")");
				result = false;
			} else {
				result = true;
			}

			if (result == true) {
				// Keep only the output before the echo end marker
				String commandOutput = output.toString();
				int idx = commandOutput.indexOf("F*D^W@#FGF");
				// Output is kept only if the marker follows some text. When the marker is at index
				// 0 (no output), builder is left unchanged.
				if (idx > 0) {
					// Append to the output string builder
					builder.append(commandOutput.substring(0, idx).trim());
				}
			}
		} catch (Exception err) {
			ErrorLogger.logError(err);
		}

		return result;
	}
}
