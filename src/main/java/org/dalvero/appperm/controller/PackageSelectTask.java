/*
 * Collects the installed non-system packages that hold the single permission given through
 * setPermission, on a background thread, while a LoadDialog is shown. findPackages fills the list,
 * and deliverResult passes it to the listener only on success. setPermission and setCallback must
 * come before start(). A null or blank permission skips the scan and returns false, so the
 * listener is never called.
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

import org.dalvero.appperm.view.LoadDialog;

public class PackageSelectTask extends AsyncTask {
	public static interface ResultListener {
		void onItemsLoaded(List<PackageInfo> items);
	}

	/**
	 * Only complete when findPackages returned true. A cancelled or failed scan may leave a
	 * partial list here that is never delivered.
	 */
	private List<PackageInfo> matchedPackages = new ArrayList<PackageInfo>();
	private PackageManager packageManager;
	private Context context;
	private ResultListener callback;
	private LoadDialog loadDialog;
	private String permission;
	private boolean cancelRequested = false;

	@Override
	protected Object doInBackground(Object[] params) {
		return findPackages((Void[]) params);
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

	public PackageSelectTask(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		loadDialog = new LoadDialog(context);
		loadDialog.setCanceledOnTouchOutside(false);
		loadDialog.show();
	}

	protected Boolean findPackages(Void... params) {
		boolean retVal = false;
		if (permission != null && permission.trim().length() != 0) {
			try {
				List<PackageInfo> packagesInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
				// True is set before looping, so an empty package list still succeeds and delivers
				// an empty result.
				retVal = true;
				for (PackageInfo packageInfo : packagesInfoList) {
					if (shouldStop()) {
						// A stop mid-scan turns the result to false, so partial matches are never
						// handed to the listener.
						retVal = false;
						break;
					}
					// only user-installed apps holding the permission are collected
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						int permAllow = packageManager.checkPermission(permission, packageInfo.packageName);
						if (permAllow == PackageManager.PERMISSION_GRANTED) {
							matchedPackages.add(packageInfo);
						}
					}
				}
			} catch (Exception e) {
				// Exceptions from the package manager turn into a silent false result.
				retVal = false;
			}
		}
		return retVal;
	}

	protected void deliverResult(Boolean success) {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
		if (success && !shouldStop() && callback != null) {
			callback.onItemsLoaded(matchedPackages);
		}
	}

	public void start() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			execute(new Void[0]);
		}
	}

	public void requestCancel() {
		if (cancelRequested == false) {
			cancelRequested = true;
			// cancel(false) leaves the thread running until the loop's next shouldStop check. The
			// guard ignores repeat calls.
			cancel(false);
		}
	}

	private boolean shouldStop() {
		return cancelRequested || isCancelled();
	}

}
