package org.test.flashtest.archive;

public class ArchiveTask {
	/**
	 * Mode values passed to Un7Zip to choose which entries to extract.
	 */
	public static int MODE_ALL = 0;
	public static int MODE_SELECTED = 1;
	public static int MODE_CURRENT = 2;
	/**
	 * Static, so one flag is shared by every subclass and instance; each task checks it before
	 * starting. Volatile, as the threaded extractors poll it from another thread.
	 */
	protected static volatile boolean busy = false;
}
