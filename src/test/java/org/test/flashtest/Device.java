package org.test.flashtest;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.serviceback.UnZipService;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the program at its start, under Robolectric: the storage access that the
 * user grants at the permission prompt, the binder of the app's own UnZipService when the start
 * page binds it, and mounted storage whose folders have the sizes of this machine's file system. settle() lets
 * the start's background tasks finish and their results reach the screen.
 */
public final class Device {

    private Device() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent intent = new Intent(app, UnZipService.class);
        UnZipService service = Robolectric.buildService(UnZipService.class, intent).create().get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnZipService.class),
                service.onBind(intent));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            dir.mkdirs();
            int blocks = (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
            int free = (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(dir, blocks, free, free);
        }
    }

    /**
     * Lets the device's time run in steps of 100 ms (at least one second) until the AsyncTask pool
     * and the main looper have had nothing to do for three steps, at most 20 s.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int i = 0; i < 200 && (i < 10 || quiet < 3); i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Draws the activity's window frame by frame for a second of device time, as the screen does:
     * views that animate in their draw pass (a drawer sliding open) settle only so.
     */
    public static void drawFrames(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        settle();
    }

    /** The list of the popup window (a ListPopupWindow) that was opened last over the app. */
    public static ListView popupList() throws InterruptedException {
        settle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        return findList(windows.getRootView(names[names.length - 1]));
    }

    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
