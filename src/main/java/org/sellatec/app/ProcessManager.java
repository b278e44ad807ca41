/*
 * Lists the running processes and lets the user act on one of them. Resume, swipe-to-refresh and
 * the refresh menu item all call loadProcesses. It takes a fresh snapshot of the processes,
 * fetches memory for every pid in one call, and replaces the adapter contents. A tap or long click
 * stores the row in selectedPosition. The context menu callbacks then read that field to build and
 * run the stop or details actions, and clear it once an action is chosen.
 */
package org.sellatec.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * Process manager: lists the running processes with their app, importance and memory use. A
 * process's app can be stopped (background processes only, as the system allows) or its
 * settings page opened.
 */
public class ProcessManager extends GalaxyMenuAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * MENU_REFRESH belongs to the options menu and the ACTION ids to the context menu. Each menu's
     * selections arrive in their own callback, so the values only need to be unique within one
     * menu.
     */
    private static final int MENU_REFRESH = 101;
    private static final int ACTION_KILL = 1;
    private static final int ACTION_SETTINGS = 2;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyView;
    private ArrayAdapter<ProcessEntry> adapter;
    /**
     * Holds the row index for the context menu, or -1 when no row is chosen. Click and long-click
     * set it, onCreateContextMenu reads it and onContextItemSelected resets it.
     */
    private int selectedPosition = -1;

    /**
     * Holds one list row per running process. info stays null when the package lookup fails, and
     * label then keeps the process name. memoryKb stays 0 when no memory figure was read.
     */
    static final class ProcessEntry {
        String processName;
        String packageName;
        CharSequence label;
        ApplicationInfo info;
        int pid;
        int importance;
        int memoryKb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.process_manager);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(R.string.procmgr_title);
        initGalaxyMenu();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        refreshLayout.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.emptyTv);
        listView.setEmptyView(emptyView);
        registerForContextMenu(listView);

        // Fills the shared app_item layout for a process: the time and checkbox views are hidden,
        // and the path view shows the process name instead.
        adapter = new ArrayAdapter<ProcessEntry>(this, R.layout.app_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.app_item, parent, false);
                }
                // The second line shows the pid and an importance word. The size is blank for 0
                // kB. Otherwise kB is multiplied by 1024L to get bytes as a long, so 2048 kB is
                // formatted from 2097152 bytes.
                ProcessEntry entry = getItem(position);
                ((TextView) convertView.findViewById(R.id.app_name)).setText(entry.label);
                ((TextView) convertView.findViewById(R.id.app_version)).setText(
                        getString(R.string.procmgr_pid, entry.pid) + "  " + importanceText(entry.importance));
                ((TextView) convertView.findViewById(R.id.app_size)).setText(
                        entry.memoryKb > 0 ? android.text.format.Formatter.formatFileSize(getContext(), entry.memoryKb * 1024L) : "");
                TextView pathView = (TextView) convertView.findViewById(R.id.app_path);
                pathView.setVisibility(View.VISIBLE);
                pathView.setText(entry.processName);
                convertView.findViewById(R.id.app_time).setVisibility(View.GONE);
                convertView.findViewById(R.id.ckb_app).setVisibility(View.GONE);
                // The lock marks system apps; it is hidden when the package is unknown.
                convertView.findViewById(R.id.img_lock).setVisibility(
                        entry.info != null && (entry.info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? View.VISIBLE : View.GONE);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.img_app_icon);
                // Without ApplicationInfo there is no app icon, so the platform's default icon is
                // used.
                if (entry.info != null) {
                    iconView.setImageDrawable(entry.info.loadIcon(getPackageManager()));
                } else {
                    iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        // A plain tap records the row and opens the same context menu a long press would.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                openContextMenu(listView);
            }
        });
        // Returns false so the long click is not consumed and the list's registered context menu
        // still opens, with selectedPosition already set.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is current after returning from a settings page or
        // after another app stops a process.
        loadProcesses();
    }

    @Override
    public void onRefresh() {
        loadProcesses();
        // loadProcesses runs synchronously on this thread, so the spinner can be cleared as soon
        // as it returns.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Lower importance values mean more important processes, so the thresholds are tested in
     * ascending order. For example, 300 fails the FOREGROUND (100) and VISIBLE (200) tests and
     * gives the service text, while 400 gives background.
     */
    private String importanceText(int importance) {
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return getString(R.string.procmgr_foreground);
        } else if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return getString(R.string.procmgr_visible);
        } else if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
            return getString(R.string.procmgr_service);
        }
        return getString(R.string.procmgr_background);
    }

    /**
     * Reads the running processes and their memory use.
     */
    private void loadProcesses() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        ArrayList<ProcessEntry> entries = new ArrayList<ProcessEntry>();
        // A null result leaves entries empty, so the adapter is cleared and the empty view shows.
        if (running != null) {
            // pids keeps the order of running, so memory[i] belongs to running.get(i) in the loop
            // below.
            int[] pids = new int[running.size()];
            for (int i = 0; i < running.size(); i++) {
                pids[i] = running.get(i).pid;
            }
            Debug.MemoryInfo[] memory = null;
            // If the memory query fails, memory stays null and every row is listed without a size.
            try {
                memory = am.getProcessMemoryInfo(pids);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            for (int i = 0; i < running.size(); i++) {
                ActivityManager.RunningAppProcessInfo proc = running.get(i);
                ProcessEntry entry = new ProcessEntry();
                entry.processName = proc.processName;
                entry.pid = proc.pid;
                entry.importance = proc.importance;
                // The first package of pkgList is taken as the process's app. Without one, the
                // process name is tried as a package name.
                entry.packageName = proc.pkgList != null && proc.pkgList.length > 0 ? proc.pkgList[0] : proc.processName;
                entry.label = entry.processName;
                // If the package isn't found, the row keeps its process-name label and a null
                // info.
                try {
                    entry.info = pm.getApplicationInfo(entry.packageName, 0);
                    entry.label = entry.info.loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    entry.info = null;
                }
                // Guards against a missing or shorter memory array, so a size is only set when its
                // index exists.
                if (memory != null && i < memory.length && memory[i] != null) {
                    entry.memoryKb = memory[i].getTotalPss();
                }
                entries.add(entry);
            }
        }
        // Notification is turned off so clear and addAll don't each redraw the list; a single
        // notifyDataSetChanged updates it and turns notification back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(entries);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            loadProcesses();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // If no row is chosen or the list has shrunk past it, the menu gets no items and so is not
        // shown.
        if (selectedPosition < 0 || selectedPosition >= adapter.getCount()) {
            return;
        }
        ProcessEntry entry = adapter.getItem(selectedPosition);
        menu.setHeaderTitle(entry.label);
        // The stop action is left out for this app's own package.
        if (!getPackageName().equals(entry.packageName)) {
            menu.add(0, ACTION_KILL, 0, R.string.procmgr_kill);
        }
        menu.add(0, ACTION_SETTINGS, 0, R.string.details);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is copied and reset first, so a later menu can't act on a stale row even
        // when this one returns early.
        int position = selectedPosition;
        selectedPosition = -1;
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        ProcessEntry entry = adapter.getItem(position);
        if (item.getItemId() == ACTION_KILL) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Only background processes of the package are stopped, as far as the system allows.
            // The toast is shown either way, and the reload shows what actually remains.
            am.killBackgroundProcesses(entry.packageName);
            ToastUtil.showToastWithDuration(this, getString(R.string.procmgr_killed, entry.label), Toast.LENGTH_SHORT);
            loadProcesses();
            return true;
        } else if (item.getItemId() == ACTION_SETTINGS) {
            try {
                // Opens the system app details page for the package. If no activity handles it,
                // the error is logged and a toast is shown instead.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + entry.packageName)));
            } catch (Exception e) {
                ErrorLogger.log(e);
                ToastUtil.showToastWithDuration(this, getString(R.string.appmgr_no_activity), Toast.LENGTH_SHORT);
            }
            return true;
        }
        return false;
    }
}
