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
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.serviceback.UnZipService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the program at its start, under Robolectric: the storage access that the
 * user grants at the permission prompt, the binder of the app's own UnZipService when the start
 * page binds it, and mounted storage whose folders have the sizes of this machine's file system. settle() lets
 * the start's background tasks finish and their results reach the screen. The other members are the steps
 * and readings of the screen that several tests share.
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

    /** The first list in the view's tree, depth first. */
    public static ListView findList(View view) {
        return find(view, ListView.class);
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the tree's visible, non-empty TextViews, depth first, each followed by " | ". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of all the tree's TextViews (hidden and empty ones too), depth first, each followed by a line break. */
    public static String allTexts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The names of a folder listing (File.list(), in no fixed order) in alphabetical order. */
    public static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    /** The position of the file's row (its FileItem) in the browser's list. */
    public static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Taps the row of the name in the browser's list. */
    public static void tapRow(FileBrowserActivity browser, String name) throws Exception {
        ListView list = browser.findViewById(R.id.list);
        int i = indexOf(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        settle();
    }

    /** Picks the entry of the list dialog (the context menu) that is showing, by its label. */
    public static void pick(String label) throws Exception {
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DialogItem && label.contentEquals(((DialogItem) item).label)) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** Runs the main looper's queued work; the device's clock stands still. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What waitFor waits for. */
    public interface Condition { boolean met(); }

    /** Runs the main looper in steps of 20 ms real time (at most 500) until the condition is met. */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500 && !condition.met(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.met());
    }

    /** Writes the text to the file (the platform's charset) and returns the file. */
    public static File write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** The file's content as UTF-8 text. */
    public static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
