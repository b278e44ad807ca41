/*
 * Three start-page tests, each of which calls Device.prepare, builds StartPageActivity and settles
 * before checking anything. The first puts a small picture file in Pictures and registers it in a
 * test media store, then checks the application's start-up state, the tool views, the storage line
 * and the recent-files list. The second marks external storage as unmounted and checks that the
 * storage line and its bar show it. The third launches through a shortcut intent, checks the store
 * offer while the add-on is missing, and then checks the direct launch once it is installed.
 */
package org.test.flashtest.startpage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.Device;
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program starts and the start page shows its tools, storage and recent files. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @Test
    public void startOpensDatabasesAndShowsToolsStorageAndRecentFiles() throws Exception {
        Device.prepare();
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File photo = new File(pictures, "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        // Registers the file as an image in the media store installed for the test, so the start
        // page's recent-files query can find it.
        DeviceMediaStore.install().add(photo, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();

        // the application opened its databases one after another and ran its queued start-up work
        assertTrue(ImageViewerApp.getMainDatabase().isReady());
        assertNotNull(ImageViewerApp.smbManager);
        assertEquals(-1, AppSettings.getInstance().lineHeight);

        // There are twelve tool ids; on a failure, the resource entry name in the message tells
        // which tool is not shown.
        for (int id : new int[] {R.id.system_tv, R.id.favoriate_tv, R.id.download_tv, R.id.systeminfo_tv,
                R.id.ftpserver_tv, R.id.httpserver_tv, R.id.sdcarduse_tv, R.id.defaultapp_tv, R.id.rootexplorer_tv,
                R.id.about_tv, R.id.recyclebin_tv, R.id.hiddenzone_tv}) {
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        }
        String storage = ((TextView) activity.findViewById(R.id.sdcard_tv)).getText().toString();
        // The storage line must end in "(x/y) N%", for example "Label (1 GB/8 GB) 12%", with a
        // space before the percentage.
        assertTrue(storage, storage.matches(".*\\(.+/.+\\) \\d+%"));

        View recent = activity.findViewById(R.id.recentRv);
        assertTrue(recent.isShown());
        // The recent list counts only if a visible TextView inside it shows exactly "Pictures".
        assertTrue(findText(recent, "Pictures"));
    }

    @Test
    public void storageThatIsNotMountedShowsAsUnavailable() throws Exception {
        Device.prepare();
        // The state is set before the activity is built, so the page reads it as unmounted when it
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        // The label and the "unavailable" text are joined with no space, inside parentheses.
        assertEquals(activity.getString(R.string.startpage_sdcard) + "(" + activity.getString(R.string.unavailable) + ")",
                ((TextView) activity.findViewById(R.id.sdcard_tv)).getText().toString());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.sdcard_pb)).getProgress());
    }

    @Test
    public void paidAddOnShortcutOffersTheStoreUnlessInstalled() throws Exception {
        Device.prepare();
        // The start page reads this shortcut's query value on start-up; here it leads to the paid
        // add-on.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("zipper://app_shortcut?27"));
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class, shortcut).setup().get();
        Device.settle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_no_install_paidapps), shadowOf(dialog).getMessage().toString());
        // Nothing is started before the dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.dalvero.purchasedapp", market.getDataString());

        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "org.dalvero.purchasedapp";
        // Once the add-on's package is known to the package manager, a second start with the same
        // shortcut opens its main activity directly, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addOn);
        StartPageActivity again = Robolectric.buildActivity(StartPageActivity.class, shortcut).setup().get();
        Device.settle();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertEquals("org.dalvero.purchasedapp.PurchaseMainActivity", started.getComponent().getClassName());
    }

    /**
     * Depth-first search of the view tree. A TextView whose text matches returns whether it is
     * shown, so a hidden match counts as no match and the search goes on with its siblings.
     * contentEquals compares the characters only.
     */
    static boolean findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
