/*
 * Manages opening and closing the SQLite file that stores user-defined extension associations.
 * OpenDB builds a nested SQLiteOpenHelper and gets a writable database. It returns this on success
 * and null on any failure, so callers can chain the call or test its result. CloseDB releases both
 * handles. UserDefineAppDao reads GetDB() and checks IsOpen() before most operations, so OpenDB
 * must succeed before a DAO is built.
 */
package org.sellatec.appmgr.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AssociateDbController {

    private final String DB_FILE_NAME = "UserDefineAssociateAppDbCtrl.db";
    private final int DB_VERSION = 1;
    private Context parentContext = null;
    private OpenHelper dbHelper = null;
    private SQLiteDatabase db = null;

    public AssociateDbController(Context context) {
        parentContext = context;
    }

    public boolean IsOpen() {
        return (dbHelper != null && db != null && db.isOpen());
    }

    public AssociateDbController OpenDB() {
        if (parentContext == null) {
            return null;
        }
        try {
            // Calling OpenDB again while the database is already open reuses the existing handle
            // instead of creating a second helper.
            if (!IsOpen()) {
                dbHelper = new OpenHelper(parentContext);
                db = dbHelper.getWritableDatabase();
                if (db == null) {
                    // 데이터베이스 생성 실패
                    dbHelper = null;
                    return null;
                }
                if (!db.isOpen()) {
                    // 데이터베이스 접속 실패
                    dbHelper = null;
                    db = null;
                    return null;
                }
            }
        } catch (SQLException sqle) {
            dbHelper = null;
            db = null;
            return null;
        }
        return this;
    }

    public void CloseDB() {
        if (IsOpen()) {
            dbHelper.close();
            dbHelper = null;
            db.close();
            db = null;
        }
    }

    public SQLiteDatabase GetDB() {
        return db;
    }

    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, DB_FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(UserDefineAppDao.DB_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates it empty, so stored associations
            // are lost on upgrade.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", UserDefineAppDao.DB_TABLE_NAME));
            onCreate(db);
        }

    }

}
