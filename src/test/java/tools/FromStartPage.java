package tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens a tool as the user does, from the start page's drawer, and starts the
 * activity that the start page asked for with the Intent that it built.
 */
public final class FromStartPage {
    private FromStartPage() {
    }

    /** The Intent that a tap on the drawer's item with this tool id starts. */
    public static Intent toolIntent(int toolId) {
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        DrawerLayout drawer = start.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = start.findViewById(R.id.drawerListView);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            if (System.currentTimeMillis() > end) {
                break;
            }
            waitABit();
        }
        ListAdapter adapter = list.getAdapter();
        assertNotNull("the drawer lists the tools", adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((PopupItem) adapter.getItem(i)).value == toolId) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(start).getNextStartedActivity();
                assertNotNull("the start page starts tool " + toolId, intent);
                return intent;
            }
        }
        throw new AssertionError("no tool " + toolId + " in the start page's drawer");
    }

    /** Starts the tool's activity (created, started, resumed, visible) from the start page. */
    public static <T extends Activity> ActivityController<T> open(int toolId, Class<T> type) {
        Intent intent = toolIntent(toolId);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Lets background tasks run, then runs what they posted to the main thread. */
    public static void waitABit() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
