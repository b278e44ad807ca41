package org.nornevio.listing;

import org.nornevio.core.net.ftp.listing.connection.FtpConnection;

/**
 * Provides an inteface for setting access to ftp client properies. It is the responsoibility of
 * the caller that the method is invoked correctly
 *
 */
public class EventForwarder {
    private FtpConnection handler;

    /**
     * Constructor
     */
    EventForwarder(FtpConnection handler) {
        // The constructor is package-private, so only classes in this package can create a
        // forwarder for a connection.
        this.handler = handler;
    }


    /**
     * Passes the specified settings object to the connection
     */
    public void forward(FtpSettings settings) {
        // Settings are handed over unchecked. The caller must supply valid settings at a point
        // where the connection can take them.
        handler.applySettings(settings);
    }
}
