package org.nornevio.listing;

/**
 * The connection was lost or closed while a command ran, so the session has to be opened again.
 */
public class FtpAbortException extends FtpException {
    public FtpAbortException(String message) {
        super(message);
    }
}
