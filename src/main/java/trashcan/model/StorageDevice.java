package trashcan.model;

import android.os.Environment;

import java.io.File;

import trashcan.recyclebin.StorageUtils;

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
		 * under), or the primary external storage when no volume holds it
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
			return device != null ? device : Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}
}
