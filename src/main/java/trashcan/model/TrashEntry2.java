package trashcan.model;

import java.io.File;

/**
 * A file in the recycle bin, where it actually lies.
 */
public class TrashEntry2 extends File {

	public TrashEntry2(File file) {
		super(file.getAbsolutePath());
	}

	public File getFile() {
		return new File(getPath());
	}

	public File getRealFile() {
		return getFile();
	}

	public File getOriginalFile() {
		return getFile();
	}
}
