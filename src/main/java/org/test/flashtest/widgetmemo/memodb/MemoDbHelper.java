/*
 * Opens or creates the memoDB SQLite database, version 1, which holds the single MemoTable whose
 * columns MemoDao writes and reads. getInstance hands the same helper to every caller. The table
 * is created on first open and rebuilt from scratch when the version is raised.
 */
package org.test.flashtest.widgetmemo.memodb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDbHelper extends SQLiteOpenHelper {
    private static volatile MemoDbHelper instance = null;

    /**
     * Double-checked locking on the volatile field builds the helper once. Only the first caller's
     * context is passed to the constructor, and later contexts are ignored.
     */
    public static MemoDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MemoDbHelper.class) {
                if (instance == null) {
                    instance = new MemoDbHelper(context);
                }
            }
        }
        return instance;
    }

    private MemoDbHelper(Context context) {
        // Raising the version number 1 makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "memoDB", null, 1);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the strings in MemoDao exactly. Flags are INTEGER 1 or 0,
        // and dates are INTEGER milliseconds.
        db.execSQL("CREATE TABLE MemoTable("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "widget_id INTEGER, "
                + "memo_bgcolor INTEGER, "
                + "memo_textcolor INTEGER, "
                + "memo_border_color INTEGER, "
                + "memo_gravity INTEGER, "
                + "memo_is_bold INTEGER, "
                + "memo_is_italic INTEGER, "
                + "memo_is_underline INTEGER, "
                + "memo_is_border INTEGER, "
                + "memo_is_bgcolor INTEGER, "
                + "memo_is_customfont INTEGER, "
                + "memo_custom_font_name TEXT, "
                + "memo_custom_font_path TEXT, "
                + "memo_custom_font_imgpath TEXT, "
                + "memo_font_preview_text TEXT, "
                + "memo_title TEXT, "
                + "memo_text TEXT, "
                + "memo_textsize INTEGER, "
                + "memo_is_shadow INTEGER, "
                + "memo_shadow_color INTEGER, "
                + "memo_size_type INTEGER, "
                + "memo_date INTEGER, "
                + "memo_dday_date INTEGER, "
                + "memo_halign INTEGER, "
                + "memo_valigh INTEGER, "
                + "memo_is_deleted INTEGER, "
                + "memo_widget_type INTEGER, "
                + "memo_display_type INTEGER, "
                + "memo_widget_min_width INTEGER, "
                + "memo_widget_min_height INTEGER, "
                + "memo_widget_max_width INTEGER, "
                + "memo_widget_max_height INTEGER, "
                + "memo_update_time INTEGER "
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every stored memo before onCreate builds an empty one.
        db.execSQL("DROP TABLE IF EXISTS MemoTable");
        onCreate(db);
    }
}
