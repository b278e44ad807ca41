package org.nornevio.task;

/**
 * Lists the working directory again: a refresh under the name the remote file browser uses after
 * streaming.
 */
public class ListCurrentDirectoryTask extends RefreshListingTask {
}
