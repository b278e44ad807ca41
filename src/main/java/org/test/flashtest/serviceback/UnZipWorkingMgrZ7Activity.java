/*
 * Lists the jobs held by the background UnZipService and lets the user cancel, clear or inspect
 * them. On create or on a new intent, scheduleBind checks that the service is running, then after
 * 300 ms starts and binds it. onServiceConnected registers the callback and calls refreshList,
 * which copies getAllWorks into the works vector behind UnZipWorkAdapter. Callback handlers find a
 * row by matching the id they receive against UnZipWork.result, update that job's fields and
 * redraw the list. The activity closes itself when the service is not running, when binding fails,
 * or when the service returns no jobs or the fetch fails.
 */
package org.test.flashtest.serviceback;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Also the click listener for the Delete all and Cancel all buttons; both open a confirmation
 * dialog, as do the matching options menu items.
 */
public class UnZipWorkingMgrZ7Activity extends GalaxyMenuAppCompatActivity implements OnClickListener {

    private final String className = UnZipWorkingMgrZ7Activity.class.getSimpleName();
    /**
     * Set to the result of bindService and cleared only by unbindUnZipService. It can be true
     * before onServiceConnected has delivered the proxy, so isConnected also checks service.
     */
    private boolean bound = false;

    /**
     * Backing list for UnZipWorkAdapter. refreshList empties and refills it from the service, and
     * the callback handlers change its elements in place.
     */
    private Vector<UnZipWork> works;
    /**
     * Binder proxy, set in onServiceConnected and cleared on disconnect or unbind. The dialogs,
     * refreshList and the row buttons check it, or isConnected, before calling the service.
     */
    private IUnZipService service = null;

    private ListView listView;
    private Button deleteAllButton, cancelAllButton;
    private UnZipWorkAdapter adapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.services_working_mgr_activity);

        // Must exist before the adapter is used, because getCount reads works.size().
        works = new Vector<UnZipWork>();
        adapter = new UnZipWorkAdapter();

        listView = (ListView) findViewById(R.id.workingList);
        deleteAllButton = (Button) findViewById(R.id.deleteAllBtn);
        cancelAllButton = (Button) findViewById(R.id.cancelAllBtn);
        deleteAllButton.setOnClickListener(this);
        cancelAllButton.setOnClickListener(this);

        listView.setAdapter(adapter);

        scheduleBind();
        
        this.initGalaxyMenu();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent repeats the check. If the service has stopped, the activity closes;
        // otherwise it binds, unless it is already connected.
        scheduleBind();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    private void scheduleBind()
    {
        // With no running service there are no jobs to show, so the activity closes at once.
        if (!isServiceRunning()) {
            finish();
        } else {
            // Binding is posted to run 300 ms later. The task rechecks isFinishing and isConnected
            // because the activity may have closed or connected in the meantime, for example when
            // both onCreate and onNewIntent scheduled it.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (!isConnected()) {
                            bindUnZipService();
                        }
                    }
                }
            }, 300);
        }
    }

    private void bindUnZipService() {
        // The service is started before binding because bindService below passes flags 0, without
        // BIND_AUTO_CREATE, so the bind alone would not create the service.
        if (!bound) {
            Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService");
            intent.setPackage(getPackageName());
            if (startService(intent) == null) {
                ErrorLogger.error(className, "startService failed");
            }
            bound = bindService(intent, serviceConnection, 0);
        } else {
            // Already bound: just reload the job list. This does nothing while the proxy has not
            // arrived yet.
            this.refreshList();
        }
        // A failed bindService leaves bound false, and with nothing to fill the list the activity
        // closes.
        if (!bound) {
            finish();
        }
    }

    private boolean isConnected() {
        // bound alone is not enough, because bindService returns before onServiceConnected sets
        // the proxy.
        return bound && service != null;
    }

    private void unbindUnZipService(ServiceConnection serviceConnection) {
        // Guarded because unbindService throws IllegalArgumentException for a connection that is
        // not bound. The proxy is dropped either way.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy; isConnected turns true from here.
            UnZipWorkingMgrZ7Activity.this.service = IUnZipService.Stub.asInterface(service);
            try {
                // The callback is removed before it is added, so a repeated connection
                // re-registers it rather than adding it again on top of an earlier registration.
                UnZipWorkingMgrZ7Activity.this.service.unregisterCallback(callback);
                UnZipWorkingMgrZ7Activity.this.service.registerCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(className, "RemoteException", e);
            }

            // Loads the current jobs at once. The callback handlers only update rows already in
            // works, so without this the list would stay empty.
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // Stops job events to this activity after the connection drops; clearing the proxy
                // then makes isConnected false.
                UnZipWorkingMgrZ7Activity.this.service.unregisterCallback(callback);
            } catch (RemoteException e) {
                ErrorLogger.error(className, "RemoteException", e);
            }
            UnZipWorkingMgrZ7Activity.this.service = null;
        }
    };

    @SuppressLint("HandlerLeak")
    private final IUnZipCallback callback = new IUnZipCallback.Stub() {
        @Override
        public void onStats(int result, long totalSize, long doneSize,
                long totalCount, long doneCount, int percent)
                throws RemoteException {
            // Linear search for the first row with this id; break stops after it. Events for ids
            // not yet in works are ignored until refreshList loads them.
            for (int i = 0; i < adapter.getCount(); i++) {
                UnZipWork work = (UnZipWork) adapter.getItem(i);
                if (work != null && work.result == result) {
                    try {
                        if (work != null) {
                            // Copies the service's counters into the row. getView turns them into
                            // percentages later.
                            work.updateProgress(totalSize, doneSize, totalCount, doneCount, percent);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                    break;
                }
            }
        }

        @Override
        public void onProgress(int result, int percent) throws RemoteException {
        }

        @Override
        public void onFileStart(String fileName, int result) throws RemoteException {
            // Same lookup as onStats, but it only redraws the list; fileName is not stored.
            for (int i = 0; i < adapter.getCount(); i++) {
                UnZipWork work = (UnZipWork) adapter.getItem(i);
                if (work != null && work.result == result) {
                    try {
                        if (work != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                    break;
                }
            }
        }

        @Override
        public void onFileEnd(String fileName, int result) throws RemoteException {
            // Only redraws the list; the row's fields are not changed.
            for (int i = 0; i < adapter.getCount(); i++) {
                UnZipWork work = (UnZipWork) adapter.getItem(i);
                if (work != null && work.result == result) {
                    try {
                        if (work != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                    break;
                }
            }
        }

        @Override
        public void onComplete(int result) throws RemoteException {
            // Only redraws the list; this handler sets no field of the row.
            for (int i = 0; i < adapter.getCount(); i++) {
                UnZipWork work = (UnZipWork) adapter.getItem(i);
                if (work != null && work.result == result) {
                    try {
                        if (work != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                    break;
                }
            }
        }

        @Override
        public void onError(int result, int error, String message) throws RemoteException {
            for (int i = 0; i < adapter.getCount(); i++) {
                UnZipWork work = (UnZipWork) adapter.getItem(i);
                if (work != null && work.result == result) {
                    // Every error marks the row canceled, which makes getView swap the delete icon
                    // for the result button.
                    work.canceled = true;
                    // error decides the button getView shows. Code 1 only sets paused, so the text
                    // follows flags already set. Code 2 sets overwrite, shown as the cancel text
                    // and not clickable. Any other code sets started and stores message: the
                    // button shows the fail text, and tapping it opens a dialog with currentFile
                    // and that note.
                    if (error == 1) {
                        work.paused = true;
                    } else if (error == 2) {
                        work.overwrite = true;
                        work.paused = false;
                    } else {
                        work.started = true;
                        work.paused = false;
                        work.note = message;
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    private void refreshList() {
        if (service != null) {
            boolean isAlive = false;
            try {
                // The vector is emptied and refilled from getAllWorks while the activity's monitor
                // is held.
                synchronized (this) {
                    works.clear();
                    ArrayList<?> list = (ArrayList<?>) service.getAllWorks();
                    if (list != null) {
                        works.addAll((ArrayList<UnZipWork>) list);
                        adapter.notifyDataSetChanged();
                        // Only a non-empty list keeps the activity open. A null list, an empty
                        // list or any exception leaves isAlive false.
                        if (list.size() > 0)
                            isAlive = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            }
            if (!isAlive) {
                try {
                    // With no jobs left, the service's notifications are cleared and the screen
                    // closes.
                    service.cancelAllNotifications();
                } catch (RemoteException e) {
                    ErrorLogger.error(e);
                }
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Ends only this activity's binding. The service was also started with startService,
            // so it keeps running after the unbind.
            unbindUnZipService(serviceConnection);
        } catch (Exception e) {
            ErrorLogger.error(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        // The menu offers the same cancel-all and delete-all actions as the two buttons.
        mi.inflate(R.menu.unzipworking_mgr_meu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancelall:
                showCancelAllDialog();
                break;
            case R.id.deleteall:
                showDeleteAllDialog();
                break;
        }
        // Returns true for every item, including ids the switch does not handle.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs again on each configuration change this activity receives.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    /// Dialog ////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Both buttons only open confirmation dialogs; no job changes until the user presses OK.
        switch (v.getId()) {
            case R.id.cancelAllBtn: {
                showCancelAllDialog();
                break;
            }
            case R.id.deleteAllBtn: {
                showDeleteAllDialog();
                break;
            }
        }
    }

    private void showDeleteAllDialog() {
        final AlertDialog dlg = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.notice_caption))
                .setMessage(getString(R.string.msg_clear_history))
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (service != null) {
                            try {
                                // After pruning, refreshList reloads the jobs and closes the
                                // activity if the service now has none.
                                service.pruneFinishedWorks();
                                refreshList();
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        if (ThemeUtils.isLightTheme(this)) {
            dlg.setIcon(DialogHelper.getAlertIcon(2));
        } else {
            dlg.setIcon(DialogHelper.getAlertIcon(0));
        }
        // show is guarded because it can throw a RuntimeException, such as when the window token
        // is no longer valid. The message, if there is one, is shown as a toast.
        try {
            dlg.show();
        } catch (RuntimeException e) {
            ErrorLogger.error(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }

    }

    private void showCancelAllDialog() {
        final AlertDialog dlg = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.notice_caption))
                .setMessage(getString(R.string.msg_cancel_all_job))
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (service != null) {
                            try {
                                // After removal, refreshList closes the activity if the service
                                // now reports no jobs.
                                service.removeAllWork();
                                refreshList();
                            } catch (Exception e) {
                                ErrorLogger.error(e);
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        if (ThemeUtils.isLightTheme(this)) {
            dlg.setIcon(DialogHelper.getAlertIcon(2));
        } else {
            dlg.setIcon(DialogHelper.getAlertIcon(0));
        }
        dlg.show();
    }

    private void openFolder(File f) {
        String startPath = null;
        // A directory opens itself and a file opens its parent folder. Both extras receive the
        // same path.
        if (f.isDirectory()) {
            startPath = f.getAbsolutePath();
        } else {
            startPath = f.getParent();
        }
        Intent i = new Intent();
        i.setClass(getApplicationContext(), ScrollMain.class);
        i.putExtra("startpath", startPath);
        i.putExtra("browserroot", startPath);
        startActivity(i);
    }

    /** Adapter ////////////////////////////////////////////////////////////////////// */
    @SuppressWarnings("unused")
    private class UnZipWorkAdapter extends BaseAdapter implements OnClickListener {

        private LayoutInflater inflater;

        private String cancelText;
        private String successText;
        private String failText;

        /**
         * Each getView call looks up the child views again and keeps them in these shared fields.
         * After a draw they refer to the last row bound.
         */
        private TextView oneTitle, allTitle;
        private ProgressBar oneProgress, allProgress;
        private ImageView deleteButton;
        private Button resultButton;
        private ImageView typeIcon;

        private Drawable extractIcon, archiveIcon, copyIcon, sendIcon;

        /**
         * Strings and drawables are loaded once here and shared by all rows.
         */
        public UnZipWorkAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cancelText = getString(R.string.cancel);
            successText = getString(R.string.success);
            failText = getString(R.string.fail);

            extractIcon = getResources().getDrawable(R.drawable.service_extract);
            archiveIcon = getResources().getDrawable(R.drawable.service_archive);
            copyIcon = getResources().getDrawable(R.drawable.service_copy);
            sendIcon = getResources().getDrawable(R.drawable.service_send);
        }

        @Override
        public int getCount() {
            return works.size();
        }

        @Override
        public Object getItem(int pos) {
            // Out-of-range positions return null instead of throwing, so stale callbacks or button
            // tags that point past a shrunk list fall through the callers' null checks.
            return (pos >= 0 && pos < works.size()) ? (Object) works.get(pos) : null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable; interaction goes through the delete and result buttons only.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;
            // Reuses the recycled row when one is given and inflates only on first use.
            if (convertView == null) {
                view = (LinearLayout) inflater.inflate(R.layout.services_working_mgr_activity_listrow, parent,
                        false);
            } else {
                view = (LinearLayout) convertView;
            }
            oneTitle = (TextView) view.findViewById(R.id.fileOneTitle);
            oneProgress = (ProgressBar) view.findViewById(R.id.fileOneProgress);
            allTitle = (TextView) view.findViewById(R.id.fileAllTitle);
            allProgress = (ProgressBar) view.findViewById(R.id.fileAllProgress);
            typeIcon = (ImageView) view.findViewById(R.id.iconTypeIv);
            deleteButton = (ImageView) view.findViewById(R.id.deleteBtn);
            resultButton = (Button) view.findViewById(R.id.resultBtn);

            UnZipWork work = (UnZipWork) getItem(position);
            if (work != null) {
                String onePreFix = "";

                int partialPercentage = 0;
                int allPercentage = 0;
                // Rows with type 2 and flags 86 use the service's own percent for the overall bar
                // and hide the per-file bar. doneCount appears in brackets before the name.
                if (work.type == 2 && work.flags == 86) {
                    if (!work.canceled) {
                        oneTitle.setText("[ " + work.doneCount + " ] " + (work.name != null ? work.name : "Waiting..."));
                    } else {
                        oneTitle.setText("[ " + work.doneCount + " ] " + (work.name != null ? work.name : ""));
                    }
                    allPercentage = work.percent;
                    oneTitle.setSelected(true);
                    oneProgress.setVisibility(View.INVISIBLE);

                    allTitle.setText("[" + allPercentage + "%]" + work.sourcePath);
                    allTitle.setSelected(true);
                    allProgress.setProgress(allPercentage);
                } else {
                    if (work.totalSize > 0) {
                        // Per-file percent from bytes: doneSize 250 of totalSize 1000 gives 0.25 ×
                        // 100 = 25 and the prefix [25%]. With totalSize 0 the prefix stays empty
                        // and the bar shows 0.
                        partialPercentage = (int) (((double) work.doneSize / (double) work.totalSize) * 100.f);
                        onePreFix = "["+partialPercentage+"%] ";
                    }

                    // 전체 크기가 파악되지 않았을때는 퍼센트 표시안함
                    if (work.totalCount > 0) {
                        // Overall percent from file counts: 3 of 4 gives 75. The division is done
                        // in double, so large long counts are not truncated before the cast.
                        allPercentage = (int) (((double) work.doneCount / (double) work.totalCount) * 100.f);
                    }

                    // A missing name shows Waiting... while the job is live, and nothing once it
                    // is canceled.
                    if (!work.canceled) {
                        oneTitle.setText(onePreFix + (work.name != null ? work.name : "Waiting..."));
                    } else {
                        oneTitle.setText(onePreFix + (work.name != null ? work.name : ""));
                    }
                    oneTitle.setSelected(true);
                    oneProgress.setVisibility(View.VISIBLE);
                    oneProgress.setProgress(partialPercentage);

                    // Type 3 jobs show their target path on the overall line; all others show
                    // their source path.
                    if (work.type == 3) {
                        allTitle.setText("[" + work.doneCount + "/" + work.totalCount + "] " + work.targetPath);
                    } else {
                        allTitle.setText("[" + work.doneCount + "/" + work.totalCount + "] " + work.sourcePath);
                    }
                    allTitle.setSelected(true);
                    allProgress.setProgress(allPercentage);
                }

                // type icon
                if (work.type == 2) {
                    typeIcon.setImageDrawable(archiveIcon);
                } else if (work.type == 1) {
                    typeIcon.setImageDrawable(extractIcon);
                } else if (work.type == 3) {
                    // For type 3 the icon follows the job's mode, copy or move.
                    if(work.mode == FileJob.MODE_COPY )
                    {
                        typeIcon.setImageDrawable(copyIcon);
                    }else if( work.mode == FileJob.MODE_MOVE)
                    {
                        typeIcon.setImageDrawable(sendIcon);
                    }
                }
                
                //delete/cancel button
                deleteButton.setTag(position);
                deleteButton.setOnClickListener(this);
                // Positions stored in the tags let the adapter's single click listener find the
                // row's job.
                resultButton.setTag(position);
                resultButton.setOnClickListener(this);
                // Reset on every bind, because a recycled row may have been made unclickable for
                // an overwrite job.
                resultButton.setClickable(true);

                if (work.canceled) {
                    deleteButton.setVisibility(View.GONE);
                    resultButton.setVisibility(View.VISIBLE);
                    // Canceled rows show one result text: overwrite shows the cancel text and
                    // cannot be pressed, started shows the fail text, and anything else shows the
                    // success text.
                    if (work.overwrite) {
                        resultButton.setText(cancelText);
                        resultButton.setClickable(false);
                    } else if (work.started) {
                        resultButton.setText(failText);
                    } else {
                        resultButton.setText(successText);
                    }
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    resultButton.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.deleteBtn) {
                if (v.getTag() != null) {
                    try {
                        int index = (Integer) v.getTag();
                        // Removal needs a live connection. overwrite is set locally before the
                        // remote call, so once the row is marked canceled it shows the cancel text
                        // and its result button does nothing.
                        if (isConnected()) {
                            UnZipWork work = (UnZipWork) adapter.getItem(index);
                            if (work != null) {
                                work.overwrite = true;
                                ErrorLogger.debug("unzipmgr", "[removeWork]" + work.result);
                                service.removeWork(work.result);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                }
            } else if (v.getId() == R.id.resultBtn) {
                if (v.getTag() != null) {
                    try {
                        int index = (Integer) v.getTag();
                        UnZipWork work = (UnZipWork) adapter.getItem(index);
                        // Overwrite rows ignore taps. Started rows open the error dialog; the
                        // others open the target folder if it still exists as a directory.
                        if (work != null && !work.overwrite) {
                            if (work.started) {
                                resultButton.setText(failText);
                                DialogHelper.showMessageDialog(UnZipWorkingMgrZ7Activity.this, work.currentFile,
                                        work.note);
                            } else {
                                resultButton.setText(successText);
                                // targetDir is rebuilt from targetPath on every tap.
                                work.targetDir = new File(work.targetPath);
                                if (work.targetDir.exists() && work.targetDir.isDirectory()) {
                                    openFolder(work.targetDir);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.error(e);
                    }
                }
            }
        }
    }


	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running services for UnZipService's class name. Integer.MAX_VALUE removes the
		// cap on how many entries come back.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if (UnZipService.class.getName().equals(service.service.getClassName())) {
		        return true;
		    }
		}
		return false;
	}
}
