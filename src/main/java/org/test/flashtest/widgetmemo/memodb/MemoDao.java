/*
 * Stores and loads one memo widget's settings and text as a row of MemoTable. The constructor
 * takes the shared MemoDbHelper and opens a writable database at once, and every later call uses
 * it through the database field. addOrUpdateMemo2 maps each MemoWidgetData field to a column,
 * getMemo reads a row back by widget id through readMemo, and removeMemoByWidgetId deletes rows.
 * Column names in the writer and the reader must match the helper's schema.
 */
package org.test.flashtest.widgetmemo.memodb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.test.flashtest.util.ErrorLogger;

public class MemoDao {
    private static final String TAG = MemoDao.class.getSimpleName();

    private Context context;

    /**
     * Writable handle shared by all queries; it is set by openDatabase, which the query methods
     * rely on having run.
     */
    protected SQLiteDatabase database;

    private MemoDbHelper helper;

    public MemoDao(Context context) {
        this.context = context;
        helper = MemoDbHelper.getInstance(this.context);
        openDatabase();
    }

    /**
     * Fetches the helper again if it is null, then asks it for a writable database. The
     * constructor already calls this, and callers may call it again to get a fresh handle.
     */
    public void openDatabase() {
        if (helper == null) {
            helper = MemoDbHelper.getInstance(context);
        }
        database = helper.getWritableDatabase();
    }

    /**
     * 위젯별 메모를 추가 하지만 만일 아이디가 이미 있을 경우 새롭게 대치 한다.
     */
    public void addOrUpdateMemo2(MemoWidgetData memo) {
        ErrorLogger.log(TAG, "addOrUpdateMemo()");
        // Booleans are stored as 1 or 0, and readMemo reads them back as true only when the value
        // is 1.
        ContentValues values = new ContentValues();
        values.put("widget_id", memo.widgetId);
        values.put("memo_halign", memo.halign);
        // The column is spelled memo_valigh here, in readMemo and in the schema, and all three
        // must change together.
        values.put("memo_valigh", memo.valign);
        values.put("memo_bgcolor", memo.bgColor);
        values.put("memo_textcolor", memo.textColor);
        values.put("memo_border_color", memo.borderColor);
        values.put("memo_gravity", memo.gravity);
        values.put("memo_size_type", memo.sizeType);
        values.put("memo_is_bold", memo.isBold ? 1 : 0);
        values.put("memo_is_italic", memo.isItalic ? 1 : 0);
        values.put("memo_is_underline", memo.isUnderline ? 1 : 0);
        values.put("memo_is_border", memo.isBorder ? 1 : 0);
        values.put("memo_is_bgcolor", memo.isBgColor ? 1 : 0);
        values.put("memo_is_customfont", memo.isCustomFont ? 1 : 0);
        values.put("memo_custom_font_path", memo.customFontPath);
        values.put("memo_custom_font_name", memo.customFontName);
        values.put("memo_custom_font_imgpath", memo.customFontImgPath);
        values.put("memo_font_preview_text", memo.fontPreviewText);
        values.put("memo_title", memo.title);
        values.put("memo_text", memo.text);
        values.put("memo_textsize", memo.textSize);
        values.put("memo_is_shadow", memo.isShadow ? 1 : 0);
        values.put("memo_shadow_color", memo.shadowColor);
        // A null date leaves the column out of the values, so an update keeps the stored date
        // instead of clearing it.
        if (memo.memoDate != null)
            values.put("memo_date", memo.memoDate.getTime());
        if (memo.ddayDate != null)
            values.put("memo_dday_date", memo.ddayDate.getTime());
        values.put("memo_is_deleted", memo.isDeleted ? 1 : 0);
        values.put("memo_widget_type", memo.widgetType);
        values.put("memo_display_type", memo.displayType);
        values.put("memo_widget_min_width", memo.widgetMinWidth);
        values.put("memo_widget_min_height", memo.widgetMinHeight);
        values.put("memo_widget_max_width", memo.widgetMaxWidth);
        values.put("memo_widget_max_height", memo.widgetMaxHeight);
        // Each write stamps the current time in milliseconds, which readMemo returns as
        // updateTime.
        values.put("memo_update_time", System.currentTimeMillis());

        // The row is matched by _id, not widget_id, so a memo whose id matches no row falls
        // through to an insert.
        long updCount = database.update("MemoTable", values, "_id =? ", new String[] {
            String.valueOf(memo.id)
        });
        if (updCount == 0) {
            // insertOrThrow throws on failure. The new row id is written back so the next call on
            // the same object updates the row instead of inserting again.
            long insertedRow = database.insertOrThrow("MemoTable", null, values);
            memo.id = insertedRow;
            ErrorLogger.log(TAG, "addMemo() : - insertedRow : " + insertedRow);
        }
    }

    /**
     * Returns null when no row has this widget id or when reading the row throws, and only the
     * first matching row is read. The cursor is closed either way.
     */
    public MemoWidgetData getMemo(int widgetId) {
        ErrorLogger.log(TAG, "getMemoVO() : - widgetId : " + widgetId);
        MemoWidgetData memo = null;
        // The widget id is bound as a selection argument rather than built into the SQL text.
        Cursor cursor = database.query("MemoTable", null, "widget_id= ?",
                new String[] {
                    String.valueOf(widgetId)
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                try {
                    memo = readMemo(cursor);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            try {
                cursor.close();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        return memo;
    }

    public void removeMemoByWidgetId(int widgetId) {
        ErrorLogger.log(TAG, "removeMemoWithWidgetId() : - widgetId : " + widgetId);
        // Deletes every row for the widget id. The count is only logged, so zero matches pass
        // silently.
        long deletedRowCnt = database.delete("MemoTable", "widget_id=?", new String[] {
            String.valueOf(widgetId)
        });
        ErrorLogger.log(TAG, "removeMemoWithWidgetId() : - deletedRowCnt : " + deletedRowCnt);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, and getMemo
     * catches it and returns null.
     */
    private MemoWidgetData readMemo(Cursor cursor) {
        MemoWidgetData memo = new MemoWidgetData();
        memo.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        memo.widgetId = cursor.getInt(cursor.getColumnIndexOrThrow("widget_id"));
        memo.halign = cursor.getInt(cursor.getColumnIndexOrThrow("memo_halign"));
        memo.valign = cursor.getInt(cursor.getColumnIndexOrThrow("memo_valigh"));
        memo.bgColor = cursor.getInt(cursor.getColumnIndexOrThrow("memo_bgcolor"));
        memo.textColor = cursor.getInt(cursor.getColumnIndexOrThrow("memo_textcolor"));
        memo.borderColor = cursor.getInt(cursor.getColumnIndexOrThrow("memo_border_color"));
        memo.gravity = cursor.getInt(cursor.getColumnIndexOrThrow("memo_gravity"));
        memo.sizeType = cursor.getInt(cursor.getColumnIndexOrThrow("memo_size_type"));
        memo.isBold = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_bold")) == 1;
        memo.isItalic = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_italic")) == 1;
        memo.isUnderline = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_underline")) == 1;
        memo.isBorder = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_border")) == 1;
        memo.isBgColor = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_bgcolor")) == 1;
        memo.isCustomFont = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_customfont")) == 1;
        memo.customFontPath = cursor.getString(cursor
                .getColumnIndexOrThrow("memo_custom_font_path"));
        memo.customFontName = cursor.getString(cursor
                .getColumnIndexOrThrow("memo_custom_font_name"));
        memo.customFontImgPath = cursor.getString(cursor
                .getColumnIndexOrThrow("memo_custom_font_imgpath"));
        memo.fontPreviewText = cursor.getString(cursor
                .getColumnIndexOrThrow("memo_font_preview_text"));
        memo.title = cursor.getString(cursor.getColumnIndexOrThrow("memo_title"));
        memo.text = cursor.getString(cursor.getColumnIndexOrThrow("memo_text"));
        memo.textSize = cursor.getInt(cursor.getColumnIndexOrThrow("memo_textsize"));
        memo.isShadow = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_shadow")) == 1;
        memo.shadowColor = cursor.getInt(cursor.getColumnIndexOrThrow("memo_shadow_color"));

        // Only a positive stored time becomes a Date; 0 or a negative value leaves memoDate null.
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("memo_date"));
        if (time > 0) {
            try {
                memo.memoDate = new Date(time);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        // The same rule applies to ddayDate: a time of 0 leaves it null.
        time = cursor.getLong(cursor.getColumnIndexOrThrow("memo_dday_date"));
        if (time > 0) {
            try {
                memo.ddayDate = new Date(time);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        // isDeleted is read back like the other flags, and getMemo still returns rows marked
        // deleted.
        memo.isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("memo_is_deleted")) == 1;
        memo.widgetType = cursor.getInt(cursor.getColumnIndexOrThrow("memo_widget_type"));
        memo.displayType = cursor.getInt(cursor.getColumnIndexOrThrow("memo_display_type"));
        memo.widgetMinWidth = cursor.getInt(cursor.getColumnIndexOrThrow("memo_widget_min_width"));
        memo.widgetMinHeight = cursor.getInt(cursor.getColumnIndexOrThrow("memo_widget_min_height"));
        memo.widgetMaxWidth = cursor.getInt(cursor.getColumnIndexOrThrow("memo_widget_max_width"));
        memo.widgetMaxHeight = cursor.getInt(cursor.getColumnIndexOrThrow("memo_widget_max_height"));
        memo.updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("memo_update_time"));
        return memo;
    }

}
