package org.nornevio.listing;

/**
 * Transfer settings of one FTP client: the data connection mode, how often transfer progress is
 * reported, the transfer buffer size and what happens to a file that already exists at the target.
 */
public class FtpSettings {
    /** The client opens the data connection to the server (PASV) */
    public static final int PASSIVE = 1;
    /** The server opens the data connection to the client (PORT) */
    public static final int ACTIVE = 2;

    private int connectMode = PASSIVE;
    private int transferNotifyInterval = 1000;
    private int transferBufferSize = 16 * 1024;
    private ExistingFileMode existingFileMode = ExistingFileMode.OVERWRITE;

    public int getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    /** Milliseconds between two progress reports of one transfer */
    public int getTransferNotifyInterval() {
        return transferNotifyInterval;
    }

    public void setTransferNotifyInterval(int transferNotifyInterval) {
        this.transferNotifyInterval = transferNotifyInterval;
    }

    public int getTransferBufferSize() {
        return transferBufferSize;
    }

    public void setTransferBufferSize(int transferBufferSize) {
        this.transferBufferSize = transferBufferSize;
    }

    public ExistingFileMode getExistingFileMode() {
        return existingFileMode;
    }
}
