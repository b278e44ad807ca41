package dranoto.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

import org.test.flashtest.ImageViewerApp;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the media scanner, through the application's context, to add new or changed files to the
 * media store, and counts the scans still running.
 */
public class MediaScanCommander {

    /** Longest wait of scanFileSync. */
    public static final long SYNC_TIMEOUT_SECONDS = 10;

    public interface ScanCallback {
        void onScanCompleted(String path, Uri uri);
    }

    private static final AtomicInteger pending = new AtomicInteger();

    public static boolean isScanning() {
        return pending.get() > 0;
    }

    public static void scanFile(String path) {
        scanFiles(new String[]{path}, null);
    }

    /** Scans the files; callback, if any, hears each file's path and its new content uri. */
    public static void scanFiles(String[] paths, final ScanCallback callback) {
        if (paths == null || paths.length == 0 || ImageViewerApp.instance == null) {
            return;
        }
        pending.addAndGet(paths.length);
        MediaScannerConnection.scanFile(ImageViewerApp.instance, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                pending.decrementAndGet();
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        });
    }

    /**
     * Scans one file and waits for it, at most SYNC_TIMEOUT_SECONDS.
     *
     * @return the file's content uri, or null when the scan gave none in time
     */
    public static Uri scanFileSync(File file) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Uri[] result = new Uri[1];
        scanFiles(new String[]{file.getAbsolutePath()}, new ScanCallback() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                result[0] = uri;
                done.countDown();
            }
        });
        done.await(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return result[0];
    }
}
