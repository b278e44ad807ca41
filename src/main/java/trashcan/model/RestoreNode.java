package trashcan.model;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import pelmelix.data.RelocatedFile;

/**
 * A file of the recycle bin on its way back to where it was deleted from. A node of a deleted
 * folder lists the nodes of its contents, each with its target inside the folder's target.
 */
public class RestoreNode {

	private final RelocatedFile entry;
	private final boolean directory;

	public RestoreNode(RecycleBinItem item) {
		this(item.getFile(), new File(item.getOriginalPath()), item.isDirectory());
	}

	private RestoreNode(File trashFile, File target, boolean directory) {
		this.entry = new RelocatedFile(trashFile, target);
		this.directory = directory;
	}

	/**
	 * @return the nodes of a folder's contents, or null for a file
	 */
	public RestoreNode[] listChildren() {
		File[] files = entry.getSourceFile().listFiles();
		if (files == null) {
			return null;
		}
		RestoreNode[] children = new RestoreNode[files.length];
		for (int i = 0; i < files.length; i++) {
			children[i] = new RestoreNode(files[i], new File(getTarget(), files[i].getName()), files[i].isDirectory());
		}
		return children;
	}

	public boolean isDirectory() {
		return directory;
	}

	/**
	 * @return the file in the recycle bin
	 */
	public File getSourceFile() {
		return entry.getSourceFile();
	}

	public String getSourcePath() {
		return entry.getSourceFile().getAbsolutePath();
	}

	/**
	 * @return where the file goes back to
	 */
	public File getTarget() {
		return entry.getTargetFile();
	}

	/**
	 * @return the path the file had before it was deleted
	 */
	public String getOriginalPath() {
		return entry.getTargetPath();
	}

	/**
	 * Moves the file back.
	 */
	public boolean move(TrashEntry.ConflictMode mode, AtomicBoolean cancel) throws IOException {
		return entry.move(mode, cancel);
	}
}
