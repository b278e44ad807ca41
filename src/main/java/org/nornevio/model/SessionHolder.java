package org.nornevio.model;

/**
 * Holds the server of the FTP session: the server list sets it before it opens the remote file
 * browser, which connects with it.
 */
public class SessionHolder {
    private static final SessionHolder instance = new SessionHolder();

    public final FtpServerInfo session = new FtpServerInfo();

    private SessionHolder() {
    }

    public static SessionHolder getInstance() {
        return instance;
    }
}
