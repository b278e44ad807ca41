/*
 * Counts, for each permission entry added through addItem, how many installed non-system packages
 * have been granted that permission, and hands the updated entries to a ResultListener. The scan
 * runs in scanInstalledPackages through doInBackground while a LoadDialog is shown from
 * onPreExecute and dismissed in deliverResult or onCancelled. Entries and the callback have to be
 * set before start(). requestCancel and isCancelled both feed shouldStop, which the loop and the
 * delivery step check.
 */
package org.dalvero.appperm.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.appperm.model.PermissionEntry;
import org.dalvero.appperm.view.LoadDialog;
import org.test.flashtest.util.CommonTask;

public class MenuBuildTask extends CommonTask {
	public static interface ResultListener {
		void onItemsLoaded(List<PermissionEntry> items);
	}

	/**
	 * Filled by addItem before the scan. The scan increments counts on these same objects, and
	 * this list itself is passed to the listener.
	 */
	private List<PermissionEntry> menuItems = new ArrayList<PermissionEntry>();
	private PackageManager packageManager;
	private Context context;
	private LoadDialog loadDialog;
	private ResultListener callback;
	private boolean cancelRequested = false;

	@Override
	protected Object doInBackground(Object[] params) {
		return scanInstalledPackages((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object param) {
		deliverResult((Boolean) param);
	}

	@Override
	protected void onCancelled() {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	public MenuBuildTask(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}

	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}

	public void addItem(int flags, String title, String permission) {
		PermissionEntry entry = new PermissionEntry();
		entry.setFlags(flags);
		entry.setTitle(title);
		entry.setPermission(permission);
		menuItems.add(entry);
	}

	@Override
	protected void onPreExecute() {
		loadDialog = new LoadDialog(context);
		loadDialog.setCanceledOnTouchOutside(false);
		loadDialog.show();
	}

	/**
	 * Runs every entry's permission check against every user package, so a CAMERA entry granted to
	 * 2 of 3 user apps ends with count 2. It returns true only if the loop ends without a stop.
	 * Any exception returns false silently.
	 */
	protected Boolean scanInstalledPackages(Void... params) {
		boolean retVal = false;
		try {
			List<PackageInfo> packagesInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			for (PackageInfo packageInfo : packagesInfoList) {
				if (shouldStop()) {
					break;
				}
				// only user-installed apps are counted
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					for (int j = 0; j < menuItems.size(); j++) {
						PermissionEntry entry = menuItems.get(j);
						int permAllow = packageManager.checkPermission(entry.getPermission(), packageInfo.packageName);
						if (permAllow == PackageManager.PERMISSION_GRANTED) {
							entry.incrementCount();
						}
					}
				}
			}
			// A stop seen after the loop also gives false, whether it broke early or finished just
			// as cancel arrived.
			retVal = !shouldStop();
		} catch (Exception e) {}
		return retVal;
	}

	protected void deliverResult(Boolean success) {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
		// The dialog is dismissed in every case, but the listener gets the entries only after a
		// successful, unstopped scan.
		if (success && !shouldStop() && callback != null) {
			callback.onItemsLoaded(menuItems);
		}
	}

	public void start() {
		// From Honeycomb on, runs on the thread pool so it does not queue behind other tasks on
		// the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			execute(new Void[0]);
		}
	}

	public void requestCancel() {
		if (cancelRequested == false) {
			cancelRequested = true;
			// cancel(false) does not interrupt the worker thread, so the scan stops only at its
			// next shouldStop check. The guard makes repeated calls no-ops.
			cancel(false);
		}
	}

	private boolean shouldStop() {
		return cancelRequested || isCancelled();
	}

}
