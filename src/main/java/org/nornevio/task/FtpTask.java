package org.nornevio.task;

import java.util.Vector;

/**
 * A request for the FTP client thread (ui.Client). The client fills the result list (listing
 * entries, or names) and hands the task back to its task listeners with the action name.
 */
public abstract class FtpTask {
    private final String action;
    private final Vector result = new Vector();

    protected FtpTask(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public Vector getResult() {
        return result;
    }

    @Override
    public String toString() {
        return action;
    }
}
