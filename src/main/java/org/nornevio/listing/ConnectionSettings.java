package org.nornevio.listing;

import org.nornevio.core.net.ftp.listing.connection.FtpConnection;

/**
 * Provides an inteface for setting access to ftp connection settings. It is the responsoibility of
 * the caller that the method is invoked correctly
 *
 */
public class ConnectionSettings {
    private FtpConnection connection;

    /**
     * The constructor is package-private. Every setter writes straight through to this connection.
     */
    ConnectionSettings(FtpConnection connection) {
        this.connection = connection;
    }

    /** Sets the connection timeout */
    public void setTimeout(int timeout) {
        // Values are passed on without checks, so zero or negative values reach the connection
        // unchanged.
        connection.setTimeout(timeout);
    }

    public void setBufferSize(int bufferSize) {
        connection.setBufferSize(bufferSize);
    }
}
