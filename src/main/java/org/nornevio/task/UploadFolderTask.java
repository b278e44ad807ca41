package org.nornevio.task;

/**
 * Uploads a local folder with all it holds into the working directory, then lists it.
 */
public class UploadFolderTask extends FtpTask {
    public final String folderPath;

    public UploadFolderTask(String folderPath) {
        super("uploadFolder");
        this.folderPath = folderPath;
    }
}
