/*
 * Collects candidate storage mount points on the device and, separately, finds paths of secondary
 * or USB volumes through hidden StorageManager calls. scanStorage reads /proc/mounts into
 * mountPoints and /system/etc/vold.fstab into fstabPoints. It then prunes both lists against each
 * other, against the primary external storage path and against the file system. After a scan,
 * getMountPoints returns entries found in both files, and getUsbMountPoints returns the fstab-only
 * entries, falling back to environment variables and fixed /storage paths when that list is empty.
 * The two static methods work without a scan and query the platform volume lists by reflection.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;

public class StorageVolumes {
	/**
	 * Canonical path of the primary external storage directory, or null if it could not be
	 * resolved; both pruning and logging check it before use.
	 */
	private String externalPath;

	/** A list of mount points from /proc/mounts, read in order. */
	private ArrayList<String> mountPoints = new ArrayList<String>();

	/** A list of mount points from vold.fstab, read in order. */
	private ArrayList<String> fstabPoints = new ArrayList<String>();

	private int count = 0;
	
	/**
	 * Read mounts and fstab, then remove overlaps and missing directories.
	 */
	public void scanStorage() {
		// The order matters: externalPath must be set before the readers log and before
		// removeOverlaps compares against it, and both lists must be filled before they are
		// pruned. The readers append to the lists, and clearLists empties them between scans.
		loadExternalPath();
		readProcMounts();
		readVoldFstab();
		removeOverlaps();
		removeMissingDirectories();
	}

	private void loadExternalPath () {
		try {
			// Any failure here is swallowed and leaves externalPath null.
			externalPath = Environment.getExternalStorageDirectory()
				.getCanonicalPath();
		} catch (Exception er) {
		}
	}
	
	/**
	 * read-directly the mount points information
	 *
	 */
	private void readProcMounts() {
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext()) {
				String currLine = scanner.nextLine();
				// Only lines for vold-managed block devices are kept; the second space-separated
				// field is the mount point.
				if (currLine.startsWith("/dev/block/vold/")) {
					String[] lineElements = currLine.split(" ");
					String element = lineElements[1];

					// Strip everything from the first colon on.
					element = element.replaceAll(":.*$", "");
					mountPoints.add(element);
				}
			}
		} catch (FileNotFoundException e) {
			// Failures are logged only when externalPath is known; a missing file leaves
			// mountPoints as it was.
			if (externalPath != null)
				ErrorLogger.warn(StorageVolumes.class.getCanonicalName(), e.getMessage() + ": assuming " + externalPath + " is the only mount point");
		} catch (Exception ex) {
			if (externalPath != null)
				ErrorLogger.error(StorageVolumes.class.getCanonicalName(), ex.getMessage() + ": unknown exception while reading mounts file");
		}
		catch (OutOfMemoryError ex) {
			// An OutOfMemoryError is caught and logged as well; entries added before it stay in
			// the list.
			ErrorLogger.error(ex);
		} finally {
			if (scanner != null)
				scanner.close();
		}
	}

	/**
	 * Read mount points from fstab
	 */
	private void readVoldFstab() {
		Scanner scanner = null;
		try {
			scanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (scanner.hasNext()) {
				String currLine = scanner.nextLine();
				/*
				 * The mount point is the third field of a dev_mount line.
				 */
				if (currLine.startsWith("dev_mount")) {
					// The mount point is the third space-separated field, e.g. "dev_mount sdcard
					// /mnt/sdcard auto ..." yields "/mnt/sdcard".
					String lineElements[] = currLine.split(" ");
					String element = lineElements[2];

					// Strip everything from the first colon on.
					element = element.replaceAll(":.*$", "");
					fstabPoints.add(element);
				}
			}
		} catch (FileNotFoundException e) {
			if (externalPath != null)
				ErrorLogger.warn(StorageVolumes.class.getCanonicalName(), e.getMessage() + ": assuming " + externalPath + " is the only mount point");
		} catch (Exception ex) {
			if (externalPath != null)
				ErrorLogger.error(StorageVolumes.class.getCanonicalName(), ex.getMessage() + ": unknown exception while reading mounts file");
		} finally {
			if (scanner != null)
				scanner.close();
		}
	}

	/**
	 * Keep only mount points listed in both fstab and proc, drop fstab
	 * entries already found in proc, and drop the external storage path
	 * from both lists.
	 */
	private void removeOverlaps() {
		// Example: mounts [/mnt/sdcard, /mnt/ext], fstab [/mnt/sdcard, /mnt/ext, /mnt/usb] and
		// externalPath /mnt/sdcard leave mountPoints as [/mnt/ext] after this loop and fstabPoints
		// as [/mnt/usb] after the next, so the two lists end up disjoint. x is stepped back after
		// each removal so the element shifted into slot x is still checked.
		for (int x = 0; x < mountPoints.size(); x++) {
			String element = mountPoints.get(x);
			if (!fstabPoints.contains(element)) {
				mountPoints.remove(x);
				x--;
			} else if ((externalPath != null) && (externalPath.length() > 0)
				&& (element.equals(externalPath))) {
				mountPoints.remove(x);
				x--;
			}
		}
		// This loop must run after the first because it tests against the already pruned
		// mountPoints; the fstab entries left are those absent from the vold lines of
		// /proc/mounts.
		for (int y = 0; y < fstabPoints.size(); y++) {
			String element = fstabPoints.get(y);
			if (mountPoints.contains(element)) {
				fstabPoints.remove(y);
				y--;
			} else if ((externalPath != null) && (externalPath.length() > 0)
				&& (element.equals(externalPath))) {
				fstabPoints.remove(y);
				y--;
			}
		}
	}

	/**
	 * Remove entries that are not existing directories
	 */
	private void removeMissingDirectories() {
		// An entry survives only if it is an existing directory at scan time; the same index
		// step-back keeps iteration correct after removals.
		for (int s = 0; s < mountPoints.size(); s++) {
			String element = mountPoints.get(s);
			File mountPoint = new File(element);
			if (!mountPoint.exists() || !mountPoint.isDirectory()) {
				mountPoints.remove(s);
				s--;
			}
		}
		for (int f = 0; f < fstabPoints.size(); f++) {
			String element = fstabPoints.get(f);
			File mountPoint = new File(element);
			if (!mountPoint.exists() || !mountPoint.isDirectory()) {
				fstabPoints.remove(f);
				f--;
			}
		}
	}

	/**
	 * @return the mountPoints
	 */
	public String[] getMountPoints() {
		// Returns null rather than an empty array when nothing survived the scan.
		String[] mountlist = null;
		if (mountPoints.size() > 0) {
			mountlist = new String[mountPoints.size()];
			mountPoints.toArray(mountlist);
		}
		return mountlist;
	}

	/**
	 * @return the USB mount points, or null if none were found
	 */
	public String[] getUsbMountPoints() {
		// Fallbacks run only while fstabPoints is empty, and they add to that field, so results
		// persist for later calls until clearLists. Each stage runs only if the stages before it
		// found nothing.
		if (fstabPoints.size() == 0) {
			try {
				Map<String, String> enviro = System.getenv();
				Iterator<String> iter = enviro.keySet().iterator();
				// A TreeSet drops duplicate values and iterates in sorted order, so the added
				// paths come out sorted.
				TreeSet<String> usblist = new TreeSet<String>();
				while (iter.hasNext()) {
					String key = iter.next();
					if (key.startsWith("EXTERNAL_ADD_USB_STORAGE")) {
						String val = enviro.get(key);
						usblist.add(val);
					}
				}
				if (usblist.size() > 0) {
					Iterator<String> it = usblist.iterator();
					while (it.hasNext()) {
						File f = new File(it.next());
						if (f.isDirectory()) {
							fstabPoints.add(f.getAbsolutePath());
						}
					}
				}
			} catch (Exception er) {
				ErrorLogger.error(er);
			}
		}
		if (fstabPoints.size() == 0) {
			String[] usbs = new String[] { "/storage/UsbDriveA", "/storage/UsbDriveB", "/storage/UsbDriveC", "/storage/UsbDriveD", "/storage/UsbDriveE", "/storage/UsbDriveF" };
			for (int k = 0; k < usbs.length; k++) {
				File f = new File(usbs[k]);
				if (f.isDirectory()) {
					fstabPoints.add(f.getAbsolutePath());
				}
			}
		}
		if (fstabPoints.size() == 0) {
			String[] usbs = new String[] { "/storage/USBstorage1", "/storage/USBstorage2", "/storage/USBstorage3", "/storage/USBstorage4" };
			for (int k = 0; k < usbs.length; k++) {
				File f = new File(usbs[k]);
				if (f.isDirectory()) {
					fstabPoints.add(f.getAbsolutePath());
				}
			}
		}
		// Null, not an empty array, signals that no stage found a directory.
		String[] maps = null;
		if (fstabPoints.size() > 0) {
			maps = new String[fstabPoints.size()];
			fstabPoints.toArray(maps);
		}
		return maps;
	}

	public static String getPrimaryVolumePath(Context context) {
		// Below API level 11 no lookup is attempted and null is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return null;
		} else {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			try {
				// VolumeInfo and StorageManager.getVolumes are looked up by name; if any member is
				// missing, an exception sends control to the catch below.
				Class<?> api24c = Class.forName("android.os.storage.VolumeInfo");
				Method api24m1 = api24c.getMethod("isPrimary");
				Method api24m2 = api24c.getMethod("getType");
				Method api24m3 = api24c.getMethod("isVisible");
				Method api24m4 = api24c.getMethod("getInternalPath");
				Method api24m5 = api24c.getMethod("getState");
				Method api24m6 = api24c.getMethod("getDescription");
				Method api24m7 = api24c.getMethod("getId");

				Method method_getVolumes = mStorageManager.getClass().getMethod("getVolumes");
				List<?> volumes = (List<?>) method_getVolumes.invoke(mStorageManager);
				for (int i = 0; i < volumes.size(); i++) {
					boolean isPrimary = (boolean) api24m1.invoke(volumes.get(i));
					int type = (int) api24m2.invoke(volumes.get(i));
					boolean isVisible = (boolean) api24m3.invoke(volumes.get(i));
					int state = (int) api24m5.invoke(volumes.get(i));
					String description = (String) api24m6.invoke(volumes.get(i));
					File internalPath = (File) api24m4.invoke(volumes.get(i));

					// A volume is chosen when it has an internal path, is not primary, is not
					// visible, its type is 0 and its state is 2 or 3; the first such volume in
					// list order wins.
					if (internalPath != null && !isPrimary && type == 0 && !isVisible && (state == 2 || state == 3)) {
						String id = (String) api24m7.invoke(volumes.get(i));

						try {
							// The disk size lookup has its own try, so a failure there is logged
							// and the path is still returned; the value of DiskInfo's size field
							// is stored in AppSettings.lastScanTime.
							Object invoke2 = api24c.getMethod("getDisk").invoke(volumes.get(i));
							if (invoke2 != null) {
								AppSettings.lastScanTime = (Long) Class.forName("android.os.storage.DiskInfo").getField("size").get(invoke2);
							}
						} catch (Exception er) {
							ErrorLogger.error(er);
						}
						return internalPath.getAbsolutePath();
					}
				}
				// Finishing the loop without a match returns null here; only an exception from the
				// reflective calls reaches the getUsbVolumePath fallback.
				return null;
			} 
			catch (Exception er) {
				ErrorLogger.error(er);
			}
			// try another
			return StorageVolumes.getUsbVolumePath(context);
		}
	}
	
	/**
	 * Calls hidden StorageManager methods through reflection.
	 */
	public static String getUsbVolumePath(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return null;
		} else {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			try{
				// getVolumeList yields an array of volume objects, and each getter is looked up on
				// the object's own class.
				Method method_getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
				Object[] params = (Object[])method_getVolumeList.invoke(mStorageManager);
				
				for (Object param : params) {
					boolean isremovable = (Boolean) param.getClass().getMethod("isRemovable").invoke(param);
					String label = (String)param.getClass().getMethod("getUserLabel").invoke(param);
					String state = (String)param.getClass().getMethod("getState").invoke(param);
					// An empty or null state counts as mounted, as do the mounted and read-only
					// mounted states.
					boolean mounted = (Boolean.TRUE.equals(TextUtils.isEmpty(state) || Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
					
					// Because of short-circuit evaluation, isPrimary is invoked only for volumes
					// already judged mounted.
					if (mounted && !(Boolean) param.getClass().getMethod("isPrimary").invoke(param) && isremovable) {
						String mountpoint = (String)param.getClass().getMethod("getPath").invoke(param);
						// Returns the first mounted, removable, non-primary volume whose path
						// contains "usb" in any letter case; for example "/storage/UsbDriveA"
						// matches.
						if (!TextUtils.isEmpty(mountpoint) && mountpoint.toLowerCase().contains("usb")) {
							return mountpoint;
						}
					}
				}
			}
			catch (Exception er) {
				ErrorLogger.error(er);
			}
			// Null when no volume matched or a reflective call failed.
			return null;
		}
	}
	
	/**
	 * Empties both lists so a following scanStorage or getUsbMountPoints starts from nothing.
	 */
	public void clearLists() {
		mountPoints.clear();
		fstabPoints.clear();
	}
}
