package trashcan.storage;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import trashcan.model.TrashItem;

/**
 * Lists the hidden cabinet and tells where the recycle bin of a storage lies.
 */
public class TrashCleaner {
	private TrashManager manager;

	public TrashCleaner(TrashManager manager) {
		this.manager = manager;
	}

	/**
	 * @return the storage whose recycle bin takes a file of the given device when the device
	 * itself cannot hold one, or null when it can
	 */
	public String findDeviceName(File file, String device) {
		File bin = new File(device, ".RecycleBin");
		if (bin.isDirectory() ? bin.canWrite() : new File(device).canWrite()) {
			return null;
		}
		String primary = manager.getSafePath(Environment.getExternalStorageDirectory());
		return primary.equals(device) ? null : primary;
	}

	/**
	 * @param path the storage, for the top of the hidden cabinet, or a hidden folder
	 * @param parent the hidden folder, or null for the top
	 * @return the entries, folders first
	 */
	public List<TrashItem> listItems(File path, TrashItem parent) {
		File dir = parent == null ? new File(manager.getSafePath(path) + "/.HiddenCabinet") : path;
		return listChildren(dir, parent);
	}

	/**
	 * @return the entries of a hidden folder, folders first; names the hidden cabinet did not give
	 * (".nomedia", the password file) are left out
	 */
	public List<TrashItem> listChildren(File dir, TrashItem parent) {
		List<TrashItem> folders = new ArrayList<>();
		List<TrashItem> files = new ArrayList<>();
		File[] children = dir != null ? dir.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				try {
					TrashItem item = new TrashItem(child, parent);
					(item.isDirectory() ? folders : files).add(item);
				} catch (RuntimeException e) {
					// not an entry of the hidden cabinet
				}
			}
		}
		folders.addAll(files);
		return folders;
	}
}
