package org.test.flashtest.sdcardstatus.model;

import java.io.File;

/**
 * One row of the storage status list: a file or folder with its total size, the counts of what it
 * holds and the display state the list adapter keeps on it.
 */
public class FileEntry {
	public File file;
	public String name;
	/** Position of the row in the list; reported back by the size worker. */
	public int index;
	/** Total bytes; -1 while not yet known. */
	public long size = -1;
	public int fileCount;
	public int folderCount;
	public int totalCount;
	/** Tag under which a persisted size result is stored. */
	public String storeTag;

	public boolean selected;
	public boolean unselectable;
	public boolean hideSize;
	public boolean isMountPoint;
	public boolean showCount;
	/** Share of the used storage in percent; negative while not computed. */
	public double percent = -1;
	public String percentText = "";

	public boolean typeResolved;
	/** 1 = file, 2 = folder. */
	public int kind;
	public int fileType;

	public FileEntry(File file, String name, int index) {
		this.file = file;
		this.name = name;
		this.index = index;
	}

	public FileEntry(File file, int index) {
		this(file, file.getName(), index);
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}
}
