/*
 * Shows used and free space for two storage locations and lets the user tap one to select it. The
 * selected root is handed to file-search and usage screens. Every resume and every swipe refresh
 * cancels the running StorageScanTask and starts a new one. The task classifies
 * AppSettings.selectedFiles in the background and writes internalSDCardDir and externalSDCardDir
 * on this activity. Its onPostExecute then fills the bars and labels, hides a section whose
 * directory was not found, and finishes the activity when neither was found. isInternalSelected,
 * toggled by taps on the two sections, decides which directory getSelectedRootPath and
 * showStorageMenu use.
 */
package org.test.flashtest.sdcardcleaner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.diskusage.AppUsage;
import com.diskusage.DiskUsage;
import com.diskusage.MountPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class SDCardOptimizerAct extends GalaxyMenuAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;

    private ViewGroup internalLayout;
    private ViewGroup externalLayout;
    private ImageView internalCheckIv;
    private ImageView externalCheckIv;

    /**
     * initViews fills either this field or internalProgress, depending on the layout's view type.
     * resetViews and onPostExecute test this field for null and fall back to the platform bar.
     */
    private SDCardOptProgressBar internalProgressBar;
    private SDCardOptProgressBar externalProgressBar;

    private ProgressBar internalProgress;
    private ProgressBar externalProgress;

    private TextView internalPercentTv;
    private TextView externalPercentTv;
    private TextView internalUsedTv;
    private TextView externalUsedTv;
    private TextView internalFreeTv;
    private TextView externalFreeTv;

    private Button findLargeBtn;
    private Button findEmptyFolderBtn;
    private Button findEmptyFileBtn;
    private ViewGroup findDuplicateFileLayout;
    private Button findDuplicateFileBtn;

    private Button sdcardStatusBtn;
    private Button sdcardStatusGraphBtn;

    /**
     * Starts false, but initViews sets it to true, so internal storage is selected by default.
     */
    private AtomicBoolean isInternalSelected = new AtomicBoolean(false);
    /**
     * Both directories are reset to null at the start of each background scan and set only if a
     * matching entry is found. Until then, getSelectedRootPath returns an empty path.
     */
    private File externalSDCardDir;
    private File internalSDCardDir;

    /**
     * The most recent scan task. reloadStorageInfo and onPause cancel it before it is replaced or
     * the screen is left.
     */
    private StorageScanTask loadTask;

    private SystemDetailDialog detailDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGalaxyMenu();

        setContentView(R.layout.sdopt_optimizer_activity);

        initViews();
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);

        internalLayout = (ViewGroup) findViewById(R.id.internalSDCardLayout);
        externalLayout = (ViewGroup) findViewById(R.id.externalSDCardLayout);

        internalCheckIv = (ImageView) findViewById(R.id.internalSDCardCheckIv);
        externalCheckIv = (ImageView) findViewById(R.id.externalSDCardCheckIv);

        View internalPbView = findViewById(R.id.internalSDCardPb);
        View externalPbView = findViewById(R.id.externalSDCardPb);
        // The layout may declare either the custom bar or a platform ProgressBar for each slot, so
        // the view is checked by type.
        if (internalPbView instanceof SDCardOptProgressBar) {
            internalProgressBar = (SDCardOptProgressBar) internalPbView;
        } else {
            internalProgress = (ProgressBar) internalPbView;
        }
        if (externalPbView instanceof SDCardOptProgressBar) {
            externalProgressBar = (SDCardOptProgressBar) findViewById(R.id.externalSDCardPb);
        } else {
            externalProgress = (ProgressBar) findViewById(R.id.externalSDCardPb);
        }
        internalPercentTv = (TextView) findViewById(R.id.internalSDCardPercentTv);
        externalPercentTv = (TextView) findViewById(R.id.externalSDCardPercentTv);
        internalUsedTv = (TextView) findViewById(R.id.internalSDCardUsedTv);
        externalUsedTv = (TextView) findViewById(R.id.externalSDCardUsedTv);

        internalFreeTv = (TextView) findViewById(R.id.internalSDCardFreeTv);
        externalFreeTv = (TextView) findViewById(R.id.externalSDCardFreeTv);

        findLargeBtn = (Button) findViewById(R.id.findLargeBtn);
        findEmptyFolderBtn = (Button) findViewById(R.id.findEmptyFolderBtn);
        findEmptyFileBtn = (Button) findViewById(R.id.findEmptyFileBtn);

        findDuplicateFileLayout = (ViewGroup) findViewById(R.id.findDuplicateFileLayout);
        findDuplicateFileBtn = (Button) findViewById(R.id.findDuplicateFileBtn);

        sdcardStatusBtn = (Button) findViewById(R.id.sdcardStatusBtn);
        sdcardStatusGraphBtn = (Button) findViewById(R.id.sdcardStatusGraphBtn);

        sdcardStatusGraphBtn.setText(getString(R.string.startpage_sdcard_usage) + " (" + getString(R.string.graph) + ")");

        findLargeBtn.setOnClickListener(this);
        findEmptyFolderBtn.setOnClickListener(this);
        findEmptyFileBtn.setOnClickListener(this);
        findDuplicateFileBtn.setOnClickListener(this);
        sdcardStatusBtn.setOnClickListener(this);
        sdcardStatusGraphBtn.setOnClickListener(this);

        internalLayout.setOnClickListener(this);
        externalLayout.setOnClickListener(this);

        // Matches the check mark to the default selection set just below.
        internalCheckIv.setVisibility(View.VISIBLE);
        externalCheckIv.setVisibility(View.GONE);

        isInternalSelected.set(true);

        // Starts both bars at 0 of 100 with empty labels, so nothing stale shows before the first
        // scan finishes.
        resetViews();

        // The swipe container may be absent from the layout, so it is null-checked here and again
        // in onPostExecute.
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
    }

    private void resetViews() {
        if (internalProgressBar != null) {
            internalProgressBar.setMax(100);
            internalProgressBar.setProgress(0);
        } else {
            internalProgress.setMax(100);
            internalProgress.setProgress(0);
        }
        internalPercentTv.setText("");
        internalUsedTv.setText("");
        internalFreeTv.setText("");

        if (externalProgressBar != null) {
            externalProgressBar.setMax(100);
            externalProgressBar.setProgress(0);
        } else {
            externalProgress.setMax(100);
            externalProgress.setProgress(0);
        }
        externalPercentTv.setText("");
        externalUsedTv.setText("");
        externalFreeTv.setText("");
    }

    /**
     * Rescans on each resume, so sizes reflect changes made on the search screens this activity
     * launches.
     */
    @Override
    protected void onResume() {
        super.onResume();

        reloadStorageInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadTask != null) {
            // Cancels the running scan so it does not update views after the screen is left.
            // Cancelling also dismisses its wait dialog.
            loadTask.cancelTask();
        }
    }

    @Override
    public void onClick(View view) {
        // Each search screen receives the selected root under "extra_find_root_directory". The
        // path is empty when that directory was not found by the last scan.
        if (findLargeBtn == view) {
            Intent intent = new Intent(this, FindLargeFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findEmptyFolderBtn == view) {
            Intent intent = new Intent(this, FindEmptyFolderActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findEmptyFileBtn == view) {
            Intent intent = new Intent(this, FindZeroByteFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (findDuplicateFileBtn == view) {
            Intent intent = new Intent(this, FindDuplicateFileActivity.class);
            intent.putExtra("extra_find_root_directory", getSelectedRootPath());
            startActivity(intent);
        } else if (sdcardStatusBtn == view) {
            Intent intent = new Intent(this, SDCardStatusActivity.class);
            // The storage-status screen is told external exactly when internal is not selected.
            intent.putExtra("extra_start_is_external_storage", !isInternalSelected.get());
            intent.putExtra("extra_start_mountpath", getSelectedRootPath());
            startActivity(intent);
        } else if (sdcardStatusGraphBtn == view) {
            // Any exception from building the usage menu is logged, and its message is toasted
            // when it has one.
            try {
                showStorageMenu();
            } catch (Exception e) {
                ErrorLogger.log(e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        } else if (internalLayout == view) {
            // Tapping a section only moves the check mark and the flag. It does not rescan.
            internalCheckIv.setVisibility(View.VISIBLE);
            externalCheckIv.setVisibility(View.GONE);
            isInternalSelected.set(true);
        } else if (externalLayout == view) {
            internalCheckIv.setVisibility(View.GONE);
            externalCheckIv.setVisibility(View.VISIBLE);
            isInternalSelected.set(false);
        }
    }

    @Override
    public void onRefresh() {
        reloadStorageInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sdcard_opt_menu_for_actionbar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here. Every item still passes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SDCardOptimizerPref.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Cancelling first means only the newest task's results reach the views.
     */
    private void reloadStorageInfo() {
        if (loadTask != null) {
            loadTask.cancelTask();
        }
        loadTask = new StorageScanTask(SDCardOptimizerAct.this);
        loadTask.startTask((Void) null);
    }

    /**
     * Returns the absolute path of the selected directory, or an empty string when that directory
     * is null.
     */
    private String getSelectedRootPath() {
        String sPath = "";
        if (isInternalSelected.get()) {
            if (internalSDCardDir != null) {
                sPath = internalSDCardDir.getAbsolutePath();
            }
        } else {
            if (externalSDCardDir != null) {
                sPath = externalSDCardDir.getAbsolutePath();
            }
        }
        return sPath;
    }

    public void showStorageMenu() {
        try {
            if (detailDialog != null) {
                detailDialog.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Internal selection opens a chooser. External selection goes straight to the disk-usage
        // view of the external directory, and does nothing when no external directory was found.
        if (isInternalSelected.get()) {
            final ArrayList<Runnable> items = new ArrayList<Runnable>();
            final List<CharSequence> labels = new ArrayList<CharSequence>();
            items.clear();

            final String appStorage = getString(R.string.app_storage);
            // The app-storage entry is offered only when MountPoint.lookup returns null. The
            // default mount is always offered.
            if (MountPoint.lookup(this) == null) {
                labels.add(appStorage);
                items.add(new AppUsageItem(appStorage));
            }
            MountPoint defaultMount = MountPoint.getDefault(this);
            labels.add(defaultMount.title);
            items.add(new DiskUsageItem(defaultMount.title, defaultMount));

            // Labels and runnables are added in pairs, so a dialog index picks the matching
            // runnable.
            CharSequence[] charSequences = new CharSequence[labels.size()];
            for (int i = 0; i < labels.size(); i++) {
                charSequences[i] = labels.get(i);
            }
            new RoundCornerAlertDialogBuilder(this).setItems(charSequences, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    // Ignores indexes outside the item list.
                    if (which >= 0 && which < items.size()) {
                        items.get(which).run();
                    }
                }
            }).show();

        } else {
            if (externalSDCardDir != null) {
                String label = getString(R.string.sdopt_external_sd_card);
                String path = externalSDCardDir.getAbsolutePath();
                // Wraps the scanned external directory in a MountPoint so it can use the same
                // disk-usage launch as the default mount.
                MountPoint storageInfo = new MountPoint(label, path);
                DiskUsageItem item = new DiskUsageItem(label, storageInfo);
                item.run();
            }
        }
    }

    /**
     * Base for menu entries that launch a usage screen. The title, root and key extras are passed
     * to the launched activity.
     */
    private abstract class UsageItem implements Runnable {
        public void launchUsageActivity(final String key, final String label, final String root, final Class<?> clazz) {
            final Intent intent = new Intent(SDCardOptimizerAct.this, clazz);
            intent.putExtra("title", label);
            intent.putExtra("root", root);
            intent.putExtra("key", key);
            SDCardOptimizerAct.this.startActivity(intent);
        }

        public String buildKey(final MountPoint si) {
            // For example, a non-rooted mount with root /storage/x gives "storage:/storage/x". A
            // rooted one gives "rooted/storage/x", with no separator.
            return (si.rooted ? "rooted" : "storage:") + si.root;
        }

        public String getKeyPrefix() {
            return "app";
        }
    }

    private class DiskUsageItem extends UsageItem {
        private String label;
        private MountPoint storageInfo;

        DiskUsageItem(final String label, final MountPoint storageInfo) {
            this.label = label;
            this.storageInfo = storageInfo;
        }

        @Override
        public void run() {
            launchUsageActivity(buildKey(storageInfo), label, storageInfo.root, DiskUsage.class);
        }
    }

    /**
     * Opens the app-usage screen with the literal root "apps" and the key from getKeyPrefix.
     */
    private class AppUsageItem extends UsageItem {
        private String label;

        public AppUsageItem(final String label) {
            this.label = label;
        }

        @Override
        public void run() {
            launchUsageActivity(getKeyPrefix(), label, "apps", AppUsage.class);
        }
    }

    /**
     * Holds the activity through a WeakReference and rechecks it, together with the cancel flags,
     * before each stage via shouldStop. It writes the activity's directory fields from
     * doInBackground and reads them in onPostExecute.
     */
    class StorageScanTask extends CommonTask<Void, Void, Void> {
        WeakReference<Activity> activityRef;
        private ProgressDialog progressDialog;
        /**
         * Set by cancelTask, and checked alongside isCancelled so the task stops even if the
         * underlying cancel has no effect.
         */
        private boolean cancelled;

        /**
         * -1 marks a size that is unknown. onPostExecute shows only values that are zero or more.
         */
        private long internalTotal = -1, internalFree = -1, internalUsed = -1;
        private double internalUsedPercent = -1;
        private long externalTotal = -1, externalFree = -1, externalUsed = -1;
        private double externalUsedPercent = -1;
        private Runnable onFinished;

        public StorageScanTask(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            final Activity activity = activityRef.get();
            // The wait dialog is shown only while the activity is alive. A failure to show it is
            // only logged.
            if (activity != null && !activity.isFinishing()) {
                try {
                    progressDialog = ProgressDialogs.showProgressDialog(activity, "", getString(R.string.msg_wait_a_moment));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            final Activity activity = activityRef.get();

            if (activity == null || shouldStop()) {
                return null;
            }

            // The volume list is refreshed before any of the DeviceInfo byte queries below run.
            DeviceInfo.fillVolumeList();

            if (shouldStop()) {
                return null;
            }

            // Cleared before the loop, so a storage that has disappeared since the last scan is
            // not reported again.
            internalSDCardDir = null;
            externalSDCardDir = null;

            for (File sdcardDir : AppSettings.selectedFiles) {
                if (sdcardDir.exists() && sdcardDir.isDirectory()) {
                    // An entry is treated as internal only if it is the same file as
                    // Environment.getExternalStorageDirectory(). Every other existing directory
                    // becomes the external one, and a later match overwrites an earlier one.
                    if (FileUtils2.isSameFile(sdcardDir, Environment.getExternalStorageDirectory())) {
                        internalSDCardDir = sdcardDir;
                        internalTotal = DeviceInfo.externalTotalBytes();
                        internalFree = DeviceInfo.externalFreeBytes();
                        // Used size and percent are computed only when both queries returned a
                        // size. Otherwise they stay at -1.
                        if (internalTotal != -1 && internalFree != -1) {
                            internalUsed = internalTotal - internalFree;
                            // For example, a total of 32,000,000,000 and free of 8,000,000,000
                            // give used 24,000,000,000 and 75.0 percent.
                            internalUsedPercent = (internalUsed / (double) internalTotal) * 100;
                        }
                    } else {
                        externalSDCardDir = sdcardDir;
                        externalTotal = DeviceInfo.totalBytes(sdcardDir);
                        externalFree = DeviceInfo.freeBytes(sdcardDir);
                        if (externalTotal != -1 && externalFree != -1) {
                            externalUsed = externalTotal - externalFree;
                            externalUsedPercent = (externalUsed / (double) externalTotal) * 100;
                        }

                        // The loop ends early only when an external entry is found after the
                        // internal one is already set. An internal match never breaks the loop.
                        if (internalSDCardDir != null && externalSDCardDir != null) {
                            break;
                        }
                    }
                }

                // Cancellation is checked after every entry, so a cancelled scan stops before
                // visiting the rest of the list.
                if (shouldStop()) {
                    return null;
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            final Activity activity = activityRef.get();

            // A cancelled or orphaned task leaves the views untouched. Its dialog is dismissed by
            // cancelTask instead.
            if (activity == null || shouldStop()) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Stops the swipe spinner when the scan was started by a pull-to-refresh.
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            try {
                // With no storage found, the screen shows a toast and closes itself.
                if (internalSDCardDir == null && externalSDCardDir == null) {
                    ToastUtil.showToastWithDuration(activity, getString(R.string.sdopt_msg_doesnt_exist_sdcard), Toast.LENGTH_SHORT);
                    finish();
                } else {

                    if (internalSDCardDir != null) {
                        internalLayout.setVisibility(View.VISIBLE);
                        // The percent is truncated, not rounded: 75.9 shows as 75 on the bar and
                        // as 75% in the label.
                        if (internalUsedPercent >= 0) {
                            if (internalProgressBar != null) {
                                internalProgressBar.setProgress((int) internalUsedPercent);
                            } else {
                                internalProgress.setProgress((int) internalUsedPercent);
                            }
                            internalPercentTv.setText(((int) internalUsedPercent) + "%");
                        }
                        if (internalUsed >= 0) {
                            internalUsedTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, internalUsed));
                        }
                        if (internalFree >= 0) {
                            internalFreeTv.setText(getString(R.string.free) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, internalFree));
                        }
                    } else {
                        // Hiding the section also removes it as a tap target. isInternalSelected
                        // is left as it was.
                        internalLayout.setVisibility(View.GONE);
                    }

                    if (externalSDCardDir != null) {
                        externalLayout.setVisibility(View.VISIBLE);
                        if (externalUsedPercent >= 0) {
                            if (externalProgressBar != null) {
                                externalProgressBar.setProgress((int) externalUsedPercent);
                            } else {
                                externalProgress.setProgress((int) externalUsedPercent);
                            }
                            externalPercentTv.setText(((int) externalUsedPercent) + "%");
                        }
                        if (externalUsed >= 0) {
                            externalUsedTv.setText(getString(R.string.used) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, externalUsed));
                        }
                        if (externalFree >= 0) {
                            externalFreeTv.setText(getString(R.string.free) + ": " + Formatter.formatFileSize(SDCardOptimizerAct.this, externalFree));
                        }
                    } else {
                        externalLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }

        /**
         * Only the first call has an effect. It passes false to cancel, and the background loop
         * stops at its next shouldStop check.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);

                // The dialog is dismissed only while the activity is still reachable.
                if (activityRef != null && activityRef.get() != null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

        private boolean shouldStop() {
            // True once this task is cancelled through either flag, or once the activity is
            // collected or finishing.
            return cancelled || isCancelled() || activityRef == null || activityRef.get() == null || activityRef.get().isFinishing();
        }
    }

}
