/*
 * Shows saved date calculations from DateListDatabase, newest first, and deletes one entry on long
 * press or all entries from the menu, each after a confirmation dialog. The activity opens its own
 * database connection and a cursor in onCreate, requeries through refreshCursor after every
 * deletion, and closes both in onDestroy. Rows stored with the from or to date marked as today are
 * recalculated in bindView against the current date, so their date text and day and week counts
 * move forward each day while other rows show their stored values.
 */
package org.test.flashtest.datecalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.NumberFormats;

public class DateList2 extends AppCompatActivity {
	private DateListDatabase database;
	/**
	 * Owned by this activity: replaced by refreshCursor after each deletion and closed in
	 * onDestroy along with the database.
	 */
	private Cursor cursor;

	private ListView listView;
	private TextView emptyView;
	private DateListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datecalc_list2);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which just calls
		// finish.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		database = new DateListDatabase(DateList2.this);
		database.open();
		// queryAll sorts by _id descending, so the newest entries appear first.
		cursor = database.queryAll();

		setupListView();
		setupAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void setupListView() {
		listView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, final long id) {
				AlertDialog.Builder alertDialog = new RoundCornerAlertDialogBuilder(DateList2.this);
				alertDialog.setTitle(R.string.notice);
				alertDialog.setMessage(R.string.datecalc_del);
				alertDialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							database.deleteEntry(id);
							// The result of deleteEntry is ignored; the list is requeried whether
							// or not a row was removed.
							refreshCursor();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

				});

				alertDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();

				return false;
			}
		});
	}

	/**
	 * columns and to pair by index; rYears has no source column here and is filled in newView and bindView.
	 */
	private void setupAdapter() {
		// get columns needed to display
		String[] columns = new String[] { DateListDatabase.KEY_NAME, DateListDatabase.KEY_CONTENTS, DateListDatabase.KEY_DAYS,
				DateListDatabase.KEY_WEEK, DateListDatabase.KEY_MONTH };

		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.rTitle, R.id.rDate, R.id.rDays, R.id.rWeeks, R.id.rMonths };

		// Kept by DateListAdapter as layoutRes, which newView inflates for each new row.
		int resId = R.layout.datecalc_list_item;
		// create the adapter using the cursor pointing to the desired data as well as the layout information
		adapter = new DateListAdapter(DateList2.this, resId, cursor, columns, to, 0);
		listView.setAdapter(adapter);
	}

	/**
	 * Closes the current cursor before querying again, then hands the new one to the adapter so
	 * the list shows the rows left after a delete; any failure is only logged.
	 */
	private void refreshCursor() {
		try {
			if (cursor != null) {
				cursor.close();
			}
			cursor = database.queryAll();
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.datecalc_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_clear:
				AlertDialog.Builder alertDialog = new RoundCornerAlertDialogBuilder(DateList2.this);
				alertDialog.setTitle(R.string.notice);
				alertDialog.setMessage(R.string.datecalc_msg_clear_all);
				alertDialog.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Clears the whole table; after refreshCursor the list shows its empty
							// view.
							database.deleteAll();
							refreshCursor();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

				});

				alertDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Overrides newView and bindView without calling the superclass versions, so the from/to
	 * mapping given to the constructor is stored by SimpleCursorAdapter but the text is set here
	 * by hand.
	 */
	private class DateListAdapter extends SimpleCursorAdapter {
		private int layoutRes;

		public DateListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			layoutRes = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// getCursor is the adapter's own cursor, already moved to the row being created, so it
			// reads the same row as the cursor parameter.
			final Cursor cursor2 = getCursor();
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layoutRes, parent, false);

			String name = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_NAME));
			String contents = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_CONTENTS));
			String days = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_DAYS));
			int weeks = cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_WEEK));
			int months = cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_MONTH));
			// Integer division: 26 stored months give 2 years, 11 give 0.
			int years = months / 12;

			TextView tvtitle = (TextView) v.findViewById(R.id.rTitle);
			TextView tvcontents = (TextView) v.findViewById(R.id.rDate);
			TextView tvdays = (TextView) v.findViewById(R.id.rDays);
			TextView tvWeeks = (TextView) v.findViewById(R.id.rWeeks);
			TextView tvMonth = (TextView) v.findViewById(R.id.rMonths);
			TextView tvYears = (TextView) v.findViewById(R.id.rYears);

			// Each view is checked for null, so a layout without one of these ids still fills the
			// rest.
			if (tvtitle != null) {
				tvtitle.setText(name);
			}
			if (tvcontents != null) {
				tvcontents.setText(contents);
			}
			if (tvdays != null) {
				tvdays.setText(days);
			}
			if (tvWeeks != null) {
				tvWeeks.setText(String.valueOf(weeks));
			}
			if (tvMonth != null) {
				tvMonth.setText(String.valueOf(months));
			}
			if (tvYears != null) {
				tvYears.setText(String.valueOf(years));
			}
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor2) {
			String name = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_NAME));
			String contents = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_CONTENTS));
			String days = cursor2.getString(cursor2.getColumnIndex(DateListDatabase.KEY_DAYS));
			int weeks = cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_WEEK));
			int months = cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_MONTH));
			// insertEntry stores these flags as 1 or 0; any value other than 1 counts as false.
			boolean ToDate = false;
			if (cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_TODATEISTODAY)) == 1) {
				ToDate = true;
			}
			boolean FromDate = false;
			if (cursor2.getInt(cursor2.getColumnIndex(DateListDatabase.KEY_FROMDATEISTODAY)) == 1) {
				FromDate = true;
			}
			Date fromDate = null;
			Date toDate = null;
			String from = cursor2.getString(cursor2.getColumnIndexOrThrow(DateListDatabase.KEY_FROMDATE));
			String to = cursor2.getString(cursor2.getColumnIndexOrThrow(DateListDatabase.KEY_TODATE));

			// Dates are parsed with the current dateFormat only when at least one end is today; if
			// parsing fails toDate is cleared, and if fromDate was not parsed either the row falls
			// back to the stored contents text.
			if (FromDate || ToDate) {
				try {
					fromDate = DateCalcMainActivity.dateFormat.parse(from);
					toDate = DateCalcMainActivity.dateFormat.parse(to);
				} catch (Exception e) {
					Logger.logException(e);
					toDate = null;
				}
			}

			TextView tvtitle = (TextView) view.findViewById(R.id.rTitle);
			TextView tvcontents = (TextView) view.findViewById(R.id.rDate);
			TextView tvdays = (TextView) view.findViewById(R.id.rDays);
			TextView tvWeeks = (TextView) view.findViewById(R.id.rWeeks);
			TextView tvMonth = (TextView) view.findViewById(R.id.rMonths);
			TextView tvYears = (TextView) view.findViewById(R.id.rYears);

			if (tvtitle != null) {
				tvtitle.setText(name);
			}
			if (tvcontents != null) {
				if (fromDate == null && toDate == null) {
					tvcontents.setText(contents);
				} else {
					// Each Point records where a "(today) " label starts (x) and ends (y) in sb;
					// if the today string is "Today" and the from side is today, the first point
					// is (0, 8), since "(Today) " is eight characters.
					ArrayList<Point> textPos = new ArrayList<Point>();
					StringBuilder sb = new StringBuilder();
					if (FromDate) {
						Calendar calFrom = Calendar.getInstance();
						int start = sb.length();
						sb.append(String.format("(%s) ", getString(R.string.today)));
						int end = sb.length();
						textPos.add(new Point(start, end));
						sb.append(DateCalcMainActivity.dateFormat.format(calFrom.getTime()));
					} else {
						sb.append(from);
					}
					sb.append(" ~ ");

					if (ToDate) {
						Calendar calTo = Calendar.getInstance();
						int start = sb.length();
						sb.append(String.format("(%s) ", getString(R.string.today)));
						int end = sb.length();
						textPos.add(new Point(start, end));
						sb.append(DateCalcMainActivity.dateFormat.format(calTo.getTime()));
						// Only the to side gets a weekday, always as an English short name such as
						// "(Mon)", with no space before it.
						String dn = calTo.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
						if (!TextUtils.isEmpty(dn)) {
							sb.append("(").append(dn).append(")");
						}
					} else {
						sb.append(to);
					}

					Spannable str = new SpannableString(sb);
					for (int i = 0; i < textPos.size(); i++) {
						// Colours just the recorded label ranges, not the dates that follow them.
						str.setSpan(new ForegroundColorSpan(0xffff0000), textPos.get(i).x, textPos.get(i).y, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					tvcontents.setText(str);

					// The stored counts are replaced: zero when both ends are today, otherwise
					// days and weeks are measured between now and the stored other end.
					if (FromDate && ToDate) {
						days = "0" + context.getString(R.string.datecalc_unit);
						weeks = 0;
						months = 0;
					} else if (FromDate) {
						Calendar calFrom = Calendar.getInstance();
						days = NumberFormats.formatNumber(DateMath.daysBetween(calFrom.getTime(), toDate)) + context.getString(R.string.datecalc_unit);
						weeks = DateMath.weeksBetween(calFrom.getTime(), toDate);
						months = DateMath.yearsBetween(calFrom.getTime(), toDate);
					} else if (ToDate) {
						Calendar calTo = Calendar.getInstance();
						days = NumberFormats.formatNumber(DateMath.daysBetween(fromDate, calTo.getTime())) + context.getString(R.string.datecalc_unit);
						weeks = DateMath.weeksBetween(fromDate, calTo.getTime());
						months = DateMath.yearsBetween(fromDate, calTo.getTime());
					}
				}
			}

			// These show either the stored counts or the recomputed ones; years always comes from
			// months / 12.
			if (tvdays != null) {
				tvdays.setText(days);
			}
			if (tvWeeks != null) {
				// weeks goes through NumberFormats here, while newView uses plain String.valueOf.
				tvWeeks.setText(NumberFormats.formatNumber(weeks));
			}
			if (tvMonth != null) {
				tvMonth.setText(String.valueOf(months));
			}
			if (tvYears != null) {
				tvYears.setText(String.valueOf(months / 12));
			}
		}

	}
}
