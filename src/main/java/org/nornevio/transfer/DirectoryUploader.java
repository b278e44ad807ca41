/*
 * Downloads a remote directory tree into local storage through FtpClient2, using FtpClient to list
 * each remote directory. downloadDirectory lists by name relative to the current remote directory,
 * changes into it, creates the local directory if needed, and recurses. It ends by moving up one
 * level, which matches a single-name step down. Entries named ".", ".." or empty, and any name
 * that would resolve outside the local directory, are skipped.
 */
package org.nornevio.transfer;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.nornevio.listing.FileEntry;
import org.nornevio.listing.FtpClient;
import org.nornevio.listing.FtpClient2;
import org.nornevio.listing.FtpException;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtils;

public class DirectoryUploader {
	private FtpClient fileLister;

    private FtpClient2 ftpClient;

    public DirectoryUploader(FtpClient fileLister, FtpClient2 ftpClient) {
        this.fileLister = fileLister;
        this.ftpClient = ftpClient;
    }

    public void downloadFile(String localDir, String fileName, long fileSize) {
        ftpClient.download(localDir, fileName, fileSize);
    }

    public void downloadDirectory(String parentDirPath, String dirName) throws IOException, ParseException, FtpException {
        // The listing is taken before changing into dirName, so dirName must be relative to the
        // current remote directory.
        FileEntry[] files = fileLister.listFiles(dirName);
        ftpClient.changeDirectory(dirName);
        String localDirPath = parentDirPath + File.separator + dirName;
        File localDir = new File(localDirPath);
        if ( ! localDir.exists() ) {
        	// If the local directory cannot be created, an FtpException naming the path stops the
        	// whole download.
        	if ( ! FileUtils.createDirectory(ImageViewerApp.instance, localDir.getParentFile(), localDir.getName()) ) {
        		throw new FtpException(localDirPath + " is readonly - cannot write");
        	}
        }
        for (int i = 0; i < files.length; i++) {
            FileEntry entry = files[i];
            String filename = entry.getName();
            if ( filename == null || filename.length() == 0 || filename.equals(".") || filename.equals("..") ) {
            	continue;
            }
            // A name such as "../x" resolves above localDir, so it is skipped rather than written
            // there.
            if ( ! isWithinDirectory(localDir, filename) ) {
            	continue;
            }
            if (entry.isDirectory()) {
            	downloadDirectory(localDirPath, filename);
            } else {
            	downloadFile(localDirPath, filename, entry.getSize());
            }
        }
        // finally return to the parent directory
        ftpClient.changeToParentDirectory();
    }

    private static boolean isWithinDirectory(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching. With base "/sdcard/d", the
        // target "/sdcard/dx/f" fails against the prefix "/sdcard/d/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
