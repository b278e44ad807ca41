package org.nornevio.task;

/**
 * Deletes a file of the working directory, then lists it.
 */
public class DeleteFileTask2 extends FtpTask {
    public final String fileName;

    public DeleteFileTask2(String fileName) {
        super("delete");
        this.fileName = fileName;
    }
}
