/*
 * Reads and writes rows of the association table, one row per file extension, through the database
 * handle held by an AssociateDbController. The controller's helper executes the static schema
 * string when the file is first created. Insert works as an upsert: Exist finds a row by id or by
 * extension and copies its id into the model, and Update then uses that id as its key. When the
 * controller is missing or closed, most methods return false, an empty list or null, or do
 * nothing, and several catch and log exceptions through ErrorLogger instead of throwing.
 */
package org.sellatec.appmgr.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;

public class UserDefineAppDao {

    public static final String DB_TABLE_NAME = "TB_USER_DEFINE_ASSOCIATE";

    public static final String DB_FIELD_ID = "_id"; // Integer Primary Key
    public static final String DB_FIELD_FILE_EXTENSION = "fileExtension"; // String 확장자명
    public static final String DB_FIELD_ENABLE = "enable";
    public static final String DB_FIELD_UPDATEDATE = "updateDate";
    public static final String DB_FIELD_PACKAGE_NAME = "packageName"; // String
    public static final String DB_FIELD_CLASS_NAME = "className";
    public static final String DB_FIELD_EXTRA = "extra";

    /**
     * fileExtension is UNIQUE, so the table holds at most one association per extension. A second
     * insert of the same extension would fail in the database, which is why Insert checks Exist
     * first.
     */
    public final static String DB_CREATE_TABLE = String.format(
            "CREATE TABLE %s ("
                    + "%s integer not null primary key autoincrement, " // id
                    + " %s TEXT UNIQUE, " // 확장자명
                    + "%s INTEGER, " // enable
                    + "%s INTEGER, " // updateDate
                    + "%s TEXT, " // packageName
                    + "%s TEXT, " // className
                    + "%s TEXT" // extra
                    + ") ;",
            DB_TABLE_NAME,
            DB_FIELD_ID,
            DB_FIELD_FILE_EXTENSION,
            DB_FIELD_ENABLE,
            DB_FIELD_UPDATEDATE,
            DB_FIELD_PACKAGE_NAME,
            DB_FIELD_CLASS_NAME,
            DB_FIELD_EXTRA
    );

    AssociateDbController dbController;

    SQLiteDatabase database;

    /**
     * The handle is captured once here, so the controller must already be open, and reopening the
     * controller later does not refresh this field.
     */
    public UserDefineAppDao(AssociateDbController dbController) {
        this.dbController = dbController;
        if (this.dbController != null) {
            this.database = this.dbController.GetDB();
        }
    }

    public boolean Insert(UserDefineAppModel defineModel) {
        boolean result = false;
        if (dbController != null && dbController.IsOpen()) {
            // Exist may overwrite defineModel._id with the stored row's id, and that is what lets
            // Update find the row. For example, a model with _id 0 and extension "pdf" whose row
            // has id 5 becomes _id 5 and updates that row.
            if (Exist(defineModel)) {
                result = this.Update(defineModel);
            } else {
                long insertRate = database.insert(DB_TABLE_NAME, null, defineModel.toValues());
                // SQLiteDatabase.insert returns the new row id, or -1 on error, so any
                // non-negative value counts as success.
                if (insertRate >= 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean Update(UserDefineAppModel defineModel) {
        boolean result = false;
        long updateResult = -1;
        if (dbController != null && dbController.IsOpen()) {
            String[] args = new String[]{ String.valueOf(defineModel._id) };
            String selection = DB_FIELD_ID + " = ?";
            try {
                updateResult = database.update(DB_TABLE_NAME, defineModel.toValues(), selection, args);
            } catch (Exception e) {
                ErrorLogger.log(e);
                updateResult = -1;
            }

            // update returns the number of changed rows, so both zero (no row with that id) and
            // the -1 set on exception give false.
            if (updateResult > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean Delete(UserDefineAppModel defineModel) {
        boolean result = false;
        if (dbController != null && dbController.IsOpen()) {
            // Returns true whenever the database is open, even if no row had this id.
            database.delete(DB_TABLE_NAME, DB_FIELD_ID + "=" + defineModel._id, null);
            result = true;
        }
        return result;
    }

    public void DeleteAll() {
        if (dbController != null && dbController.IsOpen()) {
            database.delete(DB_TABLE_NAME, null, null);
        }
    }

    public void DeleteForOverSize(int limitSize) {
        if (dbController != null && dbController.IsOpen()) {
            int totalCount = GetTotalCount();
            if (totalCount > limitSize) {
                // Example: 12 rows with a limit of 10 gives deleteSize 2, and the subquery removes
                // the two rows with the smallest updateDate values.
                int deleteSize = totalCount - limitSize;

                database.execSQL("DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_FIELD_ID + " IN ( SELECT " + DB_FIELD_ID + " FROM " + DB_TABLE_NAME + " ORDER BY " + DB_FIELD_UPDATEDATE + " ASC "
                        + " LIMIT " + deleteSize + ");");
            }
        }
    }

    public boolean Exist(UserDefineAppModel defineModel) {
        boolean result = false;
        if (dbController != null && dbController.IsOpen()) {
            Cursor cursor = null;
            try {
                String[] where = null;
                String selection = null;
                // A positive id takes precedence, and only models whose id is 0 or negative are
                // matched by extension.
                if (defineModel._id > 0) {
                    selection = DB_FIELD_ID + " = ?";
                    where = new String[]{ String.valueOf(defineModel._id) };
                } else {
                    selection = DB_FIELD_FILE_EXTENSION + " = ?";
                    where = new String[]{ defineModel.fileExtension };
                }
                // Only the id column is fetched, because the query serves just to test existence
                // and recover the row id.
                cursor = database.query(true, DB_TABLE_NAME, new String[]{DB_FIELD_ID}, selection, where, null, null, null, null);
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    try {
                        if (cursor.moveToFirst()) {
                            int _cId = cursor.getInt(cursor.getColumnIndexOrThrow(DB_FIELD_ID));
                            defineModel._id = _cId;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                }
                // If reading the id fails, the row still counts as existing, but the model's _id
                // stays unchanged.
                result = cnt > 0;
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public int GetTotalCount() {
        Cursor cursor = null;
        try {
            // Counts by fetching every row and asking the cursor for its size, and any exception
            // gives 0.
            cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
            int cnt = cursor.getCount();
            return cnt;
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public List<UserDefineAppModel> GetList() {
        List<UserDefineAppModel> _list = new ArrayList<UserDefineAppModel>();
        if (dbController != null && dbController.IsOpen()) {

            Cursor cursor = null;
            try {
                cursor = database.query(DB_TABLE_NAME, null, null, null, null, null, null, null);
                // Each row becomes a new model filled by setCursor, and if an exception interrupts
                // the loop, the rows read so far are still returned.
                while (cursor.moveToNext()) {
                    UserDefineAppModel _model = new UserDefineAppModel();
                    _model.setCursor(cursor);
                    _list.add(_model);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return _list;
    }

    public UserDefineAppModel Get(String extension) {
        UserDefineAppModel _model = null;
        Cursor cursor = null;
        try {
            String whereClause = DB_FIELD_FILE_EXTENSION + " = ? ";
            String[] whereArgs = new String[]{ extension };
            cursor = database.query(DB_TABLE_NAME, null, whereClause, whereArgs, null, null, null, null);
            // Because fileExtension is unique, at most one row matches, and null is returned when
            // none does or the query fails.
            if (cursor.moveToFirst()) {
                _model = new UserDefineAppModel();
                _model.setCursor(cursor);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return _model;
    }

}
