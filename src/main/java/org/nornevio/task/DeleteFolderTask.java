package org.nornevio.task;

/**
 * Deletes a folder of the working directory with all it holds, then lists the directory.
 */
public class DeleteFolderTask extends FtpTask {
    public final String folderName;

    public DeleteFolderTask(String folderName) {
        super("rmdir");
        this.folderName = folderName;
    }
}
