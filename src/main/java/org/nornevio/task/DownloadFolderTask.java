package org.nornevio.task;

/**
 * Downloads a folder of the working directory with all it holds.
 */
public class DownloadFolderTask extends FtpTask {
    public final String folderName;
    public final String localDir;

    public DownloadFolderTask(String folderName, String localDir) {
        super("downloadFolder");
        this.folderName = folderName;
        this.localDir = localDir;
    }
}
