/*
 * Tests media scanning with ScanningStore registered as the media store's provider. ScanningStore
 * answers each "scan_file" call by adding a row for the given path once a semaphore gate lets it
 * through. Setup resets the gate to one permit and lays out a picture, a text file, a song, and a
 * folder marked by .nomedia. Tests start a scan through MediaScanUtil, either from its dialog or
 * for one folder, and wait until FileWalker2.getInstance() is null and the expected rows exist.
 * They then read the rows sorted by path. The stop test empties the gate so the first file blocks,
 * stops the scan through the notification's intent, then reopens the gate.
 */
package org.test.flashtest.mediascan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioButton;

import org.dalvero.zippertools.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.Device;
import org.test.flashtest.DeviceMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media scan: of the whole storage from the start page's "media scan" dialog, of one folder as
 * the unzip dialog asks for it, and stopped from its notification (MediaScanStopActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScanTest {

    /**
     * The device's media scanner behind its media store: each file handed to MediaScannerConnection
     * becomes a row. A scan waits while the test holds the gate.
     */
    public static class ScanningStore extends DeviceMediaStore {
        /**
         * Static, so the test and the provider instance created in setup share it. It starts with
         * no permits, and every setup resets it to one.
         */
        static final Semaphore gate = new Semaphore(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(MediaStore.getMediaScannerUri())) {
                // A query on the scanner URI returns a cursor with a volume column and no rows.
                return new MatrixCursor(new String[] {"volume"});          // the system scanner is idle
            }
            return super.query(uri, projection, selection, args, sort);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any provider call other than "scan_file" returns null.
            if (!"scan_file".equals(method)) {
                return null;
            }
            // Acquiring and then at once releasing makes the semaphore act as a gate, not a
            // counter. With one permit every call passes and puts the permit back. With none,
            // calls block until the test releases one, and each call that passes hands it on to
            // the next.
            gate.acquireUninterruptibly();
            gate.release();
            Bundle out = new Bundle();
            // The path arrives as arg. The new row's content URI goes back under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", add(new File(arg), 1)));
            return out;
        }
    }

    private ScanningStore store;
    private Activity activity;
    private File root, pictures;

    @Before
    public void device() throws Exception {
        Device.prepare();
        // Draining and then releasing one permit leaves exactly one, whatever an earlier test
        // left, so scans run unblocked unless a test drains the gate.
        ScanningStore.gate.drainPermits();
        ScanningStore.gate.release();
        // Registering under MediaStore.AUTHORITY routes the app's media store queries and calls to
        // this provider.
        store = Robolectric.setupContentProvider(ScanningStore.class, MediaStore.AUTHORITY);
        root = Environment.getExternalStorageDirectory();
        pictures = new File(root, "Pictures");
        pictures.mkdirs();
        // a.png and song.mp3 are the only paths the tests expect as rows. notes.txt never appears
        // among them.
        Files.write(new File(pictures, "a.png").toPath(), new byte[] {1});
        Files.write(new File(pictures, "notes.txt").toPath(), new byte[] {1});
        Files.write(new File(root, "song.mp3").toPath(), new byte[] {1});
        File hidden = new File(root, "private");
        hidden.mkdirs();
        // The .nomedia file marks this folder, and scansTheStorage expects secret.png to stay out
        // of the rows.
        Files.write(new File(hidden, ".nomedia").toPath(), new byte[0]);
        Files.write(new File(hidden, "secret.png").toPath(), new byte[] {1});
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void open() {
        // Releases 100 permits so a scan thread still blocked in call can return after the test
        // ends.
        ScanningStore.gate.release(100);
    }

    /**
     * Waits up to 30 s: MediaScanner takes the next path when a scan completes or after 10 s, and a
     * completion that comes before its wait starts leaves it the 10 s.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // idle() runs whatever the main looper has queued now, without advancing its clock.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /**
     * Queries the provider directly, ordered by _data. For example ".../Pictures/a.png" sorts
     * before ".../song.mp3" because "P" comes before "s".
     */
    private List<String> scanned() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = store.query(MediaStore.Files.getContentUri("external"), new String[] {"_data"}, null, null, "_data")) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    /**
     * Chooses the byNewRadio option, confirms, then idles the main looper so work posted by the
     * click runs.
     */
    private void startStorageScan() {
        MediaScanUtil.showScanDialog(activity);                      // as the start page does
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.byNewRadio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first posted notification, or null when there is none.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void scansTheStorage() throws Exception {
        startStorageScan();
        // The walker instance is cleared once the walk ends, and rows can still be arriving after
        // that, so the count is awaited separately.
        waitFor(() -> FileWalker2.getInstance() == null);
        waitFor(() -> scanned().size() == 2);
        assertEquals(new File(pictures, "a.png").getPath(), scanned().get(0));
        assertEquals(new File(root, "song.mp3").getPath(), scanned().get(1));   // not the .nomedia folder's
        waitFor(() -> activity.getString(R.string.ms_completed_mediascan).equals(ShadowToast.getTextOfLatestToast()));
        // The notification left after completion carries FLAG_AUTO_CANCEL.
        assertTrue((notification().flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void scansTheStorageTheOldWay() throws Exception {
        MediaScanUtil.showScanDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.byOldRadio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor(() -> FileWalker2.getInstance() == null && scanned().size() == 2);
        assertEquals(new File(pictures, "a.png").getPath(), scanned().get(0));
        assertEquals(new File(root, "song.mp3").getPath(), scanned().get(1));
    }

    @Test
    public void scansAFolder() throws Exception {
        // Scans just the Pictures folder, so a.png is the only row and song.mp3 at the root is not
        // scanned.
        MediaScanUtil.scanDirectory(activity, pictures);              // as the unzip dialog does
        waitFor(() -> FileWalker2.getInstance() == null && scanned().size() == 1);
        assertEquals(new File(pictures, "a.png").getPath(), scanned().get(0));
    }

    @Test
    public void stopsFromItsNotification() throws Exception {
        // With no permits, the first scan_file call blocks in the gate.
        ScanningStore.gate.drainPermits();                           // the first file takes long
        startStorageScan();
        // A queued thread on the gate means the scan is blocked inside its first file, and the
        // notification must already be posted by then.
        waitFor(() -> notification() != null && ScanningStore.gate.hasQueuedThreads());
        // The notification's content intent is what launches MediaScanStopActivity.
        Intent stop = shadowOf(notification().contentIntent).getSavedIntent();
        MediaScanStopActivity ask = Robolectric.buildActivity(MediaScanStopActivity.class, stop).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ask.isFinishing());
        // Confirming the stop clears the walker at once, while the blocked file is still pending.
        assertNull(FileWalker2.getInstance());
        // One permit lets the blocked call finish. Any later call would pass too, since each call
        // hands the permit on, so the single row that follows shows the stop held.
        ScanningStore.gate.release();
        waitFor(() -> scanned().size() == 1);                        // the scan under way ends
        // Leaves time for any late work before checking that nothing came back.
        Thread.sleep(200);
        assertNull(notification());                                  // without putting its progress back
        assertEquals(1, scanned().size());                           // nothing after the stop
    }
}
