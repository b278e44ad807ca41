package trashcan.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import trashcan.model.RecycleBinItem;
import trashcan.model.StorageDevice;

/**
 * Lists trash entries stored under "<root>/.RecycleBin/.file" and "<root>/.RecycleBin/.directory".
 */
public class TrashFileLister {
	private TrashManager manager;
	private StorageDevice.PathCache pathCache;

	public TrashFileLister(TrashManager manager, StorageDevice.PathCache pathCache) {
		this.manager = manager;
		this.pathCache = pathCache;
	}

	List<RecycleBinItem> listRecycleFiles(File path) {
		final File dir = new File(manager.getSafePath(path) + "/.RecycleBin/.file");
		return listItems(dir, false);
	}

	List<RecycleBinItem> listRecycleDirectories(File path) {
		final File dir = new File(manager.getSafePath(path) + "/.RecycleBin/.directory");
		return listItems(dir, true);
	}

	List<RecycleBinItem> listItems(File dir, final boolean isDirectory) {
		List<RecycleBinItem> items = new ArrayList<>();
		File[] files = dir != null ? dir.listFiles() : null;
		// A missing, unreadable or empty directory gives an empty list, never null.
		if (files != null && files.length != 0) {
			for (File file : files) {
				RecycleBinItem entry = createItem(file, isDirectory);
				if(entry != null) {
					items.add(entry);
				}
			}
		}
		return items;
	}

	/**
	 * create recycle bin item ("trash file")
	 * @param file trash file
	 * @param isDirectory if trash is directory (deleted folder)
	 * @return recycle bin item, or null if it could not be created
	 */
	public RecycleBinItem createItem(File file, boolean isDirectory) {
		RecycleBinItem entry = null;
		try {
			// A file whose item constructor throws a RuntimeException yields null and is left out
			// of listings.
			entry = new RecycleBinItem(file, isDirectory);
		} catch (RuntimeException e) {
		}
		return entry;
	}

	/**
	 * get list of deleted directories followed by deleted files
	 */
	public List<RecycleBinItem> listAllItems(File from, RecycleBinItem comparableEntry) {
		List<RecycleBinItem> items = new ArrayList<RecycleBinItem>();
		// Deleted directories come first, then deleted files.
		items.addAll(listRecycleDirectories(from));
		items.addAll(listRecycleFiles(from));
		return items;
	}
}
