/*
 * Runs three shortcut flows end to end under Robolectric. Each test builds the activities in turn,
 * hands each one the intent the previous screen started, and checks what ShortcutManager holds or
 * which screen starts next. Every test calls Device.prepare first, and calls Device.settle after
 * building a screen whose list or pager it reads. The first test pins a shortcut to another app
 * under a typed label. The second saves ticked tools as dynamic shortcuts and reopens the editor.
 * The third checks that the permission manager tutorial is shown only once. The helpers at the end
 * find rows by tool id and put shortcut ids in a fixed order.
 */
package org.test.flashtest.appshortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.Device;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.quickshortcut.PermissionMgrTutorialAct;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.shortcutmake.model.IconEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tools.AccessoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen shortcuts: to another app's activity, the app's own tools, and the permission manager. */
@RunWith(RobolectricTestRunner.class)
public class HomeShortcutsTest {

    @Test
    public void shortcutToAnAppIsPinnedWithTheChosenLabel() throws Exception {
        Device.prepare();
        // A package name that no installed app uses. It exists only as far as the shadow package
        // manager is told about it below.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(notes);
        // A MAIN/LAUNCHER filter is what makes the fake activity a launchable app. Without it, the
        // app list has no row for notes and row stays -1.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(notes, launcher);

        CreateShortCutActivity create = Robolectric.buildActivity(CreateShortCutActivity.class).setup().visible().get();
        Device.settle();
        ListView apps = create.findViewById(R.id.appListview);
        // The loop does not stop at the first match, so row ends up at the last row whose
        // IconEntry path equals the activity's class name.
        int row = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (notes.getClassName().equals(((IconEntry) apps.getAdapter().getItem(i)).getPath())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        // The click passes no view and uses the row as its id. The list's item listener should
        // start the edit screen, which is checked next without launching it.
        apps.performItemClick(null, row, row);
        Intent edit = shadowOf(create).getNextStartedActivity();
        assertEquals(CreateShortCutEditActivity.class.getName(), edit.getComponent().getClassName());

        // The editor is built from the recorded intent, so it receives whatever extras the app
        // list put in it.
        CreateShortCutEditActivity editor = Robolectric.buildActivity(CreateShortCutEditActivity.class, edit).setup().get();
        ((android.widget.EditText) editor.findViewById(R.id.nameEdit)).setText("My notes");
        editor.findViewById(R.id.createBtn).performClick();
        // Exactly one pinned shortcut is expected, with the typed label and an intent aimed back
        // at the fake activity.
        List<ShortcutInfo> pinned = editor.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("My notes", pinned.get(0).getShortLabel().toString());
        assertEquals(notes, pinned.get(0).getIntent().getComponent());
    }

    @Test
    public void toolsTickedInTheSettingsBecomeAppShortcutsThatOpenThem() throws Exception {
        Device.prepare();
        AllPreferences all = Robolectric.buildActivity(AllPreferences.class).setup().get();
        ListView rows = all.getListView();
        // The last row of the settings list is clicked. The next assertion requires that row to
        // start DynamicShortcutEditActivity.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals(DynamicShortcutEditActivity.class.getName(), intent.getComponent().getClassName());

        DynamicShortcutEditActivity editor = Robolectric.buildActivity(DynamicShortcutEditActivity.class, intent).setup().get();
        Device.settle();
        ListView tools = editor.findViewById(R.id.toolLV);
        // Three ticks are accepted. The fourth tick, id 11, must be refused with the max-item
        // toast asserted below, and it must not appear in the saved shortcuts.
        for (int id : new int[] {30, 19, 20, 11}) { // calculator, cache wipe, text viewer; a fourth is refused
            tick(tools, id);
        }
        assertEquals(editor.getString(R.string.app_shortcut_select_max_item), ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.saveBtn).performClick();

        // The saved list must hold exactly the three accepted ids. sorted puts them in a fixed
        // order first, so the assertion does not depend on the order ShortcutManager returns.
        List<ShortcutInfo> shortcuts = editor.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcuts) {
            ids.add(info.getId());
        }
        assertEquals(Arrays.asList("shortcut_30", "shortcut_19", "shortcut_20"), sorted(ids));
        for (ShortcutInfo info : shortcuts) {
            if (info.getId().equals("shortcut_30")) {
                assertEquals(CalcMain.class.getName(), info.getIntent().getComponent().getClassName());
            } else if (info.getId().equals("shortcut_19")) {
                // the launcher starts the start page with the tool's id, which wipes the cache after asking
                StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, info.getIntent()).setup().get();
                Device.settle();
                assertEquals(start.getString(R.string.warning),
                        shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            }
        }
        // the order and the ticks are kept for the next visit
        editor = Robolectric.buildActivity(DynamicShortcutEditActivity.class, intent).setup().get();
        Device.settle();
        tools = editor.findViewById(R.id.toolLV);
        assertTrue(item(tools, 1).selected && item(tools, 2).selected && item(tools, 3).selected);
        assertTrue(!item(tools, 4).selected);
    }

    @Test
    public void permissionManagerShortcutExplainsOnceThenOpensTheSystemScreen() throws Exception {
        Device.prepare();
        PermissionMgrShortCutAct shortcut = Robolectric.buildActivity(PermissionMgrShortCutAct.class).setup().get();
        // The shortcut screen starts the tutorial for a result, so that result is what decides the
        // next step.
        Intent tutorial = shadowOf(shortcut).getNextStartedActivityForResult().intent;
        assertEquals(PermissionMgrTutorialAct.class.getName(), tutorial.getComponent().getClassName());

        PermissionMgrTutorialAct guide = Robolectric.buildActivity(PermissionMgrTutorialAct.class, tutorial).setup().get();
        Device.settle();
        // The tutorial's pager must have exactly two pages.
        assertEquals(2, ((android.support.v4.view.ViewPager) guide.findViewById(R.id.pager)).getAdapter().getCount());
        guide.onBackPressed();
        // Robolectric does not deliver results between activities on its own. The guide's result
        // code and intent, set when back is pressed, are passed to the shortcut by hand.
        shadowOf(shortcut).receiveResult(tutorial, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        assertEquals("com.android.settings.Settings$AppOpsSummaryActivity",
                shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        // After starting the system screen, the shortcut activity must finish itself.
        assertTrue(shortcut.isFinishing());

        // explained once: the next time the system screen opens at once
        shortcut = Robolectric.buildActivity(PermissionMgrShortCutAct.class).setup().get();
        assertEquals("com.android.settings.Settings$AppOpsSummaryActivity",
                shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The cast assumes every adapter item asked for is an AccessoryItem. tick starts past the
     * header rows so that it never asks for a header.
     */
    private static AccessoryItem item(ListView list, int position) {
        return (AccessoryItem) list.getAdapter().getItem(position);
    }

    /** Ticks the check box of the tool's row. */
    private static void tick(ListView list, int id) {
        // Header rows are skipped, so i is an adapter position as the list sees it, the same
        // position item uses.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (item(list, i).id == id) {
                // getView with a null convertView inflates a fresh row bound to position i.
                // Clicking its check box goes through the adapter's own listener, just as a tap on
                // the visible row would.
                list.getAdapter().getView(i, null, list).findViewById(R.id.selChk).performClick();
                return;
            }
        }
        // The AssertionError carries the id, so a tool missing from the list fails the test and
        // names that tool.
        throw new AssertionError(id);
    }

    private static List<String> sorted(List<String> ids) {
        List<String> order = Arrays.asList("shortcut_30", "shortcut_19", "shortcut_20");
        List<String> result = new ArrayList<>(ids);
        // Ids are ordered by their index in order. For example, [shortcut_20, shortcut_30,
        // shortcut_19] have indexes 2, 0 and 1, so they sort to 30, 19, 20. An id outside the list
        // has index -1, goes first, and makes the equality check fail.
        result.sort((a, b) -> order.indexOf(a) - order.indexOf(b));
        return result;
    }
}
