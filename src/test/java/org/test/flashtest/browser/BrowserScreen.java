package org.test.flashtest.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.app.Service;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: opens the file browser as the start page does (ScrollMain with "browserroot" and
 * "startpath"), and reads and clicks its list (ScrollMain's tabs need the TabShadows that
 * robolectric.properties names).
 */
class BrowserScreen {

    final File root = new File(Environment.getExternalStorageDirectory(), "root");
    ActivityController<ScrollMain> controller;
    ScrollMain main;

    BrowserScreen() {
        root.mkdirs();
    }

    FileBrowserActivity open() {
        Device.prepare();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        intent.putExtra("browserroot", root.getAbsolutePath());
        intent.putExtra("startpath", root.getAbsolutePath());
        controller = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible();
        main = controller.get();
        waitLoaded();
        return browser();
    }

    FileBrowserActivity browser() {
        return (FileBrowserActivity) main.getCurrentActivity();
    }

    AdapterView<?> list() {
        FileBrowserActivity b = browser();
        return b.listView != null ? b.listView : b.gridView;
    }

    /**
     * Taps a button of ScrollMain's toolbar. The toolbar drops a tap that comes within 500 ms (real
     * time) of the one before, ScrollMain's own tap on the browser tab included.
     */
    void toolbar(int id) throws Exception {
        Thread.sleep(500);
        main.selectToolbarItem(id);
        settle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Lets queued work run: the main looper, a moment of real time, then a second of device time. */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits until the folder's listing is shown (ScrollMain's loading indicator is gone). */
    void waitLoaded() {
        try {
            settle();
            waitFor(() -> main.findViewById(R.id.loadingPb).getVisibility() == View.GONE && list().getAdapter() != null);
            settle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    List<FileItem> items() {
        List<FileItem> items = new ArrayList<>();
        Adapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((FileItem) adapter.getItem(i));
        }
        return items;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (FileItem item : items()) {
            names.add(item.name);
        }
        return names;
    }

    FileItem item(String name) {
        for (FileItem item : items()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not in " + names());
    }

    /** Taps the row as the user does. */
    void click(String name) throws Exception {
        int position = names().indexOf(name);
        assertTrue(name + " not in " + names(), position >= 0);
        AdapterView<?> list = list();
        if (browser().listView != null) {
            position += browser().listView.getHeaderViewsCount();
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Long-presses the row (the list reports it to its DropListener) and picks a context menu entry. */
    void longPress(String name, String menuEntry) throws Exception {
        int position = names().indexOf(name);
        assertTrue(name + " not in " + names(), position >= 0);
        browser().onItemDropped(position);
        settle();
        pick(menuEntry);
    }

    /** Picks the entry of the latest list dialog (ContextMenuDialog and the like) by its label. */
    static void pick(String label) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = Device.findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, label)) {
                list.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(label + " not in the dialog");
    }

    /** Types into the latest dialog's text field and presses its button (android.R.id.button1 is OK). */
    static void answer(String text, int button) throws Exception {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (text != null) {
            Device.find(dialog, EditText.class).setText(text);
        }
        dialog.findViewById(button).performClick();
        settle();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Does what the system does for the latest startService of the given service: creates it and hands it the intent. */
    static <T extends Service> T runService(Class<T> type) throws Exception {
        Device.settle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertTrue(type + " not started", intent != null);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        Device.settle();
        return service;
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }
}
