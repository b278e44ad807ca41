package org.nornevio.listing;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An FTP client session: the server and login to use, the transfer settings, and the commands that
 * the remote file browser runs. Its connection (getConnection) does the wire work. Listings in VMS
 * form are read by VmsFileParser; other forms (UNIX, Windows) by commons-net's parsers.
 */
public class FtpClient {
    /** Connect and read timeout, in milliseconds */
    private static final int TIMEOUT = 30000;

    private final FtpClient2 connection = new FtpClient2();
    private final FtpSettings settings = new FtpSettings();
    private String remoteHost;
    private int remotePort = 21;
    private String userName = "";
    private String password = "";
    private String controlEncoding = "UTF-8";

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setControlEncoding(String controlEncoding) {
        this.controlEncoding = controlEncoding;
    }

    public String getControlEncoding() {
        return controlEncoding;
    }

    public void setEventListener(FtpEventListener listener) {
        connection.setEventListener(listener);
    }

    /** Progress interval and buffer size of transfers */
    public FtpSettings getAdvancedSettings() {
        return settings;
    }

    /** Connect mode of the data connections */
    public FtpSettings getAdvancedFtpSettings() {
        return settings;
    }

    public FtpClient2 getConnection() {
        return connection;
    }

    /**
     * Hands the settings to the connection, then connects and logs in.
     */
    public void connect() throws IOException {
        ConnectionSettings connectionSettings = new ConnectionSettings(connection);
        connectionSettings.setTimeout(TIMEOUT);
        connectionSettings.setBufferSize(settings.getTransferBufferSize());
        new EventForwarder(connection).forward(settings);
        connection.connect(remoteHost, remotePort, userName, password, controlEncoding);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public void changeDirectory(String path) throws FtpException {
        connection.changeDirectory(path);
    }

    public void changeToParentDirectory() throws FtpException {
        connection.changeToParentDirectory();
    }

    public String getRemoteDirectory() {
        return connection.getCurrentDirectory();
    }

    public void createDirectory(String name) {
        connection.makeDirectory(name);
    }

    public void rename(String from, String to) {
        connection.rename(from, to);
    }

    public void downloadFile(String localDir, String fileName, long fileSize) {
        connection.download(localDir, fileName, fileSize);
    }

    /** Downloads a file whose size is asked of the server first */
    public void downloadFile(String localDir, String fileName) {
        connection.download(localDir, fileName, connection.getSize(fileName));
    }

    public void cancelAllTransfers() {
        connection.cancelTransfers();
    }

    /**
     * Lists a remote directory ("." for the working one). Each entry knows the absolute remote
     * directory that it lies in.
     */
    public FileEntry[] listFiles(String path) throws IOException, ParseException, FtpException {
        String workingDir = connection.getCurrentDirectory();
        String parent = workingDir;
        if (!".".equals(path)) {
            parent = path.startsWith("/") ? path : (workingDir.endsWith("/") ? workingDir : workingDir + "/") + path;
        }
        FTPFile[] files = connection.list(path);
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

        String[] lines = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            lines[i] = files[i].getRawListing();
        }
        VmsFileParser vmsParser = new VmsFileParser();
        vmsParser.setLocale(Locale.US);
        if (lines.length > 0 && vmsParser.matchesFormat(lines)) {
            for (String line : lines) {
                FileEntry entry = vmsParser.parseLine(line);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        } else {
            for (FTPFile file : files) {
                FileEntry entry = new FileEntry(file.getRawListing(), file.getName(), file.getSize(), file.isDirectory(),
                        file.getTimestamp() != null ? file.getTimestamp().getTime() : null);
                entry.setLink(file.isSymbolicLink());
                entry.setOwner(file.getUser());
                entry.setGroup(file.getGroup());
                entries.add(entry);
            }
        }
        for (FileEntry entry : entries) {
            entry.setParentPath(parent);
        }
        return entries.toArray(new FileEntry[entries.size()]);
    }

    public String[] directoryNameList(String path) throws IOException, FtpException {
        return connection.listNames(path);
    }
}
