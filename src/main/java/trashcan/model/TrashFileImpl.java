package trashcan.model;

import java.io.File;
import java.util.Date;

import trashcan.crypto.CipherProvider;

/**
 * A file on its way into the recycle bin. A top entry goes to
 * "<device>/.RecycleBin/.file/<time>-<encoded original path>" (".directory" for a folder); an entry
 * inside a moved folder keeps its name under the folder's entry.
 */
public class TrashFileImpl extends TrashItemBase {

	public TrashFileImpl(File file, String device) {
		this(file, device, device);
	}

	/**
	 * @param deviceName the storage whose recycle bin takes the file, when it is not the file's own
	 * device
	 */
	public TrashFileImpl(File file, String device, String deviceName) {
		super(file);
		this.targetPath = deviceName
				+ "/.RecycleBin"
				+ (file.isDirectory() ? "/.directory" : "/.file")
				+ "/" + new Date().getTime() + "-" + CipherProvider.getInstance().encodeName(file.getAbsolutePath());
	}

	public TrashFileImpl(File file, TrashEntry parent) {
		super(file, parent, file.getName());
	}
}
