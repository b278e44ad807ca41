/*
 * Tests the app manager, process manager and backup-restore screens against a Robolectric package
 * manager and activity manager. installNotes installs a fake Notes package whose APK holds a
 * 16-byte text. The tests then list it, back it up, send it, ask to uninstall it and restore it.
 * Each action is a context menu item picked with RoboMenuItem after a row click, and it is checked
 * through the intents started or the files written. The process tests feed two running processes
 * and check which package is asked to stop.
 */
package org.sellatec.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app manager, from the start page. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Test
    public void listsAppsBacksUpRestoresAndUninstalls() throws Exception {
        PackageInfo notes = installNotes();
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

        StartScreens screens = new StartScreens();
        Intent intent = screens.click(R.id.app_layout, ApplicationManager.class);
        ApplicationManager manager = Robolectric.buildActivity(ApplicationManager.class, intent).setup().visible().get();
        Device.settle();
        ListView list = (ListView) manager.findViewById(R.id.appListView);
        // Only Notes and this app are installed, so two rows.
        assertEquals(2, list.getAdapter().getCount()); // Notes and this app: no system apps
        // 16 B is the length of the APK text "PK the notes app", read from the file that sourceDir
        // points to.
        assertTrue(texts(list, 0), texts(list, 0).startsWith("Notes | Version 1.2 | 16 B"));
        // the first row is on screen, the button bar below the list
        assertTrue(list.getChildCount() > 0 && list.getChildAt(0).getGlobalVisibleRect(new Rect()));
        // The button bar's top must lie at or below the bottom of the list's refresh view, so the
        // bar does not cover the list.
        assertTrue(manager.findViewById(R.id.buttonBar).getTop() >= manager.findViewById(R.id.refreshView).getBottom());

        // back up its APK (the row's menu)
        list.performItemClick(null, 0, 0);
        manager.onContextItemSelected(new RoboMenuItem(2));
        Device.settle();
        // The backup is named by label and version, Notes and 1.2, under ZipperTools/AppBackup in
        // external storage, and must hold the APK's bytes.
        File backup = new File(Environment.getExternalStorageDirectory(), "ZipperTools/AppBackup/Notes_1.2.apk");
        assertEquals("PK the notes app", new String(java.nio.file.Files.readAllBytes(backup.toPath()), "UTF-8"));

        // uninstall: the system's uninstaller is asked
        list.performItemClick(null, 0, 0);
        manager.onContextItemSelected(new RoboMenuItem(4));
        Intent uninstall = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall request names the package in a package: URI rather than removing it
        // directly.
        assertEquals("package:com.example.notes", uninstall.getDataString());

        // restore: the backups, installed through the system's installer
        PackageInfo archived = new PackageInfo();
        archived.packageName = notes.packageName;
        archived.versionName = "1.2";
        archived.versionCode = 12;
        archived.applicationInfo = new ApplicationInfo();
        archived.applicationInfo.packageName = notes.packageName;
        archived.applicationInfo.nonLocalizedLabel = "Notes";
        // Makes the package manager report this info for the backup file, which the restore list
        // shows as version 1.2 next to the installed 1.2.
        device.setPackageArchiveInfo(backup.getAbsolutePath(), archived);
        manager.findViewById(R.id.backup_install_tb).performClick();
        intent = shadowOf(manager).getNextStartedActivity();
        shadowOf((ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // offline: no ad
        RestoreAppActivity restore = Robolectric.buildActivity(RestoreAppActivity.class, intent).setup().visible().get();
        Device.settle();
        ListView backups = (ListView) restore.findViewById(R.id.appListView);
        assertEquals(1, backups.getAdapter().getCount());
        assertTrue(texts(backups, 0), texts(backups, 0).startsWith("Notes | Version 1.2 (installed: 1.2)"));
        assertTrue(backups.getChildCount() > 0 && backups.getChildAt(0).getGlobalVisibleRect(new Rect()));
        assertTrue(restore.findViewById(R.id.buttonBar).getTop() >= restore.findViewById(R.id.refreshView).getBottom());
        // An installer activity is registered for ACTION_VIEW on the APK MIME type with content
        // and file schemes, so resolveActivity below can find it.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        device.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        device.addIntentFilterForActivity(installer, filter);
        backups.performItemClick(null, 0, 0);
        restore.onContextItemSelected(new RoboMenuItem(17));
        Device.settle();
        Intent install = shadowOf(restore).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must resolve to the registered installer.
        assertEquals(installer, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(install, 0)
                .activityInfo.getComponentName());
    }

    @Test
    public void sentApkIsReadableByTheReceiver() throws Exception {
        installNotes();
        ApplicationManager manager = Robolectric.buildActivity(ApplicationManager.class).setup().visible().get();
        Device.settle();
        ListView list = (ListView) manager.findViewById(R.id.appListView);

        list.performItemClick(null, 0, 0);
        manager.onContextItemSelected(new RoboMenuItem(3)); // send
        Device.settle();
        // The started intent carries the send intent in EXTRA_INTENT, so the real intent is taken
        // from there.
        Intent send = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // a file URI is refused by the platform
        // The receiver can read the content URI only when this grant flag is set.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = manager.getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver must give the APK's 16 bytes.
            assertEquals("PK the notes app", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void runningProcessesAreListedAndABackgroundOneStopped() throws Exception {
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo(
                "com.example.player", 4242, new String[] {"com.example.player"});
        player.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                "org.dalvero.zippertools", 100, new String[] {"org.dalvero.zippertools"});
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ShadowActivityManager device = shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE));
        // This app is in the foreground and the player is a service; the rows follow this order.
        device.setProcesses(Arrays.asList(self, player));

        // the start page hides the entry on Android 6 and later; its click still opens the screen
        StartScreens screens = new StartScreens();
        Intent intent = screens.click(R.id.processmgr_tv, ProcessManager.class);
        ProcessManager manager = Robolectric.buildActivity(ProcessManager.class, intent).setup().visible().get();
        Device.settle();
        ListView list = (ListView) manager.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts(list, 0), texts(list, 0).startsWith("ZipperTools | PID 100  Foreground"));
        assertTrue(texts(list, 1), texts(list, 1).startsWith("com.example.player | PID 4242  Service"));

        list.performItemClick(null, 1, 1);
        manager.onContextItemSelected(new RoboMenuItem(1)); // stop
        // Stopping must ask the activity manager to kill the player's background processes, which
        // the shadow records as the background package.
        assertEquals("com.example.player", device.getBackgroundPackage());
    }

    @Test
    public void longPressedProcessIsTheOneStopped() throws Exception {
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo(
                "com.example.player", 4242, new String[] {"com.example.player"});
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                "org.dalvero.zippertools", 100, new String[] {"org.dalvero.zippertools"});
        ShadowActivityManager device = shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE));
        device.setProcesses(Arrays.asList(self, player));
        ProcessManager manager = Robolectric.buildActivity(ProcessManager.class).setup().visible().get();
        Device.settle();
        ListView list = (ListView) manager.findViewById(R.id.list);

        list.performItemClick(null, 0, 0); // its menu is left without a choice
        // Row 0 was clicked first, but the stop must go to row 1, the row long-pressed last.
        list.getChildAt(1).performLongClick();
        manager.onContextItemSelected(new RoboMenuItem(1)); // stop
        assertEquals("com.example.player", device.getBackgroundPackage());
    }

    /** Installs Notes 1.2 (code 12), whose APK holds "PK the notes app". */
    private static PackageInfo installNotes() throws Exception {
        // The APK is written in the app's files folder and sourceDir points to it, so the size,
        // backup and send steps all read these bytes.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("PK the notes app".getBytes("UTF-8"));
        }
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "1.2";
        notes.versionCode = 12;
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        notes.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        return notes;
    }

    static String texts(ListView list, int position) {
        // Builds the row's view fresh from the adapter and joins its texts with Device.texts; the
        // asserts compare its start.
        return Device.texts(list.getAdapter().getView(position, null, list));
    }
}
