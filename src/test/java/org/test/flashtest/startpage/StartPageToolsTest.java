/*
 * Clicks every tool of the start page and, through assertOpened, checks that the next intent the
 * activity started names the expected class and that the package manager resolves it. Tools that
 * ask first go through a popup row (the FTP tool) or a confirmation dialog (root explorer, hidden
 * zone). The test then opens the drawer from the toolbar and walks the selected entries that
 * AccessoryLoader loads, matching each to a drawer row in order. The activity field must be set
 * before any helper that reads started intents from it is called.
 */
package org.test.flashtest.startpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.AccessoryLoader;
import org.test.flashtest.Device;
import org.test.flashtest.StartPageActivity;

import java.io.File;
import java.util.ArrayList;

import tools.AccessoryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each tool on the start page opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPageToolsTest {

    /**
     * Set by the test; assertOpened and the drawer checks read started intents from it.
     */
    private StartPageActivity activity;

    @Test
    public void eachToolOpensItsScreen() throws Exception {
        Device.prepare();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        activity = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();

        // Each row pairs a clickable view id with the fully qualified class name expected in the
        // started intent; several tools lead to ScrollMain.
        Object[][] page = {
                {R.id.sdcard_layout, "org.test.flashtest.ScrollMain"},
                {R.id.app_layout, "org.sellatec.app.ApplicationManager"},
                {R.id.system_tv, "org.test.flashtest.ScrollMain"},
                {R.id.download_tv, "org.test.flashtest.ScrollMain"},
                {R.id.systeminfo_tv, "org.test.flashtest.systeminfo.SystemInfoAct"},
                {R.id.httpserver_tv, "org.jalvovia.ui.HttpServerActivity"},
                {R.id.sdcarduse_tv, "org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity"},
                {R.id.defaultapp_tv, "org.sellatec.appmgr.DefaultAppTabActivity"},
                {R.id.recyclebin_tv, "trashcan.activities.RecycleBinActivity"},
        };
        // Each click is checked at once, since getNextStartedActivity takes the started intents in
        // order and checking one per click keeps each intent paired with its tool.
        for (Object[] tool : page) {
            activity.findViewById((Integer) tool[0]).performClick();
            assertOpened((String) tool[1]);
        }

        // The FTP tool is clicked once for each of its two popup rows, because each row starts a
        // different activity.
        View ftp = activity.findViewById(R.id.ftpserver_tv);
        ftp.performClick();
        clickPopupItem(0);
        assertOpened("org.nornevio.FtpSelectServerActivity");
        ftp.performClick();
        clickPopupItem(1);
        assertOpened("org.valvolia.FTPServerControlActivity");

        // The root explorer and the hidden zone start their screens only after the positive button
        // of their dialog is pressed.
        activity.findViewById(R.id.rootexplorer_tv).performClick();
        confirmDialog();
        assertOpened("org.test.flashtest.browser.root.RootFileActGroup");

        activity.findViewById(R.id.hiddenzone_tv).performClick();
        confirmDialog();
        assertOpened("pelmelix.activities.SetupPasswordActivity");

        // the drawer lists the tools that AccessoryLoader holds; a tool of its own screen opens it
        ArrayList<AccessoryItem> accessories = new ArrayList<>();
        new AccessoryLoader(activity).loadAccessories(accessories);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolBar);
        // Device.drawFrames lets the drawer open before its list is read.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // the navigation button
        Device.drawFrames(activity);
        ListView drawer = (ListView) activity.findViewById(R.id.drawerListView);
        // Only selected items are in the drawer, so shown is the drawer row of the current item;
        // for example, if items 0 and 2 are selected and item 1 is not, item 2 is matched to
        // drawer row 1.
        int shown = 0;
        for (AccessoryItem item : accessories) {
            if (!item.selected) {
                continue;
            }
            assertEquals(item.label, ((org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem)
                    drawer.getAdapter().getItem(shown)).text);
            drawer.performItemClick(null, shown++, 0);
            Device.settle();
            if (item.id == 21) { // the file transport tells what it does first
                confirmDialog();
            }
            // Dismissing the dialog keeps it from being taken as the latest dialog for the next
            // drawer entry.
            if (StartPageActivity.class.getName().equals(item.className)) {
                // media scan, cache wipe and the apps of other packages ask first
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(item.label, dialog != null && dialog.isShowing());
                dialog.dismiss();
            } else if (item.id == 28) { // the permission manager of Android 6 and later
                assertOpened("org.dalvero.appperm.AppPermActivity");
            } else {
                assertOpened(item.className);
            }
        }
        // More than 20 selected drawer entries must have been checked.
        assertTrue(shown > 20);

        activity.findViewById(R.id.drawerEditBtn).performClick();
        assertOpened("tools.AccessoryEditActivity");
    }

    /**
     * Settles first so that posted start-up work has run. The resolveActivity check fails for a
     * class that is named in an intent but not declared in the manifest.
     */
    private void assertOpened(String className) throws Exception {
        Device.settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started for " + className, intent);
        assertEquals(className, intent.getComponent().getClassName());
        assertNotNull("not in the manifest: " + className, activity.getPackageManager().resolveActivity(intent, 0));
    }

    /**
     * Settles before reading the dialog so it has been shown, and after the click so the resulting
     * start is queued.
     */
    private void confirmDialog() throws Exception {
        Device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    /** Clicks a row of the list popup that is open over the activity. */
    private static void clickPopupItem(int position) throws Exception {
        // Passes the row's view from the list's children together with the same position as the
        // row index.
        ListView list = Device.popupList();
        list.performItemClick(list.getChildAt(position), position, 0);
    }
}
