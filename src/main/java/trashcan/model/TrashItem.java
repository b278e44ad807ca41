package trashcan.model;

import java.io.File;
import java.io.Serializable;

import trashcan.crypto.CipherProvider;

/**
 * A file or folder of the hidden cabinet. A top entry is stored as ".<time>-<encoded name>" in
 * "<storage>/.HiddenCabinet", the contents of a hidden folder as ".<encoded name>".
 */
public class TrashItem implements Serializable {

	private final File file;
	private final String name;
	private final String displayPath;

	// state of the list row
	public boolean selected;
	public String date;
	public int type = -1;
	public String extension;
	public String packageName;

	/**
	 * @param parent the hidden folder holding the file, null for a top entry
	 * @throws IllegalArgumentException if the name is not one the hidden cabinet gives
	 */
	public TrashItem(File file, TrashItem parent) {
		String stored = file.getName();
		if (!stored.startsWith(".")) {
			throw new IllegalArgumentException("not a hidden cabinet entry: " + stored);
		}
		String encoded = stored.substring(1);
		if (parent == null) {
			int dash = encoded.indexOf('-');
			if (dash <= 0) {
				throw new IllegalArgumentException("not a hidden cabinet entry: " + stored);
			}
			Long.parseLong(encoded.substring(0, dash));
			encoded = encoded.substring(dash + 1);
		}
		String decoded = CipherProvider.getInstance().decodeName(encoded);
		if (decoded == null) {
			throw new IllegalArgumentException("not a hidden cabinet entry: " + stored);
		}
		this.file = file;
		this.name = decoded;
		this.displayPath = parent == null ? decoded : parent.getDisplayPath() + "/" + decoded;
	}

	/**
	 * @return the stored file
	 */
	public File getFile() {
		return file;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	/**
	 * @return the folder itself for a folder
	 */
	public File getFolder() {
		return file;
	}

	/**
	 * @return the name the file had before it was hidden
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the names from the top entry down to this one, joined by "/"
	 */
	public String getDisplayPath() {
		return displayPath;
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isNavigable() {
		return file.isDirectory() && file.canRead();
	}

	public long getModifiedTime() {
		return file.lastModified();
	}
}
