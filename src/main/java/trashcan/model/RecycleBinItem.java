package trashcan.model;

import java.io.File;
import java.io.Serializable;

import trashcan.crypto.CipherProvider;
import trashcan.storage.TrashFiles;

/**
 * An entry of the recycle bin, read from its name "<time deleted>-<encoded original path>".
 */
public class RecycleBinItem implements Serializable {

	private final TrashEntry2 entry;
	private final boolean directory;
	private final String originalPath;
	private final long dateMillis;
	private long size = -1;

	// state of the list row
	public boolean selected;
	public String date;
	public int type = -1;
	public String mimeType;
	public String packageName;

	/**
	 * @throws IllegalArgumentException if the name is not one the recycle bin gives
	 */
	public RecycleBinItem(File file, boolean isDirectory) {
		String name = file.getName();
		int dash = name.indexOf('-');
		if (dash <= 0) {
			throw new IllegalArgumentException("not a recycle bin entry: " + name);
		}
		this.dateMillis = Long.parseLong(name.substring(0, dash));
		this.originalPath = CipherProvider.getInstance().decodeName(name.substring(dash + 1));
		if (originalPath == null) {
			throw new IllegalArgumentException("not a recycle bin entry: " + name);
		}
		this.entry = new TrashEntry2(file);
		this.directory = isDirectory;
	}

	/**
	 * @return the file in the recycle bin
	 */
	public File getFile() {
		return entry;
	}

	public TrashEntry2 getEntry() {
		return entry;
	}

	public File getOriginalFile() {
		return entry.getOriginalFile();
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * @return the name the file had before it was deleted
	 */
	public String getName() {
		return new File(originalPath).getName();
	}

	/**
	 * @return the path the file had before it was deleted, where a restore puts it back
	 */
	public String getOriginalPath() {
		return originalPath;
	}

	/**
	 * @return the folder the file was deleted from
	 */
	public String getDisplayPath() {
		String parent = new File(originalPath).getParent();
		return parent != null ? parent : originalPath;
	}

	public long getSize() {
		if (size < 0) {
			size = TrashFiles.calculateSize(entry, false);
		}
		return size;
	}

	/**
	 * @return the time the file was deleted
	 */
	public long getDateMillis() {
		return dateMillis;
	}
}
