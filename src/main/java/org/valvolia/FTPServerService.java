/*
 * Builds an Apache FtpServer from the saved settings when the service is started and stops it when
 * the service is destroyed. Static fields hold the server, its port, the connected sessions and a
 * bounded log. The service, the ftplets on the server's connection threads and the control
 * screen's static getters all share these fields. Log lines, starts and stops each call
 * ServiceObserver.notifyHandlers so the screen can refresh. A SessionMonitor ftplet is always
 * installed, and a RootOnly ftplet is added only when sub folders are not shared.
 */
package org.valvolia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zippertools.R;

/**
 * The FTP server: runs while the service is started. The protocol is Apache FtpServer's; the user
 * name, password, port, root folder (chrootDir), number of clients, stay-awake flag and whether
 * clients may enter sub folders come from the settings that FTPConfigureActivity saves. The saved
 * encoding is not used: Apache FtpServer 1.2.0 reads and writes names in UTF-8 and lets no other
 * encoding be set. The control screen follows it through the static methods and ServiceObserver.
 */
public class FTPServerService extends Service {
    private static final String TAG = "FTPServerService";
    private static final int NOTIFICATION_ID = 0x4654;
    private static final String CHANNEL_ID = "ftp_server";

    /**
     * Static so the screen can query it without binding. It is null while stopped and set only
     * after start succeeds.
     */
    private static FtpServer server;
    private static int port;
    /**
     * Session id to "user@host", in connection order. Access is synchronized on the map itself
     * because ftplets change it from server threads.
     */
    private static final LinkedHashMap<String, String> sessions = new LinkedHashMap<String, String>();
    /**
     * Capped at ServerSettings.getServerLogScrollBack lines by log and guarded by synchronizing on
     * itself.
     */
    private static final ArrayList<String> serverLog = new ArrayList<String>();

    /**
     * Held only when the stay-awake setting was on at start.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set first so getWifiIp, which showNotification calls, can find a context.
        ServerState.setContext(getApplicationContext());
        // A start command while the server is running changes nothing, so repeated starts never
        // build a second server.
        if (!isRunning()) {
            try {
                startServer();
                showNotification();
            } catch (Exception e) {
                Log.e(TAG, "FTP server failed to start", e);
                ServerState.setLastError(String.valueOf(e.getMessage()));
                stopSelf();
            }
            ServiceObserver.notifyHandlers();
        }
        // Lets the system recreate the service after killing it. The server is then rebuilt from
        // the saved settings, since the intent is not read.
        return START_STICKY;
    }

    private void startServer() throws FtpException {
        SharedPreferences settings = getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());
        String username = settings.getString(FTPConfigureActivity.USERNAME, ServerSettings.getUsername());
        String password = settings.getString(FTPConfigureActivity.PASSWORD, ServerSettings.getPassword());
        int portNum = settings.getInt(FTPConfigureActivity.PORTNUM, ServerSettings.getPortNumber());
        String chrootDir = settings.getString(FTPConfigureActivity.CHROOTDIR, "/");
        boolean stayAwake = settings.getBoolean(FTPConfigureActivity.STAY_AWAKE, true);
        // At least one client is allowed, so a saved 0 becomes 1.
        int allowConnectCnt = Math.max(1, settings.getInt(FTPConfigureActivity.ALLOW_CONNECT_CNT, 1));
        boolean allowSubFolder = settings.getBoolean(FTPConfigureActivity.ACCEPT_SUB_FOLDER, true);
        // A root that is not an existing folder falls back to "/".
        if (!new File(chrootDir).isDirectory()) {
            chrootDir = "/";
        }

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(portNum);
        serverFactory.addListener("default", listenerFactory.createListener());

        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(false);
        connectionConfig.setMaxLogins(allowConnectCnt);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

        // One user is registered, with the root as home, write permission, and a limit of
        // allowConnectCnt concurrent logins in total and per address.
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(chrootDir);
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        authorities.add(new ConcurrentLoginPermission(allowConnectCnt, allowConnectCnt));
        user.setAuthorities(authorities);
        userManager.save(user);
        serverFactory.setUserManager(userManager);

        LinkedHashMap<String, Ftplet> ftplets = new LinkedHashMap<String, Ftplet>();
        ftplets.put("monitor", new SessionMonitor());
        if (!allowSubFolder) {
            ftplets.put("rootOnly", new RootOnly());
        }
        serverFactory.setFtplets(ftplets);

        // Cleared before the start so sessions from an earlier run never appear.
        synchronized (sessions) {
            sessions.clear();
        }
        // The static field is set only after start() returns, so a failed start leaves isRunning
        // false and the port unchanged.
        FtpServer newServer = serverFactory.createServer();
        newServer.start();
        server = newServer;
        port = portNum;
        log("Server started on port " + portNum);

        if (stayAwake) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:FtpServer");
            // Not reference counted, so the single release in onDestroy frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
            server = null;
            log("Server stopped");
        }
        synchronized (sessions) {
            sessions.clear();
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        clearNotification(this);
        ServiceObserver.notifyHandlers();
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        InetAddress address = getWifiIp();
        // Shows the ftp URL clients should use when Wi-Fi has an address, otherwise only the
        // running text.
        String text = address != null ? "ftp://" + address.getHostAddress() + ":" + port + "/" : getString(R.string.running);
        Notification.Builder builder;
        // From Android O on, a notification needs a channel, which is created here with low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.start_server),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_lan_connect).setContentTitle(getString(R.string.running)).setContentText(text)
                .setOngoing(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * True only when a server exists and has not been stopped.
     */
    public static boolean isRunning() {
        return server != null && !server.isStopped();
    }

    public static int getPort() {
        return port;
    }

    /**
     * The device's Wi-Fi address, to which clients connect; null when Wi-Fi has none.
     */
    public static InetAddress getWifiIp() {
        // Null until onStartCommand has stored the application context.
        Context context = ServerState.getContext();
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // A Wi-Fi address of 0 means none is assigned. Any other value is converted by
        // NetUtil.intToInet.
        return ipAddress == 0 ? null : NetUtil.intToInet(ipAddress);
    }

    /** "user@address" for each connected client */
    public static List<String> getSessionMonitorContents() {
        // Returns a copy taken under the lock, so callers can iterate while ftplets change the
        // map.
        synchronized (sessions) {
            return new ArrayList<String>(sessions.values());
        }
    }

    public static int getRunningSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /** The last lines of the server log, oldest first */
    public static List<String> getServerLogContents() {
        synchronized (serverLog) {
            return new ArrayList<String>(serverLog);
        }
    }

    /**
     * Appends a line, then drops the oldest ones until the count fits the scrollback. With a limit
     * of 3, a fourth line removes the first. Observers are notified after the lock is released.
     */
    static void log(String message) {
        synchronized (serverLog) {
            serverLog.add(message);
            while (serverLog.size() > ServerSettings.getServerLogScrollBack()) {
                serverLog.remove(0);
            }
        }
        ServiceObserver.notifyHandlers();
    }

    /**
     * Keeps the list of connected clients and logs their logins and commands.
     */
    private static class SessionMonitor extends DefaultFtplet {
        private static String describe(FtpSession session) {
            InetSocketAddress address = session.getClientAddress();
            String host = address != null ? address.getAddress().getHostAddress() : "?";
            // Gives "-" as the user before login and "?" when the client address is unknown.
            return (session.getUser() != null ? session.getUser().getName() : "-") + "@" + host;
        }

        @Override
        public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
            synchronized (sessions) {
                // Adds the client with user "-" on connect. onLogin writes the same session id
                // again, replacing the entry with the user name.
                sessions.put(session.getSessionId().toString(), describe(session));
            }
            log("Connected: " + describe(session));
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException, IOException {
            synchronized (sessions) {
                sessions.put(session.getSessionId().toString(), describe(session));
            }
            log("Logged in: " + describe(session));
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
            // PASS lines are not logged, so passwords never reach the log.
            if (!"PASS".equalsIgnoreCase(request.getCommand())) {
                log(describe(session) + ": " + request.getRequestLine());
            }
            return super.beforeCommand(session, request);
        }

        @Override
        public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
            // Removes the client by the same session id key used on connect and login.
            synchronized (sessions) {
                sessions.remove(session.getSessionId().toString());
            }
            log("Disconnected: " + describe(session));
            return FtpletResult.DEFAULT;
        }
    }

    /**
     * With sub folders off: refuses a change of folder, a listing or a file command that reaches
     * beyond the shared root.
     */
    private static class RootOnly extends DefaultFtplet {
        private static final List<String> LIST_COMMANDS = Arrays.asList("LIST", "NLST", "MLSD", "STAT");
        private static final List<String> PATH_COMMANDS = Arrays.asList("RETR", "STOR", "STOU", "APPE", "DELE",
                "RNFR", "RNTO", "SIZE", "MDTM", "MKD", "XMKD", "RMD", "XRMD", "MLST");

        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
            String command = request.getCommand().toUpperCase();
            String argument = request.hasArgument() ? request.getArgument() : "";
            // Listing options are removed before the path is checked. "-la sub" becomes "sub", and
            // "-la" alone becomes empty.
            if (LIST_COMMANDS.contains(command) && argument.startsWith("-")) {
                int space = argument.indexOf(' ');
                argument = space < 0 ? "" : argument.substring(space + 1).trim();
            }
            boolean cwd = command.equals("CWD") || command.equals("XCWD");
            boolean refused = false;
            // An empty argument is never refused, because the command then acts on the working
            // folder. CWD and XCWD are refused unless they resolve to the root, so the working
            // folder stays at the root.
            if (argument.length() > 0 && (cwd || LIST_COMMANDS.contains(command) || PATH_COMMANDS.contains(command))) {
                // The argument is resolved through the session's file system view, so relative and
                // ".." forms are judged by their absolute path. "/" is the shared root.
                FtpFile file = session.getFileSystemView().getFile(argument);
                String path = file.getAbsolutePath();
                if (cwd) {
                    refused = !"/".equals(path);
                } else if (LIST_COMMANDS.contains(command)) {
                    // A listing is allowed for the root or a file directly in it. "sub" resolving
                    // to a folder "/sub" is refused, "a.txt" as "/a.txt" passes, and "sub/a.txt"
                    // as "/sub/a.txt" is refused.
                    refused = !"/".equals(path) && (file.isDirectory() || path.lastIndexOf('/') != 0);
                } else if (PATH_COMMANDS.contains(command)) {
                    // Only names directly in the root pass: "/x" is accepted and "/d/x" is
                    // refused, which also covers making or removing a folder.
                    refused = path.lastIndexOf('/') != 0;
                }
            }
            if (refused) {
                // Replies 550, and SKIP keeps the server from carrying out the command.
                session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "Sub folders are not shared"));
                return FtpletResult.SKIP;
            }
            return super.beforeCommand(session, request);
        }
    }
}
