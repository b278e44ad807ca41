package trashcan;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.robolectric.Robolectric;
import org.test.flashtest.AccessoryLoader;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;

import java.util.ArrayList;

import tools.AccessoryEditActivity;
import tools.AccessoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the start page, and the screens that its entries open, as the user reaches them. */
public final class StartScreens {

    public final StartPageActivity start;

    public StartScreens() throws Exception {
        Device.prepare();
        start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
    }

    /** Clicks an entry of the start page; returns the intent of the screen it opens. */
    public Intent click(int id, Class<?> opened) throws Exception {
        start.findViewById(id).performClick();
        Device.settle();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the start page's drawer and clicks the tool of this id; returns the intent it starts. */
    public Intent openTool(int toolId) throws Exception {
        ArrayList<AccessoryItem> tools = new ArrayList<>();
        new AccessoryLoader(start).loadAccessories(tools);
        Toolbar toolbar = (Toolbar) start.findViewById(R.id.toolBar);
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // the navigation button
        Device.drawFrames(start);
        ListView drawer = (ListView) start.findViewById(R.id.drawerListView);
        int position = 0;
        for (AccessoryItem tool : tools) {
            if (tool.id == toolId) {
                assertTrue("not in the drawer: " + tool.label, tool.selected);
                drawer.performItemClick(null, position, 0);
                Device.settle();
                return shadowOf(start).getNextStartedActivity();
            }
            position += tool.selected ? 1 : 0;
        }
        throw new AssertionError("no tool " + toolId);
    }

    /** Ticks a tool that the drawer hides at first, in the drawer's editor (its edit button), and saves. */
    public void showTool(int toolId) throws Exception {
        start.findViewById(R.id.drawerEditBtn).performClick();
        Device.settle();
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        AccessoryEditActivity editor = Robolectric.buildActivity(AccessoryEditActivity.class, intent).setup().get();
        ListView tools = (ListView) editor.findViewById(R.id.toolLV);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((AccessoryItem) tools.getAdapter().getItem(i)).id == toolId) {
                tools.getAdapter().getView(i, null, tools).findViewById(R.id.selChk).performClick();
            }
        }
        editor.findViewById(R.id.saveBtn).performClick();
        shadowOf(start).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Device.settle();
    }

    /** Taps a file's row in the file browser, as the user does. */
    public static void clickFile(FileBrowserActivity browser, String name) throws Exception {
        ListView list = (ListView) browser.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError(name + " not in the browser's list");
    }

    /** The storage entry: the file browser at the storage root (ScrollMain's tab). */
    public FileBrowserActivity openBrowser() throws Exception {
        Intent intent = click(R.id.sdcard_layout, ScrollMain.class);
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        Device.settle();
        return (FileBrowserActivity) main.getCurrentActivity();
    }
}
