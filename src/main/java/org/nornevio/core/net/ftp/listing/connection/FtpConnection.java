package org.nornevio.core.net.ftp.listing.connection;

import org.nornevio.listing.FtpSettings;

/**
 * The control connection to an FTP server, as the listing package's settings wrappers
 * (ConnectionSettings, EventForwarder) see it.
 */
public interface FtpConnection {
    void setTimeout(int timeout);

    void setBufferSize(int bufferSize);

    void applySettings(FtpSettings settings);
}
