package org.nornevio.listing;

/**
 * A failed FTP command: the server refused it or the connection broke. It carries the server's
 * reply text.
 */
public class FtpException extends RuntimeException {
    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
