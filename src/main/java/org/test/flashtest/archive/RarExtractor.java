/*
 * Runs RAR extraction and listing through the native UnRar calls. This class does not extend
 * ArchiveTask, so its own static busy flag guards only RarExtractor instances and is independent
 * of the 7z and ZIP tasks. Each operation returns 2 when busy and otherwise remaps some native
 * codes before returning.
 */
package org.test.flashtest.archive;

import decorder.scapDec.UnRar;

import java.io.File;

public class RarExtractor {
	protected static boolean busy = false;
	private String archivePath;
	
	public String password = "";
	public int option = 0;
	private boolean cancelled = false;
	
	public String outputDir = "";
	
	/**
	 * Stores the path, then reports whether it names an existing regular file. It returns false
	 * while busy.
	 */
	public boolean openArchive(String path) {
		if(busy) return false;
		archivePath = path;

		File f = new File(archivePath);
		if(f.exists() && f.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;

        // The native code is remapped: 22 becomes 20, 24 becomes 21, and both 12 and 10 become 0.
        // Any other value is returned unchanged.
        int ret = UnRar.extractRarTask(password, archivePath, outputDir, option);
        if(ret == 22) ret = 20;
        else if(ret == 24) ret = 21;
        else if(ret == 12 || ret == 10) ret = 0;
		busy = false;
		return ret;
	}
	
	/**
	 * files is passed together with its length, so a null array throws before the call. The same
	 * code remapping as in extract is applied.
	 */
	public int extractSelected(long[] files)
	{
		if(busy) { return 2; }
		busy = true;

		int ret = UnRar.selArrExtractTask(password, archivePath, outputDir, files, files.length);
        if(ret == 22) ret = 20;
        else if(ret == 24) ret = 21;
        else if(ret == 12 || ret == 10) ret = 0;
		busy = false;
		return ret;
	}
	
	/**
	 * Passes outputDir along with the archive path and applies the same return-code remapping.
	 */
	public int list()
	{
		if(busy) { return 2; }
		busy = true;

        int ret = UnRar.listRarTask(archivePath, outputDir);
        if(ret == 22) ret = 20;
        else if(ret == 24) ret = 21;
        else if(ret == 12 || ret == 10) ret = 0;
		busy = false;
		return ret;
	}
	
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

}
