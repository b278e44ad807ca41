package org.nornevio;

/**
 * Receives the messages of an FTP client: the command log, and replies meant for the user.
 */
public interface FtpLogListener {
    void logMessage(String message);

    void logReply(String reply);
}
