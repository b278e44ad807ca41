package org.test.flashtest.browser.root.permission;

import java.io.File;

import org.test.flashtest.browser.root.model.OwnerInfo;
import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;

/**
 * Reads and changes file modes through the root shell, and tells whether root works here and
 * whether the system folder is mounted writable.
 */
public class FileModeSetter {

	private static int commandId = 30000;
	private static boolean systemFolderModifiable = false;

	/** Whether the root shell answers as root; startShell starts it first where needed. */
	public static boolean checkAccess(boolean startShell) {
		if (startShell) {
			RootExecManager.getInstance().startShell();
		}
		return isRootAvailable();
	}

	public static boolean isRootAvailable() {
		RootExecManager manager = RootExecManager.getInstance();
		if (!manager.started) {
			return false;
		}
		StringBuilder out = new StringBuilder();
		return manager.runCommand(commandId++, new String[] { "id" }, out, 0) && out.toString().contains("uid=0");
	}

	/**
	 * The "ls -l" mode of the file, for example "-rw-r--r--". result[0] tells whether it could be
	 * read.
	 */
	public static String readPermissions(File file, boolean[] result) {
		result[0] = false;
		if (!RootExecManager.getInstance().started) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		if (RootExecManager.getInstance().runCommand(commandId++, new String[] { "ls -l -d " + RootCommand.quote(file.getPath()) }, out, 0)) {
			LsEntry entry = new LsEntry(out.toString().trim());
			if (entry.isValid()) {
				result[0] = true;
				return entry.getAttributes().split(" ")[0];
			}
		}
		return "";
	}

	/** Sets the mode given as nine letters ("rwxr-x---") with chmod. */
	public static boolean applyMode(File file, String permissions) {
		if (!RootExecManager.getInstance().started) {
			return false;
		}
		OwnerInfo info = new OwnerInfo("-" + permissions);
		String command = "chmod " + info.buildMode(info) + " " + RootCommand.quote(file.getPath());
		return RootExecManager.getInstance().runCommand(commandId++, new String[] { command }, new StringBuilder(), 0);
	}

	public static boolean isSystemFolderModifiable() {
		return systemFolderModifiable;
	}

	/** Mounts /system writable (true) or read-only (false). */
	public static void setSystemFolderModifiable(boolean modifiable) {
		systemFolderModifiable = modifiable;
		if (RootExecManager.getInstance().started) {
			String command = "mount -o remount," + (modifiable ? "rw" : "ro") + " /system";
			RootExecManager.getInstance().runCommand(commandId++, new String[] { command }, new StringBuilder(), 0);
		}
	}
}
