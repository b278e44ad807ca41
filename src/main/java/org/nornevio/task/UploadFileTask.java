package org.nornevio.task;

/**
 * Uploads a local file into the working directory, then lists it.
 */
public class UploadFileTask extends FtpTask {
    public final String filePath;

    public UploadFileTask(String filePath) {
        super("upload");
        this.filePath = filePath;
    }
}
