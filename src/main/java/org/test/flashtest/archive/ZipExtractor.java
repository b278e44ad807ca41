/*
 * Extracts a ZIP archive through Un7Zip on the calling thread, with UTF-8 as the default
 * entry-name charset. openArchive must set the path first.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class ZipExtractor extends ArchiveTask {
	private String archivePath;
	
	public String outputDir = "";
	public int option = 0;
	private boolean cancelled = false;
	public String password = "";
	public String charset = "UTF-8";
	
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
	 * Returns 2 when busy. Because busy is cleared in finally, a native exception still propagates
	 * to the caller but does not leave the shared flag set.
	 */
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;
		int ret = 2;
		
		try {
			if(password != null && password.length() > 0) {
				ret = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
			} else {
				ret = Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);
			}
		} finally {
			busy = false;
		}
		
		return ret;
	}
}
