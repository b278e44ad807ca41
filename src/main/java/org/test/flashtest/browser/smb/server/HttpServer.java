package org.test.flashtest.browser.smb.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import org.test.flashtest.util.ErrorLogger;

/**
 * A small HTTP/1.0 server on the loopback address. Each request is parsed into its uri, method,
 * header (lower-case names) and query parameters and handed to serve(); the Response it returns
 * is written back with its headers and then its data stream. Port 0 takes a free port, which
 * {@link #port} then holds.
 */
public class HttpServer {

    protected int port;
    protected final File rootDir;
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    public HttpServer(int port, File rootDir) throws IOException {
        this.rootDir = rootDir;
        serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
        Thread acceptThread = new Thread("HttpServer") {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread("HttpServer-request") {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed by stopServer()
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Answers one request; the default finds nothing. */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        return new Response("404 Not Found", "text/plain", null);
    }

    public void stopServer() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            ErrorLogger.error(e);
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            String method = parts[0];
            String uri = parts[1];
            Properties parms = new Properties();
            int query = uri.indexOf('?');
            if (query >= 0) {
                for (String pair : uri.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                uri = uri.substring(0, query);
            }
            uri = URLDecoder.decode(uri, "UTF-8");
            Properties header = new Properties();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            Response response = serve(uri, method, header, parms, new Properties());
            send(socket.getOutputStream(), response, "HEAD".equals(method));
        } catch (IOException e) {
            ErrorLogger.error(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                ErrorLogger.error(e);
            }
        }
    }

    private void send(OutputStream out, Response response, boolean headOnly) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.0 ").append(response.status).append("\r\n");
        if (response.mimeType != null) {
            head.append("Content-Type: ").append(response.mimeType).append("\r\n");
        }
        Enumeration<?> names = response.header.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            head.append(name).append(": ").append(response.header.getProperty(name)).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        InputStream data = response.data;
        if (data != null) {
            try {
                if (!headOnly) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = data.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                data.close();
            }
        }
        out.flush();
    }

    /** Status line text, content type, extra headers and the body to send. */
    public static class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }
}
