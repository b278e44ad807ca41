/*
 * Android service that runs the HTTP file server. onStartCommand opens the server socket with the
 * port from the preferences and starts a daemon thread that accepts connections. Each connection
 * is then read into a ServerRequest on its own thread and passed to FileHandler. Running state,
 * port and shared folder are static, so the activity and the servlets (isShared) read them without
 * a binding. onDestroy clears running and closes the socket, which ends the accept loop.
 */
package org.jalvovia.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.jalvovia.fileserver.FileHandler;
import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.util.concurrent.WorkerPool;

/**
 * The HTTP file server: while the service runs, a browser on the network sees the shared folder's
 * files (FileHandler), downloads them and uploads into it. Port and shared folder are read from
 * the preferences PREFS_NAME; without them, port 8080 and the external storage.
 */
public class HttpServerService extends Service {
    public static final String PREFS_NAME = "HttpServer";
    public static final String PORT = "port";
    public static final String ROOT_DIR = "rootDir";
    public static final int DEFAULT_PORT = 8080;

    /**
     * Volatile because the accept thread and the activity read it while the service's thread
     * writes it.
     */
    private static volatile boolean running;
    private static int port;
    /**
     * The shared folder before the first start, and after that the one from the preferences.
     */
    private static File rootDir = Environment.getExternalStorageDirectory();

    private ServerSocket serverSocket;
    private WorkerPool workerPool;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the server runs keeps the open socket and does not read the
        // preferences again.
        if (!running) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int portNum = prefs.getInt(PORT, DEFAULT_PORT);
            String root = prefs.getString(ROOT_DIR, Environment.getExternalStorageDirectory().getAbsolutePath());
            try {
                serverSocket = new ServerSocket(portNum);
            } catch (IOException e) {
                Log.e(HttpServerActivity.TAG, "HTTP server failed to start", e);
                // If the port cannot be bound, for example because it is in use, the service stops
                // itself and is not restarted.
                stopSelf();
                return START_NOT_STICKY;
            }
            // The port actually bound, which differs from portNum when that is 0 and the system
            // picks one.
            port = serverSocket.getLocalPort();
            rootDir = new File(root);
            workerPool = new WorkerPool(4);
            running = true;
            startAccepting(serverSocket, new FileHandler(workerPool), getCacheDir());
        }
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    private static void startAccepting(final ServerSocket socket, final FileHandler handler, final File tempDir) {
        Thread acceptThread = new Thread("HttpServer") {
            @Override
            public void run() {
                // Ends once onDestroy clears running or closes the socket, and accept then throws.
                while (running && !socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        // Each connection gets its own thread, so a slow client does not hold up
                        // accept.
                        new Thread("HttpServer-request") {
                            @Override
                            public void run() {
                                serve(connection, handler, tempDir);
                            }
                        }.start();
                    } catch (IOException e) {
                        // the server socket was closed
                    }
                }
            }
        };
        // A daemon thread, so it does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private static void serve(Socket connection, FileHandler handler, File tempDir) {
        try {
            // A client that sends nothing for 60 seconds makes the read fail, and the connection
            // is closed.
            connection.setSoTimeout(60000);
            ServerRequest request = ServerRequest.read(new BufferedInputStream(connection.getInputStream()), tempDir);
            // The client closed the connection before sending a request line.
            if (request == null) {
                connection.close();
                return;
            }
            // The response closes the connection when it completes.
            handler.handle(request, new ServerResponse(connection));
        } catch (IOException e) {
            try {
                connection.close();
            } catch (IOException e2) {
                // closing anyway
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the socket is closed, so the accept loop ends rather than waiting for
        // another connection.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (workerPool != null) {
            workerPool.shutdown();
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static int getPort() {
        return port;
    }

    /** The shared folder; "/" of the server */
    public static File getRootDir() {
        return rootDir;
    }

    /** Whether file lies in the shared folder (or is it) */
    public static boolean isShared(File file) {
        try {
            String base = rootDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator keeps /sdcard2/x from passing as inside /sdcard, and canonical paths
            // resolve ".." and symbolic links first.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
