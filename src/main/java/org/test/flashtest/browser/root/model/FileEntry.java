package org.test.flashtest.browser.root.model;

import java.io.File;

import org.test.flashtest.browser.root.shell.LsEntry;

/**
 * A file as the root shell listed it: the path is dir/name, and type, size, date, mode and owner
 * come from its "ls -l" line, since the app itself may not be allowed to read them.
 */
public class FileEntry extends File {

	private final LsEntry lsEntry;

	public FileEntry(File dir, LsEntry lsEntry) {
		super(dir, lsEntry.getName());
		this.lsEntry = lsEntry;
	}

	public LsEntry getLsEntry() {
		return lsEntry;
	}

	public boolean isSymLink() {
		return lsEntry.isLink();
	}

	public String getLinkTarget() {
		return lsEntry.getLinkTarget();
	}

	/** Mode, owner and group, for example "drwxr-xr-x root root". */
	public String getPermissionInfo() {
		return lsEntry.getAttributes();
	}

	@Override
	public boolean isDirectory() {
		return lsEntry.isDirectory();
	}

	@Override
	public boolean isFile() {
		return !lsEntry.isDirectory();
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long length() {
		return lsEntry.getSize();
	}

	@Override
	public long lastModified() {
		return lsEntry.getTime();
	}
}
