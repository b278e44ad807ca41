/*
 * Holds one server entry as plain mutable fields. The no-argument constructor gives an unstored
 * entry: id -1, port 21, UTF-8, empty strings and both modes 0. The full constructor fills every
 * field. setServerInfo copies every field from another entry into this one, so an instance that
 * others keep a reference to can be pointed at a different server without being replaced.
 */
package org.nornevio.model;

/**
 * One FTP server of the list (table TB_FTP_SERVER_INFO), and the session data that a connection
 * is opened with. An id of -1 marks a server that is not stored yet.
 */
public class FtpServerInfo {
    /**
     * Keeps -1 until setId or the full constructor gives it another value.
     */
    private int id = -1;
    private String address = "";
    private int port = 21;
    private String userName = "";
    private String password = "";
    private String path = "";
    private String encoding = "UTF-8";
    /**
     * Has no setter of its own, so it stays 0 unless the full constructor or setServerInfo sets
     * it; the same holds for sendMode.
     */
    private int connectMode;
    private int sendMode;
    private boolean anonymous;

    public FtpServerInfo() {
    }

    public FtpServerInfo(int id, String address, int port, String userName, String password, String path,
            String encoding, int connectMode, int sendMode, boolean anonymous) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.path = path;
        this.encoding = encoding;
        this.connectMode = connectMode;
        this.sendMode = sendMode;
        this.anonymous = anonymous;
    }

    /** Takes over every value of another server entry */
    public void setServerInfo(FtpServerInfo other) {
        // Copies field by field instead of swapping the object, so code holding this instance sees
        // the new server, such as the final session field of SessionHolder.
        id = other.id;
        address = other.address;
        port = other.port;
        userName = other.userName;
        password = other.password;
        path = other.path;
        encoding = other.encoding;
        connectMode = other.connectMode;
        sendMode = other.sendMode;
        anonymous = other.anonymous;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getConnectMode() {
        return connectMode;
    }

    public int getSendMode() {
        return sendMode;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Anything that prints an entry through toString shows only the address, and an empty address
     * prints as an empty string.
     */
    @Override
    public String toString() {
        return address;
    }
}
