/*
 * Keeps the last time each tool was used in ToolBoxHistoryTable and reads back the most recent
 * ones. The constructor opens a writable database through the shared ToolBoxDbHelper, and both
 * methods use that database directly. recordUse keeps one row per tool, and getRecentTools returns
 * tools newest first.
 */
package org.dalvero.toolbox.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.dalvero.toolbox.b.ToolItem;
import org.test.flashtest.util.ErrorLogger;

public class ToolHistoryStore {
	private static final String TAG = ToolHistoryStore.class.getSimpleName();
	private Context context;
	private ToolBoxDbHelper dbHelper;
	protected SQLiteDatabase database;

	public ToolHistoryStore(Context context) {
		this.context = context;
		dbHelper = ToolBoxDbHelper.getInstance(this.context);
		openDatabase();
	}

	private void openDatabase() {
		dbHelper = ToolBoxDbHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
	}

	public void recordUse(ToolItem toolItem) {
		ErrorLogger.debug(TAG, "addUseHistory()");
		ContentValues values = new ContentValues();
		values.put("toolItem", toolItem.getId());
		values.put("lastUpdateTime", System.currentTimeMillis());
		// update returns how many rows changed, so 0 means the tool has no row yet and one must be
		// inserted.
		long result = database.update("ToolBoxHistoryTable", values, "toolItem =? ", new String[]{String.valueOf(toolItem.getId())});
		if (result == 0) {
			// insertOrThrow throws an SQLException on failure instead of returning -1.
			long insertedRow = database.insertOrThrow("ToolBoxHistoryTable", null, values);
			ErrorLogger.debug(TAG, "addUseHistory() : - insertedRow : " + insertedRow);
		}
	}

	public ArrayList<ToolItem> getRecentTools(int count) {
		ErrorLogger.debug(TAG, "getHistoryList()");
		ArrayList<ToolItem> list = new ArrayList<ToolItem>();
		// Sorted by lastUpdateTime, newest first, with count as the row limit.
		Cursor cur = database.query("ToolBoxHistoryTable", null, null, null, null, null, "lastUpdateTime DESC", String.valueOf(count));
		if (cur != null) {
			while (cur.moveToNext()) {
				// Each row has its own try block, so a row that fails is logged and the remaining
				// rows still load.
				try {
					int idxToolItem = cur.getColumnIndexOrThrow("toolItem");
					int toolItemId = cur.getInt(idxToolItem);
					// An id with no matching ToolItem gives null, and that null is added to the
					// list.
					ToolItem item = ToolItem.fromId(toolItemId);
					list.add(item);
				} catch (Exception e) {
					ErrorLogger.error(e);
				}
			}
			try {
				cur.close();
			} catch (Exception e) {
				ErrorLogger.error(e);
			}
		}
		return list;
	}
}
