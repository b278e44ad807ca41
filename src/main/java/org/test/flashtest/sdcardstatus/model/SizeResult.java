package org.test.flashtest.sdcardstatus.model;

/**
 * The totals of one folder scan: bytes, files and subfolders.
 */
public class SizeResult {
	public final long size;
	public final int fileCount;
	public final int folderCount;

	public SizeResult(long size, int fileCount, int folderCount) {
		this.size = size;
		this.fileCount = fileCount;
		this.folderCount = folderCount;
	}
}
