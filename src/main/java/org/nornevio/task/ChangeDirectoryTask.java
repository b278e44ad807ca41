package org.nornevio.task;

/**
 * Changes to a remote directory and lists it.
 */
public class ChangeDirectoryTask extends FtpTask {
    public final String path;

    public ChangeDirectoryTask(String path) {
        super("cd");
        this.path = path;
    }
}
