package org.nornevio.task;

/**
 * Lists the working directory again.
 */
public class RefreshListingTask extends FtpTask {

    public RefreshListingTask() {
        super("refresh");
    }
}
