/*
 * Builds the answer to one request over its socket: status, reason and headers are collected first
 * and written once by commit, at the first getOutputStream or at complete. Anything set after that
 * is not sent. complete flushes and closes the socket, and closing the body stream calls it, so
 * each connection carries exactly one response.
 */
package org.jalvovia.server.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The answer to one request: status, headers and body. The status line and headers are sent when
 * the body's stream is first asked for (or at complete()); closing that stream, or complete(),
 * ends the response and the connection.
 */
public class ServerResponse {
    private final Socket socket;
    private int status = 200;
    private String reason = "OK";
    /**
     * Keeps insertion order, so headers go out in the order they were first set.
     */
    private final LinkedHashMap<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    private OutputStream body;
    private boolean committed;
    private boolean completed;

    public ServerResponse(Socket socket) {
        this.socket = socket;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /**
     * Replaces every earlier value of the header, while addHeader appends another line of the same
     * name.
     */
    public void setHeader(String name, String value) {
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            headers.put(name, values);
        }
        values.add(value);
    }

    public void setLongHeader(String name, long value) {
        setHeader(name, String.valueOf(value));
    }

    /** Adds a date header in the form of RFC 1123 ("Tue, 15 Nov 1994 08:12:31 GMT") */
    public void addDateHeader(String name, long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        addHeader(name, format.format(new Date(time)));
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        // Calling for the stream sends the head, so the status and headers must be set before
        // this.
        commit();
        if (body == null) {
            body = new FilterOutputStream(socket.getOutputStream()) {
                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    // Passes the whole array on at once instead of FilterOutputStream's
                    // byte-by-byte default.
                    out.write(buffer, offset, length);
                }

                @Override
                public void close() throws IOException {
                    // Closing the body ends the response and closes the socket.
                    complete();
                }
            };
        }
        return body;
    }

    private synchronized void commit() throws IOException {
        if (committed) {
            return;
        }
        committed = true;
        // each response ends its connection (complete())
        setHeader("Connection", "close");
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                head.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        head.append("\r\n");
        OutputStream out = socket.getOutputStream();
        // Only the head is written here, and the body follows on the same socket stream.
        out.write(head.toString().getBytes("UTF-8"));
    }

    /** Sends what is not sent yet and closes the connection */
    public synchronized void complete() throws IOException {
        // A second call, for instance a close after complete, does nothing.
        if (completed) {
            return;
        }
        completed = true;
        try {
            commit();
            socket.getOutputStream().flush();
        } finally {
            // The socket is closed even when commit or flush fails.
            socket.close();
        }
    }
}
