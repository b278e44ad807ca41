package org.sellatec.appmgr.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the user-defined associations: the activity (package and class) that opens files of
 * an extension, whether the association is on, and when it was last changed.
 */
public class UserDefineAppModel {
    public int _id;
    public String fileExtension;
    public boolean enable;
    public long updateDate;
    public String packageName;
    public String className;
    public String extra;

    public UserDefineAppModel() {
    }

    public UserDefineAppModel(boolean enable, String packageName, String className, String fileExtension, String extra,
                              long updateDate) {
        this.enable = enable;
        this.packageName = packageName;
        this.className = className;
        this.fileExtension = fileExtension;
        this.extra = extra;
        this.updateDate = updateDate;
    }

    /** The columns of the row, without the id (the database assigns it). */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(UserDefineAppDao.DB_FIELD_FILE_EXTENSION, fileExtension);
        values.put(UserDefineAppDao.DB_FIELD_ENABLE, enable ? 1 : 0);
        values.put(UserDefineAppDao.DB_FIELD_UPDATEDATE, updateDate);
        values.put(UserDefineAppDao.DB_FIELD_PACKAGE_NAME, packageName);
        values.put(UserDefineAppDao.DB_FIELD_CLASS_NAME, className);
        values.put(UserDefineAppDao.DB_FIELD_EXTRA, extra);
        return values;
    }

    /** Reads the row the cursor stands on. */
    public void setCursor(Cursor cursor) {
        _id = cursor.getInt(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_ID));
        fileExtension = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_FILE_EXTENSION));
        enable = cursor.getInt(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_ENABLE)) != 0;
        updateDate = cursor.getLong(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_UPDATEDATE));
        packageName = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_PACKAGE_NAME));
        className = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_CLASS_NAME));
        extra = cursor.getString(cursor.getColumnIndexOrThrow(UserDefineAppDao.DB_FIELD_EXTRA));
    }
}
