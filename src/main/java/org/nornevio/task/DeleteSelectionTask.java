package org.nornevio.task;

import java.util.ArrayList;

import org.nornevio.model.FtpFileInfo;

/**
 * Deletes the chosen files and folders of the working directory, then lists it.
 */
public class DeleteSelectionTask extends FtpTask {
    public final ArrayList<FtpFileInfo> files;

    public DeleteSelectionTask(ArrayList<FtpFileInfo> files) {
        super("deleteSelection");
        this.files = files;
    }
}
