/*
 * Creates and versions the SQLite database Measurements.db, which holds one Measurements table
 * whose date, x, y and units columns are all stored as text. On any version change, up or down,
 * the table is dropped and created again, so stored rows are lost.
 */
package tools.ruler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeasurementDbHelper extends SQLiteOpenHelper {
    public MeasurementDbHelper(Context context) {
        super(context, "Measurements.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As an INTEGER PRIMARY KEY, _id aliases SQLite's rowid and is assigned automatically when
        // omitted on insert.
        db.execSQL("CREATE TABLE Measurements (_id INTEGER PRIMARY KEY," + "date TEXT," + "x TEXT," + "y TEXT," + "units TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Measurements");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sends downgrades to the same drop-and-recreate path instead of SQLiteOpenHelper's
        // default, which throws.
        onUpgrade(db, oldVersion, newVersion);
    }
}
