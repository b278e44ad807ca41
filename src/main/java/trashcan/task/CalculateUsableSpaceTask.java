package trashcan.task;

import java.io.File;

import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.ErrorLogger;

import trashcan.exception.SimpleTrashException;
import trashcan.storage.TrashFiles;

/**
 * Checks in the background that the storage of the given files has room for them. A move within
 * one storage needs room only for its folders; with the full check required (a copy, or a move to
 * another storage) the files count too.
 */
public class CalculateUsableSpaceTask extends CommonTask2<File, Void, Boolean> {

	public interface SpaceCheckCallback {
		/**
		 * @param enough true when the files fit
		 */
		void onResult(boolean enough);
	}

	private final SpaceCheckCallback callback;
	private boolean spaceCheckRequired = false;

	public CalculateUsableSpaceTask(SpaceCheckCallback callback) {
		this.callback = callback;
	}

	public void setSpaceCheckRequired(boolean required) {
		this.spaceCheckRequired = required;
	}

	@Override
	protected Boolean doInBackground(File... files) {
		if (files == null || files.length == 0) {
			return true;
		}
		long needed = 0;
		for (File file : files) {
			if (stopped) {
				return false;
			}
			if (file != null && file.exists()) {
				needed += TrashFiles.calculateSize(file, !spaceCheckRequired);
			}
		}
		try {
			TrashFiles.checkUsableSpace(needed, files[0]);
		} catch (SimpleTrashException e) {
			ErrorLogger.logDebug(CalculateUsableSpaceTask.class.getSimpleName(), e.getMessage());
			return false;
		}
		return true;
	}

	/** The callback is not called once the task is stopped. */
	@Override
	protected void onPostExecute(Boolean enough) {
		super.onPostExecute(enough);
		if (!stopped && callback != null) {
			callback.onResult(enough != null && enough);
		}
	}
}
