package org.nornevio.task;

/**
 * Lists the names (NLST) in a remote directory.
 */
public class ListNamesTask extends FtpTask {
    public final String path;

    public ListNamesTask(String path) {
        super("listNames");
        this.path = path;
    }
}
