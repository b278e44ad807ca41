/*
 * Lists the tools with integer ids from 0 to 32 in the order they are declared. FIRST_ID and
 * LAST_ID mark the ends of that range, and fromId turns an id back into its tool.
 */
package org.dalvero.toolbox.b;

public enum ToolItem {
	PHOTO_CALENDAR(0),
	IMAGE_RESIZE(1),
	IMAGE_FORMAT_CONVERT(2),
	COMIC_VIEWER(3),
	TEXT_VIEWER(4),
	MEDIA_SCANNER(5),

	SDCARD_OPT(6),
	CLEAR_CACHE(7),
	LAN_NETWORK(8),

	PAINTER(9),
	TEXT_EDITOR(10),

	FILE_SHARE(11),
	FOLDER_COMPARE(12),
	CALC(13),
	COLOR_PICKER(14),
	CREATE_SHORTCUT(15),
	COMPASS(16),
	LEVEL(17),
	UNIT_CONVERT(18),
	GIF(19),
	PERM_MGR(20),
	WIDGET_MEMO(21),
	WIDGET_TODO(22),
	STOPWATCH(23),
	DATE_CALC(24),
	PROT(25),
	RULER(26),
	APPLICATION(27),
	SYSTEM_INFO(28),
	HTTP_SERVER(29),
	FTP_SERVER(30),
	IP_SCAN(31),
	TASK_KILLER(32),
	;

	/**
	 * The range is 0 to 32, so a loop from FIRST_ID to LAST_ID covers all 33 tools only while the
	 * ids stay gap-free.
	 */
	public static final int FIRST_ID = ToolItem.PHOTO_CALENDAR.getId();
	public static final int LAST_ID = ToolItem.TASK_KILLER.getId();

	private final int id;

	private ToolItem(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Searches the values in order and returns null for an id with no match, such as 33.
	 */
	public static ToolItem fromId(int id) {
		ToolItem[] values = ToolItem.values();
		for (ToolItem value : values) {
			if (value.getId() == id) {
				return value;
			}
		}
		return null;
	}
}
