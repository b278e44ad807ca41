/*
 * Binds rows of a measurement cursor to list item views, showing x and y with their units, a
 * localised date and a delete button per row. newView inflates the item layout, and bindView fills
 * it from the units, x, y, date and _id columns. The delete button's listener removes that row
 * from the Measurements table and then notifies the OnDoneCallback set through
 * setDataChangedListener.
 */
package tools.ruler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class MeasurementCursorAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private OnDoneCallback listener;

    public MeasurementCursorAdapter(Context context, Cursor cursor) {
        // The false argument turns off automatic requery. The adapter does not swap its cursor
        // after a delete either, so fresh data has to come from outside it.
        super(context, cursor, false);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView xView = (TextView)view.findViewById(R.id.drawer_list_item_x);
        TextView xViewUnits = (TextView)view.findViewById(R.id.drawer_list_item_x_units);

        TextView yView = (TextView)view.findViewById(R.id.drawer_list_item_y);
        TextView yViewUnits = (TextView)view.findViewById(R.id.drawer_list_item_y_units);

        TextView dateView = (TextView)view.findViewById(R.id.drawer_list_item_date);
        ImageView deleteButton = (ImageView)view.findViewById(R.id.drawer_list_delete_item_button);

        // Units of "mm" show one decimal place and any other unit shows two, so 12.34 renders as
        // 12.3 or 12.34.
        DecimalFormat df = new DecimalFormat("###0.00");
        if (cursor.getString(cursor.getColumnIndex("units")).equals("mm")) {
            df = new DecimalFormat("###0.0");
        }

        float x = 0.0f;
        try {
            // Commas become periods so a value stored with a comma decimal separator still parses,
            // as "3,5" to 3.5. Text that still fails to parse shows as zero.
            x = Float.parseFloat(cursor.getString(cursor.getColumnIndex("x")).replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        xView.setText(df.format(x));
        xViewUnits.setText(" " + cursor.getString(cursor.getColumnIndex("units")));

        float y = 0.0f;
        try {
            y = Float.parseFloat(cursor.getString(cursor.getColumnIndex("y")).replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        yView.setText(df.format(y));
        yViewUnits.setText(" " + cursor.getString(cursor.getColumnIndex("units")));

        // Nice date look
        String dateStringUncapitalized;
        String dateStringCapitalized;

        String dateString = cursor.getString(cursor.getColumnIndex("date"));
        // Time.parse fills the fields from the stored string, and toMillis(false) turns them into
        // epoch milliseconds for DateUtils.
        Time t = new Time();
        t.parse(dateString);
        long dateTime = t.toMillis(false);
        dateStringUncapitalized = DateUtils.formatDateTime(
                context, dateTime,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_ABBREV_WEEKDAY |
                        DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_WEEKDAY);
        // Only the first character is upper-cased, since the formatted text may begin in lower
        // case; an empty string is left unchanged.
        if (dateStringUncapitalized.length() >= 1) {
            dateStringCapitalized = dateStringUncapitalized.substring(0, 1).toUpperCase() +
                    dateStringUncapitalized.substring(1);
        } else {
            dateStringCapitalized = dateStringUncapitalized;
        }
        dateView.setText(dateStringCapitalized);


        // A new listener is attached on every bind because item views are reused across rows, so
        // each listener must carry the id of the row the view currently shows.
        deleteButton.setOnClickListener(new DeleteClickListener(
                cursor.getString(cursor.getColumnIndex("_id")),
                context
        ));
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.ruler_drawer_list_item, parent, false);
        return view;
    }


    /**
     * Must be set before any delete button is clicked, since onClick calls the listener without a
     * null check.
     */
    public void setDataChangedListener(OnDoneCallback listener) {
        this.listener = listener;
    }

    /**
     * Holds one row's id and a context for opening the database when that row's button is tapped.
     */
    class DeleteClickListener implements View.OnClickListener {
        final String rowId;
        final Context context;

        DeleteClickListener(String rowId, Context context) {
            this.rowId = rowId;
            this.context = context;
        }


        @Override
        public void onClick(View v) {
            ErrorLogger.debug("DrawerListItem", "Delete record #" + rowId);

            SQLiteDatabase db = (new MeasurementDbHelper(context)).getWritableDatabase();
            // Deletes only the row whose _id matches, and closes the connection before the
            // callback runs.
            db.delete("Measurements", "_id=" + rowId, null);
            db.close();

            // Callback
            listener.onDone();
        }
    }
}
