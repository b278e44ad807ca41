package org.nornevio.task;

/**
 * Renames a file or folder of the working directory, then lists it.
 */
public class RenameTask extends FtpTask {
    public final String oldName;
    public final String newName;

    public RenameTask(String oldName, String newName) {
        super("rename");
        this.oldName = oldName;
        this.newName = newName;
    }
}
