/*
 * Covers the hidden zone: setting a PIN from the start page, hiding files through the file
 * browser, and unlocking with the PIN or a shadow fingerprint sensor. It also covers listing,
 * sorting, path navigation and moving files back out. Tests that open the zone first call
 * setUpPin, then hide files, then openZone; openZone starts HiddenZoneActivity, which asks for an
 * unlock result, and unlocked hands RESULT_OK back to it. Moves only complete once
 * ServiceJobs.runStarted is called after the dialogs settle. PasswordStore is one instance for the
 * whole process, so tearDown clears the saved password after each test. enterPin turns a digit
 * string into clicks on the keypad.
 */
package pelmelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.Manifest;
import android.view.Menu;
import android.view.MenuItem;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import trashcan.StartScreens;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;

import java.io.File;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.activities.UnlockActivityApi23;
import pelmelix.dialog.MoveFromHiddenZoneProgressDialog;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog;
import pelmelix.movemodule.ServiceJobs;
import pelmelix.pin.PasswordStore;
import trashcan.model.TrashItem;
import trashcan.storage.TrashManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hidden zone, set up from the start page, filled from the file browser. */
@RunWith(RobolectricTestRunner.class)
public class HiddenZoneTest {

    /**
     * Indexed by digit value, so DIGITS[7] is the button for 7; enterPin relies on this order.
     */
    private static final int[] DIGITS = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2,
            R.id.pin_code_button_3, R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6,
            R.id.pin_code_button_7, R.id.pin_code_button_8, R.id.pin_code_button_9};

    /**
     * The external storage directory: files are hidden from here, and the zone's .HiddenCabinet
     * folder appears under it.
     */
    private File root;
    private StartScreens screens;
    /**
     * Created on the first hide, or directly by the older-dialog test, then reused for the rest of
     * the test.
     */
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // A new StartScreens for each test, so start page state does not carry over between tests.
        screens = new StartScreens();
    }

    @After
    public void tearDown() {
        PasswordStore.getInstance().savePassword(null); // the store outlives the test in this process
    }

    @Test
    public void pinIsSetFilesHiddenUnlockedAndMovedOut() throws Exception {
        setUpPin("1234");
        assertTrue(PasswordStore.getInstance().hasPassword());

        File file = Device.write(new File(root, "a.txt"), "secret");
        hide(file);
        assertFalse(file.exists());
        // list returns null if .HiddenCabinet does not exist, which would fail here with a
        // NullPointerException rather than on the length check.
        String[] stored = new File(root, ".HiddenCabinet").list();
        assertTrue(stored.length > 0);
        for (String name : stored) {
            // The stored name is the assertion message, so a failure shows which name leaked.
            assertFalse(name, name.contains("a.txt")); // names are encoded
        }

        ActivityController<HiddenZoneActivity> zone = openZone();
        // The zone requests the unlock screen for a result; the shadow hands over that request's
        // intent, which is later used to deliver the result.
        Intent unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        // A wrong PIN of full length keeps the screen open and shows the wrong-password message.
        enterPin(unlock, "9999");
        assertFalse("a wrong PIN is refused", unlock.isFinishing());
        assertEquals(unlock.getString(R.string.hidden_zone_wrong_password),
                ((TextView) unlock.findViewById(R.id.pinMessageTv)).getText().toString());
        enterPin(unlock, "1234");
        unlocked(zone, unlockIntent, unlock);

        ListView list = (ListView) zone.get().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The row carries the original name even though no name stored on disk contains it.
        assertEquals("a.txt", ((TrashItem) list.getAdapter().getItem(0)).getName());

        // out again: select it, move, take the storage root in the folder dialog
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        zone.get().onOptionsItemSelected(new RoboMenuItem(R.id.move));
        Device.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Device.settle();
        // The move is only carried out once the started jobs run; afterwards the file is back with
        // its content and the zone is empty.
        ServiceJobs.runStarted();
        assertEquals("secret", Device.read(file));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void withoutThePinTheZoneStaysShut() throws Exception {
        setUpPin("1234");
        ActivityController<HiddenZoneActivity> zone = openZone();
        Intent unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        enterPin(unlock, "4321");
        enterPin(unlock, "123"); // too short: not even checked
        assertFalse(unlock.isFinishing());
        // Back on the unlock screen cancels it; the zone receiving RESULT_CANCELED must finish.
        unlock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        shadowOf(zone.get()).receiveResult(unlockIntent, Activity.RESULT_CANCELED, null);
        assertTrue(zone.get().isFinishing());
    }

    @Test
    public void sortsBySizeBothWays() throws Exception {
        setUpPin("2580");
        // Sizes are 10, 1 and 5 bytes, so size order is big, mid, small and its reverse.
        hide(Device.write(new File(root, "big.txt"), "0123456789"));
        hide(Device.write(new File(root, "small.txt"), "0"));
        hide(Device.write(new File(root, "mid.txt"), "01234"));
        ActivityController<HiddenZoneActivity> zone = openZone();
        Intent unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        enterPin(unlock, "2580");
        unlocked(zone, unlockIntent, unlock);
        ListView list = (ListView) zone.get().findViewById(R.id.listView);

        zone.get().onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        ShadowDialog.getLatestDialog().findViewById(R.id.bySizeSortBtn).performClick(); // descending at first
        Device.settle();
        assertEquals("big.txt mid.txt small.txt", names(list));

        zone.get().onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        // Unticking descending before sorting by size gives ascending order: small (1), mid (5),
        // big (10).
        ShadowDialog.getLatestDialog().findViewById(R.id.descendChk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bySizeSortBtn).performClick();
        Device.settle();
        assertEquals("small.txt mid.txt big.txt", names(list));
    }

    /** Robolectric's fingerprint manager is the device's sensor. */
    @Test
    public void fingerprintUnlocksWhereTheDeviceOffersIt() throws Exception {
        // The fingerprint permission is granted first, so the app can use the fingerprint manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // The sensor is present but has no fingerprint enrolled yet.
        sensor.setIsHardwareDetected(true);
        setUpPin("1234");

        // no finger enrolled: the menu offers no fingerprint
        ActivityController<HiddenZoneActivity> zone = openZone();
        Intent unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        enterPin(unlock, "1234");
        unlocked(zone, unlockIntent, unlock);
        // fingerprintItem builds a fresh menu each time, so visibility reflects the activity's
        // current state.
        assertFalse(fingerprintItem(zone.get()).isVisible());

        // a finger enrolled: turned on in the menu, the next unlock takes the finger
        sensor.setDefaultFingerprints(1);
        MenuItem item = fingerprintItem(zone.get());
        assertTrue(item.isVisible());
        assertFalse(item.isChecked());
        zone.get().onOptionsItemSelected(item);
        // A newly built menu shows it checked, so the setting is held outside the menu item that
        // was selected.
        assertTrue(fingerprintItem(zone.get()).isChecked());

        zone = openZone();
        unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        // With fingerprint on, the unlock screen opens with the fingerprint prompt instead of the
        // PIN message.
        assertEquals(unlock.getString(R.string.hidden_zone_fingerprint_explain),
                ((TextView) unlock.findViewById(R.id.pinMessageTv)).getText().toString());
        // A failed match keeps the screen open; the success after it must finish with RESULT_OK,
        // as unlocked checks.
        sensor.authenticationFails();
        assertFalse(unlock.isFinishing());
        sensor.authenticationSucceeds();
        unlocked(zone, unlockIntent, unlock);
    }

    /** The older progress dialogs move a file into the zone and out again to another folder. */
    @Test
    public void olderDialogsMoveInAndOut() throws Exception {
        File file = Device.write(new File(root, "a.txt"), "secret");
        browser = screens.openBrowser();
        final StringBuilder results = new StringBuilder();
        // Each dialog's result is appended with a space, so two successful moves give "true true
        // ".
        TaskWithExtras<Boolean> done = new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean ok) {
                results.append(ok).append(' ');
            }
        };
        new MoveToHiddenZoneProgressDialog(browser, new File[]{file}, done) {
        }.show();
        Device.settle();
        assertFalse(file.exists());

        File out = new File(root, "out");
        // Takes every hidden item under root and moves it to the out folder.
        new MoveFromHiddenZoneProgressDialog(browser, new TrashManager().getCleaner().listItems(root, null), out, true, false, done, null) {
        }.show();
        Device.settle();
        assertEquals("true true ", results.toString());
        assertEquals("secret", Device.read(new File(out, "a.txt")));
        // After the move out, no hidden items remain under root.
        assertEquals(0, new TrashManager().getCleaner().listItems(root, null).size());
    }

    /** The path button of an ancestor folder goes up to it, and back from there goes on up. */
    @Test
    public void pathButtonOfAnAncestorThenBackGoesUp() throws Exception {
        setUpPin("1234");
        File folder = new File(root, "d");
        new File(folder, "e").mkdirs();
        Device.write(new File(folder, "e/x.txt"), "x");
        // The folder d is hidden as a whole, with its sub folder e and the file inside it.
        hide(folder);
        ActivityController<HiddenZoneActivity> zone = openZone();
        Intent unlockIntent = shadowOf(zone.get()).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockActivityApi23.class, unlockIntent).setup().get();
        enterPin(unlock, "1234");
        unlocked(zone, unlockIntent, unlock);
        // The zone is made visible before its list and path buttons are clicked.
        zone.visible();
        ListView list = (ListView) zone.get().findViewById(R.id.listView);
        list.performItemClick(null, 0, 0); // into d
        Device.settle();
        list.performItemClick(null, 0, 0); // into d/e
        Device.settle();
        ((LinearLayout) zone.get().findViewById(R.id.pathButtonsLayout)).getChildAt(0).performClick(); // "d"
        Device.settle();
        // At d, the list shows its single sub folder e.
        assertEquals("e", names(list));
        zone.get().onBackPressed();
        Device.settle();
        // Back from d goes up to the zone's top level, which holds only d.
        assertEquals("d", names(list));
    }

    private static MenuItem fingerprintItem(Activity activity) {
        // A RoboMenu is inflated and then passed through onPrepareOptionsMenu, so the item's
        // visibility and check state come from the activity's current state.
        Menu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.hidden_zone_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.fingerprint);
    }

    /**
     * Joins the row names with single spaces: three rows give "big.txt mid.txt small.txt", and an
     * empty list gives "".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? " " : "").append(((TrashItem) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    /** The unlock screen ended with the PIN: it hands RESULT_OK back to the zone, which comes to the front. */
    private static void unlocked(ActivityController<HiddenZoneActivity> zone, Intent unlockIntent, Activity unlock) throws Exception {
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // The result is delivered against the same intent the zone started, and pause then resume
        // brings the zone back to the front, as returning from the unlock screen would.
        shadowOf(zone.get()).receiveResult(unlockIntent, Activity.RESULT_OK, null);
        zone.pause().resume();
        Device.settle();
    }

    /** From the start page without a PIN: confirm, then the setup screen takes the PIN twice. */
    private void setUpPin(String pin) throws Exception {
        // Without a saved PIN, the start page's hidden zone button first asks for confirmation.
        screens.start.findViewById(R.id.hiddenzone_tv).performClick();
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        Intent intent = shadowOf(screens.start).getNextStartedActivity();
        assertEquals(SetupPasswordActivity.class.getName(), intent.getComponent().getClassName());
        Activity setup = Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();
        enterPin(setup, pin);
        enterPin(setup, "0000"); // a different second entry is not taken
        assertEquals(setup.getString(R.string.hidden_zone_password_mismatch),
                ((TextView) setup.findViewById(R.id.pinMessageTv)).getText().toString());
        // After the mismatch, nothing has been saved yet.
        assertFalse(PasswordStore.getInstance().hasPassword());
        // A second entry that matches the first finishes setup with RESULT_OK.
        enterPin(setup, pin);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    /** The file browser's "to the hidden zone" on one file. */
    private void hide(File file) throws Exception {
        if (browser == null) {
            browser = screens.openBrowser();
        }
        // The browser's move to the hidden zone asks for confirmation, and the queued work runs
        // once started jobs are run below.
        browser.moveToHiddenZone(new FileItem(file));
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        ServiceJobs.runStarted();
    }

    private ActivityController<HiddenZoneActivity> openZone() throws Exception {
        // StartScreens clicks the hidden zone button and returns the intent it started for
        // HiddenZoneActivity.
        Intent intent = screens.click(R.id.hiddenzone_tv, HiddenZoneActivity.class);
        ActivityController<HiddenZoneActivity> zone = Robolectric.buildActivity(HiddenZoneActivity.class, intent).setup();
        Device.settle();
        return zone;
    }

    static void enterPin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // Subtracting '0' maps a digit character to its index: '4' gives 4 and
            // pin_code_button_4. Any non-digit character indexes out of the array's range and
            // throws.
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        // The next button submits the digits entered.
        activity.findViewById(R.id.pin_code_button_next).performClick();
    }
}
