/*
 * Extracts a 7z archive through Un7Zip in MODE_CURRENT. openArchive sets the path. extract then
 * holds the shared busy flag while the native call runs.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class SevenZipExtractor extends ArchiveTask {

	private String archivePath;
	
	public String outputDir = "";
	public int option = 0;
	private boolean cancelled = false;
	public String password = "";
	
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
	
	/**
	 * Returns 2 when busy. A non-null, non-empty password adds "-p" + password, and the output
	 * folder goes as "-o" + outputDir.
	 */
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;

		int ret;
		if(password != null && password.length() > 0) {
			ret = Un7Zip.extract7ZipPasswordTask("x", "-p" + password, "-o" + outputDir, archivePath, MODE_CURRENT);
		} else {
			ret = Un7Zip.extract7ZipTask("x", "-o" + outputDir, archivePath, MODE_CURRENT);
		}
		
		busy = false;
		return ret;
	}
}
