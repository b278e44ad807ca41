/*
 * Runs a background file-transfer server as an Android service. onStart starts run() on a static
 * server thread, which takes the Wi-Fi and wake locks, shows an ongoing foreground notification,
 * and starts an IpResponder and an AcceptThread listening on TCP port 3355. It then waits on the
 * service's own monitor until onDestroy notifies or interrupts it, and releases what it took. Each
 * accepted socket replaces every existing session with a new ClientSession that gets a rotating
 * nickname and the current access key. The send methods build packets with a PacketFactory for a
 * connected session, and the ConnectionCallback methods pass session events on to a registered UI
 * listener.
 */
package com.renvanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.renvanix.core.AppContextHolder;
import com.renvanix.discovery.server.IpResponder;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.JoinRequest;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileSendPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.message.PacketFactory;
import com.renvanix.serverfrag.ServerFragment;
import com.renvanix.session.ClientSession;
import com.renvanix.ui.UiController;
import com.renvanix.ui.transfer.ConnectionCallback;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NotificationHelper;

public class ServerService extends Service implements Runnable, ConnectionCallback {

    private final String logTag = "WifiRecv";

    /**
     * Static, so a newly created service can still see a server thread left by an earlier
     * instance. onStart and isRunning check whether it is alive.
     */
    protected static Thread serverThread = null;
    /**
     * Set by onDestroy before it notifies, so run() skips its wait if the stop came before the
     * wait was reached; onStart and the end of run() reset it to false.
     */
    protected boolean stopRequested = false;

    /**
     * Static and shared by all instances. run() acquires it when wifiLockEnabled, and onDestroy,
     * shutdown or the end of run() releases it and sets it to null.
     */
    protected static WifiManager.WifiLock wifiLock = null;
    protected static boolean wifiLockEnabled = true;
    /**
     * Chooses a screen-bright wake lock when true and a partial (CPU-only) one when false; it is
     * read only when the wake lock is first created.
     */
    protected static boolean keepScreenOn = true;

    private NotificationManager notificationManager = null;
    private PowerManager.WakeLock wakeLock;

    /**
     * Replaced by the "intent_access_key" extra when onStart receives one. Until then it is null,
     * so no login succeeds. It is read at accept time, so a new key applies to later connections
     * only.
     */
    private String accessKey = null;

    /**
     * Keeps startForeground from being called again while the service is already in the
     * foreground; stopForegroundNotification clears it.
     */
    private AtomicBoolean foregroundActive = new AtomicBoolean(false);
    private boolean foregroundUnsupported;

    private PacketFactory transferFactory = new PacketFactory();
    /**
     * Post-incremented by every file transfer and chat message, so the first gets id 0, the next
     * 1, and so on; chat and file packets share this sequence.
     */
    public static int transferCounter = 0;

    /**
     * The same id is used for notify, startForeground and cancel, so all three act on one
     * notification.
     */
    private final static int NOTIFICATION_ID = 6;

    private ServerSocket serverSocket;

    private AcceptThread listener;

    private IpResponder serverTask;

    /**
     * Holds at most one session after an accept, because the accept loop clears the vector before
     * it adds the new client.
     */
    private Vector<ClientSession> clients;

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers hasClients and getInstance read
     * it, so they see null while no service is alive.
     */
    private static ServerService instance = null;

    /**
     * Null until setUiListener is called; every forwarding callback drops the event while it is
     * null or reports isFinishing.
     */
    private ConnectionCallback uiListener = null;

    public ServerService() {
        super();
        transferFactory = new PacketFactory();
        instance = null;
        uiListener = null;
        transferFactory = new PacketFactory();
        clients = new Vector<ClientSession>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in the holder only if none is set yet; getContext() later
        // returns whatever the holder has.
        Context appCtx = AppContextHolder.getContext();
        if (appCtx == null) {
            appCtx = this.getApplicationContext();
            if (appCtx != null) {
                AppContextHolder.setContext(appCtx);
            }
        }

        instance = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // The key is replaced only when the extra is present, so a restart without it keeps the
        // previous key.
        if (intent != null) {
            if (intent.hasExtra("intent_access_key")) {
                accessKey = intent.getStringExtra("intent_access_key");
            }
        }

        // Cleared so that a newly started run() blocks again instead of seeing a stale stop
        // request.
        stopRequested = false;

        // A server thread that is still alive keeps running, and no second one is started; one
        // that has ended is replaced.
        if (serverThread != null && serverThread.isAlive()) {
            return;
        }

        serverThread = new Thread(this);
        serverThread.start();
        UiController.broadcastMessage(2);
    }

    public static boolean isRunning() {
        return (serverThread != null && serverThread.isAlive());
    }

    /**
     * True only while a service instance exists, its listener is still accepting, and at least one
     * session is held.
     */
    public static boolean hasClients() {
        if (instance != null && instance.listener != null && instance.listener.isAccepting()
                && instance.getClients().size() > 0)
            return true;
        return false;
    }

    @Override
    public void onDestroy() {
        // The flag is set before the notify below, so run() either leaves its wait or never enters
        // it.
        stopRequested = true;
        instance = null;
        disconnectClients();
        uiListener = null;

        if (serverThread != null) {
            synchronized (this) {
                try {
                    // Wakes run(), which waits on this same monitor; the interrupt that follows
                    // also ends that wait if the notify arrived first.
                    notify();
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }

            serverThread.interrupt();
            try {
                // Waits at most ten seconds for run() to finish its own cleanup, and ignores an
                // interruption of this wait.
                serverThread.join(10000);
            } catch (InterruptedException e) {
            }

            // Cleared only when the thread really ended. Otherwise the next onStart finds it alive
            // and starts no second one.
            if (serverThread.isAlive() == false)
                serverThread = null;

            // These steps run only when a server thread had been started; the responder and
            // listener stop so port 3355 is closed.
            if (serverTask != null) {
                serverTask.stopResponding();
                serverTask = null;
            }

            if (listener != null) {
                listener.stopAccepting();
                listener = null;
            }

            UiController.broadcastMessage(0);
            UiController.broadcastMessage(4);

            // Released here as well, because run() may still be inside its own cleanup when the
            // join times out.
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }

            hideNotification();
        }
    }

    /**
     * Closes each session's streams and then empties the list; the list is cleared even when
     * closing a session throws.
     */
    private void disconnectClients() {
        try {
            for (int i = 0; i < clients.size(); i++) {
                ClientSession s = clients.get(i);
                s.closeStreams();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        clients.clear();
    }
    
    private boolean isSupported() {
    	return true;
    }

    /**
     * Posts the ongoing server notification and moves the service to the foreground with it.
     */
    private void showNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the channel must exist before the builder posts on
        // "tools_channel_id"; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "Tools Channel";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("tools_channel_id", name, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens ServerActivity3; FLAG_UPDATE_CURRENT updates the extras
        // of an existing matching PendingIntent instead of making a new one.
        Intent notificationIntent = new Intent(this, ServerActivity3.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        getString(R.string.notif_wifiserver_starting);
        long when = System.currentTimeMillis();
        String contentTitle = getString(R.string.notif_wifiserver_title);
        String contentText = getString(R.string.notif_wifiserver_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "tools_channel_id")
                .setContentTitle(contentTitle).setContentText(contentText)
                .setSmallIcon(R.drawable.wt_antenna_server).setContentIntent(contentIntent).setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0x8000);
        }

        Notification notification = builder.build();
        NotificationHelper.setNotificationEventInfo(notification, getApplicationContext(), contentTitle, contentText,
                contentIntent);

        // global notification flags
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION_ID, notification);

        startForegroundNotification(notification);
    }

    /**
     * Can run before showNotification has ever run, so it fetches the manager when needed. It
     * cancels the notification and leaves the foreground state, removing the notification.
     */
    private void hideNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        stopForegroundNotification(true);
    }

    /**
     * Static, so callers without a service instance can still remove the server notification by
     * its shared id.
     */
    public static void cancelNotification(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void startForegroundNotification(Notification n) {
        if (!foregroundUnsupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (foregroundActive.get() == false) {
                foregroundActive.set(true);
                startForeground(NOTIFICATION_ID, n);
            }
        }
    }

    /**
     * Always clears foregroundActive, so a later showNotification enters the foreground again.
     */
    private void stopForegroundNotification(boolean removeNotification) {
        if (!foregroundUnsupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            stopForeground(removeNotification);
            foregroundActive.set(false);
        }
    }

    /**
     * Body of the server thread started by onStart; it returns when onDestroy wakes it or when
     * startup throws.
     */
    @Override
    public void run() {
        UiController.broadcastMessage(0);

        if (isSupported() == false) {
            shutdown();
        } else {

            // The lock is taken only when wifiLockEnabled, but releaseWifiLock tolerates null, so
            // the cleanup below needs no such check.
            if (wifiLockEnabled) {
                acquireWifiLock();
            }

            acquireWakeLock();

            showNotification();

            UiController.broadcastMessage(0);

            // If the responder or listener fails to start, only the wake lock is released here;
            // the Wi-Fi lock and notification stay until onDestroy or shutdown clears them.
            try {
                startTransferServer();
                startListener();
            } catch (Exception e) {
                ErrorLogger.logError(e);
                releaseWakeLock();
                return;
            }

            // Block until onDestroy() notifies this service
            if (stopRequested == false) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        ErrorLogger.logError(e);
                    }
                }
            }

            stopRequested = false;

            // Runs after onDestroy's notify or interrupt ends the wait.
            hideNotification();
            releaseWakeLock();
            releaseWifiLock();
        }
    }

    /**
     * Stops ClientService, not this service, and releases both locks and the notification; run()
     * calls it when isSupported returns false.
     */
    public void shutdown() {
        Context ctx = getApplicationContext();
        Intent stopIntent = new Intent(ctx, ClientService.class);
        ctx.stopService(stopIntent);

        releaseWifiLock();
        releaseWakeLock();
        hideNotification();
    }

    /**
     * The lock is created once and is not reference-counted, so a single release frees it however
     * many times acquire was called.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn)
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "zipper:WifiRecv");
            else
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:WifiRecv");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Built from the application context so the lock does not depend on this service's context,
     * and not reference-counted, so one release is enough.
     */
    private void acquireWifiLock() {
        if (wifiLock == null) {
            Context ctx = ImageViewerApp.getInstance().getApplicationContext();
            wifiLock = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).createWifiLock("zipper:WifiRecv");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();

    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Stops any earlier responder first, so only one IpResponder runs at a time.
     */
    public void startTransferServer() {
        if (serverTask != null) {
            serverTask.stopResponding();
            serverTask = null;
        }
        serverTask = new IpResponder(ServerService.this);
        serverTask.startResponding();
    }

    /**
     * Accepts client connections on its own thread; stopAccepting closes the shared server socket
     * so a blocked accept() throws and the loop ends.
     */
    class AcceptThread extends Thread {

    	/**
    	 * Counts accepted clients to choose nicknames; it is reset only when startAccepting runs.
    	 */
    	private int nickIndex;
        private boolean running;

        public void startAccepting() {
            running = true;
            nickIndex = 0;
            start();
        }

        /**
         * Clears running first, then closes the socket; the blocked accept() throws a
         * SocketException, an IOException caught below, after which disconnectClients runs.
         */
        public void stopAccepting() {
            running = false;
            try {
                if (serverSocket != null) {
                    try {
                        serverSocket.notify();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                    serverSocket.close();
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        public boolean isAccepting() {
            return running;
        }

        @Override
        public void run() {
            // The address is only logged; the socket below binds to every interface.
            InetAddress ip = WifiAddressHelper.getWifiAddress(ServerService.this);
            if (ip != null) {
                ErrorLogger.logDebug("WifiRecv", ip.getHostAddress());
            }

            try {
                // A bind failure, such as the port already in use, throws IOException, and the
                // thread ends after disconnecting clients.
                serverSocket = new ServerSocket(3355);
                ErrorLogger.logDebug("WifiRecv", "Client Wait..");
                while (running) {
                    Socket clientSocket = serverSocket.accept();
                    InetAddress clientAddr = clientSocket.getInetAddress();
                    ErrorLogger.logDebug("WifiRecv", clientAddr.getHostAddress());
                    // Only one client at a time: drop the existing sessions
                    try {
                        for (int i = 0; i < clients.size(); i++) {
                            ClientSession client = clients.get(i);
                            client.closeStreams();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                    clients.clear();

                    String[] nicknames = getResources().getStringArray(R.array.fruit_nick_names);
                    // Nicknames rotate through the array: with three names, clients 0, 1, 2, 3 get
                    // names 0, 1, 2, 0.
                    String nickname = nicknames[(nickIndex++) % nicknames.length];

                    // accessKey is read at this moment, so the session keeps the key that was
                    // current when it connected.
                    ClientSession client = new ClientSession(ServerService.this, nickname, accessKey);

                    client.connect(clientSocket);
                    clients.add(client);
                }
            } catch (IOException e) {
                ErrorLogger.logError(e);
            }
            // Reached when the loop ends or the socket fails; every remaining session is closed.
            disconnectClients();
        }
    }

    public void startListener() {
        if (listener != null) {
            listener.stopAccepting();
            listener = null;
        }
        listener = new AcceptThread();
        listener.startAccepting();
    }

    /**
     * Sends each existing non-empty file as its own entry packet and gathers them in the returned
     * MultiFileSendPacket. It returns null when the listener is stopped, the client is not
     * connected, or no file qualifies.
     */
    public MultiFileSendPacket sendFiles(ClientSession client, ArrayList<File> files) {
        MultiFileSendPacket result = null;

        if (listener != null && listener.isAccepting() && client != null && client.isConnected()) {
            MultiFileEntryPacket filepacket;
            long time = System.currentTimeMillis();
            // The id is used even when no file is sent, and count is the full list size including
            // skipped files.
            int transferId = transferCounter++;
            int count = files.size();
            int sequence = 1;

            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (file.exists() && file.length() > 0) {
                    if (result == null) {
                        result = new MultiFileSendPacket(file, count, time);
                    }

                    filepacket = transferFactory.createFileEntryPacket(file, count, sequence, transferId, time,
                            result);
                    client.sendMessage(filepacket);

                    result.addEntry(filepacket);
                }
                // Advances for skipped files too, so numbers keep list positions: for [empty a, b,
                // c], b is 2 and c is 3 with count 3.
                sequence++;
            }
        }
        return result;
    }

    /**
     * Like sendFiles, but builds relative entries against baseDir and accepts zero-length files,
     * including any path for which exists() is true.
     */
    public MultiFileSendPacket sendFilesWithBase(ClientSession client, File baseDir, ArrayList<File> files) {
        MultiFileSendPacket result = null;

        if (listener != null && listener.isAccepting() && client != null && client.isConnected()) {
            MultiFileEntryPacket filepacket;
            long time = System.currentTimeMillis();
            int transferId = transferCounter++;
            int count = files.size();
            int sequence = 1;

            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (file.exists()) {
                    if (result == null) {
                        result = new MultiFileSendPacket(file, count, time);
                    }

                    filepacket = transferFactory.createRelativeFileEntryPacket(file, baseDir, count, sequence,
                            transferId, time, result);
                    client.sendMessage(filepacket);

                    result.addEntry(filepacket);
                }
                sequence++;
            }
        }
        return result;
    }

    /**
     * Returns true whenever the listener is accepting and the message is not empty, even if the
     * client is null or not connected and nothing was sent. A null message throws
     * NullPointerException at the length check.
     */
    public boolean sendMessage(ClientSession client, String name, String message) {
        if (listener != null && listener.isAccepting() && message.length() > 0) {
            if (client != null && client.isConnected()) {
                client.sendMessage(transferFactory.createChatPacket(name, message, transferCounter++));
            }
            return true;
        }
        return false;
    }

    public boolean sendWelcome(ClientSession client) {
        if (listener != null && listener.isAccepting()) {
            // client.getUsername() is called before the null check below, so a null client throws
            // here while the listener is accepting.
            String welcometext = String.format(getString(R.string.msg_welcome_nickname), client.getUsername());
            JoinRequest packet = transferFactory.createJoinPacket(ServerFragment.serverName, client.getUsername(),
                    welcometext);
            if (client != null && client.isConnected()) {
                client.sendMessage(packet);
            }
        }
        return false;
    }

    @Override
    public void showToast(String message) {
    	// Only writes the message to the debug log under "WifiRecv"; nothing is shown on screen.
    	ErrorLogger.logDebug(logTag, message);
    }

    @Override
    public void addTransferItem(ClientSession conn) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.addTransferItem(conn);
    }

    @Override
    public void updateItem(ClientSession conn) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.updateItem(conn);
    }

    @Override
    public void removeTransferItem(ClientSession ssn) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.removeTransferItem(ssn);
    }

    @Override
    public void showTip(int state, String deviceName, String endpointId) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.showTip(state, deviceName, endpointId);
    }

    @Override
    public void updateReceiveProgress(OutgoingPacket file, int currentFileCount, int totalFileCount, int newIndex) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.updateReceiveProgress(file, currentFileCount, totalFileCount, newIndex);
    }

    @Override
    public void updateSendProgress(IncomingPacket file, int currentFileCount, int totalFileCount, int newIndex) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.updateSendProgress(file, currentFileCount, totalFileCount, newIndex);
    }

    @Override
    public void updateReceiveSpeed(OutgoingPacket file, long bytesSent, long totalBytes, long percent, long speed) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.updateReceiveSpeed(file, bytesSent, totalBytes, percent, speed);
    }

    @Override
    public void updateSendSpeed(IncomingPacket file, long bytesSent, long totalBytes, long percent, long speed) {
        if (uiListener != null && uiListener.isFinishing() == false)
            uiListener.updateSendSpeed(file, bytesSent, totalBytes, percent, speed);
    }

    /**
     * Returns the context that onCreate stored in AppContextHolder, or one set there earlier.
     */
    @Override
    public Context getContext() {
        return AppContextHolder.getContext();
    }

    @Override
    public synchronized void cancelItem(ClientSession ses) {
        if (clients.contains(ses)) {
            clients.remove(ses);
        }
    }

    /**
     * Returns the live vector, not a copy, so callers see later changes made by the accept loop.
     */
    public synchronized Vector<ClientSession> getClients() {
        return clients;
    }

    public static ServerService getInstance() {
        return instance;
    }

    public void setUiListener(ConnectionCallback aUiListener) {
        uiListener = aUiListener;
    }

    @Override
    public boolean isFinishing() {
        // The service itself never reports finishing, so callers that use it as a callback always
        // forward to it.
        return false;
    }
}
