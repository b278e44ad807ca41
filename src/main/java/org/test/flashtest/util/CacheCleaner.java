/*
 * Clears app caches on request and reports the outcome through an optional callback taking a
 * success flag and a message. clearCache first calls the package manager's freeStorageAndNotify by
 * reflection. If that throws, then on Lollipop and later a background task deletes other apps'
 * external cache directories. It then tries to open a vendor storage screen chosen from
 * Build.MANUFACTURER, built by createLaunchIntent and isActivityResolvable. The static cleaning
 * flag makes calls that arrive during a run return at once, and each branch clears it when it
 * finishes.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.Callback2;

public class CacheCleaner {
	/**
	 * Set at the start of clearCache and reset when the reflective call returns, after the
	 * fallback's deletion step, or on the pre-Lollipop failure path.
	 */
	private static boolean cleaning = false;

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory.
	 * Returns false at the first child that cannot be listed or deleted, and leaves the rest of
	 * that tree in place.
	 */
	private static boolean deleteRecursively(File path) {
		if(path.isDirectory()) {
			String[] files = path.list();
			if (files == null) {
				return false;
			}
			for(String f : files) {
				if (!deleteRecursively(new File(path, f))) {
					return false;
				}
			}
		}
		return path.delete();
	}

	/**
	 * On the reflective path the callback gets true once the observer reports completion, whatever
	 * its succeeded value is. On the fallback it gets false only when no storage screen was
	 * opened.
	 */
	public static void clearCache(final Callback2<Boolean, String> callback) {
		if (cleaning) {
			return;
		}
		cleaning = true;

		final Context context = ImageViewerApp.getInstance();
		final PackageManager packageManager = context.getPackageManager();
		Method targetMethod = null;

		Class<?>[] parameterTypes = new Class[] {
				Long.TYPE, IPackageDataObserver.class
		};
		try {
			targetMethod = packageManager.getClass().getMethod("freeStorageAndNotify", parameterTypes);
			// One byte less than the available bytes FileUtils2 reports, boxed as Long so
			// Method.invoke can unbox it for the long parameter.
			Long memory = FileUtils2.getAvailableBytes() - 1;
			targetMethod.invoke(packageManager, new Object[] {
					memory, new IPackageDataObserver.Stub() {
				public void onRemoveCompleted(final String packageName, final boolean succeeded) {
					if (callback != null) {
						callback.accept(true, context.getString(R.string.completed_cache_clean));
					}
				}
			}});
			// Reached only when invoke returns normally; a missing method or an exception inside
			// the call goes to the catch block instead.
			cleaning = false;
		} catch (Exception e) {
			Logger.error(e);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
					@Override
					public void run() {
						boolean hasStartedActivity = false, samsung = false, lge = false, foxconn = false, asus=false, xiaomi=false, google=false;
						try {
							// Only the first matching vendor flag is set, in the order of these
							// checks. A manufacturer string that matches none leaves every flag
							// false, so no storage screen is tried later.
							String mMANUFACTURER = Build.MANUFACTURER.toLowerCase();

							if (mMANUFACTURER.contains("samsung")) {
								samsung = true;
							} else if (mMANUFACTURER.contains("lge")) {
								lge = true;
							} else if (mMANUFACTURER.contains("foxconn")) {
								foxconn = true;
							} else if (mMANUFACTURER.contains("asus")) {
								asus = true;
							} else if (mMANUFACTURER.contains("xiaomi")) {
								xiaomi = true;
							} else if (mMANUFACTURER.contains("google")) {
								google = true;
							}
						} catch (Exception e) {
							Logger.error(e);
						}

						// Becomes true when the loop over installed apps finishes without an
						// exception. deleteRecursively's results are not checked, so it does not
						// mean every cache was removed.
						boolean deleted = false;
						try {
							// Derive each installed app's external cache directory from this app's own path and delete it.
							File externalCacheDIr = context.getExternalCacheDir();
							if (externalCacheDIr != null) {
								try {
									PackageManager pm = context.getPackageManager();
									List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_GIDS);
									for(ApplicationInfo app : applications) {
										// String.replace swaps every occurrence of this app's
										// package name. For example, a path ending in
										// Android/data/P/cache becomes Android/data/Q/cache for
										// app Q.
										String appDisCacheDir = externalCacheDIr.getAbsolutePath().replace(context.getPackageName(), app.packageName);
										File cacheDir = new File(appDisCacheDir);
										if (cacheDir.exists() && cacheDir.isDirectory()) {
											deleteRecursively(cacheDir);
										}
									}
									deleted = true;
								} catch (Exception e) {
									Logger.error(e);
								}
							}
						} finally {
							// Reset in finally, so an exception during deletion still lets the
							// next clearCache call run.
							cleaning = false;

							// Open the manufacturer's storage manager, if one is known.
							//삼성폰인 경우, 통합 저장소 매니저 호출을 시도한다.
							if (samsung) {
								// Package and class pairs are tried in order. The loop stops at
								// the first successful startActivity, and a start that throws
								// moves on to the next pair.
								String[] arrPackageName = new String[] { "com.samsung.android.sm", "com.samsung.android.lool", "com.samsung.android.lool" };
								String[] arrClassNames = new String[] { "com.samsung.android.sm.ui.storage.StorageActivity",
									"com.samsung.android.sm.ui.storage.StorageActivity",
									"com.samsung.android.sm.storage.StorageActivity" };
								for (int i = 0;i < arrPackageName.length;i ++) {
									Intent intent = createLaunchIntent(context, arrPackageName[i], arrClassNames[i]);
									if (intent != null) {
										try {
											// Needed because the application context, not an
											// activity, starts the screen.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(intent);
											hasStartedActivity = true;
											break;
										} catch (Exception e) {
											Logger.error(e);
										}
									}
								}
							}
							else if (lge) {
								Intent intent = createLaunchIntent(context, "com.lge.springcleaning", "com.lge.springcleaning.ui.SpringCleaningActivity");
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hasStartedActivity = true;
									} catch (Exception e) {
										Logger.error(e);
									}
								}
							}
							else if (foxconn) {
								Intent intent = createLaunchIntent(context, "com.fihtdc.lunacare", "com.fihtdc.lunacare.storage.StorageActivity");
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hasStartedActivity = true;
									} catch (Exception e) {
										Logger.error(e);
									}
								}
							}
							else if (asus) {
								Intent intent = createLaunchIntent(context, "com.android.settings", "com.android.settings.Settings$StorageSettingsActivity");
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hasStartedActivity = true;
									} catch (Exception e) {
										Logger.error(e);
									}
								}
							}
							else if (xiaomi) {
								Intent intent = createLaunchIntent(context, "com.miui.cleanmaster", "com.miui.optimizecenter.MainActivity");
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hasStartedActivity = true;
									} catch (Exception e) {
										Logger.error(e);
									}
								}
							}
							else if (google) {
								Intent intent = createLaunchIntent(context, "com.android.settings", "com.android.settings.Settings$StorageDashboardActivity");
								if (intent != null) {
									try {
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
										hasStartedActivity = true;
									} catch (Exception e) {
										Logger.error(e);
									}
								}
							}

							// When no screen was opened, deleted picks the partial-clean message
							// and otherwise the failure message. When a screen does open, the
							// callback is not called.
							if (!hasStartedActivity && callback != null) {
								if (deleted) {
									callback.accept(false, context.getString(R.string.not_all_deleted_cache_data));
								} else {
									callback.accept(false, context.getString(R.string.failed_cache_clean));
								}
							}
						}
					}
				});
			} else {
				if (callback != null) {
					callback.accept(false, context.getString(R.string.failed_cache_clean));
				}
				cleaning = false;
			}
		}
	}

	/**
	 * Always returns an explicit intent for the given package and class. It uses MAIN with
	 * LAUNCHER when that component is a launcher activity, and VIEW otherwise.
	 */
	public static Intent createLaunchIntent(Context context, String packageName, String className) {
		Intent launchIntent = null;
		Intent[] arrIntents = new Intent[] {
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT)
		};

		// Only the launcher intent is checked; otherwise a VIEW intent is used.
		boolean resolved = isActivityResolvable(context, arrIntents[0], packageName, className);

		launchIntent = new Intent();
		if (resolved) {
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setClassName(packageName, className);//packageName and className for target comp.
		} else {
			launchIntent.setAction(Intent.ACTION_VIEW);
			launchIntent.setClassName(packageName, className);//packageName and className for target comp.
		}
		return launchIntent;
	}

	/**
	 * Returns true only when some activity matching the intent has exactly this package name and
	 * class name. For example, with a launcher intent a match needs the named class itself, not
	 * another activity in the same package. An empty or null result gives false.
	 */
	public static boolean isActivityResolvable(Context context, Intent intent, String packageName, String className) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> results = packageManager.queryIntentActivities(intent, 0);
		if (results != null && results.size() > 0) {
			for(ResolveInfo resolveInfo : results) {
				Logger.debug("appdebug", resolveInfo.activityInfo.applicationInfo.packageName);
				if(resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName.equals(packageName) && resolveInfo.activityInfo.name.equals(className)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
