/*
 * Shows one permission's label and description in a list header, and below it the installed
 * packages that a PackageSelectTask returns for that permission. The permission and the screen
 * title arrive as intent extras. onCreate builds the views first because loadPermissionInfo writes
 * into the header and then starts the task. Tapping a row opens the system app-details screen,
 * while the adapter's click listener opens a popup to launch or uninstall that package. onStop
 * cancels a running search and onResume restarts it, after pruning packages whose APK file is
 * gone.
 */
package org.dalvero.appperm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.dalvero.appperm.controller.PackageSelectTask;
import org.dalvero.appperm.view.HeaderView;
import org.dalvero.appperm.view.PackageListAdapter;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class AppPermDetailActivity extends AppCompatActivity {
    private ListView listView;
    private PackageListAdapter adapter;
    private HeaderView header;
    /**
     * Non-null only between start in loadPermissionInfo and either the result callback or a cancel
     * in onStop.
     */
    private PackageSelectTask selectTask;

    private String title;
    private String permission;
    private boolean reloadPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apperm_detail_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            permission = intent.getStringExtra("permission");
        }
        getSupportActionBar().setTitle(title);
        initViews();
        loadPermissionInfo(permission);
    }

    private void initViews() {
        adapter = new PackageListAdapter(getApplicationContext());
        adapter.setClickListener(packageClickListener);

        header = new HeaderView(getApplicationContext());
        listView = (ListView) findViewById(R.id.list_package);
        listView.setOnItemClickListener(itemClickListener);
        listView.addHeaderView(header.getView());
        // Header and footer count as extra list rows, which shifts item positions. The item
        // listener therefore reads the row tag instead of the position.
        listView.addFooterView(getLayoutInflater().inflate(R.layout.appperm_footer_dummy, null));
        listView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit slides right, whether the screen is left through
        // the Up button or through the default back handling, which also calls finish.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pruning runs on every resume, so packages removed while this screen was hidden, for
        // example through the popup's delete action, are dropped before the list is redrawn.
        refreshPackages();
        adapter.notifyDataSetChanged();
        // True only when onStop interrupted a search, so the search is restarted from scratch.
        if (reloadPackages) {
            reloadPackages = false;
            loadPermissionInfo(permission);
        }
    }

    @Override
    protected void onStop() {
        if (selectTask != null) {
            selectTask.requestCancel();
            selectTask = null;
            reloadPackages = true;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private View.OnClickListener packageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The tag is cast without a type check, so the clicked view must carry a
                // PackageInfo tag, or a ClassCastException results.
                PackageInfo info = (PackageInfo) v.getTag();
                showPopupMenu(info.packageName, v);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view.getTag() != null) {
                PackageInfo info = (PackageInfo) view.getTag();
                openAppSettings(info.packageName);
            }
        }
    };

    private void loadPermissionInfo(String permission) {
        // A null permission, meaning no extra was supplied, leaves the header empty and starts no
        // search, so the list stays empty.
        if (permission != null) {
            // An unknown permission makes getPermissionInfo throw. The error is logged and the
            // header is left unfilled, but the package search below still starts.
            try {
                PackageManager pm = getPackageManager();
                PermissionInfo permInfo = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                header.setPermission(permission);
                header.setName(permInfo.loadLabel(pm).toString());
                header.setDescription(permInfo.loadDescription(pm));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            selectTask = new PackageSelectTask(this);
            selectTask.setCallback(selectListener);
            selectTask.setPermission(permission);
            selectTask.start();
        }
    }

    private PackageSelectTask.ResultListener selectListener = new PackageSelectTask.ResultListener() {

        @Override
        public void onItemsLoaded(List<PackageInfo> packages) {
            // Clearing the field marks the search as done, so onStop will not cancel it or trigger
            // a reload. The returned list then replaces the adapter's data.
            selectTask = null;
            adapter.setPackages(packages);
            adapter.notifyDataSetChanged();
        }
    };

    private void refreshPackages() {
        List<PackageInfo> packages = adapter.getPackages();
        // Walks backwards so that removing index i does not shift the entries still to be visited.
        // With three entries where index 1 is missing, the loop checks 2, removes 1, then checks
        // 0. Each removal happens in place on the list that adapter.getPackages returns.
        for (int i = packages.size() - 1; i >= 0; i--) {
            File f = new File(packages.get(i).applicationInfo.sourceDir);
            if (!f.exists()) {
                packages.remove(i);
            }
        }
    }

    private void showPopupMenu(final String packageName, View anchor) {
        // The themed wrapper context gives the popup the ToolboxPopupMenu style instead of the
        // activity theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.ToolboxPopupMenu);

        PopupMenu popup;
        popup=new PopupMenu(ctw, anchor);

        popup.inflate(R.menu.apperm_popup_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_execute:
                        launchApp(packageName);
                        break;

                    case R.id.menu_delete:
                        uninstallApp(packageName);
                        break;
                }

                // Returns false for both actions, reporting the click as not consumed.
                return(false);
            }
        });

        popup.show();
    }

    private void openAppSettings(String packageName) {
        try {
            Intent intent = new Intent();
            final int apiVersion = Build.VERSION.SDK_INT;
            // From API 9 on, the app-details screen is reached through a package URI, which
            // Uri.fromParts builds as package:<name>.
            if (apiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", packageName, null));
                startActivity(intent);
            } else { // below 2.3
                intent.setAction(Intent.ACTION_VIEW);
                // Older releases are addressed through an explicit settings component, with the
                // package name sent under both extra keys.
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", packageName);
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    private void launchApp(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            Intent startApp = pm.getLaunchIntentForPackage(packageName);
            startActivity(startApp);
        } catch (Exception e) {
        }
    }

    private void uninstallApp(String packageName) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_DELETE);
            // ACTION_DELETE with a package URI asks the system to uninstall the app. The list only
            // shrinks at the next onResume, once the APK is gone.
            i.setData(Uri.parse("package:" + packageName));
            startActivity(i);
        } catch (Exception e) {
            ErrorLogger.log("test", "exception: " + e);
        }
    }
}
