/*
 * Base activity for runtime permissions. requestRequiredPermissions asks in one batch for
 * whichever entries of a fixed list are not granted yet. onRequestPermissionsResult then sorts the
 * answer into granted and denied lists. A denied WRITE_EXTERNAL_STORAGE either shows a toast and
 * asks again, or, once the system no longer shows the prompt, opens the app's settings page and
 * finishes the activity. A storage grant is announced through EventBusHelper, and below API M
 * every permission counts as granted, so nothing is requested.
 */
package org.test.flashtest;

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
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 마시멜로 권한 기반 엑티비티
 */
public abstract class PermissionBaseActivity extends BaseActivity {

    /**
     * Used only when openAppSettings logs a failure to start the settings screen.
     */
    private static final String logTag = PermissionBaseActivity.class.getSimpleName();

    private final int permissionRequestCode;

    public PermissionBaseActivity() {
        super();

        // All permission requests and the settings launch use this code.
        // onRequestPermissionsResult matches the literal 1011, so changing only this field would
        // stop results from being handled.
        permissionRequestCode = 1011;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Collects only the permissions still missing and calls requestPermissions only when that list
     * is non-empty.
     */
    protected void requestRequiredPermissions() {
        List<String> requirePermissions = new ArrayList<>();
        String[] requiredPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_PACKAGE_SIZE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.USE_FINGERPRINT,
                "com.android.launcher.permission.INSTALL_SHORTCUT",
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.GET_TASKS,
                Manifest.permission.RESTART_PACKAGES,
                Manifest.permission.VIBRATE
        };
        for (String permission : requiredPermissions) {
            if (!hasPermission(permission)) {
                requirePermissions.add(permission);
            }
        }

        if (requirePermissions.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    requirePermissions.toArray(new String[requirePermissions.size()]),
                    permissionRequestCode);
        }
    }

    public boolean hasWriteStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Does nothing below API M, where hasPermission treats everything as granted.
     */
    protected void requestWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Sends a single-permission request only when it is not already granted on API M or later.
     */
    private void requestPermission(String requestPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, requestPermission) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, requestPermission)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{requestPermission}, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{requestPermission}, permissionRequestCode);
                }
            }
        }
    }

    /**
     * Returns true without checking below API M, because permissions there are granted at install
     * time.
     */
    private boolean hasPermission(String testPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String requirePermission = testPermission;
            if (ContextCompat
                    .checkSelfPermission(this, requirePermission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Results are handled only for request code 1011. Non-storage denials trigger no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1011: {
                List<String> grantedPermission = new ArrayList<>();
                List<String> deniedPermission = new ArrayList<>();
                // grantResults is index-aligned with permissions, so each entry is sorted by its
                // own result.
                for (int index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        grantedPermission.add(permission);
                    } else {
                        deniedPermission.add(permission);
                    }
                }
                if (deniedPermission.size() > 0) {
                    for (String denied : deniedPermission) {
                        // A denied storage permission returns early in both branches, so
                        // handleGrantedPermissions is not called for anything granted in the same
                        // answer. For example, if the user refuses storage without "don't ask
                        // again", a toast appears, storage is requested again, and other grants in
                        // that answer produce no event.
                        if (isPermissionPermanentlyDenied(this, denied)) {
                            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(denied)) {
                                openAppSettings();
                                return;
                            }
                        } else {
                            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(denied)) {
                                ToastUtil.showToastResWithDuration(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                                requestWriteStoragePermission();
                                return;
                            }
                        }
                    }
                }
                if (grantedPermission.size() > 0)
                    handleGrantedPermissions(grantedPermission);
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * finish() sits in finally, so the activity closes whether or not the settings screen could be
     * started. A non-empty exception message is shown as a short toast.
     */
    protected void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, permissionRequestCode);
        } catch (Exception e) {
            ErrorLogger.log(logTag, e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            finish();
        }
    }

    /**
     * Only a WRITE_EXTERNAL_STORAGE grant posts an event, and only once per call; other granted
     * permissions produce nothing here. Subclasses can override this to react to more.
     */
    protected void handleGrantedPermissions(List<String> grantedPermissions) {
        if (grantedPermissions != null && grantedPermissions.size() > 0) {
            for (String grantedPermission : grantedPermissions) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(grantedPermission)) {
                    EventBusHelper.postEvent(
                            new EventBusHelper.BusEvent(EventBusHelper.EventType.GrantedWriteExternalStorage));
                    break;
                }
            }
        }
    }

    /**
     * 권한 요청이 차단된 경우 true 그외에는 false 임.
     */
    private boolean isPermissionPermanentlyDenied(final Activity activity, final String permission) {
        // Called only after a denial, where false from shouldShowRequestPermissionRationale means
        // the system will no longer show the prompt for this permission.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
