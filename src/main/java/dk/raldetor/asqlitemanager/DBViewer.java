/*
 * Browses a SQLite file that onCreate opens read-only and onDestroy closes. The activity has two
 * modes, told apart by openTable. showTables fills the single list with table names from
 * sqlite_master, and tapping a name calls showRows, which swaps the same adapter's contents for
 * that table's rows. In row mode, back returns to the table list. queryTable reads at most
 * MAX_ROWS rows through readRow, which turns each cell into display text according to its SQLite
 * type. Query errors are logged and leave the list empty or partial; they do not close the
 * activity.
 */
package dk.raldetor.asqlitemanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import dk.raldetor.sqlite.QueryResult;
import dk.raldetor.sqlite.SqlRow;
import dk.raldetor.sqlite.SqlValue;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * SQLite viewer: lists the tables of the database file given as extra "db" (shown under the
 * caption "file_caption"); tapping a table shows its first rows, back returns to the tables. The
 * database is opened read-only.
 */
public class DBViewer extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * This caps the rows read from one table and is applied with LIMIT in queryTable.
     */
    private static final int MAX_ROWS = 500;

    private SQLiteDatabase database;
    private TextView captionView;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the table names in list order, so onItemClick can map a tapped position back to its
     * name.
     */
    private final ArrayList<String> tables = new ArrayList<String>();
    private String caption;
    /** The table whose rows are shown, or null while the tables are listed. */
    private String openTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbviewer_activity);
        captionView = (TextView) findViewById(R.id.captionTv);
        listView = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        String path = getIntent().getStringExtra("db");
        caption = getIntent().getStringExtra("file_caption");
        // Without a caption, the path itself is shown.
        if (caption == null) {
            caption = path;
        }
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            ErrorLogger.log(e);
            Toast.makeText(this, getString(R.string.dbviewer_open_failed, path), Toast.LENGTH_LONG).show();
            // The return keeps showTables from running without an open database.
            finish();
            return;
        }
        showTables();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onBackPressed() {
        // In row mode, back rereads and shows the table list; only from the table list does it
        // leave the activity.
        if (openTable != null) {
            showTables();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps in row mode are ignored, and the range check rejects any position outside the table
        // list.
        if (openTable == null && position >= 0 && position < tables.size()) {
            showRows(tables.get(position));
        }
    }

    private void showTables() {
        openTable = null;
        captionView.setText(caption);
        tables.clear();
        Cursor cursor = null;
        try {
            // Only entries of type table are listed, sorted by name, so views and indexes are left
            // out.
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        adapter.clear();
        adapter.addAll(tables);
        adapter.notifyDataSetChanged();
    }

    private void showRows(String table) {
        // openTable is set even when the query failed, so an empty row list still counts as row
        // mode and back returns to the tables.
        QueryResult result = queryTable(table);
        openTable = table;
        captionView.setText(caption + " / " + table);
        adapter.clear();
        if (result != null) {
            for (String[] row : result.getRows()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) {
                        sb.append('\n');
                    }
                    // Each row becomes one entry with a line per column; columns id and name
                    // holding 1 and x give "id: 1\nname: x".
                    sb.append(result.getColumns()[i]).append(": ").append(row[i]);
                }
                adapter.add(sb.toString());
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the top, since the list may have been scrolled while it showed the
        // tables.
        listView.setSelection(0);
    }

    /** The first rows of a table, each cell as text ("NULL", or the size of a blob). */
    private QueryResult queryTable(String table) {
        Cursor cursor = null;
        try {
            // a table name can't be a parameter: it is quoted as an identifier
            cursor = database.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\" LIMIT " + MAX_ROWS, null);
            QueryResult result = new QueryResult();
            result.setColumns(cursor.getColumnNames());
            ArrayList<String[]> rows = new ArrayList<String[]>();
            while (cursor.moveToNext()) {
                SqlRow row = readRow(cursor);
                String[] texts = new String[row.getCells().length];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = row.getCells()[i].getValue();
                }
                rows.add(texts);
            }
            result.rows = rows.toArray(new String[rows.size()][]);
            return result;
        } catch (Exception e) {
            ErrorLogger.log(e);
            // The error's message is shown and null is returned, so showRows then lists no rows.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static SqlRow readRow(Cursor cursor) {
        SqlValue[] cells = new SqlValue[cursor.getColumnCount()];
        for (int i = 0; i < cells.length; i++) {
            SqlValue value = new SqlValue();
            // Each cell is read by its stored type, so one column may yield different types from
            // row to row; any other type code falls through to TEXT.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    value.setType(SqlValue.ValueType.NULL);
                    value.setValue("NULL");
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    value.setType(SqlValue.ValueType.INTEGER);
                    value.setValue(String.valueOf(cursor.getLong(i)));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value.setType(SqlValue.ValueType.REAL);
                    value.setValue(String.valueOf(cursor.getDouble(i)));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    value.setType(SqlValue.ValueType.BLOB);
                    // Only a blob's size is shown; a 16-byte blob reads "(BLOB 16 bytes)".
                    value.setValue("(BLOB " + cursor.getBlob(i).length + " bytes)");
                    break;
                default:
                    value.setType(SqlValue.ValueType.TEXT);
                    value.setValue(cursor.getString(i));
                    break;
            }
            cells[i] = value;
        }
        SqlRow row = new SqlRow();
        row.setCells(cells);
        return row;
    }
}
