/*
 * Lets the user pick installed, non-system apps and returns the package file paths of the chosen
 * ones. onCreate sets up a three-column grid and starts LoadApkTask, which reads the installed
 * apps from the PackageManager, sorts them by label and only then creates ApkAdapter. Until then
 * apkAdapter is null, so the menu and the Select button act on nothing. Each ApkItem keeps its own
 * selected flag, which the view holders toggle and the menu sets in bulk, so a choice survives row
 * recycling. Select returns the selected paths that still exist; Cancel, or an empty choice,
 * finishes with RESULT_CANCELED.
 */
package com.renvanix.apk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;

/**
 * Picks installed applications to send: each row is an app, the result is the paths of the
 * chosen apps' package files (.apk) under "extra_select_files", like the other pickers.
 */
public class CustomApkActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private Button selectButton;
    private Button cancelButton;
    private View loadingBar;
    private ApkAdapter apkAdapter;
    private LoadApkTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_server_gallery);

        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        setTitle(R.string.application);
        selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        // This layout's album spinner has no use for an app list, so it is hidden.
        findViewById(R.id.albumSpinner).setVisibility(View.GONE);
        loadingBar = findViewById(R.id.loadingBar);
        recyclerView = (RecyclerView) findViewById(R.id.phoneImageGrid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The task is kept in a field so that onDestroy can cancel it.
        loadTask = new LoadApkTask();
        loadTask.startTask((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the task has delivered its list there is no adapter, so the menu items do
        // nothing, though the event is still reported as handled.
        if (apkAdapter != null) {
            switch (item.getItemId()) {
            case R.id.menu_select_all:
                apkAdapter.setAllSelected(true);
                break;
            case R.id.menu_deselect_all:
                apkAdapter.setAllSelected(false);
                break;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Once cancelled, doInBackground skips the apps it has not yet read, and onPostExecute
            // builds no adapter.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (selectButton == v) {
            ArrayList<String> paths = new ArrayList<String>();
            if (apkAdapter != null) {
                for (ApkItem item : apkAdapter.items) {
                    // A path is taken only if its file still exists, because an app may have been
                    // uninstalled after the list was read; three ticked apps, one of them since
                    // removed, give a two-element array.
                    if (item.selected && new File(item.path).exists()) {
                        paths.add(item.path);
                    }
                }
            }
            // If no usable path is left, the caller gets RESULT_CANCELED and never an empty array.
            if (paths.size() > 0) {
                Intent result = new Intent();
                result.putExtra("extra_select_files", paths.toArray(new String[paths.size()]));
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        } else if (cancelButton == v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * One row holds the app's info for the icon, its label for sorting and display, the package
     * file path that is returned, and the user's choice.
     */
    static class ApkItem {
        ApplicationInfo info;
        String label;
        String path;
        boolean selected;
    }

    class ApkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        CheckBox checkBox;
        TextView nameView;
        ApkItem item;

        ApkViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.thumbIv);
            checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
            nameView = (TextView) itemView.findViewById(R.id.nameTv);
            // The box and the icon both toggle the row; a clicked CheckBox has already flipped
            // itself, so onClick sets it from the item to keep the two in step.
            checkBox.setOnClickListener(this);
            iconView.setOnClickListener(this);
        }

        void bind(ApkItem item) {
            this.item = item;
            nameView.setText(item.label);
            checkBox.setChecked(item.selected);
            // The icon is loaded from the PackageManager on every bind and is not cached in the
            // item.
            iconView.setImageDrawable(item.info.loadIcon(getPackageManager()));
        }

        @Override
        public void onClick(View v) {
            // The flag lives in the ApkItem, so a recycled holder shows the right state when bind
            // runs for another row.
            item.selected = !item.selected;
            checkBox.setChecked(item.selected);
        }
    }

    class ApkAdapter extends RecyclerView.Adapter<ApkViewHolder> {
        final List<ApkItem> items;
        private final LayoutInflater inflater;

        ApkAdapter(List<ApkItem> items) {
            this.items = items;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * notifyDataSetChanged rebinds the visible rows so their boxes match the new flags.
         */
        void setAllSelected(boolean selected) {
            for (ApkItem item : items) {
                item.selected = selected;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ApkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ApkViewHolder(inflater.inflate(R.layout.wifi_server_audioitem, parent, false));
        }

        @Override
        public void onBindViewHolder(ApkViewHolder holder, int position) {
            holder.bind(items.get(position));
        }
    }

    /** lists the apps installed by the user (system apps left out), sorted by name */
    class LoadApkTask extends CommonTask<Void, Void, List<ApkItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ApkItem> doInBackground(Void... params) {
            List<ApkItem> items = new ArrayList<ApkItem>();
            try {
                PackageManager pm = getPackageManager();
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    // System apps and entries without a package path are left out; once the task
                    // is cancelled every remaining entry is skipped too, so the loop ends with a
                    // partial list.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.sourceDir == null || isCancelled()) {
                        continue;
                    }
                    ApkItem item = new ApkItem();
                    item.info = info;
                    item.label = String.valueOf(info.loadLabel(pm));
                    item.path = info.sourceDir;
                    items.add(item);
                }
                // Labels are compared ignoring case, so "alpha" sorts before "Beta".
                Collections.sort(items, new Comparator<ApkItem>() {
                    @Override
                    public int compare(ApkItem a, ApkItem b) {
                        return a.label.compareToIgnoreCase(b.label);
                    }
                });
            } catch (Exception e) {
                // On a failure the apps gathered so far are still returned, possibly unsorted.
                ErrorLogger.log(e);
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ApkItem> result) {
            super.onPostExecute(result);
            // The list is shown only if the task was not cancelled and the activity is not
            // finishing.
            loadingBar.setVisibility(View.GONE);
            if (!isCancelled() && !isFinishing()) {
                apkAdapter = new ApkAdapter(result);
                recyclerView.setAdapter(apkAdapter);
            }
        }
    }
}
