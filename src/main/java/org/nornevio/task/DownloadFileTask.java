package org.nornevio.task;

/**
 * Downloads one file of the working directory into a local folder. The extension and type code tell how to open it afterwards.
 */
public class DownloadFileTask extends FtpTask {
    public final String fileName;
    public final String targetDir;
    public final String extension;
    public final int typeCode;
    public final long fileSize;

    public DownloadFileTask(String fileName, String targetDir, String extension, int typeCode, long fileSize) {
        super("download");
        this.fileName = fileName;
        this.targetDir = targetDir;
        this.extension = extension;
        this.typeCode = typeCode;
        this.fileSize = fileSize;
    }
}
