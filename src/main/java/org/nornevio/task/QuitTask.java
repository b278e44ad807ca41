package org.nornevio.task;

/**
 * Ends the session; the client then opens it again.
 */
public class QuitTask extends FtpTask {

    public QuitTask() {
        super("quit");
    }
}
