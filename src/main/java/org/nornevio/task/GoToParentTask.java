package org.nornevio.task;

/**
 * Goes up to the parent directory and lists it.
 */
public class GoToParentTask extends FtpTask {

    public GoToParentTask() {
        super("cdup");
    }
}
