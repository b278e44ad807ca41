/*
 * Runs the start page's default-apps screen under Robolectric with two audio-viewing apps
 * installed, Player first and Music second. setUp installs the apps, then builds
 * DefaultAppTabActivity from the intent that the start screen's button produced. The first test
 * reads the category and detail lists and checks that each clear button starts the system's
 * app-details screen. The second test assigns Player to mp3 through the manual switch, opens files
 * in the file browser and checks which app each file reaches. openMp3 gives both tests the same
 * path into the mp3 detail list.
 */
package org.sellatec.appmgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Default apps, from the start page. Two players are installed on the device. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppsTest {

    /**
     * Shadow of the package manager; install() registers each package, its activity and its intent
     * filter through it.
     */
    private ShadowPackageManager device;
    /**
     * Shadow of the application; getNextStartedActivity returns, in order, the intents that the
     * code under test started.
     */
    private ShadowApplication app;
    /**
     * Components returned by install(), compared with the component of the intents started from
     * the file browser.
     */
    private ComponentName player;
    private ComponentName music;
    /**
     * Kept after setUp because the second test opens the file browser through the same start
     * screens.
     */
    private StartScreens screens;
    private DefaultAppTabActivity tabs;

    @Before
    public void setUp() throws Exception {
        device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Install order matters: the detail list shows Music as row 0 (Default) and Player as row
        // 1.
        player = install("com.example.player", "Player");
        music = install("com.example.music", "Music");
        screens = new StartScreens();
        Intent intent = screens.click(R.id.defaultapp_tv, DefaultAppTabActivity.class);
        // setup() runs the lifecycle up to resume and visible() attaches the window, so the tab
        // views exist when the tests read them.
        tabs = Robolectric.buildActivity(DefaultAppTabActivity.class, intent).setup().visible().get();
        Device.settle();
    }

    @Test
    public void listsDefaultsAndSendsToTheirClearing() throws Exception {
        // The tabs host their activities, so the shown tab's activity comes from the local
        // activity manager.
        DefaultAppManager categories = (DefaultAppManager) tabs.getLocalActivityManager().getCurrentActivity();
        ExpandableListView list = (ExpandableListView) categories.findViewById(R.id.categoryListView);
        // The group view is built straight from the adapter with no convert view, and Device.texts
        // joins its visible, non-empty texts, each followed by " | ".
        assertEquals("Audio | Music | ", Device.texts(list.getExpandableListAdapter().getGroupView(2, false, null, list)));
        assertEquals("Messaging | No app installed | ", Device.texts(list.getExpandableListAdapter().getGroupView(0, false, null, list)));

        ListView detail = openMp3(categories);
        assertEquals("Music | Default | ", Device.texts(detail.getAdapter().getView(0, null, detail)));
        assertEquals("Player | ", Device.texts(detail.getAdapter().getView(1, null, detail)));
        categories.findViewById(R.id.clearSetButton).performClick(); // defaults are cleared in the system's app details
        assertDetailsOf("com.example.music", app.getNextStartedActivity());

        // the second tab: the apps the system holds as preferred, each with its clearing
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataType("audio/*");
        // Both apps are in the set, and Music is preferred, so the second tab lists exactly one
        // row.
        RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(audio, IntentFilter.MATCH_CATEGORY_TYPE, new ComponentName[] {player, music}, music);
        // Switching to tab 1 starts DefaultSetAppList, and settle() lets its list load before it
        // is read.
        tabs.getTabHost().setCurrentTab(1);
        Device.settle();
        DefaultSetAppList preferred = (DefaultSetAppList) tabs.getLocalActivityManager().getCurrentActivity();
        ListView apps = (ListView) preferred.findViewById(R.id.appListView);
        assertEquals(1, apps.getAdapter().getCount());
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("Music", ((TextView) row.findViewById(R.id.appNameTv)).getText().toString());
        row.findViewById(R.id.clearButton).performClick();
        assertDetailsOf("com.example.music", app.getNextStartedActivity());
    }

    @Test
    public void aFileTypeOfOwnChoiceOpensInTheChosenApp() throws Exception {
        DefaultAppManager categories = (DefaultAppManager) tabs.getLocalActivityManager().getCurrentActivity();
        ListView detail = openMp3(categories);
        // Opening a detail list the first time shows a hint dialog, which must be closed so that
        // the next latest dialog is the app choice.
        Dialog hint = ShadowDialog.getLatestDialog(); // how the switch works, once
        hint.dismiss();
        categories.findViewById(R.id.manualAssignSwitch).performClick();
        Device.settle();
        // The switch opens an AlertDialog whose list offers the apps, and row 1 is Player.
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Player | ", Device.texts(choice.getAdapter().getView(1, null, choice)));
        choice.performItemClick(null, 1, 1);
        Device.settle();
        assertEquals("Player | Default | ", Device.texts(detail.getAdapter().getView(1, null, detail)));

        // an mp3 in the file browser now opens in Player, a wav still as the system decides
        File root = Environment.getExternalStorageDirectory();
        // Each file holds 100 zero bytes and is written before the browser opens, so its listing
        // contains both.
        for (String name : new String[] {"song.mp3", "tone.wav"}) {
            try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
                out.write(new byte[100]);
            }
        }
        FileBrowserActivity browser = screens.openBrowser();
        // Earlier intents are dropped, so the next started activity is the one from the file tap.
        app.clearNextStartedActivities();
        StartScreens.clickFile(browser, "song.mp3");
        assertEquals(player, app.getNextStartedActivity().getComponent());
        Thread.sleep(1000); // the browser takes one tap a second (on the wall clock)
        StartScreens.clickFile(browser, "tone.wav");
        Intent wav = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wav.getAction());
        // A null component with ACTION_VIEW means the intent is implicit and left for the system
        // to resolve.
        assertEquals(null, wav.getComponent());

        // switched off, the choice is gone
        categories.findViewById(R.id.manualAssignSwitch).performClick();
        Device.settle();
        assertEquals("Player | ", Device.texts(detail.getAdapter().getView(1, null, detail)));
        Thread.sleep(1000);
        StartScreens.clickFile(browser, "song.mp3");
        assertNotEquals(player, app.getNextStartedActivity().getComponent());
    }

    /** Audio, then its first kind, mp3: the apps that play it. */
    private static ListView openMp3(DefaultAppManager categories) throws Exception {
        ExpandableListView list = (ExpandableListView) categories.findViewById(R.id.categoryListView);
        // Group 2 is Audio, and its child 0 is mp3, as the asserts below check.
        list.expandGroup(2);
        Device.settle();
        assertEquals("mp3 | Music | ", Device.texts(list.getExpandableListAdapter().getChildView(2, 0, false, null, list)));
        // performItemClick takes a flat position that counts group rows too, so the packed child
        // position is converted first.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        Device.settle();
        assertEquals("mp3", ((TextView) categories.findViewById(R.id.titleTv)).getText().toString());
        return (ListView) categories.findViewById(R.id.detListView);
    }

    private static void assertDetailsOf(String packageName, Intent intent) {
        // The clear buttons must open the system's app-details screen with the data "package:"
        // followed by the package name.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + packageName, intent.getDataString());
    }

    /** A player app on the device: it views audio files. */
    private ComponentName install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the text that the lists show for the app ("Player", "Music").
        info.applicationInfo.nonLocalizedLabel = label;
        device.installPackage(info);
        // The activity is named after the package with ".PlayActivity" appended.
        ComponentName activity = new ComponentName(packageName, packageName + ".PlayActivity");
        device.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        device.addIntentFilterForActivity(activity, filter);
        return activity;
    }
}
