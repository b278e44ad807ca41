package trashcan.model;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import trashcan.recyclebin.StorageUtils;
import trashcan.storage.TrashFiles;

/**
 * The storage volumes of the device.
 */
public class StorageDevice {

	/**
	 * Finds the storage volume that holds a path.
	 */
	public static class PathCache {
		private static volatile PathCache instance;

		private String[] roots;

		public static PathCache getInstance() {
			if (instance == null) {
				instance = new PathCache();
			}
			return instance;
		}

		private PathCache() {
		}

		/**
		 * @return the root of the volume that holds the path (the longest root that the path lies
		 * under), or the primary external storage (in the form TrashFiles gives) when no volume holds it
		 */
		public synchronized String getDevicePath(String path) {
			if (roots == null) {
				roots = StorageUtils.getStoragePaths("external");
			}
			String device = null;
			for (String root : roots) {
				if (root != null && (path.equals(root) || path.startsWith(root + File.separator))
						&& (device == null || root.length() > device.length())) {
					device = root;
				}
			}
			if (device == null) {
				File primary = Environment.getExternalStorageDirectory();
				try {
					device = TrashFiles.getStorageSafePath(primary);
				} catch (IOException e) {
					device = primary.getAbsolutePath();
				}
			}
			return device;
		}
	}
}
