package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.serviceback.UnZipService;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the user does in the file browser: open a folder, long-press an item, pick from menus and dialogs. */
public class BrowserSteps {

    /** Opens the file browser on dir, as the start page's storage button does, once the app's settings are loaded. */
    public static FileBrowserActivity open(File dir) {
        // the device's storage: mounted, with room to write
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        waitFor(() -> AppSettings.getInstance().customFont != null);
        connectUnzipService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("startpath", dir.getAbsolutePath());
        intent.putExtra("browserroot", dir.getAbsolutePath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().visible().get();
        idle();
        return browser;
    }

    private static ServiceController<UnZipService> unzipService;

    /**
     * The start page binds UnZipService (initServices); the system then creates the manifest's
     * service, lists it as running and hands its binder to the connection. The manager's statics start fresh, as in a new process.
     */
    public static UnZipService connectUnzipService() {
        try {
            for (String name : new String[] {"instance", "service"}) {
                Field field = UnZipServiceManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (unzipService != null) {
            unzipService.destroy();
        }
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        unzipService = Robolectric.buildService(UnZipService.class).create();
        services.put(UnZipService.class, unzipService);
        Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, UnZipService.class), unzipService.get().onBind(intent));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UnZipService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // as the start page's initServices() does
        UnZipServiceManager.init(app);
        UnZipServiceManager.getInstance().bind();
        idle();
        return unzipService.get();
    }

    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    /** What the system does with startService(): one instance of each service gets each start. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                ServiceController<?> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Long-presses the list row of the named file: the list reports it as a drop on that row. */
    public static void longPress(FileBrowserActivity browser, String name) {
        waitFor(() -> position(browser, name) >= 0);
        browser.onItemDropped(position(browser, name));
        idle();
    }

    /** Taps the row of the named file. */
    public static void tap(FileBrowserActivity browser, String name) {
        waitFor(() -> position(browser, name) >= 0);
        ListView list = browser.findViewById(R.id.list);
        int position = position(browser, name);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    static int position(FileBrowserActivity browser, String name) {
        idle();
        ListView list = browser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof FileItem && ((FileItem) item).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the entry with this text from the context menu that is showing. */
    public static void menu(String text) throws InterruptedException {
        Thread.sleep(600); // the browser drops a pick within 0.5 s of the one before
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no menu", dialog);
        ListView list = dialog.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.contentEquals(((DialogItem) list.getItemAtPosition(i)).label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu entry " + text);
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view of a dialog that shows this text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("nothing shows " + text, view);
        view.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type under view. */
    public static View find(View view, Class<? extends View> type) {
        return Device.find(view, type);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts its results to it). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    fail("timed out; latest dialog " + (dialog == null ? null : dialog.getClass().getSimpleName()
                            + (dialog.isShowing() ? " showing " : " closed ") + texts(dialog.getWindow().getDecorView())));
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the main clock moves with the real one
                deliverStartedServices();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
