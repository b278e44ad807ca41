/*
 * Opens and closes the SQLite file that holds saved SMB accounts and exposes its handle to the
 * DAO. open creates the file and table on first use and returns this. It returns null if there is
 * no context or the database cannot be opened writable, and isOpen then gates every DAO call.
 * Table and column names are shared with the DAO's schema string.
 */
package org.test.flashtest.browser.smb.settings;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmbSettingsDbHelper {
    private final String dbName = "SmbSetting.db";
    private final int dbVersion = 1;

    public static final String TB_SMB_SETTING_INFO = "TB_SMB_SETTING_INFO";

    public static final String COL_ID = "_id";
    public static final String COL_ADDRESS = "COL_ADDR";
    public static final String COL_USERNAME = "COL_NAME";
    public static final String COL_PASSWORD = "COL_PASSWORD";
    
    private Context context = null;
    private SmbSettingsOpenHelper openHelper = null;
    private SQLiteDatabase database = null;

    public SmbSettingsDbHelper(Context context) {
        this.context = context;
    }
    
    public boolean isOpen() {
        boolean returnValue = false;
        returnValue = (openHelper != null && database != null && database.isOpen()) ? true : false;
        return returnValue;
    }    

    public SmbSettingsDbHelper open() {
        SmbSettingsDbHelper returnValue = this;
        if (context == null) {
            returnValue = null;
            return returnValue;
        }

        try {
            // Calling open again on an open helper keeps the current handle and returns this.
            if (isOpen()) {
            } else {
                openHelper = new SmbSettingsOpenHelper(context);
                database = openHelper.getWritableDatabase();
                // On each failure the handles are cleared, so isOpen stays false.
                if (database == null) {
                    openHelper = null;
                    returnValue = null;
                } else if (database.isOpen() == false) {
                    openHelper = null;
                    database = null;
                    returnValue = null;
                }
            }
        } catch (SQLException e) {
            openHelper = null;
            database = null;
            returnValue = null;
        }
        return returnValue;
    }

    public void close() {
        // Does nothing when not open, so repeated close calls have no effect.
        if (isOpen()) {
            openHelper.close();
            openHelper = null;
            database.close();
            database = null;
        }
    }
    
    public SQLiteDatabase getDatabase() {
        return database;
    }
    
    private class SmbSettingsOpenHelper extends SQLiteOpenHelper {
        public SmbSettingsOpenHelper(Context context) {
            // The helper opens SmbSetting.db at version 1; raising dbVersion triggers onUpgrade.
            super(context, dbName, null, dbVersion);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {        
            db.execSQL(SmbSettingsDao.createTableSql);
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, deleting all saved accounts, then rebuilds it
            // empty.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TB_SMB_SETTING_INFO));
            onCreate(db);
        }
    }

}
