/*
 * Builds a 7z archive through the native Un7Zip call. checkNewArchive records the target path and
 * returns true only when no regular file exists there yet. createSplitArchive then turns its
 * arguments into command-line style switches and runs the archive call. Both methods refuse to
 * start while the static busy flag of ArchiveTask is set.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;
import java.util.ArrayList;

public class ArchiveCreator extends ArchiveTask {
	
	private String archivePath = "";
	private String baseDir = "";
	
	private String compressionLevel = "-mx=3";
	private String format = "-t7z";
	
	/**
	 * The path is stored even when false is returned, so a later createSplitArchive writes to
	 * whatever path was checked last.
	 */
	public boolean checkNewArchive(String path) {
		if(busy) return false;
		archivePath = path;
		
		// the archive must not exist yet
		File f = new File(archivePath);
		if(f.exists() && f.isFile()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns 2 at once when busy, otherwise the native call's return code. An empty password adds
	 * no "-p" switch, and a limitSize of zero or less adds no "-v" volume switch.
	 */
	public int createSplitArchive(int compressLevel, String password, long limitSize, ArrayList<String> filePaths)
	{
		if(busy) { return 2; }
		compressionLevel = "-mx=" + compressLevel;
		
		String sPassword = "";
		if(password.length() > 0)
			sPassword = "-p" + password;
		
		String sTempSize = "";
		// Integer division truncates the size. For example, 500000 bytes is below 1048576 and
		// gives "-v488k", while 5000000 bytes gives 5000000/1024/1024 = 4 and so "-v4m".
		if(limitSize > 0) {
			if(limitSize < (long)1024*1024) {
				sTempSize = "-v" + limitSize/1024 + "k";
			} else {
				sTempSize = "-v" + limitSize/1024/1024 + "m";
			}
		}
		
		int retCode = 2;
		busy = true;
		
		// filePaths must be non-empty and its first entry must have a parent directory. The native
		// call resolves every name against this folder.
		baseDir = new File(filePaths.get(0)).getParentFile().getAbsolutePath();
		String partPathStr = "";
		// Paths that do not exist are skipped, and only bare file names are kept, joined by "|"
		// (for example "a.txt|b.txt").
		for(int i=0;i<filePaths.size(); i++) {
			File f = new File(filePaths.get(i));
			if(!f.exists()) continue;
			
			if(partPathStr.length() > 0) partPathStr += "|";
			partPathStr += f.getName();
		}
		
		retCode = Un7Zip.archive7ZipPassword2("a", format, compressionLevel, sPassword, sTempSize, archivePath, partPathStr, baseDir);
		
		busy = false;
		return retCode;
	}
}
