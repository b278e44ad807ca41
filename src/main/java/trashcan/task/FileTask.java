package trashcan.task;

/**
 * The kinds of move a trash entry is made for.
 */
public class FileTask {

	public enum TaskType {
		/** into the recycle bin */
		RECYCLE_BIN,
		/** into the hidden cabinet */
		HIDDEN_ZONE
	}
}
