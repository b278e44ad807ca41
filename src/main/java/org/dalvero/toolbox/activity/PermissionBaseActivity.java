/*
 * Base activity that checks and requests WRITE_EXTERNAL_STORAGE at runtime on Android M and later,
 * and treats it as granted on older versions. Requests use code 1011. onRequestPermissionsResult
 * splits the answer into granted and denied lists. When the storage permission can no longer be
 * asked for, it opens the app's settings page; otherwise it shows a toast and asks again. Granted
 * permissions are then passed to onPermissionsGranted for subclasses to handle.
 */
package org.dalvero.toolbox.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public abstract class PermissionBaseActivity extends BaseActivity {
    /**
     * Used both for permission requests and for the settings page; the result switch tests the
     * literal 1011, so both values must stay equal.
     */
    private final int requestCode = 1011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean hasWriteStoragePermission() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void requestWriteStoragePermission() {
        // Below M nothing is requested, matching checkPermission's always-granted answer there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void requestPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No dialog is shown when the permission is already granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
            }
        }
    }

    private boolean checkPermission(String permission) {
        // Before M permissions are granted at install time, so the check returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1011: {
                List<String> granted = new ArrayList<>();
                List<String> denied = new ArrayList<>();
                // permissions and grantResults are read by the same index, so entry i of each
                // refers to the same permission.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permission);
                    } else {
                        denied.add(permission);
                    }
                }

                if (denied.size() > 0) {
                    for (String permission : denied) {
                        // Counts as permanently denied whenever the system would not show a
                        // rationale for the permission.
                        if (isPermanentlyDenied(this, permission)) {
                            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                                //대화 상자에서 다른 질문을하지 않을 것을 선택 경우.
                                openAppSettings();
                                // Returning here skips both onPermissionsGranted and the base
                                // class handling for this result.
                                return;
                            }
                        } else {
                            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                                ToastUtil.showToastResWithDuration(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                                // Each ordinary denial brings a toast and a fresh request, so the
                                // dialog returns until the user grants or blocks it.
                                requestWriteStoragePermission();
                            }
                        }
                    }
                }

                if (granted.size() > 0) {
                    onPermissionsGranted(granted);
                }
            }
            // falls through to the default handling
            default:
                // Also reached after the 1011 block, which falls through into this case.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with the non-empty list of granted permissions; the default does nothing.
     */
    protected void onPermissionsGranted(List<String> granted) {

    }

    protected void openAppSettings() {
        try {
            Intent appSettingsPage = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName()));
            // The settings page returns through onActivityResult with code 1011, and that method
            // only passes it to the base class.
            startActivityForResult(appSettingsPage, requestCode);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private boolean isPermanentlyDenied(Activity activity, String permission) {
        // This is also true for a permission that was never requested.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
