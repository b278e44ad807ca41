package org.valvolia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.test.flashtest.Device;
import org.test.flashtest.Device.Condition;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileItem;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {

    /** The device's Wi-Fi address is this machine's loopback address */
    static void wifiOnLoopback() throws Exception {
        // getSystemService returns Object, so the cast is needed; in Robolectric the result is
        // backed by a ShadowWifiManager.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo has no public setter for the address, so the shadow sets it before the info
        // becomes the connection info.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    static int freePort() throws Exception {
        // Port 0 asks the operating system for any free port; try-with-resources closes the socket
        // before returning, so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Walks the folder dialog down to dir, one folder a click, and takes it */
    static void pickFolder(File dir) throws Exception {
        // The latest dialog must be the folder chooser that the caller's click just opened.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        // The dialog shows either a list or a grid, and whichever is on screen is used.
        final AbsListView list = listView.isShown() ? listView : (AbsListView) dialog.findViewById(R.id.gridview);
        // The leading slash is dropped before splitting, so "/a/b/ftproot" gives "a", "b",
        // "ftproot"; clicking them in turn assumes the chooser starts at the filesystem root.
        for (final String name : dir.getAbsolutePath().substring(1).split("/")) {
            // A one-element array lets the anonymous Condition write back the index it found,
            // since captured locals must be effectively final.
            final int[] position = { -1 };
            Device.waitFor(new Condition() { public boolean met() {
                // The adapter can still be null, or hold stale rows, until the folder listing
                // loads, so it is checked again on every poll.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (name.equals(((FileItem) list.getAdapter().getItem(i)).name)) {
                        position[0] = i;
                        return true;
                    }
                }
                return false;
            } });
            list.performItemClick(null, position[0], position[0]);
        }
        // OK takes the folder now being shown, which is dir after the last click.
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void configureStartServeAndStop() throws Exception {
        // Wi-Fi is set first so that the control screen has an address to show once the server
        // runs.
        wifiOnLoopback();
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(Environment.getExternalStorageDirectory(), "ftproot");
        root.mkdirs();
        // One known file gives the listing and the download a fixed expected result.
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes());
        int port = freePort();

        // the start page's FTP button, then "FTP server" in its popup
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        start.findViewById(R.id.ftpserver_tv).performClick();
        ListView popup = Device.popupList();
        // Both the row view and position 1 are passed, so listeners that use either one see the
        // same item.
        popup.performItemClick(popup.getChildAt(1), 1, 0);
        FTPServerControlActivity control = Robolectric.buildActivity(FTPServerControlActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        TextView address = (TextView) control.findViewById(R.id.ip_address);
        // Before any server runs, the address field shows the no-URL text.
        assertEquals(app.getString(R.string.no_url_yet), address.getText().toString());

        // not configured yet: start opens the settings
        control.findViewById(R.id.start_stop_button).performClick();
        Intent next = shadowOf(control).getNextStartedActivity();
        FTPConfigureActivity configure = Robolectric.buildActivity(FTPConfigureActivity.class, next).setup().get();
        ((EditText) configure.findViewById(R.id.config_username)).setText("user");
        ((EditText) configure.findViewById(R.id.config_password)).setText("secret1");
        ((EditText) configure.findViewById(R.id.config_portnum)).setText(String.valueOf(port));
        configure.findViewById(R.id.config_chroot_btn).performClick();
        pickFolder(root);
        // The chroot field shows the absolute path of the folder picked.
        assertEquals(root.getAbsolutePath(), ((TextView) configure.findViewById(R.id.config_chroot)).getText().toString());
        configure.findViewById(R.id.config_save).performClick();
        assertTrue(configure.isFinishing());

        // start: the port is probed, then the service is started (the test runs it, as the system would)
        control.findViewById(R.id.start_stop_button).performClick();
        // The start goes through a port probe before the service start is recorded, so the test
        // polls until a started service shows up.
        Device.waitFor(new Condition() { public boolean met() {
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
        } });
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, playing the system's part in
        // delivering the recorded intent.
        ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
        // Idling runs main-thread updates, such as the address and button text, that follow the
        // service start.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FTPServerService.isRunning());
        assertEquals("ftp://127.0.0.1:" + port + "/", address.getText().toString());
        assertEquals(app.getString(R.string.stop_server), ((TextView) control.findViewById(R.id.start_stop_button)).getText().toString());

        // a real FTP client at the address shown: log in, list, download, upload
        FTPClient intruder = new FTPClient();
        intruder.connect("127.0.0.1", port);
        // The wrong password is refused, and that session is closed before the real client
        // connects.
        assertFalse(intruder.login("user", "wrong"));
        intruder.disconnect();
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("user", "secret1"));
        final TextView clients = (TextView) control.findViewById(R.id.connected_client_cnt);
        // The client counter is polled until it reads "1/1" after the valid login.
        Device.waitFor(new Condition() { public boolean met() { return clients.getText().toString().equals("1/1"); } });
        // Passive mode makes the client open the data connections to the server, both on loopback.
        client.enterLocalPassiveMode();
        // Binary transfer keeps the file bytes unchanged in both directions.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        FTPFile[] files = client.listFiles();
        // Exactly one entry shows the client's root is the configured folder, not the storage
        // root.
        assertEquals(1, files.length);
        assertEquals("hello.txt", files[0].getName());
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", download));
        assertEquals("hello", download.toString("UTF-8"));
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("uploaded".getBytes())));
        // The upload must land on disk inside the chroot folder.
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), "UTF-8"));
        client.logout();
        client.disconnect();

        // stop
        control.findViewById(R.id.start_stop_button).performClick();
        // The stop click is only recorded as a stopService call, so the test destroys the service
        // itself, as the system would.
        assertEquals(FTPServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FTPServerService.isRunning());
        assertEquals(app.getString(R.string.no_url_yet), address.getText().toString());
        // Binding the port again only succeeds once the server has closed its listening socket.
        try (ServerSocket free = new ServerSocket(port)) {
            assertEquals(port, free.getLocalPort());
        }
    }

    @Test
    public void withSubFoldersOffAClientStaysInTheSharedRoot() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "ftpshare");
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "docs/inner.txt").toPath(), "inner".getBytes());
        int port = freePort();
        // Settings are written straight into the server's preferences, skipping the configure
        // screen, with sub-folder access turned off.
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode()).edit()
                .putString(FTPConfigureActivity.USERNAME, "user").putString(FTPConfigureActivity.PASSWORD, "secret1")
                .putInt(FTPConfigureActivity.PORTNUM, port).putString(FTPConfigureActivity.CHROOTDIR, root.getAbsolutePath())
                .putBoolean(FTPConfigureActivity.ACCEPT_SUB_FOLDER, false).apply();
        ServiceController<FTPServerService> service = Robolectric.buildService(FTPServerService.class).create().startCommand(0, 1);
        try {
            FTPClient client = new FTPClient();
            client.connect("127.0.0.1", port);
            assertTrue(client.login("user", "secret1"));
            // Changing into the sub folder is refused, and the working directory stays at "/".
            assertFalse(client.changeWorkingDirectory("docs"));
            assertEquals("/", client.printWorkingDirectory());
            // nor does a path that names the sub folder reach it
            assertFalse(client.retrieveFile("docs/inner.txt", new ByteArrayOutputStream()));
            client.disconnect();
        } finally {
            // Destroying in finally frees the port even when an assertion above fails.
            service.destroy();
        }
    }

    @Test
    public void savesTheAllowedClientCount() {
        FTPConfigureActivity configure = Robolectric.buildActivity(FTPConfigureActivity.class).setup().get();
        ((EditText) configure.findViewById(R.id.config_username)).setText("user");
        ((EditText) configure.findViewById(R.id.config_password)).setText("secret1");
        ((EditText) configure.findViewById(R.id.config_allow_connectcnt)).setText("3");
        configure.findViewById(R.id.config_save).performClick();
        // The read default is 1, so a missing key would not give 3; the value seen must have come
        // from the save.
        assertEquals(3, configure.getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode())
                .getInt(FTPConfigureActivity.ALLOW_CONNECT_CNT, 1));
    }

    @Test
    public void busyPortIsReported() throws Exception {
        wifiOnLoopback();
        Application app = RuntimeEnvironment.getApplication();
        // The socket stays open for the whole block, so its port is busy while the server probes
        // it.
        try (ServerSocket busy = new ServerSocket(0)) {
            app.getSharedPreferences(ServerSettings.getSettingsName(), ServerSettings.getSettingsMode()).edit()
                    .putString(FTPConfigureActivity.USERNAME, "user").putString(FTPConfigureActivity.PASSWORD, "secret1")
                    .putInt(FTPConfigureActivity.PORTNUM, busy.getLocalPort()).apply();
            FTPServerControlActivity control = Robolectric.buildActivity(FTPServerControlActivity.class,
                    new Intent(app, FTPServerControlActivity.class)).setup().get();
            control.findViewById(R.id.start_stop_button).performClick();
            // The expected notice is built from the busy port: port 40000 gives "The (40000) port
            // is already in use".
            final String notice = "The (" + busy.getLocalPort() + ") port is already in use";
            Device.waitFor(new Condition() { public boolean met() {
                // No alert may exist yet while the probe runs, hence the null check before reading
                // its message.
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && notice.equals(shadowOf(alert).getMessage().toString());
            } });
            // After the failed probe, no service start may be recorded.
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(FTPServerService.isRunning());
        }
    }
}
