package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.renvanix.ClientService;
import com.renvanix.ServerService;

import pelmelix.movemodule.HiddenzoneService;

import java.util.List;

import org.valvolia.FTPServerService;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import trashcan.recyclebin.RecycleBinManager;

/**
 * Utility class that handles safe-restart logic for the application.
 */
public class AppRestarter {

    /**
     * If no server or search service is running, stops background services and
     * schedules a process kill. Returns {@code false} if an unzip task, the file
     * walker or the recycle bin is still busy, otherwise {@code true}.
     *
     * @param context application context
     * @return {@code false} if a background task prevented the restart
     */
	@SuppressWarnings("deprecation")
	public static boolean restartApplication(Context context){
		//check
		if (!HttpServerService.isRunning() && !FTPServerService.isRunning() &&
		    !ServerService.isRunning() && !ClientService.isRunning() &&
			!HiddenzoneService.isRunning() && !FullSearchService.isSearching()) {
			HiddenzoneService.stop(context);
			FullSearchService.stopSearch(context);
			FullSearchService.cancelNotification(context);
			// An unzip task that is running but not busy is stopped instead of blocking the
			// restart.
			if (UnZipServiceManager.getInstance() != null) {
				if (UnZipServiceManager.getInstance().isBound() && 
						UnZipServiceManager.getInstance().isReady()) {
					return false;
				}
				UnZipServiceManager.getInstance().release();
			}
			FileWalker2 fw2 = FileWalker2.getInstance();
			// Operator precedence groups this as (fw2 != null && fw2.isRunning()) ||
			// RecycleBinManager.isBusy(), so a busy recycle bin blocks the restart even when fw2
			// is null.
			if (fw2 != null && fw2.isRunning() || RecycleBinManager.isBusy())
				return false;
			
			try {
				AppSettings.running.set(true);
				ImageViewerApp.getInstance().releaseResources();
				RootExecManager.getInstance().stopShell();
				
				//restart process
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				final String pkgName = context.getPackageName();
				// API level 8 is Android 2.2.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
					//2.2+
					List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
					for (ActivityManager.RunningAppProcessInfo info:l) {
						if (info.processName.equals(pkgName)) {
							info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY;
							am.restartPackage(pkgName);
							break;
						}
					}
				} else {
					am.restartPackage(pkgName);
				}
				//kill the process after a short delay
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						//try to kill
						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}
				}, 500);
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
		// This is also returned when a server or search service is running and nothing was
		// stopped.
		return true;
	}
}
