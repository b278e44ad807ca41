package org.nornevio.task;

/**
 * Downloads a file of the working directory whose size is not known yet.
 */
public class DownloadFileByNameTask extends FtpTask {
    public final String fileName;
    public final String localDir;

    public DownloadFileByNameTask(String fileName, String localDir) {
        super("downloadByName");
        this.fileName = fileName;
        this.localDir = localDir;
    }
}
