/*
 * Lists installed apps in a selectable list and runs actions on them. loadApps cancels any running
 * LoadTask, ends selection mode and starts a new LoadTask, which reads the packages off the UI
 * thread and refills the adapter. It runs on create, on pull-to-refresh and when the system-app
 * switch changes. A plain tap opens the per-app context menu, or toggles the row while the action
 * mode is on; a long tap toggles it. The checked flag on each AppEntry is the selection state,
 * which onSelectionChanged turns into the action mode and its title. Backups copy one APK at a
 * time, each step started from the callback of the copy before it.
 */
package org.sellatec.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dalvero.zippertools.R;
import org.sellatec.app.task.SendAppTask;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * App manager: lists the installed apps (the user's own, or all with the menu switch) with
 * version, size and install date. An app can be started, backed up as an APK into the backup
 * folder, sent, uninstalled, looked up in the store or shown in detail; several selected apps can
 * be backed up at once. The restore screen (RestoreAppActivity) lists the backed-up APKs.
 */
public class ApplicationManager extends BaseApplicationActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Ids of the options menu items; they are kept apart from the ACTION ids, which the context
     * menu and the action mode use.
     */
    private static final int MENU_SHOW_SYSTEM = 101;
    private static final int MENU_RESTORE = 102;

    /**
     * ACTION_BACKUP appears both in the context menu (one app) and in the action mode (every
     * checked app).
     */
    private static final int ACTION_OPEN = 1;
    private static final int ACTION_BACKUP = 2;
    private static final int ACTION_SEND = 3;
    private static final int ACTION_UNINSTALL = 4;
    private static final int ACTION_MARKET = 5;
    private static final int ACTION_DETAILS = 6;

    private SwipeRefreshLayout refreshLayout;
    private ListView appListView;
    private SelectableAdapter<AppEntry> adapter;
    private boolean showSystemApps = false;
    /**
     * Set by a plain tap just before the context menu opens, and -1 otherwise;
     * onContextItemSelected resets it after each use.
     */
    private int selectedPosition = -1;
    /**
     * Kept so that a new load or onDestroy can cancel the task still running.
     */
    private LoadTask loadTask;

    /**
     * One row of the list. checked lives on the entry, not on the view, so the selection survives
     * row views being recycled.
     */
    static final class AppEntry {
        ApplicationInfo info;
        CharSequence label;
        String packageName;
        String versionName;
        long size;
        long installTime;
        boolean checked;
    }

    /** The folder the backed-up APKs go to and the restore screen lists. */
    public static File getBackupDir() {
        // A fixed folder under the external storage root, shared by backup and by the restore
        // screen.
        return new File(Environment.getExternalStorageDirectory(), "ZipperTools/AppBackup");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lst_view);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(R.string.appmgr_title);
        initBaseViews();

        // Shared layout buttons are relabelled here: the export button backs up the checked apps,
        // and the other button opens the restore list.
        Button backupButton = (Button) findViewById(R.id.btn_export);
        backupButton.setText(R.string.archive);
        backupButton.setOnClickListener(this);
        Button restoreListButton = (Button) findViewById(R.id.backup_install_tb);
        restoreListButton.setText(R.string.restore);
        restoreListButton.setOnClickListener(this);
        findViewById(R.id.btn_sel_all).setOnClickListener(this);
        findViewById(R.id.btn_desel_all).setOnClickListener(this);
        // Search and abbreviation views of the shared layout are hidden, since this screen does
        // not use them.
        findViewById(R.id.abbrExpLayout).setVisibility(View.GONE);
        findViewById(R.id.searchOpenBtn).setVisibility(View.GONE);
        findViewById(R.id.searchLayout).setVisibility(View.GONE);
        findViewById(R.id.fab).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        refreshLayout.setOnRefreshListener(this);
        appListView = (ListView) findViewById(R.id.appListView);
        // Registering the list lets openContextMenu show the per-app menu from a plain tap.
        registerForContextMenu(appListView);

        adapter = new SelectableAdapter<AppEntry>(this, R.layout.app_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when the list offers one and only inflates a new one
                // when it does not.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.app_item, parent, false);
                }
                final AppEntry entry = getItem(position);
                ((TextView) convertView.findViewById(R.id.app_name)).setText(entry.label);
                ((TextView) convertView.findViewById(R.id.app_version)).setText(
                        getString(R.string.version) + " " + (entry.versionName == null ? "" : entry.versionName));
                ((TextView) convertView.findViewById(R.id.app_size)).setText(Formatter.formatFileSize(getContext(), entry.size));
                TextView timeView = (TextView) convertView.findViewById(R.id.app_time);
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(DateUtils.formatDateTime(getContext(), entry.installTime,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                TextView pathView = (TextView) convertView.findViewById(R.id.app_path);
                pathView.setVisibility(View.VISIBLE);
                pathView.setText(entry.packageName);
                // The lock icon marks system apps; those only appear once the system-app switch is
                // on.
                convertView.findViewById(R.id.img_lock).setVisibility(
                        (entry.info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? View.VISIBLE : View.GONE);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.img_app_icon);
                // If the icon fails to load, the generic APK icon is shown in its place.
                try {
                    iconView.setImageDrawable(entry.info.loadIcon(getPackageManager()));
                } catch (Exception e) {
                    iconView.setImageResource(R.drawable.file_apk_icon);
                }
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.ckb_app);
                // Drops any checked-change listener before setChecked, so only entry.checked sets
                // the box. User taps go through the click listener, which captures this row's
                // entry.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(entry.checked);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entry.checked = ((CheckBox) v).isChecked();
                        onSelectionChanged();
                    }
                });
                // Checked rows get a half-transparent gray background; unchecked rows get a fully
                // transparent one.
                convertView.setBackgroundColor(entry.checked ? 0x80cccccc : 0x00000000);
                return convertView;
            }

            @Override
            int getSelectedCount() {
                int count = 0;
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).checked) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            void clearSelection() {
                for (int i = 0; i < getCount(); i++) {
                    getItem(i).checked = false;
                }
                notifyDataSetChanged();
            }
        };
        selectionAdapter = adapter;
        appListView.setAdapter(adapter);

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the action mode is open, a tap toggles the row; otherwise it remembers the
                // row for onCreateContextMenu and onContextItemSelected.
                if (actionMode != null) {
                    AppEntry entry = adapter.getItem(position);
                    entry.checked = !entry.checked;
                    onSelectionChanged();
                } else {
                    selectedPosition = position;
                    openContextMenu(appListView);
                }
            }
        });
        appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppEntry entry = adapter.getItem(position);
                entry.checked = !entry.checked;
                onSelectionChanged();
                // Returning true consumes the long tap, so the system does not also open the
                // context menu registered for the list.
                return true;
            }
        });

        loadApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancelling means the task's onPostExecute does not run, so the adapter of a
            // destroyed activity is not filled.
            loadTask.cancel(true);
        }
    }

    private void onSelectionChanged() {
        // Redraws first so the row backgrounds match the flags. A count of 1 or more opens the
        // action mode and 0 closes it, and the title shows the count.
        adapter.notifyDataSetChanged();
        int count = adapter.getSelectedCount();
        if (count > 0) {
            showActionMode();
        } else {
            finishActionMode();
        }
        updateActionTitle(count);
    }

    @Override
    public void onRefresh() {
        loadApps();
    }

    private void loadApps() {
        // Cancelling the old task keeps two loads from filling the adapter one after the other.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The reload replaces every entry and the checked flags with them, so selection mode is
        // ended first.
        finishActionMode();
        loadTask = new LoadTask();
        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Reads the installed packages off the UI thread, sorted by label. */
    private class LoadTask extends AsyncTask<Void, Void, List<AppEntry>> {
        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            PackageManager pm = getPackageManager();
            ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
            for (PackageInfo pkg : pm.getInstalledPackages(0)) {
                // A cancelled load stops early; its partial list is not shown, because
                // onPostExecute does not run for a cancelled task.
                if (isCancelled()) {
                    return entries;
                }
                ApplicationInfo info = pkg.applicationInfo;
                // Skips packages without application info and, unless the switch is on, system
                // apps. showSystemApps is read here on the background thread.
                if (info == null || (!showSystemApps && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                    continue;
                }
                AppEntry entry = new AppEntry();
                entry.info = info;
                entry.packageName = pkg.packageName;
                entry.versionName = pkg.versionName;
                entry.label = info.loadLabel(pm);
                entry.installTime = pkg.firstInstallTime;
                // The size is only that of the APK at sourceDir; it stays 0 when sourceDir is
                // null, and File.length gives 0 for a missing file.
                if (info.sourceDir != null) {
                    entry.size = new File(info.sourceDir).length();
                }
                entries.add(entry);
            }
            // Collator sorts by the current locale's rules. String.valueOf turns a null label into
            // "null" rather than failing.
            final Collator collator = Collator.getInstance();
            Collections.sort(entries, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry a, AppEntry b) {
                    return collator.compare(String.valueOf(a.label), String.valueOf(b.label));
                }
            });
            return entries;
        }

        @Override
        protected void onPostExecute(List<AppEntry> entries) {
            refreshLayout.setRefreshing(false);
            // The spinner is stopped first, and the list is left alone if the activity is
            // finishing.
            if (isFinishing()) {
                return;
            }
            // Turning off notify-on-change keeps clear and addAll from each redrawing the list;
            // the single notifyDataSetChanged redraws once and turns it back on.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(entries);
            adapter.notifyDataSetChanged();
            if (entries.isEmpty()) {
                DialogHelper.showMessage(ApplicationManager.this, R.string.no_installed_app);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_RESTORE, 0, R.string.restore).setIcon(android.R.drawable.ic_menu_revert);
        // The checkable item shows the current switch state when the menu is built.
        menu.add(0, MENU_SHOW_SYSTEM, 0, R.string.appmgr_show_system_apps).setCheckable(true).setChecked(showSystemApps);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHOW_SYSTEM) {
            // Flipping the switch reloads, since system apps are filtered during loading and not
            // in the adapter.
            showSystemApps = !showSystemApps;
            item.setChecked(showSystemApps);
            loadApps();
            return true;
        } else if (item.getItemId() == MENU_RESTORE) {
            openRestoreList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void populateActionMenu(Menu menu) {
        menu.add(0, ACTION_BACKUP, 0, R.string.archive).setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    protected boolean handleActionItem(MenuItem item) {
        if (item.getItemId() == ACTION_BACKUP) {
            backupApps(getCheckedEntries());
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_export) {
            // Does the same as the action-mode backup item, on whatever is checked; with nothing
            // checked, backupApps only shows a message.
            backupApps(getCheckedEntries());
        } else if (id == R.id.backup_install_tb) {
            openRestoreList();
        } else if (id == R.id.btn_sel_all) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Checks every row, then onSelectionChanged opens the action mode with the full
                // count.
                adapter.getItem(i).checked = true;
            }
            onSelectionChanged();
        } else if (id == R.id.btn_desel_all) {
            finishActionMode();
            adapter.clearSelection();
        } else if (id == R.id.fab) {
            openOptionsMenu();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds no menu unless a plain tap recorded a position that is still inside the current
        // list.
        if (selectedPosition < 0 || selectedPosition >= adapter.getCount()) {
            return;
        }
        menu.setHeaderTitle(adapter.getItem(selectedPosition).label);
        menu.add(0, ACTION_OPEN, 0, R.string.open);
        menu.add(0, ACTION_BACKUP, 0, R.string.archive);
        menu.add(0, ACTION_SEND, 0, R.string.appmgr_send);
        menu.add(0, ACTION_UNINSTALL, 0, R.string.appmgr_uninstall);
        menu.add(0, ACTION_MARKET, 0, R.string.search_market);
        menu.add(0, ACTION_DETAILS, 0, R.string.details);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = selectedPosition;
        // Cleared before use so a later menu cannot reuse this position, and checked again because
        // the list may have been reloaded while the menu was open.
        selectedPosition = -1;
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        AppEntry entry = adapter.getItem(position);
        switch (item.getItemId()) {
            case ACTION_OPEN: {
                // Apps without a launcher activity have no launch intent; a message is shown
                // instead.
                Intent intent = getPackageManager().getLaunchIntentForPackage(entry.packageName);
                if (intent != null) {
                    startSafely(intent);
                } else {
                    DialogHelper.showMessage(this, R.string.appmgr_no_launcher);
                }
                return true;
            }
            case ACTION_BACKUP: {
                ArrayList<AppEntry> list = new ArrayList<AppEntry>();
                list.add(entry);
                backupApps(list);
                return true;
            }
            case ACTION_SEND:
                sendApp(entry);
                return true;
            case ACTION_UNINSTALL:
                // ACTION_DELETE with a "package:" URI asks the system to uninstall that package.
                startSafely(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + entry.packageName)));
                return true;
            case ACTION_MARKET:
                // The market URI needs an app that handles it; the wrapper below catches the
                // failure when none does.
                startSafely(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entry.packageName)));
                return true;
            case ACTION_DETAILS:
                showDetails(entry);
                return true;
        }
        return false;
    }

    private void startSafely(Intent intent) {
        // Any failure to start, such as no activity matching the intent, is logged and shown as a
        // short toast instead of ending the screen.
        try {
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
            ToastUtil.showToastWithDuration(this, getString(R.string.appmgr_no_activity), Toast.LENGTH_SHORT);
        }
    }

    private ArrayList<AppEntry> getCheckedEntries() {
        ArrayList<AppEntry> list = new ArrayList<AppEntry>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).checked) {
                list.add(adapter.getItem(i));
            }
        }
        return list;
    }

    /** "Label_1.2.apk", with the characters a file name can't hold replaced. */
    static String apkFileName(AppEntry entry) {
        // Label "My App" with version "1.2" gives "My App_1.2.apk". Label "A/B" without a version
        // gives "A_B.apk", since each of \ / : * ? " < > | becomes "_".
        String name = String.valueOf(entry.label) + (entry.versionName != null ? "_" + entry.versionName : "");
        return name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".apk";
    }

    /**
     * Copies the APKs of the given apps into the backup folder, one after another.
     */
    private void backupApps(final List<AppEntry> entries) {
        // Nothing is created when no app was chosen.
        if (entries.isEmpty()) {
            DialogHelper.showMessage(this, R.string.msg_noselect_file);
            return;
        }
        final File dir = getBackupDir();
        // mkdirs fails if a file of that name is in the way or the storage cannot be written, and
        // then the backup stops with a message.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            DialogHelper.showMessage(this, getString(R.string.fail_create_archive_folder, dir.getAbsolutePath()));
            return;
        }
        // Gathers the copied files across all steps; its size is the count in the final toast.
        final ArrayList<File> done = new ArrayList<File>();
        backupNext(entries, 0, dir, done);
    }

    private void backupNext(final List<AppEntry> entries, final int index, final File dir, final ArrayList<File> done) {
        // Past the last entry the chain ends: selection mode closes, checks are cleared, and a
        // toast reports how many APKs went to which folder.
        if (index >= entries.size()) {
            finishActionMode();
            adapter.clearSelection();
            ToastUtil.showToastWithDuration(this, getString(R.string.appmgr_backup_done, done.size(), dir.getAbsolutePath()),
                    Toast.LENGTH_LONG);
            return;
        }
        AppEntry entry = entries.get(index);
        // Entries without an APK path are skipped without a copy, so with three apps of which one
        // lacks a path, done ends with 2.
        if (entry.info.sourceDir == null) {
            backupNext(entries, index + 1, dir, done);
            return;
        }
        new SendAppTask(this, new File(entry.info.sourceDir), new File(dir, apkFileName(entry)), new ResultCallback<File>() {
            @Override
            public void accept(File file) {
                done.add(file);
                // The next copy starts only from this callback, so the copies run in order. The
                // chain stops when the activity is finishing.
                if (!isFinishing()) {
                    backupNext(entries, index + 1, dir, done);
                }
            }
        }).startTask((Void) null);
    }

    /**
     * Copies the app's APK under its label into the cache folder and offers it to other apps.
     */
    private void sendApp(AppEntry entry) {
        if (entry.info.sourceDir == null) {
            return;
        }
        // Uses the external cache folder when there is one, and the internal cache folder
        // otherwise.
        File target = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), apkFileName(entry));
        new SendAppTask(this, new File(entry.info.sourceDir), target, new ResultCallback<File>() {
            @Override
            public void accept(File file) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type of an APK lets the chooser offer apps that accept package files.
                intent.setType("application/vnd.android.package-archive");
                intent.putExtra(Intent.EXTRA_STREAM, FileUriUtil.getUriForFile(file, intent));
                startSafely(Intent.createChooser(intent, getString(R.string.appmgr_send)));
            }
        }).startTask((Void) null);
    }

    private void showDetails(AppEntry entry) {
        // Keys and values are parallel lists in display order; the dialog pairs them by index.
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        keys.add(getString(R.string.pkg_name));
        values.add(entry.packageName);
        keys.add(getString(R.string.version));
        values.add(entry.versionName == null ? "" : entry.versionName);
        // If the package can no longer be read, for example after an uninstall, the error is
        // logged and the version-code and update rows are left out.
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(entry.packageName, 0);
            keys.add(getString(R.string.version_code));
            values.add(String.valueOf(pkg.versionCode));
            keys.add(getString(R.string.appmgr_updated));
            values.add(DateUtils.formatDateTime(this, pkg.lastUpdateTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        keys.add(getString(R.string.file_path));
        values.add(entry.info.sourceDir == null ? "" : entry.info.sourceDir);
        keys.add(getString(R.string.appmgr_size));
        values.add(Formatter.formatFileSize(this, entry.size));
        keys.add(getString(R.string.appmgr_data_dir));
        values.add(entry.info.dataDir == null ? "" : entry.info.dataDir);
        new AppDetailsDialog().show(this, String.valueOf(entry.label), keys, values);
    }

    /**
     * Opens the list of backed-up APKs; archiving there moves them into the backup folder's
     * "archive" subfolder.
     */
    private void openRestoreList() {
        File dir = getBackupDir();
        // Makes sure the folder exists before the restore screen lists it; the result of mkdirs is
        // not checked.
        dir.mkdirs();
        Intent intent = new Intent(this, RestoreAppActivity.class);
        // The restore screen gets the backup folder and, under it, the "archive" subfolder as
        // extras.
        intent.putExtra("restore_path", dir.getAbsolutePath());
        intent.putExtra("archive_path", new File(dir, "archive").getAbsolutePath());
        startActivity(intent);
    }
}
