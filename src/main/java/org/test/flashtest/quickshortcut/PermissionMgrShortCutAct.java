package org.test.flashtest.quickshortcut;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;

import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.ErrorLogger;

/**
 * Shortcut to the system's per-app permission screen (App ops) on releases before runtime
 * permissions. The first time, the tutorial (PermissionMgrTutorialAct, which leaves the marker
 * file .permissionExplain in StoragePaths.rootDir) explains it first. Where the system has no such
 * screen, the application settings open instead.
 */
public class PermissionMgrShortCutAct extends Activity {

    private static final int REQUEST_TUTORIAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        if (!new File(StoragePaths.rootDir, ".permissionExplain").exists()) {
            startActivityForResult(new Intent(this, PermissionMgrTutorialAct.class), REQUEST_TUTORIAL);
        } else {
            openPermissionManager();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TUTORIAL) {
            openPermissionManager();
            finish();
        }
    }

    private void openPermissionManager() {
        Intent appOps = new Intent(Intent.ACTION_MAIN);
        appOps.setClassName("com.android.settings", "com.android.settings.Settings$AppOpsSummaryActivity");
        try {
            startActivity(appOps);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.logException(e);
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
            } catch (ActivityNotFoundException e2) {
                ErrorLogger.logException(e2);
            }
        }
    }
}
