package org.nornevio.task;

import java.util.ArrayList;

import org.nornevio.model.FtpFileInfo;

/**
 * Uploads the chosen local files and folders into the working directory (targetDir), then lists it.
 */
public class UploadSelectionTask extends FtpTask {
    public final ArrayList<FtpFileInfo> files;
    public final String targetDir;

    public UploadSelectionTask(ArrayList<FtpFileInfo> files, String targetDir) {
        super("uploadSelection");
        this.files = files;
        this.targetDir = targetDir;
    }
}
