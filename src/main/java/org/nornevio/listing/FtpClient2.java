/*
 * Wraps a commons-net FTPClient for one session. connect logs in, sets binary type and applies the
 * connect mode from the held FtpSettings. Each command method turns a false result into
 * FtpException with the last reply, and an IOException into one through failure(). A protocol
 * listener passes every command and reply, with PASS masked, to the FtpEventListener along with
 * the host. download and upload stream through copy(), which reports progress and checks the
 * volatile cancelled flag that cancelTransfers sets.
 */
package org.nornevio.listing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.nornevio.core.net.ftp.listing.connection.FtpConnection;

/**
 * The control connection of one FTP session, and the transfers over its data connections (the
 * wire work is commons-net's). Names are relative to the server's working directory. A refused
 * command throws FtpException with the server's reply; a connection that broke throws
 * FtpAbortException.
 */
public class FtpClient2 implements FtpConnection {
    private final FTPClient ftp = new FTPClient();
    /**
     * A default object until applySettings replaces it, so download and copy can read it before
     * any call.
     */
    private FtpSettings settings = new FtpSettings();
    private FtpEventListener listener;
    /**
     * Host of the session, set by connect and sent with every event; null before the first
     * connect.
     */
    private String server;
    /**
     * Volatile so a cancel set by another thread is seen by the copy loop; each transfer clears it
     * when it starts.
     */
    private volatile boolean cancelled;

    public FtpClient2() {
        ftp.addProtocolCommandListener(new ProtocolCommandListener() {
            @Override
            public void protocolCommandSent(ProtocolCommandEvent event) {
                String command = event.getMessage().trim();
                // the password is not passed on to the log
                if (command.toUpperCase().startsWith("PASS ")) {
                    command = "PASS ****";
                }
                if (listener != null) listener.onCommandSent(server, command);
            }

            @Override
            public void protocolReplyReceived(ProtocolCommandEvent event) {
                if (listener != null) listener.onReplyReceived(server, event.getMessage().trim());
            }
        });
    }

    @Override
    public void setTimeout(int timeout) {
        // Both apply to sockets opened later, so they take effect only when set before connect.
        ftp.setConnectTimeout(timeout);
        ftp.setDefaultTimeout(timeout);
    }

    @Override
    public void setBufferSize(int bufferSize) {
        ftp.setBufferSize(bufferSize);
    }

    @Override
    public void applySettings(FtpSettings settings) {
        this.settings = settings;
        // While disconnected the settings are only stored; connect applies their mode after login.
        if (ftp.isConnected()) {
            applyConnectMode();
        }
    }

    public void setEventListener(FtpEventListener listener) {
        this.listener = listener;
    }

    /**
     * Connects and logs in; an empty user name logs in as "anonymous". Files are moved as binary.
     */
    public void connect(String host, int port, String userName, String password, String encoding) throws IOException {
        server = host;
        // A null or empty encoding keeps commons-net's default; it is set before connecting so the
        // greeting is read with it.
        if (encoding != null && encoding.length() > 0) {
            ftp.setControlEncoding(encoding);
        }
        ftp.connect(host, port);
        // A negative greeting closes the socket before throwing, and the exception carries the
        // server's reply.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FtpException(reply);
        }
        // For example, userName "" and password null send USER anonymous and an empty PASS.
        String user = (userName == null || userName.length() == 0) ? "anonymous" : userName;
        if (!ftp.login(user, password == null ? "" : password)) {
            String reply = ftp.getReplyString();
            disconnect();
            throw new FtpException(reply);
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        applyConnectMode();
    }

    private void applyConnectMode() {
        // Any mode other than ACTIVE selects passive.
        if (settings.getConnectMode() == FtpSettings.ACTIVE) {
            ftp.enterLocalActiveMode();
        } else {
            ftp.enterLocalPassiveMode();
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect() {
        try {
            // QUIT is sent only while connected, and both IOExceptions are swallowed, so
            // disconnect can be called again or before any connect.
            if (ftp.isConnected()) {
                ftp.logout();
            }
        } catch (IOException e) {
            // the connection is closed below in any case
        } finally {
            try {
                ftp.disconnect();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private FtpException failure(IOException e) {
        // A closed control connection or a socket error becomes FtpAbortException so the caller
        // can reconnect; other errors keep their cause.
        if (e instanceof FTPConnectionClosedException || e instanceof SocketException) {
            return new FtpAbortException(e.getMessage());
        }
        return new FtpException(e.getMessage(), e);
    }

    private FtpException refused() {
        // Reads the reply of the last command, so it must be called right after the refused one.
        return new FtpException(ftp.getReplyString());
    }

    public String getCurrentDirectory() {
        try {
            String dir = ftp.printWorkingDirectory();
            // printWorkingDirectory gives null when the reply is negative or has no quoted path.
            if (dir == null) throw refused();
            return dir;
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void changeDirectory(String path) {
        try {
            if (!ftp.changeWorkingDirectory(path)) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void changeToParentDirectory() {
        try {
            if (!ftp.changeToParentDirectory()) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void makeDirectory(String name) {
        try {
            if (!ftp.makeDirectory(name)) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void delete(String name) {
        try {
            if (!ftp.deleteFile(name)) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void removeDirectory(String name) {
        try {
            if (!ftp.removeDirectory(name)) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void rename(String from, String to) {
        try {
            if (!ftp.rename(from, to)) throw refused();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /** The LIST reply for path ("." is the working directory), one entry per line */
    public FTPFile[] list(String path) {
        try {
            // "." sends LIST with no argument rather than passing "." to the server.
            FTPFile[] files = ".".equals(path) ? ftp.listFiles() : ftp.listFiles(path);
            // An empty array can come from an empty directory or a refusal, so the reply code
            // tells them apart.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) throw refused();
            return files;
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /** The NLST reply for path, or null when the server gives none */
    public String[] listNames(String path) {
        try {
            // commons-net returns null on a negative reply; that null is passed on.
            return ftp.listNames(path);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /** The size that the server reports for a file, or 0 when it reports none */
    public long getSize(String name) {
        try {
            String size = ftp.getSize(name);
            // A reply of "1048576" gives 1048576; text that is not a number falls to the catch
            // below and gives 0.
            return size == null ? 0 : Long.parseLong(size.trim());
        } catch (IOException e) {
            throw failure(e);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Fetches fileName into localDir. An existing local file is replaced, appended to, or resumed
     * from its length, as the settings' ExistingFileMode says.
     */
    public void download(String localDir, String fileName, long fileSize) {
        File target = new File(localDir, fileName);
        ExistingFileMode mode = settings.getExistingFileMode();
        // For an existing 4000-byte file, RESUME restarts at 4000 and appends the rest, APPEND
        // adds the whole file after the 4000 bytes, and OVERWRITE or a missing file writes from
        // the start.
        boolean append = target.exists() && !ExistingFileMode.OVERWRITE.equals(mode);
        cancelled = false;
        try {
            if (append && ExistingFileMode.RESUME.equals(mode)) {
                // The restart offset is sent with the next transfer command, so it is set just
                // before RETR.
                ftp.setRestartOffset(target.length());
            }
            InputStream in = ftp.retrieveFileStream(fileName);
            // A refused RETR opens no data stream, so there is no pending reply to read.
            if (in == null) throw refused();
            if (listener != null) listener.onDownloadStarted(server, fileName, fileSize);
            OutputStream out;
            try {
                out = new FileOutputStream(target, append);
            } catch (IOException e) {
                try {
                    in.close();
                } finally {
                    // If the local file cannot be opened, the data stream is closed and the
                    // pending reply read so the control connection stays in step; the IOException
                    // then goes through failure.
                    ftp.completePendingCommand();
                }
                throw e;
            }
            try {
                copy(in, out, fileName);
            } finally {
                // Both streams are closed before completePendingCommand, because the server sends
                // its final reply only after the data connection ends.
                out.close();
                in.close();
            }
            // A negative final reply here throws even though copy finished.
            if (!ftp.completePendingCommand()) throw refused();
            if (listener != null) listener.onDownloadCompleted(server, fileName);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Stores the local file localPath under remoteName in the working directory.
     */
    public void upload(String localPath, String remoteName, long fileSize) {
        cancelled = false;
        try {
            // A missing local file throws an IOException that failure turns into FtpException;
            // fileSize is only passed to the listener.
            InputStream in = new FileInputStream(localPath);
            try {
                OutputStream out = ftp.storeFileStream(remoteName);
                if (out == null) throw refused();
                if (listener != null) listener.onUploadStarted(server, remoteName, fileSize);
                try {
                    copy(in, out, remoteName);
                } finally {
                    // Closing the data stream ends the upload on the server, so it must come
                    // before completePendingCommand.
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!ftp.completePendingCommand()) throw refused();
            if (listener != null) listener.onUploadCompleted(server, remoteName);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Copies one transfer, reporting the bytes moved so far at most once per notify interval (and
     * at the end). A cancel stops it with an FtpException.
     */
    private void copy(InputStream in, OutputStream out, String name) throws IOException {
        // The buffer is at least 512 bytes: a setting of 0 gives 512, 65536 gives 65536.
        byte[] buffer = new byte[Math.max(512, settings.getTransferBufferSize())];
        long total = 0;
        long lastNotify = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            // The flag is checked after each read, so a cancel stops the transfer at the next
            // chunk after ABOR; FtpException is not caught by the IOException handlers, so it
            // reaches the caller after the streams are closed.
            if (cancelled) {
                ftp.abort();
                throw new FtpException("Transfer cancelled: " + name);
            }
            out.write(buffer, 0, n);
            total += n;
            long now = System.currentTimeMillis();
            // With an interval of 500 ms the first chunk always reports, since lastNotify starts
            // at 0, then at most once every 500 ms; an interval of 0 reports every chunk.
            if (listener != null && now - lastNotify >= settings.getTransferNotifyInterval()) {
                lastNotify = now;
                listener.onBytesTransferred(server, name, total);
            }
        }
        out.flush();
        // One more report with the full count, so the listener always sees the total even if no
        // timed report came at the end.
        if (listener != null) listener.onBytesTransferred(server, name, total);
    }

    /** Stops the transfer that is running, if any */
    public void cancelTransfers() {
        // Only sets the flag; a running copy sees it at its next chunk, and the next transfer
        // clears it at its start.
        cancelled = true;
    }
}
