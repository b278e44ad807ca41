/*
 * Entry point for trash storage: turns files into recycle-bin or hidden-zone entries keyed by
 * their normalized path and owning device, and hands deletion bookkeeping to RecycleBinManager
 * queues. It owns one TrashCleaner and one TrashFileLister, each given this manager for path
 * resolution.
 */
package trashcan.storage;

import android.os.Environment;

import pelmelix.data.HiddenCabinetFile;

import java.io.File;
import java.io.IOException;

import trashcan.model.StorageDevice;
import trashcan.model.TrashEntry;
import trashcan.model.TrashFileImpl;
import trashcan.model.TrashItemBase;
import trashcan.recyclebin.RecycleBinManager;
import trashcan.task.FileTask;

public class TrashManager {
	/**
	 * Declared before the lister, so it is already set when passed to the TrashFileLister
	 * constructor.
	 */
	private StorageDevice.PathCache pathCache = StorageDevice.PathCache.getInstance();

	private TrashCleaner cleaner = new TrashCleaner(this);
	private TrashFileLister lister = new TrashFileLister(this, pathCache);

	public TrashEntry createTrashEntry(FileTask.TaskType type, File file, TrashEntry fileItem) {
		TrashItemBase entry = null;
		String path = getSafePath(file);
		file = new File(path);
		String device = resolvePath(path);
		switch (type) {
		case RECYCLE_BIN:
			if(fileItem != null) {
				entry = new TrashFileImpl(file, fileItem);
			} else {
				String deviceName = cleaner.findDeviceName(file, device);
				entry = deviceName == null ? new TrashFileImpl(file, device) : new TrashFileImpl(file, device, deviceName);
			}
			break;
		case HIDDEN_ZONE:
			// A hidden-zone entry is derived from fileItem only when fileItem is a
			// HiddenCabinetFile, and otherwise built fresh; any other task type leaves the result
			// null.
			entry = fileItem == null || fileItem instanceof HiddenCabinetFile == false ? new HiddenCabinetFile(file, device) : new HiddenCabinetFile(file, (HiddenCabinetFile) fileItem);
			break;
		}
		return entry;
	}

	public String resolvePath(String path) {
		return pathCache.getDevicePath(path);
	}

	public String getSafePath(File file) {
		String path;
		try {
			path = TrashFiles.getStorageSafePath(file);
		} catch (IOException e) {
			// If the canonical path cannot be read, the raw path is used instead of failing.
			path = file.getPath();
		}
		return path;
	}

	public boolean isOnExternalStorage(String path) {
		return path.startsWith(Environment.getExternalStorageDirectory().getPath());
	}

	public void deleteTrashFile(final File file) throws IOException {
		// A missing file is queued for delete; an existing one is queued as a folder or a file
		// according to its type.
		if(file.exists() == false) {
			RecycleBinManager.queueDelete(file);
		} else if(file.isDirectory()) {
			RecycleBinManager.queueAddFolder(file);
		} else {
			RecycleBinManager.queueAddFile(file);
		}
	}

	public TrashCleaner getCleaner() {
		return cleaner;
	}

	public TrashFileLister getLister() {
		return lister;
	}
}
