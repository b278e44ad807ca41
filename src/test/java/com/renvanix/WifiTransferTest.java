/*
 * Runs a whole Wi-Fi file transfer under Robolectric, with the receiver and the sender on one
 * machine over loopback. The setup method fakes the Wi-Fi connection and DHCP data. choose opens a
 * side through TransportMainActivity. startReceiver and connectSender build the services those
 * screens ask for from the next started service intent, because Robolectric does not start them
 * itself. The teardown method destroys whichever services were built and every screen recorded in
 * screens. Some tests skip the screens and talk to the services directly, using raw sockets,
 * datagrams and frames from PacketFactory. List contents are checked by polling through
 * Device.waitFor.
 */
package com.renvanix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.renvanix.core.AppContextHolder;
import com.renvanix.core.DownloadPath;
import com.renvanix.message.PacketFactory;
import com.renvanix.serverfrag.TransferFile;
import com.renvanix.session.ClientSession;
import com.renvanix.tutorial.TutorialActivity;
import org.dalvero.zippertools.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.test.flashtest.AccessoryLoader;
import org.test.flashtest.Device;
import org.test.flashtest.Device.Condition;
import org.test.flashtest.StartPageActivity;
import tools.AccessoryItem;

/**
 * Both devices of a Wi-Fi transfer are this machine: the device's Wi-Fi address is 127.0.0.1 and
 * its network the loopback one (127.0.0.0/8), so the receiver's server and the sender's client meet
 * on loopback. The test runs the services that the screens start, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * Set in the setup method before each test, and used as the context for resources, strings and
     * service intents.
     */
    Application app;
    /**
     * Null until startReceiver builds it, so the teardown method destroys it only in tests that
     * started a receiver.
     */
    ServiceController<ServerService> serverService;
    /**
     * Null until connectSender or the discovery test builds it; it is checked for null in the same
     * way at teardown.
     */
    ServiceController<ClientService> clientService;
    /**
     * Every screen that choose opens, in opening order; recreatedSenderScreenHearsOfAReceiver
     * reads the first one back to recreate it, and teardown destroys each one.
     */
    List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void wifiOnLoopback() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any screen or service is built in the test, so that everything built later
        // gets this application.
        AppContextHolder.setContext(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void stopServicesAndScreens() {
        // Tests start neither service, one or both, hence the null checks; the client is stopped
        // before the server it may still be connected to.
        if (clientService != null) clientService.destroy();
        if (serverService != null) serverService.destroy();
        for (ActivityController<? extends Activity> screen : screens) {
            // choose leaves each screen resumed, so the lifecycle is wound down in reverse: pause,
            // then stop, then destroy.
            screen.pause().stop().destroy();
        }
    }

    /** Opens the transfer screen as the start page does and picks a side */
    Activity choose(int button) {
        TransportMainActivity main = Robolectric.buildActivity(TransportMainActivity.class,
                new Intent(app, TransportMainActivity.class)).setup().get();
        // The click must finish the start screen and start exactly one activity, which the next
        // lines read back.
        main.findViewById(button).performClick();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        // serverBtn maps to ServerActivity3 and any other button to ClientActivity3; the assert
        // then fails if the screen started something else.
        Class<? extends Activity> type = button == R.id.serverBtn ? ServerActivity3.class : ClientActivity3.class;
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent that was started, so its extras are kept;
        // visible() attaches the views so later clicks reach them.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup().visible();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void openTutorialThenChooseSide() throws Exception {
        // the start page's drawer lists the file transport; it tells what it does first
        Device.prepare();
        // Device.prepare runs before the start page is built and Device.settle right after, so the
        // page's startup work is done before its accessories are read.
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        ArrayList<AccessoryItem> tools = new ArrayList<AccessoryItem>();
        new AccessoryLoader(start).loadAccessories(tools);
        // Counts only the selected accessories that come before id 21, which gives the drawer row
        // of that tool; for example, selected, unselected, selected and then id 21 gives row 2.
        int position = 0;
        for (AccessoryItem tool : tools) {
            if (tool.id == 21) break;
            if (tool.selected) position++;
        }
        Toolbar toolbar = (Toolbar) start.findViewById(R.id.toolBar);
        // Clicks the toolbar's last child to open the drawer; drawFrames then lays out the drawer
        // list so the row click lands on an item.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        Device.drawFrames(start);
        ((ListView) start.findViewById(R.id.drawerListView)).performItemClick(null, position, 0);
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts TransportMainActivity, which is read back from the
        // start page's next started activity.
        Device.settle();
        TransportMainActivity first = Robolectric.buildActivity(TransportMainActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // On its first start the transfer screen opens the tutorial instead of the chooser, and it
        // creates the .nomedia marker in the download folder.
        Intent tutorialIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        assertTrue(new File(DownloadPath.storagePath, ".nomedia").exists());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().visible().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        // The tutorial has 9 pages, so item 8 is the last one, and only that page shows a close
        // button.
        assertEquals(9, pager.getAdapter().getCount());
        pager.setCurrentItem(8);
        Device.idle();
        View close = null;
        // The pager keeps neighbouring pages as children too, so each child is checked and the one
        // whose close button is visible is kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.closeButton);
            if (button.getVisibility() == View.VISIBLE) close = button;
        }
        close.performClick();
        assertTrue(tutorial.isFinishing());

        // the tutorial shows once; then each button opens its side
        assertTrue(choose(R.id.serverBtn) instanceof ServerActivity3);
        // The tutorial does not open again, so choose sees the side's screen started directly.
        assertTrue(choose(R.id.clientBtn) instanceof ClientActivity3);
    }

    /**
     * One line per adapter item: the title if the row has one, otherwise the file name and its
     * progress, such as "two.bin 100%". Each line ends in a newline, so an empty list gives "".
     */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TransferFile row = (TransferFile) list.getAdapter().getItem(i);
            rows.append(row.title != null ? row.title : new File(row.path).getName() + " " + row.progress + "%").append('\n');
        }
        return rows.toString();
    }

    static void waitForRow(final ListView list, final String row) throws Exception {
        // Matching the row together with its newline avoids a partial match: "two.bin 10%\n" does
        // not match inside "two.bin 100%\n".
        Device.waitFor(new Condition() { public boolean met() { return rows(list).contains(row + "\n"); } });
    }

    /** Receiver: starts the server from its screen; returns the access key that the screen shows */
    String startReceiver(ServerActivity3 receiver) throws Exception {
        View screen = receiver.serverFragment.getView();
        // The button only asks for ServerService to start, so the next line builds the service
        // from the recorded intent and runs its start command.
        screen.findViewById(R.id.start_stop_button).performClick();
        serverService = Robolectric.buildService(ServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the service reports it is running before the screen refreshes its address
        // and key.
        Device.waitFor(new Condition() { public boolean met() { return ServerService.isRunning(); } });
        receiver.refreshServerInfo();
        assertEquals("My IP: 127.0.0.1", ((TextView) screen.findViewById(R.id.ip_address)).getText().toString());
        String status = receiver.getSupportActionBar().getSubtitle().toString();
        // The subtitle must be the access key label, ": " and exactly six digits, for example
        // "<label>: 123456". The last six characters are that key.
        assertTrue(status, status.matches(receiver.getString(R.string.accesskey) + ": \\d{6}"));
        return status.substring(status.length() - 6);
    }

    /** Sender: types the receiver's address and access key into the login dialog */
    void connectSender(ClientActivity3 sender, String address, String key) {
        sender.connectionFragment.getView().findViewById(R.id.start_stop_button).performClick();
        // The click opens the login dialog, which is the latest alert dialog at this point.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.accessKeyEd)).setText(key);
        ((EditText) login.findViewById(R.id.serverIpEd)).setText(address);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work run, so the client service's start intent has
        // been recorded before it is read.
        Device.idle();
        clientService = Robolectric.buildService(ClientService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Writes NAME with TEXT to the outbox and returns its file frame once the receiver waits for a client */
    static ByteBuffer fileFrameOnceWaiting(String name, String text) throws Exception {
        File outbox = new File(DownloadPath.storagePath, "outbox");
        outbox.mkdirs();
        Files.write(new File(outbox, name).toPath(), text.getBytes());
        // After write, the position is the frame's length; callers send bytes from 0 up to that
        // position and then the file's content separately.
        ByteBuffer frame = ByteBuffer.allocate(1024);
        new PacketFactory().createFileEntryPacket(new File(outbox, name), 1, 1, 0, 1L, null).write(frame);
        // The frame is built first, then the method waits until the receiver logs under WifiRecv
        // that it is waiting for a client, so callers connect only once the server accepts.
        Device.waitFor(new Condition() { public boolean met() {
            return ShadowLog.getLogsForTag("WifiRecv").toString().contains("Client Wait..");
        } });
        return frame;
    }

    /** Waits for the row of name in the file dialog's list */
    static int row(final ListView list, final String name) throws Exception {
        // The anonymous Condition cannot assign a local variable, so the found row goes into a
        // one-element array; it stays at -1 until the name is found.
        final int[] position = { -1 };
        Device.waitFor(new Condition() { public boolean met() {
            // The dialog's list may not have its adapter yet while the directory loads, so a null
            // adapter counts as not found, and the polling goes on.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        } });
        return position[0];
    }

    @Test
    public void sendFilesAndChat() throws Exception {
        ServerActivity3 receiver = (ServerActivity3) choose(R.id.serverBtn);
        String key = startReceiver(receiver);
        ClientActivity3 sender = (ClientActivity3) choose(R.id.clientBtn);
        connectSender(sender, "127.0.0.1", key);

        View senderScreen = sender.connectionFragment.getView();
        View receiverScreen = receiver.serverFragment.getView();
        ListView senderRows = (ListView) senderScreen.findViewById(R.id.messageList);
        ListView receiverRows = (ListView) receiverScreen.findViewById(R.id.messageList);
        // The test expects the first client to connect to appear under the first name in
        // fruit_nick_names, on both the receiver's rows and in the sender's welcome message.
        String nickname = app.getResources().getStringArray(R.array.fruit_nick_names)[0];
        waitForRow(receiverRows, nickname + ": " + app.getString(R.string.connected));
        String server = app.getString(R.string.server);
        waitForRow(senderRows, server + ": " + String.format(app.getString(R.string.msg_welcome_nickname), nickname));

        // chat both ways
        ((EditText) senderScreen.findViewById(R.id.inputEdit)).setText("hello receiver");
        senderScreen.findViewById(R.id.sendBtn).performClick();
        waitForRow(receiverRows, nickname + ": hello receiver");
        ((EditText) receiverScreen.findViewById(R.id.inputEdit)).setText("hello sender");
        receiverScreen.findViewById(R.id.sendBtn).performClick();
        waitForRow(senderRows, server + ": hello sender");

        // pick two files in the file dialog and send them
        File outbox = new File(DownloadPath.storagePath, "outbox");
        outbox.mkdirs();
        Files.write(new File(outbox, "one.txt").toPath(), "first file".getBytes());
        // 300000 bytes from a Random seeded with 1 gives the same contents each run, so the
        // receiver's copy can be compared byte for byte.
        byte[] big = new byte[300000];
        new Random(1).nextBytes(big);
        Files.write(new File(outbox, "two.bin").toPath(), big);
        senderScreen.findViewById(R.id.fileUpdateBtn).performClick();
        // Takes the negative button of the dialog that the upload button opens, then item 4 of the
        // next list dialog, which leads to the file picker dialog read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Device.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView local = (ListView) picker.findViewById(R.id.listview);
        // Each call to row waits until that name is listed, because the picker loads the outbox
        // after the folder click.
        local.performItemClick(null, row(local, "outbox"), 0);
        local.getAdapter().getView(row(local, "one.txt"), null, local).findViewById(R.id.file_selchk).performClick();
        local.getAdapter().getView(row(local, "two.bin"), null, local).findViewById(R.id.file_selchk).performClick();
        picker.findViewById(R.id.ok).performClick();

        // both screens follow the transfer to its end; the receiver writes into the download folder
        waitForRow(senderRows, "two.bin 100%");
        waitForRow(receiverRows, "two.bin 100%");
        assertEquals("first file", new String(Files.readAllBytes(new File(DownloadPath.storagePath, "one.txt").toPath()), "UTF-8"));
        assertArrayEquals(big, Files.readAllBytes(new File(DownloadPath.storagePath, "two.bin").toPath()));
        // Once the transfer ends, the upload button shows its file_upload text again.
        assertEquals(app.getString(R.string.file_upload), ((TextView) senderScreen.findViewById(R.id.fileUpdateBtn)).getText().toString());
    }

    /** A frame that reaches the receiver in two reads (TCP may split it anywhere) still gives the whole file */
    @Test
    public void receiverJoinsAFrameThatArrivesInTwoParts() throws Exception {
        ServerActivity3 receiver = (ServerActivity3) choose(R.id.serverBtn);
        String key = startReceiver(receiver);
        ByteBuffer frame = fileFrameOnceWaiting("split.txt", "split file");
        // A plain socket stands in for the sender on the receiver's port 3355, which is the port
        // the discovery answer names.
        try (Socket peer = new Socket("127.0.0.1", 3355)) {
            ByteBuffer login = ByteBuffer.allocate(1024);
            // The login frame with the real key comes first; without it,
            // receiverTakesNoFileBeforeLogin shows that the file would be refused.
            new PacketFactory().createLoginPacket(key).write(login);
            peer.getOutputStream().write(login.array(), 0, login.position());
            waitForRow((ListView) receiver.serverFragment.getView().findViewById(R.id.messageList),
                    app.getResources().getStringArray(R.array.fruit_nick_names)[0] + ": " + app.getString(R.string.connected));
            // the network splits the frame within its first field
            peer.getOutputStream().write(frame.array(), 0, 20);
            // The pause keeps the two writes apart, so the receiver is likely to get the first 20
            // bytes as a read of their own.
            Thread.sleep(300);
            peer.getOutputStream().write(frame.array(), 20, frame.position() - 20);
            // The file's bytes follow the frame; 10 is the length of "split file", which the wait
            // below checks for.
            peer.getOutputStream().write("split file".getBytes());
            final File received = new File(DownloadPath.storagePath, "split.txt");
            Device.waitFor(new Condition() { public boolean met() { return received.length() == 10; } });
            assertEquals("split file", new String(Files.readAllBytes(received.toPath()), "UTF-8"));
        }
    }

    /** A file sent before any login is not written, and the receiver drops the connection */
    @Test
    public void receiverTakesNoFileBeforeLogin() throws Exception {
        startReceiver((ServerActivity3) choose(R.id.serverBtn));
        ByteBuffer frame = fileFrameOnceWaiting("early.txt", "early file");
        try (Socket peer = new Socket("127.0.0.1", 3355)) {
            // Waits until the server has exactly one connected session, so the frame reaches a
            // session that has not logged in.
            Device.waitFor(new Condition() { public boolean met() {
                List<ClientSession> clients = ServerService.getInstance().getClients();
                return clients.size() == 1 && clients.get(0).isConnected();
            } });
            peer.getOutputStream().write(frame.array(), 0, frame.position());
            peer.getOutputStream().write("early file".getBytes());
            Device.waitFor(new Condition() { public boolean met() {
                return ShadowLog.getLogsForTag("WifiRecv").toString().contains("Client Disconnected");
            } });
        }
        // Checked after the socket is closed: the receiver logged the disconnect without writing
        // the file.
        assertFalse(new File(DownloadPath.storagePath, "early.txt").exists());
    }

    /** After the sender's screen is recreated (rotation), a receiver found by the service is shown without a crash */
    @Test
    public void recreatedSenderScreenHearsOfAReceiver() throws Exception {
        choose(R.id.clientBtn);
        // recreate() replaces the activity as a rotation would, so get() returns the new instance
        // and not the one choose returned.
        ClientActivity3 sender = (ClientActivity3) screens.get(0).recreate().get();
        // The call is made directly on the new screen, with the address and port, and the test
        // passes if the screen is still open afterwards.
        sender.showErrorCode("127.0.0.1", 3355);
        Device.idle();
        assertFalse(sender.isFinishing());
    }

    @Test
    public void wrongAccessKeyIsRefused() throws Exception {
        ServerActivity3 receiver = (ServerActivity3) choose(R.id.serverBtn);
        String key = startReceiver(receiver);
        ClientActivity3 sender = (ClientActivity3) choose(R.id.clientBtn);
        // Chooses a six-digit key that differs from the real one: 222222 if the real key happens
        // to be 111111, otherwise 111111.
        String wrong = key.equals("111111") ? "222222" : "111111";
        connectSender(sender, "127.0.0.1", wrong);
        Device.waitFor(new Condition() { public boolean met() {
            return ShadowLog.getLogsForTag("WifiRecv").toString().contains("Login Fail");
        } });
        Device.idle();
        // no welcome: the sender's screen keeps its transfer buttons off
        assertEquals("", rows((ListView) receiver.serverFragment.getView().findViewById(R.id.messageList)));
        assertEquals("", rows((ListView) sender.connectionFragment.getView().findViewById(R.id.messageList)));
        assertFalse(sender.connectionFragment.getView().findViewById(R.id.sendBtn).isEnabled());
    }

    @Test
    public void receiverAnswersDiscovery() throws Exception {
        ServerActivity3 receiver = (ServerActivity3) choose(R.id.serverBtn);
        startReceiver(receiver);
        // another device (127.0.0.2) asks for the receiver's address; the answer goes to the
        // network's broadcast address on the discovery port, which on one machine is the
        // receiver's own port: its log shows what it sent
        final String answer = "S:ip=127.0.0.1,port=3355";
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            byte[] request = "req_ip_addr".getBytes("UTF-8");
            // Sends the request up to 50 times, 100 ms apart, and stops as soon as the log shows
            // the answer, because the receiver's discovery socket may not be listening yet.
            for (int i = 0; i < 50 && !ShadowLog.getLogsForTag("WifiRecv").toString().contains(answer); i++) {
                peer.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 2673));
                Thread.sleep(100);
            }
        }
        assertTrue(ShadowLog.getLogsForTag("WifiRecv").toString().contains(answer));
    }

    @Test
    public void senderFindsReceiverByDiscovery() throws Exception {
        // restarted by the system without its intent, the sender has no address and looks for a
        // receiver on the network; a receiver (127.0.0.2) answers with its address
        try (ServerSocket receiverPort = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A null intent starts the service as if the system had restarted it, so it has no
            // address and has to discover one.
            clientService = Robolectric.buildService(ClientService.class, null).create().startCommand(0, 1);
            String answer = "ip=127.0.0.1,port=" + receiverPort.getLocalPort();
            byte[] reply = answer.getBytes("UTF-8");
            // accept gives up after 200 ms, so each round can send the reply again; up to 50
            // rounds are tried.
            receiverPort.setSoTimeout(200);
            Socket connection = null;
            try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
                for (int i = 0; i < 50 && connection == null; i++) {
                    peer.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), 2673));
                    try {
                        connection = receiverPort.accept();
                    } catch (java.net.SocketTimeoutException e) {
                        // not yet
                    }
                }
            }
            assertNotNull("the sender did not connect", connection);
            // The service keeps the address parsed from the reply it received.
            assertEquals("127.0.0.1", ClientService.getInstance().getServerAddress());
            connection.close();
        }
    }
}
