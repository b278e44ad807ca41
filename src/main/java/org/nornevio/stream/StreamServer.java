/*
 * Serves one remote file over HTTP to a player on the same device. start records the client, entry
 * and MIME type and begins a daemon accept loop; each accepted socket is served on a thread of its
 * own by serve. serve reads the request headers for a start offset, opens a separate FTP login
 * with the client's host, port, user, password and control encoding, restarts the download at that
 * offset and copies the bytes into the HTTP reply. stop clears the shared running flag and closes
 * the listening socket, which ends the accept loop and stops each open copy loop after its current
 * buffer.
 */
package org.nornevio.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.nornevio.listing.FileEntry;
import org.nornevio.listing.FtpClient;

/**
 * Plays a remote audio or video file without downloading it first: a small HTTP server on this
 * device's loopback address that answers each GET (with an optional "Range: bytes=N-") by
 * fetching the file over a connection of its own to the FTP server of the given client.
 */
public class StreamServer {
    /**
     * Bound to a port that the system picks on the loopback address, with a backlog of 8 pending
     * connections.
     */
    private final ServerSocket serverSocket;
    /**
     * Volatile because stop writes it on one thread while the accept thread and every request
     * thread read it.
     */
    private volatile boolean running;
    /**
     * Set by start and read by each request thread once its headers are parsed, so calling start
     * again changes what later requests serve.
     */
    private FtpClient client;
    private FileEntry entry;
    private String mimeType;

    public StreamServer() throws IOException {
        // Port 0 asks the system for any free port; getBaseUrl reads back the port it chose.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    }

    /** "http://127.0.0.1:PORT", to which the player appends the file's path */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /**
     * Starts serving entry (of client's server) on a thread of its own and returns at once. A null
     * mimeType sends the file as application/octet-stream.
     */
    public void start(FtpClient client, FileEntry entry, String mimeType) {
        this.client = client;
        this.entry = entry;
        this.mimeType = mimeType != null ? mimeType : "application/octet-stream";
        running = true;
        // Each connection gets a thread of its own, so a long-running stream does not hold up the
        // next request, such as a new Range request after a seek.
        Thread acceptThread = new Thread("StreamServer") {
            @Override
            public void run() {
                while (running) {
                    // When accept throws after stop has cleared running, the loop ends; if it
                    // throws while running is still true, the loop simply accepts again.
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread("StreamServer-request") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        // the server socket was closed by stop()
                    }
                }
            }
        };
        // A daemon thread does not keep the process alive on its own.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() throws IOException {
        // The flag is cleared before the socket is closed, so the accept exception that the close
        // causes ends the loop instead of starting a new accept.
        running = false;
        serverSocket.close();
    }

    private void serve(Socket socket) {
        // Each request logs in on an FTP connection of its own and leaves the client's control
        // connection alone.
        FTPClient ftp = new FTPClient();
        InputStream in = null;
        try {
            // HTTP headers are byte text, so ISO-8859-1 maps each byte to one character. The first
            // line is the request line; its path is read but not used, so any GET gets the file
            // held in entry.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String line = reader.readLine();
            long offset = 0;
            // Reads header lines up to the blank line that ends the header block, or up to end of
            // stream.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    // For "Range: bytes=1000-2000" the range is "1000-2000", dash is 4 and start
                    // is "1000", so offset becomes 1000 and the end value is ignored. A suffix
                    // form such as "bytes=-500" leaves start empty and offset 0.
                    String range = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = range.indexOf('-');
                    String start = dash >= 0 ? range.substring(0, dash).trim() : range;
                    if (start.length() > 0) offset = Long.parseLong(start);
                }
            }
            // The size comes from the listing entry; it sets Content-Length and the Content-Range
            // total.
            long size = entry.getSize();
            ftp.setControlEncoding(client.getControlEncoding());
            ftp.connect(client.getRemoteHost(), client.getRemotePort());
            String user = client.getUserName();
            // A null or empty user name logs in as "anonymous" with the client's password; a
            // refused login becomes an IOException that ends the request.
            if (!ftp.login(user == null || user.length() == 0 ? "anonymous" : user, client.getPassword())) {
                throw new IOException(ftp.getReplyString());
            }
            // Binary type keeps the bytes unaltered. Passive mode makes this side open the data
            // connection.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            // Changes to the entry's folder so the file can then be fetched by its bare name.
            if (entry.getParentPath() != null) {
                ftp.changeWorkingDirectory(entry.getParentPath());
            }
            // REST makes the server start sending at the requested byte; offset 0 starts at the
            // beginning.
            ftp.setRestartOffset(offset);
            in = ftp.retrieveFileStream(entry.getName());
            OutputStream out = socket.getOutputStream();
            // A null stream means the server refused the file, which is answered with an empty
            // 404.
            if (in == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            StringBuilder header = new StringBuilder();
            // With size 5000 and offset 1000 the reply is 206 with "Content-Range: bytes
            // 1000-4999/5000" and Content-Length 4000; with offset 0 it is 200 with Content-Length
            // 5000.
            if (offset > 0) {
                header.append("HTTP/1.1 206 Partial Content\r\n");
                header.append("Content-Range: bytes ").append(offset).append('-').append(size - 1).append('/').append(size).append("\r\n");
            } else {
                header.append("HTTP/1.1 200 OK\r\n");
            }
            header.append("Content-Type: ").append(mimeType).append("\r\n");
            header.append("Content-Length: ").append(size - offset).append("\r\n");
            header.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            out.write(header.toString().getBytes("ISO-8859-1"));
            byte[] buffer = new byte[16 * 1024];
            int n;
            // Copies until the FTP stream ends or stop clears running; a write error from a player
            // that has hung up falls through to the catch.
            while (running && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            in.close();
        } catch (IOException e) {
            // the player closed the connection, or the FTP server refused the file
        } finally {
            // The three closes run in their own try blocks, so a failure in one still lets the FTP
            // connection be dropped and the socket be closed.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // closing anyway
            }
            try {
                if (ftp.isConnected()) ftp.disconnect();
            } catch (IOException e) {
                // closing anyway
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
