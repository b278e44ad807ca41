/*
 * Keeps the to-do data in three SQLite tables. notes holds one row per widget with its title and
 * scroll position; items holds every list line with its widget and position; settings holds
 * key/value text pairs. The constructor opens a writable handle that all methods share, and close
 * must be called when the owner is done. Item queries return lines grouped by widget and in
 * position order. saveOrder is what keeps a list's positions at 0 to n-1 after deletes and moves.
 */
package org.test.flashtest.todo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.test.flashtest.todo.data.TodoItem;

/**
 * The to-do lists: one note (title and scroll position) and its items for each placed widget,
 * and the widgets' look (TodoSettings), in the database "todo.db".
 */
public class NoteStore {
    private static final String DATABASE_NAME = "todo.db";
    /**
     * Helper.onUpgrade does nothing, so raising this version alone leaves the existing tables as
     * they are.
     */
    private static final int DATABASE_VERSION = 1;

    private final SQLiteDatabase db;

    public NoteStore(Context context) {
        // The database is opened, or created through Helper.onCreate, here. Every later call uses
        // this handle until close.
        db = new Helper(context).getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    public String getTitle(int widgetId) {
        Cursor c = db.query("notes", new String[] { "title" }, "widget_id=?", args(widgetId), null, null, null);
        try {
            // A widget with no note and a note whose title is null both give an empty string.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public void setTitle(int widgetId, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        saveNote(widgetId, values);
    }

    public int getScrollPosition(int widgetId) {
        Cursor c = db.query("notes", new String[] { "scroll_position" }, "widget_id=?", args(widgetId), null, null, null);
        try {
            // A widget with no note gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void setScrollPosition(int widgetId, int position) {
        ContentValues values = new ContentValues();
        values.put("scroll_position", position);
        saveNote(widgetId, values);
    }

    private void saveNote(int widgetId, ContentValues values) {
        // The row is updated first and inserted only when no row matched, keyed by widget_id. The
        // other column of an existing note is kept: setTitle on a widget at scroll position 5
        // leaves it at 5, while a new note starts at the column default 0.
        if (db.update("notes", values, "widget_id=?", args(widgetId)) == 0) {
            values.put("widget_id", widgetId);
            db.insert("notes", null, values);
        }
    }

    /** the widgets that have a list, in the order they were made */
    public ArrayList<Integer> getWidgetIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // UNION drops duplicates, so a widget with both a note and items appears once. The ORDER
        // BY returns the ids in ascending order.
        Cursor c = db.rawQuery("SELECT widget_id FROM notes UNION SELECT widget_id FROM items ORDER BY widget_id", null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public LinkedList<TodoItem> getItems(int widgetId) {
        // The rows are copied into a LinkedList, the type the to-do screen's adapter edits in
        // place.
        return new LinkedList<TodoItem>(queryItems("widget_id=?", args(widgetId)));
    }

    /** every item of every list */
    public ArrayList<TodoItem> getAllNotes() {
        return queryItems(null, null);
    }

    public TodoItem getItem(int itemId) {
        List<TodoItem> items = queryItems("_id=?", args(itemId));
        // Returns null when no item has that id.
        return items.isEmpty() ? null : items.get(0);
    }

    private ArrayList<TodoItem> queryItems(String selection, String[] selectionArgs) {
        ArrayList<TodoItem> items = new ArrayList<TodoItem>();
        Cursor c = db.query("items", new String[] { "_id", "widget_id", "position", "text", "status" }, selection, selectionArgs,
                null, null, "widget_id, position, _id");
        try {
            while (c.moveToNext()) {
                TodoItem item = new TodoItem();
                item.id = c.getInt(0);
                item.widgetId = c.getInt(1);
                item.position = c.getInt(2);
                item.text = c.getString(3);
                // Status 1 reads as finished, and any other stored value reads as created.
                item.status = c.getInt(4) == 1 ? TodoItem.TodoStatus.FINISHED : TodoItem.TodoStatus.CREATED;
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** adds the item at the end of its list and gives it its id */
    public TodoItem addItem(TodoItem item) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM items WHERE widget_id=?", args(item.widgetId));
        try {
            // The new position is the current item count, so 3 items give position 3. This lands
            // at the end only while the positions run from 0 to n-1, as saveOrder leaves them.
            item.position = c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
        // insert returns the new row id, or -1 on failure, and that value becomes the item's id.
        item.id = (int) db.insert("items", null, itemValues(item));
        return item;
    }

    public void updateItem(TodoItem item) {
        db.update("items", itemValues(item), "_id=?", args(item.id));
    }

    public void delete(TodoItem item) {
        db.delete("items", "_id=?", args(item.id));
    }

    /** stores the order of a list: each item's place in it */
    public void saveOrder(List<TodoItem> items) {
        // A single transaction writes the whole reorder or none of it.
        db.beginTransaction();
        try {
            for (int i = 0; i < items.size(); i++) {
                TodoItem item = items.get(i);
                // The in-memory positions of the passed items are updated as well as the stored
                // rows.
                item.position = i;
                updateItem(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteWidgetNote(int widgetId) {
        db.delete("notes", "widget_id=?", args(widgetId));
    }

    public void deleteWidgetItems(int widgetId) {
        db.delete("items", "widget_id=?", args(widgetId));
    }

    public String getSetting(String key, String defaultValue) {
        Cursor c = db.query("settings", new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public void putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // key is the primary key, so CONFLICT_REPLACE overwrites any earlier value for it.
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static ContentValues itemValues(TodoItem item) {
        ContentValues values = new ContentValues();
        values.put("widget_id", item.widgetId);
        values.put("position", item.position);
        values.put("text", item.text);
        values.put("status", item.status == TodoItem.TodoStatus.FINISHED ? 1 : 0);
        return values;
    }

    private static String[] args(int value) {
        return new String[] { String.valueOf(value) };
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // widget_id is the primary key of notes, so a widget has at most one note, which
            // saveNote relies on.
            db.execSQL("CREATE TABLE notes (widget_id INTEGER PRIMARY KEY, title TEXT, scroll_position INTEGER DEFAULT 0)");
            // AUTOINCREMENT keeps the ids of deleted items from being handed out again.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, widget_id INTEGER, position INTEGER, text TEXT, status INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
