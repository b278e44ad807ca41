/*
 * Uploads a local file or a local directory tree through FtpClient2, creating matching remote
 * directories as it goes. uploadDirectory changes the remote working directory while it works and
 * restores the saved path afterwards, so uploads always land relative to the current remote
 * directory.
 */
package org.nornevio.transfer;

import java.io.File;

import org.nornevio.listing.FtpClient2;

public class DirectoryDownloader {
	private FtpClient2 ftpClient;

    public DirectoryDownloader(FtpClient2 ftpClient) {
        this.ftpClient = ftpClient;
    }

    public void uploadFile(String localFilePath, long fileSize) {
        // For "/sdcard/a/b.txt" this sends "b.txt". A path with no separator gives -1 + 1 = 0, so
        // the whole string is used as the name.
        int fileNameStartPos = localFilePath.lastIndexOf(File.separator);
        String fileName = localFilePath.substring(fileNameStartPos+1);
        ftpClient.upload(localFilePath, fileName, fileSize);
    }

    public void uploadDirectory(String dirPath) {
        // make the directory on the server. 
        int dirNameStartPos = dirPath.lastIndexOf(File.separator);
        String dirName = dirPath.substring(dirNameStartPos+1);
        // create the current dir
        createDirectory(dirName);
        // change remote working directory
        String oldDirPath = ftpClient.getCurrentDirectory();
        // Files and nested directories are then created inside the new remote directory, using
        // bare names.
        ftpClient.changeDirectory(dirName);
        
        String[] children = listLocalFiles(dirPath);
        for (int i=0; children != null && i < children.length; i++) {
            String item = dirPath + File.separator + children[i];
            File fileOrDir = new File(item);
            // Any entry that is not a plain file is handled as a directory and recursed into.
            if (fileOrDir.isFile()) {
            	uploadFile(item, fileOrDir.length());
            } else {
            	// recursive
                uploadDirectory(item);
            }
        }
        // finally restore the working directory
        ftpClient.changeDirectory(oldDirPath);
    }


    /**
     * File.list returns null when the path is not a readable directory, and the loop above stops
     * on null.
     */
    private String[] listLocalFiles(String dirPath) {
        File dir = new File(dirPath);
        String[] files = dir.list();
        //리턴값이 null일 수도 있다.
        return files;
    }

    private synchronized void createDirectory(String dirName) {
        ftpClient.makeDirectory(dirName);
    }    
    
}
