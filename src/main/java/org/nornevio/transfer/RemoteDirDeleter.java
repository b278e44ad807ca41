/*
 * Deletes a remote directory tree depth first: it lists the directory, changes into it, removes
 * files and recursed subdirectories by bare name, then moves back up and removes the now-empty
 * directory. The listing uses fileLister and every change goes through ftpClient.
 */
package org.nornevio.transfer;

import java.io.IOException;
import java.text.ParseException;

import org.nornevio.listing.FileEntry;
import org.nornevio.listing.FtpClient;
import org.nornevio.listing.FtpClient2;
import org.nornevio.listing.FtpException;

public class RemoteDirDeleter {
	private FtpClient fileLister;

    private FtpClient2 ftpClient;

    public RemoteDirDeleter(FtpClient fileLister, FtpClient2 ftpClient) {
        this.fileLister = fileLister;
        this.ftpClient = ftpClient;
    }

    public void deleteFile(String filePath) {
        ftpClient.delete(filePath);
    }

    public void deleteDirectory(String dirPath) throws IOException, ParseException, FtpException {
        // Listing happens before changing directory, so dirPath is resolved from the current
        // remote directory.
        FileEntry[] files = fileLister.listFiles(dirPath);
        ftpClient.changeDirectory(dirPath);
        for (int i = 0; i < files.length; i++) {
            FileEntry entry = files[i];
            String filename = entry.getName();
            if ( filename == null || filename.length() == 0 || filename.equals(".") || filename.equals("..") ) {
            	continue;
            }
            if (entry.isDirectory()) {
                deleteDirectory(filename);
            } else {
                deleteFile(filename);
            }
        }
        // finally delete the current directory
        ftpClient.changeToParentDirectory();
        // This runs after moving up one level, so dirPath is resolved again from the parent
        // directory. That works when dirPath is a single name, as it is for the recursive calls.
        ftpClient.removeDirectory(dirPath);
    }
}
