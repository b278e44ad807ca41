package trashcan.model;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A file on its way into the recycle bin or the hidden cabinet, or out of them: the source file
 * and the path it moves to.
 */
public interface TrashEntry {

	/**
	 * What a move does when its target already exists.
	 */
	enum ConflictMode {
		/** the moved item takes a free name beside the existing one */
		Rename,
		/** the existing item is replaced */
		OverWrite,
		/** the move stops with a TrashOperationException of type ALREADY_EXIST */
		ReqConfirm
	}

	/**
	 * @return the source file
	 */
	File getSourceFile();

	/**
	 * @return the name of the source file
	 */
	String getName();

	/**
	 * @return the path the source moves to
	 */
	String getTargetPath();

	/**
	 * Moves the source to the target path.
	 *
	 * @param mode what to do when the target exists
	 * @param cancel stops a copy when set
	 * @return true when the source is at the target
	 */
	boolean move(ConflictMode mode, AtomicBoolean cancel) throws IOException;
}
