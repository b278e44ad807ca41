/*
 * Tests the FTP client screens against a real Apache FtpServer on a loopback port that the OS
 * picks. startServer starts the server and reports the bound port through a one-element array;
 * open and connect store that server and reach FtpRemoteSiteActivity through the server list. The
 * other helpers read the listing as FileEntry names, click rows, pick menu items and answer
 * alerts. Each test starts its own server and stops it in finally. The test that installs custom
 * SYST and LIST commands checks that Unix, Windows and VMS listings are read into the same name,
 * folder and size form.
 */
package org.nornevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zippertools.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.nornevio.database.ServerInfoDao;
import org.nornevio.listing.FileEntry;
import org.nornevio.model.FtpServerInfo;
import org.nornevio.ui.Client;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.Device.Condition;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.tab.ToolbarButton;

/**
 * Each test builds its activities itself and waits for background results with Device.waitFor or
 * settle.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpClientTest {
    /**
     * Gives each test fresh folders, used as server home directories.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A real FTP server on a loopback port (Apache FtpServer), user "user", password "secret" */
    static FtpServer startServer(File home, int[] port) throws Exception {
        // A plain CommandFactoryFactory keeps the server's stock command set.
        return startServer(home, port, new CommandFactoryFactory());
    }

    /**
     * Port 0 lets the OS choose a free port, which can be read only after start, so it is passed
     * back in port[0]. The single user gets WritePermission, which the make-folder, rename, upload
     * and delete steps rely on.
     */
    static FtpServer startServer(File home, int[] port, CommandFactoryFactory commands) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        factory.setCommandFactory(commands.createCommandFactory());
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        port[0] = factory.getListener("default").getPort();
        return server;
    }

    /**
     * Casts each adapter item to FileEntry, so the list must hold FileEntry items, in adapter
     * order.
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileEntry) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Returns -1 when no entry has that name.
     */
    static int indexOf(ListView list, String name) {
        return names(list).indexOf(name);
    }

    /** Stores the server and connects to it from the server list */
    static FtpRemoteSiteActivity open(int port, String password) throws Exception {
        // Picks the last spinner entry, taken to be the server just saved. Clicking connect must
        // finish the select screen and start the remote one, whose intent is built into the
        // returned activity.
        new ServerInfoDao(ImageViewerApp.ftpManager).save(new FtpServerInfo(-1, "127.0.0.1", port, "user", password, "", "UTF-8", 0, 0, false));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FtpSelectServerActivity.class);
        FtpSelectServerActivity select = Robolectric.buildActivity(FtpSelectServerActivity.class, open).setup().get();
        settle();
        Spinner servers = (Spinner) select.findViewById(R.id.serverListSpn);
        servers.setSelection(servers.getCount() - 1);
        settle();
        select.findViewById(R.id.connectBtn).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertTrue(select.isFinishing());
        return Robolectric.buildActivity(FtpRemoteSiteActivity.class, next).setup().get();
    }

    /** Connects and waits for the first listing */
    static FtpRemoteSiteActivity connect(int port) throws Exception {
        // Waits until the adapter holds at least one entry, so the listing must not be empty.
        FtpRemoteSiteActivity remote = open(port, "secret");
        final ListView list = (ListView) remote.findViewById(android.R.id.list);
        Device.waitFor(new Condition() { public boolean met() { return list.getAdapter().getCount() > 0; } });
        return remote;
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        int[] port = new int[1];
        FtpServer server = startServer(temp.newFolder(), port);
        try {
            final FtpRemoteSiteActivity remote = open(port[0], "wrong");
            Device.waitFor(new Condition() { public boolean met() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && remote.getString(R.string.ftp_failed_to_login).equals(shadowOf(alert).getMessage().toString());
            } });
            // The toolbar button with id 10 must stay unchecked after the failed login.
            assertFalse(((ToolbarButton) remote.findViewById(10)).isChecked());
            remote.finish();
        } finally {
            server.stop();
        }
    }

    /**
     * Fails at once if the name is absent, then waits until the listing equals expected exactly,
     * order included.
     */
    static void click(final ListView list, String name, final List<String> expected) throws Exception {
        int position = indexOf(list, name);
        assertTrue(name, position >= 0);
        list.performItemClick(null, position, position);
        Device.waitFor(new Condition() { public boolean met() { return names(list).equals(expected); } });
    }

    @Test
    public void browseRemoteFolders() throws Exception {
        File home = temp.newFolder("home");
        new File(home, "docs/deep").mkdirs();
        Files.write(new File(home, "docs/deep/x.txt").toPath(), "x".getBytes());
        Files.write(new File(home, "docs/note.txt").toPath(), "note".getBytes());
        Files.write(new File(home, "b.bin").toPath(), new byte[10]);
        int[] port = new int[1];
        FtpServer server = startServer(home, port);
        try {
            FtpRemoteSiteActivity remote = connect(port[0]);
            final ListView list = (ListView) remote.findViewById(android.R.id.list);
            // The expected lists put folders before files.
            assertEquals(Arrays.asList("docs", "b.bin"), names(list));
            click(list, "docs", Arrays.asList("deep", "note.txt"));
            click(list, "deep", Arrays.asList("x.txt"));
            // back goes up one folder
            remote.onBackPressed();
            Device.waitFor(new Condition() { public boolean met() { return names(list).equals(Arrays.asList("deep", "note.txt")); } });
            // refresh (the pull gesture) shows what changed on the server
            Files.write(new File(home, "docs/new.txt").toPath(), "n".getBytes());
            // Called directly, the same way the pull gesture would be, after a file was added
            // behind the client's back.
            remote.onRefresh();
            Device.waitFor(new Condition() { public boolean met() { return names(list).contains("new.txt"); } });
            remote.onBackPressed();
            Device.waitFor(new Condition() { public boolean met() { return names(list).equals(Arrays.asList("docs", "b.bin")); } });
            remote.finish();
        } finally {
            server.stop();
        }
    }

    /**
     * Twenty rounds of a 30 ms sleep and a main-looper idle, about 600 ms in all, so that work
     * finishing on other threads can post its results to the main thread.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** The activity of the tab that the settings screen shows */
    static <T extends Activity> T currentTab(FtpSettingTabActivity tabs, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(tabs.getLocalActivityManager().getCurrentActivity());
    }

    /**
     * The select screen starts the settings for a result, so the intent is taken from
     * getNextStartedActivityForResult.
     */
    static FtpSettingTabActivity openSettings(FtpSelectServerActivity select, int button) throws Exception {
        select.findViewById(button).performClick();
        Intent next = shadowOf(select).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FtpSettingTabActivity.class, next).setup().get();
    }

    @Test
    public void serverList() throws Exception {
        // the start page's FTP button, then "FTP client" in its popup
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        start.findViewById(R.id.ftpserver_tv).performClick();
        ListView popup = Device.popupList();
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Intent open = shadowOf(start).getNextStartedActivity();
        ActivityController<FtpSelectServerActivity> sc = Robolectric.buildActivity(FtpSelectServerActivity.class, open).setup();
        FtpSelectServerActivity select = sc.get();
        settle();
        // With no stored server, connect must be disabled.
        assertFalse(select.findViewById(R.id.connectBtn).isEnabled());

        // add: the basic tab, then the advanced one
        FtpSettingTabActivity tabs = openSettings(select, R.id.addServerBtn);
        Activity basic = currentTab(tabs, FtpBasicSettingActivity.class);
        ((EditText) basic.findViewById(R.id.addrServerEt)).setText("127.0.0.1");
        ((EditText) basic.findViewById(R.id.portServerEt)).setText("2121");
        ((EditText) basic.findViewById(R.id.nameEt)).setText("user");
        ((EditText) basic.findViewById(R.id.passwordEt)).setText("secret");
        basic.findViewById(R.id.saveBtn).performClick();
        // When a server is added, saving the basic tab moves to tab index 1, the advanced tab,
        // instead of closing.
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        Activity advanced = currentTab(tabs, FtpAdavancedSettingActivity.class);
        advanced.findViewById(R.id.saveBtn).performClick();
        assertTrue(tabs.isFinishing());
        // Pausing and resuming makes the select screen show the server just saved; the count check
        // below depends on it.
        sc.pause().resume();
        settle();
        Spinner list = (Spinner) select.findViewById(R.id.serverListSpn);
        assertEquals(1, list.getCount());
        FtpServerInfo saved = (FtpServerInfo) list.getSelectedItem();
        assertEquals("127.0.0.1", saved.getAddress());
        assertEquals(2121, saved.getPort());
        assertEquals("user", saved.getUserName());
        assertTrue(select.findViewById(R.id.connectBtn).isEnabled());

        // edit: saving the basic tab of a stored server closes the settings
        tabs = openSettings(select, R.id.editServerBtn);
        basic = currentTab(tabs, FtpBasicSettingActivity.class);
        assertEquals("2121", ((EditText) basic.findViewById(R.id.portServerEt)).getText().toString());
        ((EditText) basic.findViewById(R.id.addrServerEt)).setText("localhost");
        basic.findViewById(R.id.saveBtn).performClick();
        assertTrue(tabs.isFinishing());
        sc.pause().resume();
        settle();
        assertEquals(1, list.getCount());
        assertEquals("localhost", ((FtpServerInfo) list.getSelectedItem()).getAddress());
        // The edit must update the stored server rather than add a second one.
        assertEquals(1, new ServerInfoDao(ImageViewerApp.ftpManager).findAll().size());

        // delete, after the confirmation
        select.findViewById(R.id.delServerBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getCount());
        assertFalse(select.findViewById(R.id.connectBtn).isEnabled());
        assertEquals(0, new ServerInfoDao(ImageViewerApp.ftpManager).findAll().size());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the menu dialog that is showing */
    static void chooseMenu(Activity activity, int label) {
        ListView menu = (ListView) latestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((DialogItem) menu.getAdapter().getItem(i)).label.toString().equals(activity.getString(label))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + activity.getString(label));
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when there is
     * none.
     */
    static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers OK in the alert that is showing, after typing text into it when text is given */
    static void confirm(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            findEdit(alert.getWindow().getDecorView()).setText(text);
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void waitForNames(final ListView list, final String... expected) throws Exception {
        Device.waitFor(new Condition() { public boolean met() { return names(list).equals(Arrays.asList(expected)); } });
    }

    /**
     * Clicks each named row in the given order without checking that the name exists.
     */
    static void select(ListView list, String... names) {
        for (String name : names) {
            int position = indexOf(list, name);
            list.performItemClick(null, position, position);
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void fileOperations() throws Exception {
        File home = temp.newFolder("home");
        new File(home, "docs/sub").mkdirs();
        Files.write(new File(home, "docs/a.txt").toPath(), "remote a".getBytes());
        Files.write(new File(home, "docs/sub/b.txt").toPath(), "remote b".getBytes());
        Files.write(new File(home, "c.txt").toPath(), "remote c".getBytes());
        // local data: an older copy of a.txt in the download folder, and files to upload
        File storage = Environment.getExternalStorageDirectory();
        // Downloads are expected under Temp in external storage, which already holds an older
        // docs/a.txt, so the download must replace it.
        File downloads = new File(storage, "Temp");
        new File(downloads, "docs").mkdirs();
        Files.write(new File(downloads, "docs/a.txt").toPath(), "old local copy".getBytes());
        new File(storage, "up/inner").mkdirs();
        Files.write(new File(storage, "up/inner/u1.txt").toPath(), "u1".getBytes());
        Files.write(new File(storage, "u2.txt").toPath(), "u2".getBytes());
        int[] port = new int[1];
        FtpServer server = startServer(home, port);
        try {
            FtpRemoteSiteActivity remote = connect(port[0]);
            ListView list = (ListView) remote.findViewById(android.R.id.list);
            FtpToolbarLayout toolbar = (FtpToolbarLayout) remote.findViewById(R.id.toolbarLayout);

            // make a folder
            toolbar.performButtonClick(15);
            confirm("made");
            waitForNames(list, "docs", "made", "c.txt");
            assertTrue(new File(home, "made").isDirectory());

            // rename, from the item's menu
            list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(list, "c.txt"), 0);
            chooseMenu(remote, R.string.popup_menitem_rename);
            confirm("renamed.txt");
            waitForNames(list, "docs", "made", "renamed.txt");
            assertEquals("remote c", read(new File(home, "renamed.txt")));

            // download a folder and a file, chosen in multi-select mode, with progress
            toolbar.performButtonClick(12);
            select(list, "docs", "renamed.txt");
            toolbar.performButtonClick(17);
            confirm(null);
            final File b = new File(downloads, "docs/sub/b.txt");
            final File renamed = new File(downloads, "renamed.txt");
            // Both the deepest folder file and the single file must exist, so the whole tree and
            // the file were fetched.
            Device.waitFor(new Condition() { public boolean met() { return b.exists() && renamed.exists(); } });
            settle();
            Client.FtpCmdProgressDialog progress = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof Client.FtpCmdProgressDialog) progress = (Client.FtpCmdProgressDialog) dialog;
            }
            assertNotNull(progress);
            // Three files were downloaded: docs/a.txt, docs/sub/b.txt and renamed.txt. A finished
            // bar reads 1000, and the dialog must be closed.
            assertEquals(3, progress.fileCount);
            assertEquals(1000, ((ProgressBar) progress.findViewById(R.id.progress1)).getProgress());
            assertFalse(progress.isShowing());
            // the existing local file is replaced
            assertEquals("remote a", read(new File(downloads, "docs/a.txt")));
            assertEquals("remote b", read(b));
            assertEquals("remote c", read(renamed));

            // upload a folder and a file, picked in the local file dialog
            toolbar.performButtonClick(16);
            Dialog picker = latestDialog();
            final ListView local = (ListView) picker.findViewById(R.id.listview);
            assertFalse(picker.findViewById(R.id.fileInfoTv).isShown()); // no information, no information panel
            // Storage holds at least Temp, up and u2.txt, so more than two rows shows the local
            // listing has loaded.
            Device.waitFor(new Condition() { public boolean met() { return local.getAdapter() != null && local.getAdapter().getCount() > 2; } });
            for (int i = 0; i < local.getAdapter().getCount(); i++) {
                View row = local.getAdapter().getView(i, null, local);
                String name = ((TextView) row.findViewById(R.id.file_name)).getText().toString();
                if (name.equals("up") || name.equals("u2.txt")) {
                    // Rows are built fresh with getView; clicking their checkbox marks up and
                    // u2.txt for upload.
                    row.findViewById(R.id.file_selchk).performClick();
                }
            }
            picker.findViewById(R.id.ok).performClick();
            confirm(null);
            // Uploading up must recreate its nested inner/u1.txt on the server, which the next
            // assert reads.
            waitForNames(list, "docs", "made", "up", "renamed.txt", "u2.txt");
            assertEquals("u1", read(new File(home, "up/inner/u1.txt")));
            assertEquals("u2", read(new File(home, "u2.txt")));

            // delete a folder tree and a file
            toolbar.performButtonClick(12);
            select(list, "docs", "u2.txt");
            toolbar.performButtonClick(14);
            confirm(null);
            // docs held subfolders and files, so it is gone only if its whole tree was removed.
            waitForNames(list, "made", "up", "renamed.txt");
            assertFalse(new File(home, "docs").exists());
            assertFalse(new File(home, "u2.txt").exists());
            remote.finish();
        } finally {
            server.stop();
        }
    }

    /** A server of another system: its SYST answer and the lines of its LIST replies */
    static CommandFactoryFactory system(final String syst, final String listing) {
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("SYST", new Command() {
            public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
                session.write(new DefaultFtpReply(215, syst));
            }
        });
        commands.addCommand("LIST", new Command() {
            public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
                session.write(new DefaultFtpReply(150, "Listing"));
                try {
                    session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(), listing);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                session.getDataConnection().closeDataConnection();
                session.write(new DefaultFtpReply(226, "Transfer complete"));
            }
        });
        return commands;
    }

    /** Lists the server's home with the remote file browser: name, folder or not, size of each entry */
    String browse(CommandFactoryFactory commands) throws Exception {
        int[] port = new int[1];
        FtpServer server = startServer(temp.newFolder(), port, commands);
        try {
            FtpRemoteSiteActivity remote = connect(port[0]);
            ListView list = (ListView) remote.findViewById(android.R.id.list);
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                FileEntry entry = (FileEntry) list.getAdapter().getItem(i);
                entries.append(entry.getName()).append(entry.isDirectory() ? "/" : " " + entry.getSize()).append(';');
            }
            remote.finish();
            return entries.toString();
        } finally {
            server.stop();
        }
    }

    @Test
    public void listingsOfUnixWindowsAndVmsServers() throws Exception {
        // The Unix listing's total line is not an entry, and the name a b.txt keeps its space.
        assertEquals("pub/;a b.txt 1234;", browse(system("UNIX Type: L8",
                "total 8\r\n"
                + "drwxr-xr-x   2 ftp      ftp          4096 Mar  2 10:15 pub\r\n"
                + "-rw-r--r--   1 ftp      ftp          1234 Jan 15  2021 a b.txt\r\n")));
        // Windows marks folders with <DIR> in place of a size.
        assertEquals("My Folder/;report.doc 56789;", browse(system("Windows_NT",
                "01-15-21  10:15AM       <DIR>          My Folder\r\n"
                + "03-02-22  09:41PM                56789 report.doc\r\n")));
        // In the VMS listing, DATA.DIR;1 is read as the folder DATA and README.TXT;3 loses its ;3.
        // The size uses 512-byte blocks: 12 used blocks times 512 gives 6144. The Directory header
        // and the Total line are not entries.
        assertEquals("DATA/;README.TXT 6144;", browse(system("VMS",
                "Directory USER1:[TEST]\r\n\r\n"
                + "DATA.DIR;1          1/3     15-JAN-2021 10:15:00  [GRP,USER1]  (RWE,RWE,RE,)\r\n"
                + "README.TXT;3       12/16    02-MAR-2022 09:41:07  [GRP,USER1]  (RWED,RWED,RE,)\r\n\r\n"
                + "Total of 2 files, 13/19 blocks.\r\n")));
    }
}
