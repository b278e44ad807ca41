package org.nornevio.task;

import java.util.ArrayList;

import org.nornevio.model.FtpFileInfo;

/**
 * Downloads the chosen files and folders of the working directory into a local folder.
 */
public class DownloadSelectionTask extends FtpTask {
    public final ArrayList<FtpFileInfo> files;
    public final String localDir;

    public DownloadSelectionTask(ArrayList<FtpFileInfo> files, String localDir) {
        super("downloadSelection");
        this.files = files;
        this.localDir = localDir;
    }
}
