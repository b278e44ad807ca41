/*
 * Extracts a ZIP archive on the calling thread while run() polls progress on a second thread. Both
 * threads coordinate through the shared volatile busy flag. extract sets the flag before starting
 * the poller and clears it in a finally block, which stops the polling loop. outputFile is only
 * stored and returned through its setter and getter, and extraction itself writes to outputDir.
 */
package org.test.flashtest.archive;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.ErrorLogger;

public class ThreadedZipFileExtractor extends ArchiveTask
				implements Runnable{
	private String archivePath;
	
	private File outputFile;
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
	 * Returns 2 when busy. Otherwise it returns the native result, using the password variant only
	 * when password is non-null and non-empty.
	 */
	public int extract()
	{
		if(busy) { return 2; }
		busy = true;
		int ret = 2;
		
		//start thread
		new Thread(this).start();
		
		// Clearing busy in finally both releases the shared lock for other tasks and lets the
		// progress thread end, even on failure.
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

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
	
	public File getOutputFile() {
		return outputFile;
	}

	@Override
	public void run() {
        // -1 serves as a "nothing seen yet" marker, so the first real progress reading is
        // forwarded.
        int prevVal = -1;
        while(busy){
            try {
                int currVal = Un7Zip.getProgressValue();
                // A value is forwarded only when it differs from the last one sent. For example,
                // the readings 10, 10, 25 give two updates.
                if (prevVal != currVal) {
                    Un7Zip.onProgressUpdate(currVal);
                    prevVal = currVal;
                }
                // The 2-second sleep sets both the update rate and the delay before the thread
                // notices that busy has been cleared.
                Thread.sleep(2000);
            } catch (Exception e) {
                ErrorLogger.log(e);
			} catch (Error e) {
                ErrorLogger.log(e);
			}
        }
    }
}
