/*
 * Names the kinds of file list, each with an integer code. COUNT is the highest code plus one, and
 * fromCode maps a code back to its kind or returns null. Both the codes and COUNT can be changed
 * at run time.
 */
package org.dalvero.toolbox.b;

public enum FileListType {
	MEDIA_FILE_LIST(0),
	RECENT_FILE_LIST(1),
	TOOLBOX(2),
	FILE_LIST(3),
	EXTERNAL_SD_FILE_LIST(4),
	;

	/**
	 * Set after the constants exist, so it is 4 + 1 = 5.
	 */
	public static int COUNT = EXTERNAL_SD_FILE_LIST.getCode() + 1;
	private int code;

	private FileListType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static FileListType fromCode(int code) {
		FileListType[] values = FileListType.values();
		for (FileListType value : values) {
			if (value.getCode() == code) {
				return value;
			}
		}
		return null;
	}

	// Reassigns the codes so that the recent file list is excluded from the counted types
	public static void resetCodes() {
		// After this call fromCode(1) returns TOOLBOX and fromCode(-1) returns RECENT_FILE_LIST.
		MEDIA_FILE_LIST.code = 0;
		RECENT_FILE_LIST.code = -1;
		TOOLBOX.code = 1;
		FILE_LIST.code = 2;
		EXTERNAL_SD_FILE_LIST.code = 3;
		// Becomes 3 + 1 = 4, so only four kinds are counted.
		COUNT = EXTERNAL_SD_FILE_LIST.getCode() + 1;
	}
}
