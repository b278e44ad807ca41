package org.nornevio.listing;

/**
 * Told about the commands and replies on the control connection and about each file transfer.
 * Calls come on the thread that runs the FTP command.
 */
public interface FtpEventListener {
    void onBytesTransferred(String server, String path, long bytes);

    void onCommandSent(String server, String command);

    void onReplyReceived(String server, String replyLine);

    void onDownloadStarted(String server, String remoteFile, long size);

    void onDownloadCompleted(String server, String remoteFile);

    void onUploadStarted(String server, String remoteFile, long size);

    void onUploadCompleted(String server, String remoteFile);
}
