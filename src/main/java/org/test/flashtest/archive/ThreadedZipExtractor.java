/*
 * Extracts a ZIP archive while a second thread reports progress. extract sets the shared busy flag
 * and starts run() on a new thread. It then performs the native extraction on the calling thread
 * and clears busy in a finally block. run() polls Un7Zip's progress value for as long as busy
 * stays true, so clearing the flag is what ends the polling thread.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.ErrorLogger;

public class ThreadedZipExtractor extends ArchiveTask
				implements Runnable{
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
	
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;
		int ret = 2;
		
		//start thread
		new Thread(this).start();
		
		// The finally block clears busy even if the native call throws. Without it, run() would
		// keep polling and every later task would return 2.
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

	@Override
	public void run() {
        // Starting at -1 makes the first progress reading count as a change, unless that reading
        // is itself -1.
        int prevVal = -1;
        while(busy){
            try {
                int currVal = Un7Zip.getProgressValue();
                // Only changed values are forwarded, so a value that stays at 40 across several
                // polls produces a single update.
                if (prevVal != currVal) {
                    Un7Zip.onProgressUpdate(currVal);
                    prevVal = currVal;
                }
                // Updates arrive at most once every 2 seconds. After busy is cleared, the thread
                // can live up to 2 more seconds before it sees the flag and exits.
                Thread.sleep(2000);
            } catch (Exception e) {
                ErrorLogger.log(e);
			} catch (Error e) {
                ErrorLogger.log(e);
			}
        }
    }
}
