/*
 * Robolectric tests for the permission overview reached from the start page's tools and the
 * per-permission app list behind it. install registers fake packages with the shadow package
 * manager, each with a small file as its source and all requested permissions granted, so they
 * appear in both screens. The first test reads the per-permission counts, opens the app list for
 * one permission and follows an app to the system's app details. The second holds the background
 * search's work so the screen is stopped before the search runs, then checks that returning fills
 * the list and closes the loading dialog.
 */
package org.dalvero.appperm;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.find;

/** App permissions, from the start page's tools: apps by permission, an app's permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppPermissionsTest {

    @Test
    public void countsAppsByPermissionAndListsThem() throws Exception {
        // Snap requests camera and internet, News only internet, so Camera counts 1 and Read SMS
        // 0.
        install("com.example.camera", "Snap", Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        install("com.example.news", "News", Manifest.permission.INTERNET);
        StartScreens screens = new StartScreens();
        // The tool's intent comes from StartScreens rather than being built by hand.
        Intent intent = screens.openTool(28);
        AppPermActivity permissions = Robolectric.buildActivity(AppPermActivity.class, intent).setup().visible().get();
        Device.settle();
        View camera = row(permissions, "Camera");
        assertEquals("1", ((TextView) camera.findViewById(R.id.text_count)).getText().toString());
        assertEquals("0", ((TextView) row(permissions, "Read SMS").findViewById(R.id.text_count)).getText().toString());

        // Clicking a row starts the app list with that row's permission in the "permission" extra.
        camera.performClick();
        intent = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Manifest.permission.CAMERA, intent.getStringExtra("permission"));
        AppPermDetailActivity apps = Robolectric.buildActivity(AppPermDetailActivity.class, intent).setup().visible().get();
        Device.settle();
        ListView list = (ListView) apps.findViewById(R.id.list_package);
        // Header and footer views are subtracted so that only app rows are counted: one, Snap.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first app row comes straight after the headers.
        int position = list.getHeaderViewsCount();
        View snap = list.getAdapter().getView(position, null, list);
        assertEquals("Snap", ((TextView) snap.findViewById(R.id.text_name)).getText().toString());

        // The intent must carry the package as a package: URI.
        list.performItemClick(snap, position, position); // the app's own permissions, in the system's app details
        intent = shadowOf(apps).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.camera", intent.getDataString());
    }

    /** Left while it still looks for the apps, the list looks again on return. */
    @Test
    public void looksAgainWhenLeftDuringTheSearch() throws Exception {
        install("com.example.camera", "Snap", Manifest.permission.CAMERA);
        List<Runnable> held = new ArrayList<>();
        // Submitted tasks are collected in held instead of running, so the search is still pending
        // when the screen is paused.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the search has not run yet when the screen is left
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPermDetailActivity.class)
                .putExtra("title", "Camera").putExtra("permission", Manifest.permission.CAMERA);
        ActivityController<AppPermDetailActivity> screen = Robolectric.buildActivity(AppPermDetailActivity.class, intent).setup();
        // Taken right after setup, the latest dialog is the one shown while the search runs.
        Dialog loading = ShadowDialog.getLatestDialog();
        screen.pause().stop();
        // The normal executor is restored before the held work runs, so tasks started from then on
        // run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held search finishes while the screen is stopped.
        held.forEach(Runnable::run);
        // Coming back must still yield the app and a closed loading dialog.
        screen.restart().resume();
        Device.settle();
        ListView list = (ListView) screen.get().findViewById(R.id.list_package);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertFalse(loading.isShowing());
    }

    /** A row of the permission list by its title. */
    private static View row(AppPermActivity permissions, String title) {
        // From the view showing the title, the loop climbs parents until one is tagged with a
        // PermissionEntry; if none is, the topmost ancestor is returned.
        ViewGroup container = (ViewGroup) permissions.findViewById(R.id.layout_container);
        View found = find(container, title);
        while (found.getParent() != null && !(found.getTag() instanceof org.dalvero.appperm.model.PermissionEntry)) {
            found = (View) found.getParent();
        }
        return found;
    }

    /** An app on the device, granted the given permissions. */
    private static void install(String packageName, String label, String... permissions) throws Exception {
        // The package's sourceDir points at this ten-byte file, so its source path exists on disk.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[10]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.requestedPermissions = permissions;
        // One flag per permission, each marked granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.installPackage(info);
    }
}
