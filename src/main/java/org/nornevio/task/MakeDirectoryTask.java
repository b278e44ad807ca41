package org.nornevio.task;

/**
 * Makes a folder in the working directory, then lists it.
 */
public class MakeDirectoryTask extends FtpTask {
    public final String dirName;

    public MakeDirectoryTask(String dirName) {
        super("mkdir");
        this.dirName = dirName;
    }
}
