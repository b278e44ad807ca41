/*
 * Handles 7z and ZIP archives through Un7Zip: whole-archive extraction, extraction of chosen
 * entries, and listing with or without a password. Every operation after openArchive checks the
 * shared busy flag of ArchiveTask, returns 2 when it is set, and otherwise sets the flag around
 * its single native call and clears it afterwards.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.ErrorLogger;

public class SevenZipListingExtractor extends ArchiveTask {
	private String archivePath;
	
	public String outputDir = "";
	public int option = 0;
	private boolean cancelled = false;
	private boolean encrypted = false;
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
	 * Full extraction runs in MODE_ALL. The password switch is added only for a non-empty
	 * password.
	 */
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;
		int ret;
		if(password != null && password.length() > 0) {
			ret = Un7Zip.extract7ZipPasswordTask("x", "-p" + password, "-o" + outputDir, archivePath, MODE_ALL);
		} else {
			ret = Un7Zip.extract7ZipTask("x", "-o" + outputDir, archivePath, MODE_ALL);
		}
		busy = false;
		return ret;
	}
	
	/**
	 * files holds the entry indexes and is passed with its length. encoding names the charset used
	 * for ZIP entry names. The mode picks which native routine runs.
	 */
	public int extractSelected(long[] files, int mode, String encoding)
	{
		byte b[];
		try {
			// A null password is replaced by "" here. Every later check in this method therefore
			// sees an empty string instead of null.
			if(null==password) password = "";
			if(password.length() > 0) {
				b = ("-p" + password).getBytes(encoding);	
			} else {
				b = "".getBytes();
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			if(password.length() > 0) {
				b = ("-p" + password).getBytes();
			} else {
				b = "".getBytes();
			}
		}
		
		// The busy check comes after the password bytes are built, so that work runs even when the
		// method then returns 2.
		if(busy) { return 2; }
		
		busy = true;
		int ret = 2;
		try {
			// MODE_SELECTED uses the ZIP-specific routine, which takes the entry-name encoding.
			// Any other mode goes to the generic routine, which receives the mode value itself.
			if(mode == ArchiveTask.MODE_SELECTED) {
				if(password != null && password.length() > 0) {
					ret = Un7Zip.selArrZipExtractTask("x", "-p" + password, "-o" + outputDir, archivePath, encoding, files, files.length);
				} else {
					ret = Un7Zip.selArrZipExtractTask("x", "", "-o" + outputDir, archivePath, encoding, files, files.length);
				}
			} else {
				if(password != null && password.length() > 0) {
					ret = Un7Zip.selArrExtractTask("x", "-p" + password, "-o" + outputDir, archivePath, mode, files, files.length);
				} else {
					ret = Un7Zip.selArrExtractTask("x", "", "-o" + outputDir, archivePath, mode, files, files.length);
				}	
			}
		} catch (StackOverflowError e) {
			ErrorLogger.log(e);
			ret = 2;
		}
		
		busy = false;
		return ret;
	}
	
	/**
	 * Lists the archive with an empty password switch. The option value is forwarded to the native
	 * listing unchanged.
	 */
	public int list(int option)
	{
		if(busy) { return 2; }
		
		busy = true;
		int ret = Un7Zip.list7ZipTask("l", "", archivePath, option);
		busy = false;
		return ret;
	}
	
	public int listWithPassword(int option, String pass)
	{
		if(busy) { return 2; }
		
		busy = true;
		int ret;
		// A null or empty pass is forwarded as it is, in place of a "-p" switch.
		if(pass != null && pass.length() > 0) {
			ret = Un7Zip.list7ZipTask("l", "-p" + pass, archivePath, option);
		} else {
			ret = Un7Zip.list7ZipTask("l", pass, archivePath, option);
		}
		busy = false;
		return ret;
	}
	
	/**
	 * ZIP listing takes a charset instead of an option value, so entry names are decoded with
	 * charSet.
	 */
	public int listZip(String charSet)
	{
		if(busy) { return 2; }
		
		busy = true;
		int ret = Un7Zip.listZipTask("l", "", archivePath, charSet);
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
