/*
 * Extracts a ZIP archive through Un7Zip, passing a charset that defaults to EUC-KR for the entry
 * names. openArchive must succeed first so that archivePath is set. extract then takes the shared
 * busy flag for the length of the native call.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class LegacyZipExtractor extends ArchiveTask {
	private String archivePath;
	
	public String outputDir = "";
	public int option = 0;
	private boolean cancelled = false;
	private boolean encrypted = false;
	public String password = "";
	public String charset = "EUC-KR";
	
	/**
	 * Returns false while another task is busy, and otherwise returns true only for an existing
	 * regular file. The path is stored in either case.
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
	
	/**
	 * Returns 2 without running anything when busy. A non-null, non-empty password selects the
	 * password variant, with the switch "-p" + password. The output folder is passed as "-o" +
	 * outputDir.
	 */
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;
		int ret = 2;
		
		if(password != null && password.length() > 0) {
			ret = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + outputDir, archivePath, charset);
		} else {
			ret = Un7Zip.extractZipTask("x", "-o" + outputDir, archivePath, charset);
		}
		
		busy = false;
		return ret;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * Notes that the archive turned out to need a password.
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
