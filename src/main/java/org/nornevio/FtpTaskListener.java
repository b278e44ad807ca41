package org.nornevio;

import org.nornevio.task.FtpTask;

/**
 * Told when the FTP client has finished a task, with the task's action, its outcome and its
 * results.
 */
public interface FtpTaskListener {
    void notifyTaskListeners(String action, boolean success, FtpTask task);
}
