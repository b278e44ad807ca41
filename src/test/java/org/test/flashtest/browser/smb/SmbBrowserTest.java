/*
 * Robolectric tests that drive the SMB browser from the accounts screen through connecting,
 * browsing, copying both ways, renaming, deleting, making folders, the tutorial and media
 * streaming. One host is started for the whole class and stopped at the end. Before each test the
 * share is emptied and the static chosen account is cleared, so no state carries over. The helpers
 * chain together: openAccounts records whatever the screen started, addAccount fills the input
 * form, and connect combines both to reach the browser. idle and waitFor advance the main looper
 * while the app's background threads finish their work.
 */
package org.test.flashtest.browser.smb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.dalvero.zippertools.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.smb.account.SmbAccount;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.settings.SmbSettingsDao;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMB browser's jobs, from the start page's tool drawer, against Samba on loopback (SmbHost). */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowserTest {
    /**
     * Shared by every test in the class; tests never restart it, they only clear its share
     * directory.
     */
    private static SmbHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new SmbHost();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        // The null check matters when the constructor threw: stop() would otherwise raise a
        // NullPointerException that hides the real startup error.
        if (host != null) {
            host.stop();
        }
    }

    @Before
    public void freshShare() throws Exception {
        // a new process: no account chosen yet; the share holds only what the test writes
        Device.prepare();
        // A static field survives between tests in the same JVM, so it is reset here to make each
        // test start with no account chosen.
        SmbSelectAccountAct.selectedAccount = null;
        // Only one level of nesting is cleared: files inside a subfolder go first so the folder's
        // own delete() can succeed, because File.delete returns false on a non-empty directory.
        // The tests only create empty folders, so one level is enough.
        for (File f : host.share.listFiles()) {
            if (f.isDirectory()) {
                for (File g : f.listFiles()) {
                    g.delete();
                }
            }
            f.delete();
        }
    }

    @Test
    public void accounts() throws Exception {
        SmbSelectAccountAct select = openAccounts();
        // This first account is never connected to; it exists only to be edited and then deleted.
        addAccount(select, "127.0.0.1:1", "guest", "secret");
        addAccount(select, host.address(), null, null);
        Spinner servers = (Spinner) select.findViewById(R.id.serverListSpn);
        assertEquals(2, servers.getCount());
        // Selecting index 1 should set the static selectedAccount, and idle() lets the selection
        // callback run before the check.
        servers.setSelection(1);
        idle();
        assertEquals(host.address(), SmbSelectAccountAct.selectedAccount.getAddress());

        // pick the first one and edit it: the form shows its settings
        servers.setSelection(0);
        idle();
        select.findViewById(R.id.editServerBtn).performClick();
        // The edit button starts the input activity; building it from that started intent is what
        // makes it load the chosen account.
        SmbInputAccountAct input = Robolectric.buildActivity(SmbInputAccountAct.class, shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals("guest", ((EditText) input.findViewById(R.id.nameEt)).getText().toString());
        ((EditText) input.findViewById(R.id.addrServerEt)).setText("127.0.0.1:2");
        input.findViewById(R.id.saveBtn).performClick();
        assertTrue(input.isFinishing());
        // onResume is called by hand so the accounts screen reloads its list after the form
        // closes.
        select.onResume();
        idle();
        // Reads storage directly, not the UI, so the check covers what was actually saved; index 0
        // is the edited account.
        Vector<SmbAccount> stored = new SmbSettingsDao(ImageViewerApp.smbManager).getAll();
        assertEquals("127.0.0.1:2", stored.get(0).getAddress());
        assertEquals("secret", stored.get(0).getPassword());

        // delete it after the confirmation
        select.findViewById(R.id.delServerBtn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the host's account remains, and it is the one the connect step below uses.
        assertEquals(1, servers.getCount());
        assertEquals(1, new SmbSettingsDao(ImageViewerApp.smbManager).getAll().size());

        // connect with the one left
        select.findViewById(R.id.connectBtn).performClick();
        assertEquals(SmbFileBrowserWrapperAct.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals("smb://" + host.address(), SmbConnector.getInstance().getUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void browseShareSortedWithDetails() throws Exception {
        write(new File(host.share, "a.txt"), "hello smb");
        write(new File(host.share, "B.txt"), "x");
        new File(host.share, "zdir").mkdir();
        new File(host.share, "Cdir").mkdir();
        SmbFileBrowserAct2 browser = connect();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        assertTrue(names(remote).contains("share"));

        open(remote, "share");
        // folders first, then files, by name whatever the case
        assertEquals(Arrays.asList("..", "Cdir", "zdir", "a.txt", "B.txt"), names(remote));
        // the focused panel's frame, then its frame while a drag is over it, leaves the names seen
        View border = browser.findViewById(R.id.left_list_border);
        // Pass 0 checks the frame as drawn; pass 1 first turns on the drag border through
        // localPanel. In both passes the left edge (x = 1, mid-height) must be fully opaque and
        // the centre fully transparent, so the frame never hides the rows under it. NATIVE
        // graphics mode is what makes draw() produce real pixels.
        for (int drag = 0; drag < 2; drag++) {
            if (drag == 1) {
                browser.localPanel.setFocusBorder(true);
            }
            assertTrue(border.isShown());
            Bitmap frame = Bitmap.createBitmap(border.getWidth(), border.getHeight(), Bitmap.Config.ARGB_8888);
            border.draw(new Canvas(frame));
            assertEquals(255, Color.alpha(frame.getPixel(1, border.getHeight() / 2)));
            assertEquals(0, Color.alpha(frame.getPixel(border.getWidth() / 2, border.getHeight() / 2)));
        }
        SmbFileItem a = item(remote, "a.txt");
        // The label holds the modified time in a shape such as "01/02/03 04:05"; the regex checks
        // only the digit layout, not the values.
        assertTrue(a.label, a.label.matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        // Opens the row menu on a.txt, picks Details, and waits until the dialog text includes
        // "Hash".
        String details = texts(menu(browser, remote, "a.txt", "Details", "Hash"));
        assertTrue(details, details.contains("Path: smb://" + host.address() + "/share/a.txt"));
        assertTrue(details, details.contains("Date: " + a.label));
        // "hello smb" is 9 UTF-8 bytes, hence "9 B".
        assertTrue(details, details.contains("Size: 9 B"));
    }

    @Test
    public void downloadAndUploadWithProgress() throws Exception {
        write(new File(host.share, "remote.txt"), "from the share");
        SmbFileBrowserAct2 browser = connect();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        ListView local = (ListView) browser.findViewById(R.id.right_list);
        open(remote, "share");
        // remotePanel's display path is a device folder, the one listed in right_list, so a file
        // written there becomes the upload source.
        File localDir = new File(browser.remotePanel.getDisplayPath());
        write(new File(localDir, "local.txt"), "from the device");
        // The file was written outside the app, so the panel is refreshed before it can be listed.
        browser.remotePanel.refresh();
        waitFor(() -> localNames(local).contains("local.txt"));

        // Turns on selection so the row click that follows marks remote.txt rather than acting on
        // it directly.
        browser.findViewById(R.id.selectBtnLayout).performClick();
        remote.performItemClick(null, names(remote).indexOf("remote.txt"), 0);
        browser.findViewById(R.id.leftCopyBtnLayout).performClick();
        idle();
        Dialog progress = confirmCopy(localDir.getPath());
        // Safe to read at once: confirmCopy waited for the open button to become enabled, which
        // marks the end of the transfer.
        assertEquals("from the share", read(new File(localDir, "remote.txt")));
        assertTrue(texts(progress).contains("remote.txt (100)%"));
        // Closing the progress dialog comes before the local list is expected to show the new
        // file.
        progress.findViewById(R.id.cancelBtn).performClick();
        waitFor(() -> localNames(local).contains("remote.txt"));

        local.performItemClick(null, localNames(local).indexOf("local.txt"), 0);
        browser.findViewById(R.id.rightCopyBtnLayout).performClick();
        idle();
        progress = confirmCopy("smb://" + host.address() + "/share");
        waitFor(() -> names(remote).contains("local.txt"));
        assertEquals("from the device", read(new File(host.share, "local.txt")));
        assertTrue(texts(progress).contains("local.txt (100)%"));
    }

    @Test
    public void renameDeleteAndMakeFolder() throws Exception {
        write(new File(host.share, "old.txt"), "1");
        write(new File(host.share, "gone.txt"), "2");
        SmbFileBrowserAct2 browser = connect();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        open(remote, "share");

        Dialog rename = menu(browser, remote, "old.txt", "Rename", "Rename");
        answer(rename, "new.txt");
        waitFor(() -> names(remote).contains("new.txt"));
        // The share listing holds exactly these two names, so old.txt is gone and the file was
        // renamed rather than copied.
        assertEquals(Arrays.asList("gone.txt", "new.txt"), Device.sorted(host.share.list()));

        // The delete confirmation is recognised by showing the file's name.
        Dialog delete = menu(browser, remote, "gone.txt", "Delete", "gone.txt");
        ((AlertDialog) delete).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names(remote).contains("gone.txt"));
        assertFalse(new File(host.share, "gone.txt").exists());

        // The options-menu item with id 7 opens the folder-name prompt answered below.
        shadowOf(browser).clickMenuItem(7);
        idle();
        answer(ShadowDialog.getLatestDialog(), "made");
        waitFor(() -> names(remote).contains("made"));
        assertTrue(new File(host.share, "made").isDirectory());
    }

    @Test
    public void tutorialOnFirstVisit() throws Exception {
        SmbSelectAccountAct select = openAccounts();
        // openAccounts stored the first activity the screen started; on a first visit that is the
        // tutorial.
        Intent tutorial = openedWithAccounts;
        assertEquals(SmbTutorialAct.class.getName(), tutorial.getComponent().getClassName());
        SmbTutorialAct act = Robolectric.buildActivity(SmbTutorialAct.class, tutorial).setup().visible().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) act.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());
        // Jumps to the last of the 7 pages (index 6) without a scroll animation.
        pager.setCurrentItem(6, false);
        idle();
        Button close = null;
        // ViewPager keeps neighbouring pages as children too, so the search looks for a close
        // button that is actually VISIBLE; if none is found, close stays null and the click fails
        // the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button b = (Button) pager.getChildAt(i).findViewById(R.id.closeButton);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                close = b;
            }
        }
        close.performClick();
        assertTrue(act.isFinishing());
        // the second visit goes straight to the accounts
        select.finish();
        // Reopening must start nothing, so openedWithAccounts comes back null.
        openAccounts();
        assertEquals(null, openedWithAccounts);
    }

    @Test
    public void streamMediaFromShare() throws Exception {
        byte[] song = new byte[5000];
        for (int i = 0; i < song.length; i++) {
            // The cast wraps every 256 bytes (byte i holds i mod 256), so a range taken from the
            // wrong offset would not match the expected slice.
            song[i] = (byte) i;
        }
        Files.write(new File(host.share, "song.mp3").toPath(), song);
        SmbFileBrowserAct2 browser = connect();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        open(remote, "share");
        // Tapping a media file first asks for confirmation; the positive button then starts the
        // player activity from a background thread, hence the polling.
        remote.performItemClick(null, names(remote).indexOf("song.mp3"), 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent play = shadowOf(browser).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString(), play.getDataString().startsWith("http://127.0.0.1:"));

        HttpURLConnection whole = (HttpURLConnection) new URL(play.getDataString()).openConnection();
        assertEquals(200, whole.getResponseCode());
        assertTrue(Arrays.equals(song, readAll(whole.getInputStream())));
        HttpURLConnection part = (HttpURLConnection) new URL(play.getDataString()).openConnection();
        // Open-ended range from 4000: a 206 response holding bytes 4000 to 4999, which is 1000
        // bytes.
        part.setRequestProperty("Range", "bytes=4000-");
        assertEquals(206, part.getResponseCode());
        assertTrue(Arrays.equals(Arrays.copyOfRange(song, 4000, 5000), readAll(part.getInputStream())));
        // a player that seeks asks for a part with an end: it gets that part and where it lies
        HttpURLConnection seek = (HttpURLConnection) new URL(play.getDataString()).openConnection();
        seek.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, seek.getResponseCode());
        // HTTP range ends are inclusive: 1000-1999 is 1000 bytes, matching copyOfRange(1000,
        // 2000), whose end is exclusive; 5000 is the total length.
        assertEquals("bytes 1000-1999/5000", seek.getHeaderField("Content-Range"));
        assertTrue(Arrays.equals(Arrays.copyOfRange(song, 1000, 2000), readAll(seek.getInputStream())));
        HttpURLConnection past = (HttpURLConnection) new URL(play.getDataString()).openConnection();
        // The first byte asked for is 5000 but the last byte is 4999, so the range cannot be met
        // and the answer is 416.
        past.setRequestProperty("Range", "bytes=5000-");
        assertEquals(416, past.getResponseCode());
    }

    // ---- the user's steps ----

    /** What the accounts screen started on its own when it opened (the tutorial on the first visit). */
    private static Intent openedWithAccounts;

    /** Start page, tool drawer, "LAN network" (tool 26). */
    private static SmbSelectAccountAct openAccounts() throws Exception {
        // setup() runs create, start and resume, so anything the screen starts on opening is
        // already recorded.
        SmbSelectAccountAct select = Robolectric.buildActivity(SmbSelectAccountAct.class, FromStartPage.toolIntent(26)).setup().get();
        idle();
        // getNextStartedActivity consumes the intent, so later calls on this activity see only
        // newer starts; it is null when nothing was started.
        openedWithAccounts = shadowOf(select).getNextStartedActivity();
        return select;
    }

    private static void addAccount(SmbSelectAccountAct select, String address, String user, String password) throws Exception {
        select.findViewById(R.id.addServerBtn).performClick();
        SmbInputAccountAct input = Robolectric.buildActivity(SmbInputAccountAct.class, shadowOf(select).getNextStartedActivity()).setup().get();
        ((EditText) input.findViewById(R.id.addrServerEt)).setText(address);
        // A null user means an anonymous account: the checkbox is ticked instead of filling in
        // name and password.
        if (user == null) {
            ((CheckBox) input.findViewById(R.id.anonymousChk)).performClick();
        } else {
            ((EditText) input.findViewById(R.id.nameEt)).setText(user);
            ((EditText) input.findViewById(R.id.passwordEt)).setText(password);
        }
        input.findViewById(R.id.saveBtn).performClick();
        select.onResume();
        idle();
    }

    /** An anonymous account for the host, connected: the browser lists the host's shares. */
    private static SmbFileBrowserAct2 connect() throws Exception {
        SmbSelectAccountAct select = openAccounts();
        addAccount(select, host.address(), null, null);
        select.findViewById(R.id.connectBtn).performClick();
        // visible() attaches the window so views are laid out and have real sizes, which the
        // border drawing check in browseShareSortedWithDetails needs.
        SmbFileBrowserWrapperAct wrapper = Robolectric.buildActivity(SmbFileBrowserWrapperAct.class,
                shadowOf(select).getNextStartedActivity()).setup().visible().get();
        SmbFileBrowserAct2 browser = wrapper.getCurrentBrowser();
        ListView remote = (ListView) browser.findViewById(R.id.left_list);
        // The share list loads in the background; an empty adapter means the connection has not
        // answered yet.
        waitFor(() -> remote.getAdapter().getCount() > 0);
        return browser;
    }

    private static void open(ListView remote, String folder) throws Exception {
        remote.performItemClick(null, names(remote).indexOf(folder), 0);
        // The ".." row appears only inside a folder, so it signals that the folder listing has
        // replaced the share list.
        waitFor(() -> names(remote).contains(".."));
        idle();
    }

    /** Long press on a row (the list reports it as a drop), a menu entry, the dialog it opens. */
    private static Dialog menu(SmbFileBrowserAct2 browser, ListView remote, String row, String entry, String shows) throws Exception {
        // The long press is simulated by handing the row index straight to
        // localPanel.onItemDropped.
        browser.localPanel.onItemDropped(names(remote).indexOf(row));
        idle();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        Thread.sleep(1100); // the menu takes one click a second
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // String.valueOf turns the label into text whatever its type, so it can be compared
            // with the entry name.
            if (entry.equals(String.valueOf(((DialogItem) items.getAdapter().getItem(i)).label))) {
                items.performItemClick(null, i, i);
            }
        }
        // A menu entry may open its dialog after background work, so this waits for the expected
        // text instead of taking the first dialog shown.
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains(shows));
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Dialog dialog, String text) {
        // Device.find returns the dialog's EditText; the positive button then submits the typed
        // text.
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The copy dialog names the target; its Copy button starts the transfer's progress dialog. */
    private static Dialog confirmCopy(String target) throws Exception {
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm), texts(confirm).contains(target));
        confirm.findViewById(R.id.copyBtn).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The open button is enabled only once the transfer finishes, so callers can check files
        // right after this returns.
        waitFor(() -> progress.findViewById(R.id.openBtn).isEnabled());
        return progress;
    }

    // ---- looking ----

    private static void idle() throws Exception {
        // Five rounds, each moving the main looper clock forward 100 ms and then sleeping 20 ms of
        // real time so background threads can post their results: 500 ms simulated, about 100 ms
        // real.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 50 ms looper time plus a 25 ms real sleep, so at least 10 s of real
        // time. The check is repeated after the loop so a timeout fails with "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static List<String> names(ListView remote) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < remote.getAdapter().getCount(); i++) {
            // For remote rows, path holds the shown name, such as "a.txt" or "..", which is what
            // the assertions compare against.
            names.add(((SmbFileItem) remote.getAdapter().getItem(i)).path);
        }
        return names;
    }

    private static SmbFileItem item(ListView remote, String name) {
        return (SmbFileItem) remote.getAdapter().getItem(names(remote).indexOf(name));
    }

    private static List<String> localNames(ListView local) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < local.getAdapter().getCount(); i++) {
            // Device-side rows are FileItem objects and are compared by their name field.
            names.add(((FileItem) local.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private static String texts(Dialog dialog) {
        // A null dialog yields "", so waitFor conditions can be checked before any dialog exists.
        return dialog == null ? "" : Device.allTexts(dialog.getWindow().getDecorView());
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the HTTP stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
