/*
 * Runs a started Android service whose single worker thread takes wake and Wi-Fi locks, shows an
 * ongoing foreground notification, and then either broadcasts to find a server or connects
 * straight to the address given in the start intent. A server address and port reported back
 * through showErrorCode stop the broadcast and open a ConnectThread to that host. File, folder and
 * text sends go over that connection as packets built by a PacketFactory. Status, progress and
 * speed callbacks are passed on to a UI listener while it is set and not finishing. The worker
 * waits on the service object until onDestroy sets stopRequested, notifies and interrupts it, and
 * then it releases its locks and the notification.
 */
package com.renvanix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvanix.core.AppContextHolder;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileSendPacket;
import com.renvanix.message.PacketFactory;
import com.renvanix.discovery.BroadcastSender;
import com.renvanix.connection.ConnectThread;
import com.renvanix.ui.UiController;
import com.renvanix.ui.transfer.ClientCallback;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.valvolia.NetUtil;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.NotificationHelper;
import org.test.flashtest.util.ToastUtil;

/**
 * Serves as the Runnable run by the worker thread and as the ClientCallback, and passes itself to
 * BroadcastSender and ConnectThread, so their events come back into this object.
 */
public class ClientService extends Service implements ClientCallback, Runnable {
    /**
     * Static, so it outlives any one instance; onStart checks it to avoid a second worker, and
     * onDestroy clears it only after the thread has ended.
     */
    private static Thread serverThread = null;
    /**
     * Created lazily and not reference counted, so one release frees it no matter how many acquire
     * calls came before.
     */
    private static WifiManager.WifiLock wifiLock = null;
    protected static boolean useWifiLock = true;
    /**
     * Read by acquireWakeLock: true picks FULL_WAKE_LOCK, false picks PARTIAL_WAKE_LOCK.
     */
    protected static boolean useScreenWakeLock = true;

    private static SharedPreferences prefs = null;

    /**
     * Set in onCreate and cleared in the constructor and onDestroy; getInstance and isConnected
     * read it, so both see null once the service is destroyed.
     */
    private static ClientService ins = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    private final String logTag = "WifiSend";
    private PowerManager.WakeLock wakeLock;
    private ConnectThread connection;
    /**
     * Set by onDestroy and read before the worker waits and in showErrorCode, so a stop that comes
     * first makes the worker skip its wait and makes a late discovery result open no connection.
     */
    private boolean stopRequested = false;
    private BroadcastSender discovery;
    private NotificationManager notificationManager = null;
    /**
     * An empty address makes run find the server by broadcast instead of connecting directly.
     */
    private String serverAddress = "";
    /**
     * Used for a direct connection until showErrorCode replaces it with the reported port.
     */
    private int serverPort = 3355;
    private String clientName = "client";
    /**
     * Post-incremented once per sendFiles or sendFolder call, so the first send uses -1 and the
     * next uses 0; sendText reads it without incrementing.
     */
    private int transferCounter = -1;
    /**
     * Keeps startForeground from being called again while already in the foreground;
     * stopForegroundCompat resets it.
     */
    private AtomicBoolean foregroundActive = new AtomicBoolean(false);
    private PacketFactory transferFactory = new PacketFactory();

    public ClientService() {
        ins = null;
    }

    @Override
    public void onCreate() {
        // Stores the application context globally only when none is held yet, because getContext
        // and getLocalAddress read it from AppContextHolder.
        if (AppContextHolder.getContext() == null) {
            Context ctx = getApplicationContext();
            if (ctx != null) {
                AppContextHolder.setContext(ctx);
            }
        }
        ins = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            // Each extra is read only if present, so a start intent without it leaves the field at
            // its current value.
            if (intent.hasExtra("intent_access_key")) {
                accessKey = intent.getStringExtra("intent_access_key");
            }
            if (intent.hasExtra("intent_server_addr_key")) {
                serverAddress = intent.getStringExtra("intent_server_addr_key");
            }
        }

        // Cleared so that a restart after an earlier stop does not skip the worker's wait or
        // ignore a discovered server.
        stopRequested = false;
        // a worker that is still alive keeps running, and no second one is started
        // serverThread is static, so it outlives this instance and the check also covers a thread
        // left over from a destroyed service.
        if (serverThread != null && serverThread.isAlive()) {
            return;
        }
        serverThread = new Thread(this);
        serverThread.start();
        UiController.broadcastMessage(2);
        UiController.broadcastMessage(6);
    }

    public static boolean isRunning() {
        return (serverThread != null && serverThread.isAlive());
    }

    /**
     * Reports false whenever no instance exists, no connection was made, or the connection says it
     * is not connected.
     */
    public static boolean isConnected() {
        return (ins != null && ins.connection != null && ins.connection.isConnected());
    }

    @Override
    public void onDestroy() {
        // Set before notifying so that a worker which has not yet reached its wait sees the flag
        // and skips waiting.
        stopRequested = true;
        ins = null;
        uiListener = null;
        if (serverThread != null) {
            // notify needs the monitor of this, the same object run waits on, which ends the
            // worker's wait.
            synchronized (this) {
                try {
                    //noinspection ConstantConditions
                    notify();
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
            // The interrupt also ends a wait that the notify missed, by making wait throw
            // InterruptedException.
            serverThread.interrupt();
            try {
                //Thread#join(long millis)
                //Wait at most millis milliseconds for this thread to die.
                // A timeout of 0 means to wait forever.
                serverThread.join(10000);
            } catch (InterruptedException e) {
            }
            // The field is cleared only once the thread has really ended. If it outlives the ten
            // second join, a later onStart finds it alive and starts no second worker.
            if (serverThread.isAlive() == false) {
                serverThread = null;
            }
            // The discovery sender and the connection are stopped only inside this branch, which
            // runs only when a worker thread is recorded.
            if (discovery != null) {
                discovery.stopSending();
            }
            if (connection != null) {
                connection.disconnect();
            }

            UiController.broadcastMessage(0);
            UiController.broadcastMessage(4);

            // Nulling the static field makes the worker's later releaseWifiLock call do nothing.
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }

            hideNotification();
        }
    }

    /**
     * Always returns true, so run goes straight on to taking its locks.
     */
    private boolean canRun() {
        return true;
    }

    @SuppressLint("NewApi")
    private void showNotification() {
        // Kept in the field so hideNotification can reuse it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; it is created on every call with the same
        // id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("tools_channel_id", "Tools Channel", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }
        final Intent notificationIntent = new Intent(this, ClientActivity3.class);
        // Tapping the notification opens ClientActivity3; FLAG_UPDATE_CURRENT updates an existing
        // pending intent with request code 0 instead of making a new one.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        getString(R.string.notif_wificlient_starting);
        long when = System.currentTimeMillis();

        final String contentTitle = getString(R.string.notif_wificlient_title);
        final String contentText = getString(R.string.notif_wificlient_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder
                (this, "tools_channel_id")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.wt_antenna_client)
                .setContentIntent(contentIntent)
                .setWhen(when);
        //android.os.Build.VERSION_CODES.LOLLIPOP==>21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0x00008000);
        }
        final Notification notification = builder.build();
        NotificationHelper.setNotificationEventInfo(notification, getApplicationContext(), contentTitle, contentText, contentIntent);
        // The ongoing flag keeps the user from swiping the notification away while the client
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The id 5 is shared by notify, startForeground, cancel and cancelNotification, so they
        // all act on the same notification.
        notificationManager.notify(5, notification);

        startForegroundCompat(notification);
    }

    private void hideNotification() {
        if (this.notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(5);
        stopForegroundCompat(true);
    }

    /**
     * Static so code without a service instance can remove the same notification by id 5.
     */
    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(5);
    }

    /**
     * Left at its default false, so both compat methods act on Android 4.0 and later.
     */
    private boolean noForeground;

    private void startForegroundCompat(Notification notification) {
        // The foregroundActive check keeps the service from calling startForeground twice between
        // stops.
        if (noForeground == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && foregroundActive.get() == false) {
            foregroundActive.set(true);
            startForeground(5, notification);
        }
    }

    private void stopForegroundCompat(boolean removeNotification) {
        if (noForeground == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            stopForeground(removeNotification);
            foregroundActive.set(false);
        }
    }

    /**
     * Order matters here: the locks are taken and the service is put in the foreground before any
     * network work starts, and everything is released only after the wait ends.
     */
    @Override
    public void run() {
        UiController.broadcastMessage(0);

        if (canRun() == false) {
            shutdown();
            return;
        }

        if (useWifiLock) {
            acquireWifiLock();
        }

        acquireWakeLock();

        showNotification();
        UiController.broadcastMessage(0);
        try {
            // With no address from the start intent, the server is found by broadcast and
            // connected from showErrorCode.
            if (TextUtils.isEmpty(serverAddress)) {
                this.startDiscovery();
            } else {
                this.connectToServer();
            }
        } catch (Exception e2) {
            ErrorLogger.logError(e2);
            releaseWakeLock();
            return;
        }

        // Blocks until onDestroy notifies or interrupts; wait releases the monitor, so the
        // synchronized startDiscovery and connectToServer can still run meanwhile.
        if (stopRequested == false) {
            synchronized (this) {
                try {
                    //noinspection ConstantConditions
                    wait();
                } catch (InterruptedException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
        stopRequested = false;
        hideNotification();

        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * Stopping through an intent makes the system call onDestroy, while the locks and the
     * notification are released here at once.
     */
    public void shutdown() {
        Context ctx = this.getApplicationContext();
        ctx.stopService(new Intent(ctx, ClientService.class));

        releaseWifiLock();
        releaseWakeLock();

        hideNotification();
    }

    private void acquireWakeLock() {
        // The same lock object is reused, and since it is not reference counted, repeated acquire
        // calls are harmless and one release frees it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (useScreenWakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:ClientService");
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:ClientService");
            }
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

    private void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock("zipper:ClientService");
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
     * Throws when no global context is stored and returns null when Wi-Fi is off or the reported
     * IP is 0, for example while Wi-Fi is not associated.
     */
    public static InetAddress getLocalAddress() {
        Context ctx = AppContextHolder.getContext();
        if (ctx == null) {
            throw new NullPointerException("Global context is null");
        }
        InetAddress addr = null;
        if (NetworkState.getInstance().isWifiEnabled(ctx)) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            if (ipAddress == 0) {
                addr = null;
            } else {
                addr = NetUtil.intToInet(ipAddress);
            }
        }
        return addr;
    }

    /**
     * 获取ip
     */
    public void startDiscovery() {
        // Synchronized on the same monitor as the worker's wait; the old sender is stopped before
        // it is replaced so that only one sender broadcasts.
        synchronized (this) {
            if (discovery != null) {
                discovery.stopSending();
            }
            discovery = new BroadcastSender(this);
            discovery.startSending();
        }
    }

    private String accessKey = "";

    /**
     * 连接到服务端
     */
    public void connectToServer() {
        // Any earlier connection is closed first, so sends always go through the newest
        // ConnectThread, which carries the access key from the start intent.
        synchronized (this) {
            InetAddress localAddress = WifiAddressHelper.getWifiAddress(this);
            System.out.println(localAddress.getHostAddress());
            if (connection != null) {
                connection.disconnect();
            }
            connection = new ConnectThread(this, accessKey);
            connection.connectTo(serverAddress, serverPort);
        }
    }

    /**
     * Returns null when there is no live connection or no file exists with nonzero length. Index
     * counts skipped files too, so for three files where the second is empty the entries carry
     * indices 1 and 3, each with count 3 and the same id and timestamp.
     */
    public MultiFileSendPacket sendFiles(ArrayList<File> list) {
        MultiFileSendPacket mfsp = null;
        if (connection != null && connection.isConnected()) {
            long transferDate = System.currentTimeMillis();
            int nextTransferID = transferCounter++;
            int countResources = list.size();
            int index = 1;

            for (int i = 0; i < list.size(); i++) {
                File file = list.get(i);
                if (file.exists() && file.length() > 0) {
                    if (mfsp == null) {
                        mfsp = new MultiFileSendPacket(file, countResources, transferDate);
                    }
                    MultiFileEntryPacket mfep = transferFactory.createFileEntryPacket(file, countResources, index, nextTransferID, transferDate, mfsp);
                    this.connection.sendMessage(mfep);
                    mfsp.addEntry(mfep);
                }
                index++;
            }
        }
        return mfsp;
    }

    /**
     * Works like sendFiles, but keeps empty files (only existence is checked) and builds entries
     * with paths relative to rootFolder.
     */
    public MultiFileSendPacket sendFolder(File rootFolder, ArrayList<File> list) {
        MultiFileSendPacket mfsp = null;
        if (connection != null && connection.isConnected()) {
            long transferDate = System.currentTimeMillis();
            int nextTransferID = transferCounter++;
            int countResources = list.size();
            int index = 1;

            for (int i = 0; i < list.size(); i++) {
                File file = list.get(i);
                if (file.exists()) {
                    if (mfsp == null) {
                        mfsp = new MultiFileSendPacket(file, countResources, transferDate);
                    }
                    MultiFileEntryPacket mfep = transferFactory.createRelativeFileEntryPacket(file, rootFolder, countResources, index, nextTransferID, transferDate, mfsp);
                    this.connection.sendMessage(mfep);
                    mfsp.addEntry(mfep);
                }
                index++;
            }
        }
        return mfsp;
    }

    public boolean sendText(String text, String name) {
        boolean result = false;
        // Returns true once the chat packet is handed to the connection; with no live connection
        // or an empty name nothing is sent.
        if (connection != null && connection.isConnected() && name.length() > 0) {
            this.connection.sendMessage(this.transferFactory.createChatPacket(text, name, transferCounter));
            result = true;
        }
        return result;
    }

    @Override
    public void closeView() {
    }

    /**
     * Only logs the text; no toast is shown.
     */
    @Override
    public void showToast(String logText) {
        ErrorLogger.logDebug(logTag, logText);
    }

    @Override
    public void addTransferItem(ConnectThread connection) {
        // Each forwarding callback drops the event when no listener is set or the listener reports
        // it is finishing.
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.addTransferItem(connection);
        }
    }

    @Override
    public void showDialog(String status, String clientName, String log) {
        // The client name is stored even when no listener gets the dialog.
        this.clientName = clientName;
        ErrorLogger.logDebug(logTag, log);
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.showDialog(status, clientName, log);
        }
    }

    /**
     * Handles a server address and port reported to this callback: broadcasting stops, the values
     * replace the current ones, a connection is opened and a short toast is shown.
     */
    @Override
    public void showErrorCode(String serverAddress, int serverPort) {
        if (stopRequested == false) {
            if (discovery != null) {
                discovery.stopSending();
            }
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            connectToServer();
            UiController.broadcastMessage(0);
            ToastUtil.showToastWithDuration(this, "connected to server", Toast.LENGTH_SHORT);
            if (this.uiListener != null && uiListener.isFinishing() == false) {
                this.uiListener.showErrorCode(serverAddress, serverPort);
            }
        }
    }

    @Override
    public void showTip(int errorCode, String errMsg, String log) {
        ErrorLogger.logDebug(logTag, log);
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.showTip(errorCode, errMsg, log);
        }
    }

    @Override
    public Context getContext() {
        // Returns the global application context, not the service itself.
        return AppContextHolder.getContext();
    }

    @Override
    public void updateReceiveProgress(OutgoingPacket op, int sentFiles, int totalEntries, int percent) {
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.updateReceiveProgress(op, sentFiles, totalEntries, percent);
        }
    }

    @Override
    public void updateSendProgress(IncomingPacket op, int receivedItems, int totalItems, int percent) {
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.updateSendProgress(op, receivedItems, totalItems, percent);
        }
    }

    @Override
    public void updateReceiveSpeed(OutgoingPacket op, long allCount, long allCountTotal, long partialBytes, long partialBytesTotal) {
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.updateReceiveSpeed(op, allCount, allCountTotal, partialBytes, partialBytesTotal);
        }
    }

    @Override
    public void updateSendSpeed(IncomingPacket op, long allCount, long allCountTotal, long partialBytes, long partialBytesTotal) {
        if (this.uiListener != null && uiListener.isFinishing() == false) {
            this.uiListener.updateSendSpeed(op, allCount, allCountTotal, partialBytes, partialBytesTotal);
        }
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public static ClientService getInstance() {
        return ins;
    }

    /**
     * Set through setUiListener and cleared in onDestroy, so callbacks after destruction reach no
     * UI.
     */
    private ClientCallback uiListener = null;

    @Override
    public boolean isFinishing() {
        // The service itself never reports that it is finishing.
        return false;
    }

    public void setUiListener(ClientCallback uiListener) {
        this.uiListener = uiListener;
    }
}
