/*
 * Shows a full-screen list of milestone dates for one memo widget, counted from the widget's
 * target date, along with the day difference between that date and today. The widget record comes
 * from MemoDao or, failing that, from MemoPrefs; then the views are bound and the list for the
 * current display type (1 or 2) loads its first page. LoadTask builds each page of DdayItem rows
 * in the background from paging offsets copied off the activity, and it writes the advanced
 * offsets back when it publishes, so pages chain only through those fields. Scrolling to the end
 * requests the next page, and the switch button flips between two lists, each backed by its own
 * Vector. The edit button opens MemoWidgetSettingFragAct, and a RESULT_OK from it closes this
 * screen.
 */
package org.test.flashtest.widgetmemo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.widgetmemo.memodb.MemoDao;
import org.test.flashtest.widgetmemo.memodb.MemoWidgetData;

public class MemoWidgetDDayViewAct extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * Every date on this screen uses this pattern: the today and target headers and the date of
	 * each list row.
	 */
	private final String DATE_PATTERN = "yyyy/MM/dd";
	/**
	 * If the launching intent lacks INTENT_WIDGET_ID, onCreate finishes, so any code that loads
	 * data works with the value taken from that extra.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int sizeType;
	private SwipeRefreshLayout refreshLayout;
	private TextView titleView;
	private TextView dateView;
	private TextView todayView;
	private TextView diffDayView;
	private ListView dayListView;
	private Button modifyButton;
	private Button switchViewButton;

	/**
	 * Row text colors. getView compares a row's color with dayHighlightColor to choose bold text
	 * and the highlighted background, so these values must stay distinct.
	 */
	private int normalColor;
	private int anniversaryColor;
	private int dayHighlightColor;
	private int pastColor;

	private ItemAdapter adapter;
	private LoadTask loadTask;
	/**
	 * Backing lists for the two display types: ddayItems for type 2 and dateCountItems for type 1.
	 * Pages are only appended, and the adapter points at whichever list matches
	 * widgetData.displayType.
	 */
	private Vector<DdayItem> ddayItems;
	private Vector<DdayItem> dateCountItems;

	private final int defaultDisplayType = 2;
	private int anniversaryDayOffset = 0;
	private int anniversaryYearOffset = 1;
	private int plusDayOffset = 0;
	private int plusYearOffset = 1;
	private int minusDayOffset = 0;
	private int minusYearOffset = 1;

	private MemoWidgetData widgetData = new MemoWidgetData();
	private String targetDateText = "";
	private String todayText = "";
	/**
	 * Set when the settings screen is launched. After that, Back finishes with RESULT_OK instead
	 * of using the default back handling.
	 */
	private AtomicBoolean settingOpened = new AtomicBoolean(false);
	/**
	 * Set only by a finger-driven scroll and cleared when the end is reached, so each touch scroll
	 * loads at most one page, and layout passes alone load nothing.
	 */
	private boolean userScrolled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dday_viewer);

		// Without a widget id nothing can be loaded, so the activity finishes. A missing size type
		// just leaves sizeType at 0.
		boolean canShow = true;
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("INTENT_WIDGET_ID")) {
				widgetId = intent.getIntExtra("INTENT_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
			} else {
				canShow = false;
			}

			if (intent.hasExtra("INTENT_SIZE_TYPE")) {
				sizeType = intent.getIntExtra("INTENT_SIZE_TYPE", 0);
			}
		} else {
			canShow = false;
		}

		if (canShow == false) {
			finish();
		} else {
			// Order matters: initValues creates the vectors and todayText, loadWidgetData fills
			// widgetData and targetDateText, and bindViews reads both and starts the first load.
			initValues();
			loadWidgetData();
			bindViews();
			// Assigned after loading because loadWidgetData may replace widgetData with the DAO's
			// object. onClick later forwards these values to the settings screen.
			widgetData.sizeType = sizeType;
			widgetData.widgetId = widgetId;// 위젯 아이디 명시적으로 저장
		}
	}

	private void initValues() {
		normalColor = Color.parseColor("#505050");
		anniversaryColor = Color.parseColor("#2e8cff");
		dayHighlightColor = Color.parseColor("#ff69b4");
		pastColor = Color.parseColor("#8b8989");
		ddayItems = new Vector<DdayItem>();
		dateCountItems = new Vector<DdayItem>();

		// Today's date is formatted only here, so the header keeps its value if the screen stays
		// open past midnight.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			todayText = sdf.format(new Date());
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void bindViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		dayListView = (ListView) findViewById(R.id.dayListView);
		titleView = (TextView) findViewById(R.id.ddayTitleTv);
		dateView = (TextView) findViewById(R.id.ddayDateTv);
		todayView = (TextView) findViewById(R.id.ddayTodayTv);
		diffDayView = (TextView) findViewById(R.id.diffDayTv);
		modifyButton = (Button) findViewById(R.id.modifyBtn);
		switchViewButton = (Button) findViewById(R.id.switchViewBtn);

		titleView.setText(widgetData.title);
		dateView.setText(targetDateText);
		todayView.setText(todayText);
		refreshLayout.setOnRefreshListener(this);
		dayListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					userScrolled = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last adapter row becomes visible after a touch scroll. The flag
				// is cleared first so that the rapid onScroll callbacks that follow do not start
				// another load, which would cancel this one.
				if (userScrolled && (firstVisibleItem + visibleItemCount == totalItemCount)) {
					userScrolled = false;

					if (widgetData.displayType == 2) {
						loadDayItems(false);
					} else if (widgetData.displayType == 1) {
						loadCountItems(false);
					}
				}
			}
		});

		adapter = new ItemAdapter();
		// Only types 1 and 2 are handled. Any other stored displayType leaves the adapter without
		// items, so the list is empty and the diff text is unset.
		if (widgetData.displayType == 2) {
			// The adapter is not attached yet, so no notify is needed. The first page arrives
			// later through LoadTask.
			adapter.setItems(ddayItems, false);
			updateDiffDayText();
			loadDayItems(false);
			switchViewButton.setText(getString(R.string.see_ddday));
		} else if (widgetData.displayType == 1) {
			adapter.setItems(dateCountItems, false);
			updateDDayText();
			loadCountItems(false);
			switchViewButton.setText(getString(R.string.see_date_count));
		}
		dayListView.setAdapter(adapter);

		modifyButton.setOnClickListener(this);
		switchViewButton.setOnClickListener(this);
	}

	/**
	 * Marks any running load cancelled and starts a new one appending to ddayItems. The task
	 * copies widgetData.displayType when it is created to choose which rows to build, so the type
	 * must already be 2 here. With refresh set, the task builds no rows.
	 */
	private void loadDayItems(boolean refresh) {
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
		loadTask = new LoadTask(refresh, ddayItems);
		loadTask.startTask(new Void[]{null});
	}

	private void loadCountItems(boolean refresh) {
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
		loadTask = new LoadTask(refresh, dateCountItems);
		loadTask.startTask(new Void[]{null});
	}

	/**
	 * Prefers the DAO record. Otherwise each field is read from MemoPrefs, using the fresh
	 * MemoWidgetData value as the default.
	 */
	private void loadWidgetData() {
		MemoDao memoDao = new MemoDao(getApplicationContext());
		MemoWidgetData data = memoDao.getMemo(widgetId);
		if (data != null) {
			widgetData = data;
		} else {// db list에서 못가져오면 sharedpreference에서 가져온다.
			widgetData.title = MemoPrefs.getString(this, widgetId, "memo_title", widgetData.title);
			widgetData.text = MemoPrefs.getString(this, widgetId, "memo_text", widgetData.text);
			long ll = MemoPrefs.getLong(this, widgetId, "memo_date", 0);
			// A stored time of 0 or less means no date was saved, so the date is cleared rather
			// than set to the epoch.
			if (ll > 0) {
				try {
					widgetData.memoDate = new Date(ll);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			} else {
				widgetData.memoDate = null;
			}

			ll = MemoPrefs.getLong(this, widgetId, "memo_dday_date", 0);
			if (ll > 0) {
				widgetData.ddayDate = new Date(ll);
			} else {
				widgetData.ddayDate = null;
			}
			widgetData.isDeleted = MemoPrefs.getBoolean(this, widgetId, "memo_is_deleted", widgetData.isDeleted);
			widgetData.widgetType = MemoPrefs.getInt(this, widgetId, "memo_widget_type", widgetData.widgetType);
			widgetData.displayType = MemoPrefs.getInt(this, widgetId, "memo_display_type", widgetData.displayType);
		}

		// targetDateText stays empty when there is no target date.
		if (widgetData.ddayDate != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
				targetDateText = sdf.format(widgetData.ddayDate);
			} catch (Exception e) {
				ErrorLogger.log(e);
				widgetData.ddayDate = null;
			}
		}
	}

	/**
	 * Without a target date, today is used and written into widgetData, so the text shows 0 and
	 * the list load that follows builds from today. The count is daysBetween(target, now): a
	 * target 5 days ago gives 5, and a target 5 days ahead gives -5.
	 */
	private void updateDiffDayText() {
		if (widgetData.ddayDate == null) {
			widgetData.ddayDate = new Date(System.currentTimeMillis());
		}
		if (widgetData.ddayDate != null) {
			String pattern = getString(R.string.calc_day_format);
			Date toDate = new Date(System.currentTimeMillis());
			int betweenDays = daysBetween(widgetData.ddayDate, toDate);
			diffDayView.setText(String.format(pattern, betweenDays));
		}
	}

	/**
	 * Without a target date, yesterday is assumed, so the plus form shows 1. A past target gives
	 * the plus form with the day count, a future target gives the minus form with the absolute
	 * value, and today gives the plain D-day text. For example, a target 3 days ahead yields -3
	 * and shows the minus form with 3.
	 */
	private void updateDDayText() {
		if (widgetData.ddayDate == null) {
			widgetData.ddayDate = new Date(System.currentTimeMillis());
			Calendar c = Calendar.getInstance();
			c.setTime(widgetData.ddayDate);
			c.add(Calendar.DATE, -1);
			widgetData.ddayDate = c.getTime();
		}
		if (widgetData.ddayDate != null) {
			Date toDate = new Date(System.currentTimeMillis());
			int betweenDays = daysBetween(widgetData.ddayDate, toDate);
			if (betweenDays > 0) {
				String pattern = getString(R.string.calc_dday_plus_format);
				diffDayView.setText(String.format(pattern, Math.abs(betweenDays)));
			} else if (betweenDays < 0) {
				String pattern = getString(R.string.calc_dday_minus_format);
				diffDayView.setText(String.format(pattern, Math.abs(betweenDays)));
			} else {
				diffDayView.setText(getString(R.string.dday_display_normal));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Once settings have been opened, Back reports RESULT_OK with result=true to the caller.
		if (settingOpened.get()) {
			finishWithResult(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load whose background pass has not yet begun will then build no rows.
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
	}

	/**
	 * Both dates are cut to local midnight before subtracting, so only calendar days count. For
	 * example, 23:59 on one day and 00:01 on the next give 1, not 0. The result is positive when
	 * dayTwo is later and is rounded to whole days.
	 */
	private static int daysBetween(Date dayOne, Date dayTwo) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(dayOne.getTime());
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		long cal1Time = cal1.getTimeInMillis();

		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(dayTwo.getTime());
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		long cal2Time = cal2.getTimeInMillis();

		// Local midnights are 23 or 25 hours apart across a daylight-saving change, so rounding
		// the quotient turns, for example, 0.958 into 1 instead of truncating it to 0.
		int betweenDays = (int) Math.round((cal2Time - cal1Time) / (double) (1000 * 60 * 60 * 24));
		return betweenDays;
	}

	@Override
	public void onRefresh() {
		// Refresh loads never build rows, because loadItems skips when refreshing. A pull
		// therefore only cancels any pending page load, re-notifies the adapter and hides the
		// spinner in publishItems.
		refreshLayout.setRefreshing(true);
		if (widgetData.displayType == 2) {
			loadDayItems(true);
		} else if (widgetData.displayType == 1) {
			loadCountItems(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (modifyButton == v) {
			settingOpened.set(true);
			// Request code 2 is matched in onActivityResult, where RESULT_OK closes this screen.
			Intent intent = new Intent(this, MemoWidgetSettingFragAct.class);
			intent.putExtra("INTENT_WIDGET_ID", widgetData.widgetId);
			intent.putExtra("INTENT_SIZE_TYPE", widgetData.sizeType);
			intent.putExtra("INTENT_WIDGET_TYPE", widgetData.widgetType);
			startActivityForResult(intent, 2);
		} else if (switchViewButton == v) {
			// Switching reuses the rows already loaded for the other type. Only an empty list
			// triggers its first page.
			if (widgetData.displayType == 2) {
				widgetData.displayType = 1;
			} else if (widgetData.displayType == 1) {
				widgetData.displayType = 2;
			} else {
				return; // switchView state error
			}

			if (widgetData.displayType == 2) {
				adapter.setItems(ddayItems, true);
				if (ddayItems.size() == 0) {
					loadDayItems(false);
				}

				// Repeats the computation of updateDiffDayText, but no fallback date is set here.
				if (widgetData.ddayDate != null) {
					String pattern = getString(R.string.calc_day_format);
					Date toDate = new Date(System.currentTimeMillis());
					int betweenDays = daysBetween(widgetData.ddayDate, toDate);
					diffDayView.setText(String.format(pattern, betweenDays));
				}
				switchViewButton.setText(getString(R.string.see_ddday));
			} else if (widgetData.displayType == 1) {
				adapter.setItems(dateCountItems, true);
				if (dateCountItems.size() == 0) {
					loadCountItems(false);
				}

				if (widgetData.ddayDate != null) {
					Date toDate = new Date(System.currentTimeMillis());
					int betweenDays = daysBetween(widgetData.ddayDate, toDate);
					if (betweenDays > 0) {
						String pattern = getString(R.string.calc_dday_plus_format);
						diffDayView.setText(String.format(pattern, Math.abs(betweenDays)));
					} else if (betweenDays < 0) {
						String pattern = getString(R.string.calc_dday_minus_format);
						diffDayView.setText(String.format(pattern, Math.abs(betweenDays)));
					} else {
						diffDayView.setText(getString(R.string.dday_display_normal));
					}
				}
				switchViewButton.setText(getString(R.string.see_date_count));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode && 2 == requestCode) {
			try {
				finish();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * The boolean travels as the "result" extra with RESULT_OK. In this class it is only called
	 * with true, from onBackPressed.
	 */
	public void finishWithResult(boolean withBack) {
		Intent intent = new Intent();
		intent.putExtra("result", withBack);
		setResult(RESULT_OK, intent);
		finish();
	}

	class ViewHolder {
		TextView captionView;
		TextView dateView;
	}

	/**
	 * Reads whichever Vector setItems last gave it. LoadTask appends to that same Vector and then
	 * calls notifyDataSetChanged, so the list grows without the adapter copying anything.
	 */
	class ItemAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Vector<DdayItem> items;
		Drawable defaultBackground;

		public void setItems(Vector<DdayItem> items, boolean notify) {
			this.items = items;
			if (notify) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			Object ret = null;
			// Out-of-range positions and an unset list yield null, and getView then leaves the
			// row's earlier content in place.
			if (items != null && position >= 0 && position < items.size()) {
				ret = items.get(position);
			}
			return ret;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.widget_dday_viewer_list_item, parent, false);
				holder = new ViewHolder();
				holder.captionView = (TextView) convertView.findViewById(R.id.captionTv);
				holder.dateView = (TextView) convertView.findViewById(R.id.dateTv);
				convertView.setTag(holder);

				// The first inflated row's background is kept so that rows recycled from a
				// highlighted item can be restored to it.
				if (defaultBackground == null) {
					defaultBackground = convertView.getBackground();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DdayItem item = (DdayItem) getItem(position);
			if (item != null) {
				holder.captionView.setText(item.caption);
				holder.dateView.setText(item.date);
				holder.captionView.setTextColor(item.color);
				// Highlighting is decided by color alone. Any row built with dayHighlightColor,
				// which here is only the target-date row of a first page, gets bold text and a
				// fixed light background.
				if (item.color == dayHighlightColor) {
					holder.captionView.setTypeface(null, Typeface.BOLD);
					convertView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#eeeee0")));
				} else {
					holder.captionView.setTypeface(null, Typeface.NORMAL);
					convertView.setBackgroundDrawable(defaultBackground);
				}
			}

			return convertView;
		}
	}

	/**
	 * Ordered by timeMillis ascending, so Collections.sort puts a page's milestone and anniversary
	 * rows in date order. compareTo casts its argument, so only DdayItem values may be compared.
	 */
	class DdayItem implements Comparable<Object> {
		String caption;
		String date;
		long timeMillis;
		boolean isAnniversary;
		int color;

		@Override
		public int compareTo(Object obj) {
			return compareByTime((DdayItem) obj);
		}

		public DdayItem(String caption, String date, long timeMillis, boolean isAnniversary, int color) {
			super();
			this.caption = caption;
			this.date = date;
			this.timeMillis = timeMillis;
			this.isAnniversary = isAnniversary;
			this.color = color;
		}

		public int compareByTime(DdayItem another) {
			int res = 0;
			if (timeMillis < another.timeMillis) {
				res = -1;
			} else if (timeMillis > another.timeMillis) {
				res = 1;
			}
			return res;
		}
	}

	/**
	 * Builds one page into newItems off the UI thread and appends it to target in onPostExecute.
	 * The cancelled flag is checked once, before building starts.
	 */
	class LoadTask extends CommonTask {
		boolean cancelled = false;
		boolean refreshing = false;
		ArrayList<DdayItem> newItems = new ArrayList<DdayItem>();
		Vector<DdayItem> target;
		// Copied when the task is created and stored back only when its items are published.
		int displayType = widgetData.displayType;
		int anniversaryDayOffset = MemoWidgetDDayViewAct.this.anniversaryDayOffset;
		int anniversaryYearOffset = MemoWidgetDDayViewAct.this.anniversaryYearOffset;
		int plusDayOffset = MemoWidgetDDayViewAct.this.plusDayOffset;
		int plusYearOffset = MemoWidgetDDayViewAct.this.plusYearOffset;
		int minusDayOffset = MemoWidgetDDayViewAct.this.minusDayOffset;
		int minusYearOffset = MemoWidgetDDayViewAct.this.minusYearOffset;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadItems((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishItems((Void) result);
		}

		public LoadTask(boolean refreshing, Vector<DdayItem> target) {
			this.refreshing = refreshing;
			this.target = target;
		}

		/**
		 * Refresh tasks, and tasks cancelled before this point, return without adding rows. Every
		 * page that is built is followed by a 100 ms pause.
		 */
		protected Void loadItems(Void... params) {
			if (!cancelled && !refreshing) {
				addAfterItems();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
			return null;
		}

		/**
		 * Writes all six offsets back, including those this task's type left unchanged, so the
		 * next task starts where this page ended. The rows are appended to target, never replacing
		 * earlier pages.
		 */
		protected void publishItems(Void result) {
			super.onPostExecute(result);
			if (adapter != null) {
				MemoWidgetDDayViewAct.this.anniversaryDayOffset = anniversaryDayOffset;
				MemoWidgetDDayViewAct.this.anniversaryYearOffset = anniversaryYearOffset;
				MemoWidgetDDayViewAct.this.plusDayOffset = plusDayOffset;
				MemoWidgetDDayViewAct.this.plusYearOffset = plusYearOffset;
				MemoWidgetDDayViewAct.this.minusDayOffset = minusDayOffset;
				MemoWidgetDDayViewAct.this.minusYearOffset = minusYearOffset;
				target.addAll(newItems);
				adapter.notifyDataSetChanged();
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}
		}

		/**
		 * The flag makes repeated calls call cancel only once.
		 */
		public void cancelLoad() {
			if (!cancelled) {
				cancelled = true;
				cancel(false);
			}
		}

		/**
		 * Runs only for type 1 with a target date. addAfterItems calls it only while
		 * minusDayOffset is 0, and this method then adds 400, so it runs once per list. With
		 * target D and offsets 0 and 1, it adds rows at D-400, D-300, D-200 and D-100, captioned
		 * 400 down to 100. It also adds one year-ago row at D minus one year, because only D-400
		 * falls before that date. minusYearOffset becomes 2.
		 */
		private void addBeforeItems() {
			if (widgetData.ddayDate != null && displayType == 1) {
				String pattern = getString(R.string.calc_beofore_day_format);
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
				Calendar c = Calendar.getInstance();
				c.setTime(widgetData.ddayDate);
				c.add(Calendar.DATE, -minusDayOffset);
				int anniversaryYearTmp = minusYearOffset;
				Calendar anniversayCal = Calendar.getInstance();
				anniversayCal.setTime(widgetData.ddayDate);
				anniversayCal.add(Calendar.YEAR, -anniversaryYearTmp);
				// Walks from the farthest date toward the target. Each step resets c to the target
				// date and then goes back i*100 days.
				for (int i = 4; i > 0; i--) {
					c.setTime(widgetData.ddayDate);
					c.add(Calendar.DATE, i * -100);
					String caption = String.format(pattern, i * 100 + minusDayOffset);
					String date = sdf.format(c.getTime());
					long time = c.getTimeInMillis();
					DdayItem item = new DdayItem(caption, date, time, false, pastColor);
					newItems.add(item);

					// Adds at most one year-ago row per step, for the current year counter, which
					// then moves one more year back.
					if (time < anniversayCal.getTimeInMillis()) {
						if (anniversaryYearTmp == 1) {
							caption = String.format(getString(R.string.calc_one_years_ago), anniversaryYearTmp++);
						} else {
							caption = String.format(getString(R.string.calc_two_years_ago), anniversaryYearTmp++);
						}
						date = sdf.format(anniversayCal.getTime());
						time = anniversayCal.getTimeInMillis();
						item = new DdayItem(caption, date, time, true, anniversaryColor);
						newItems.add(item);
						anniversayCal.add(Calendar.YEAR, -1);
					}
				}
				minusYearOffset = anniversaryYearTmp;
				minusDayOffset += 400;
			}
		}

		/**
		 * Builds the next forward page for the task's type. Type 1 also fills the past rows on its
		 * first page. Both types finish by sorting newItems.
		 */
		private void addAfterItems() {
			if (widgetData.ddayDate != null) {
				if (displayType == 1) {
					String pattern = getString(R.string.calc_day_format);
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);

					// before item add
					if (minusDayOffset == 0) {
						addBeforeItems();
					}

					Calendar c = Calendar.getInstance();
					c.setTime(widgetData.ddayDate);
					c.add(Calendar.DATE, plusDayOffset);

					// Only the first page includes the target date itself, as the highlighted row.
					if (plusDayOffset == 0) {
						String caption = getString(R.string.dday_display_normal);
						String date = sdf.format(widgetData.ddayDate);
						long time = widgetData.ddayDate.getTime();
						DdayItem item = new DdayItem(caption, date, time, false, dayHighlightColor);
						newItems.add(item);
					}

					int anniversaryYearTmp = plusYearOffset;
					Calendar anniversayCal = Calendar.getInstance();
					anniversayCal.setTime(widgetData.ddayDate);
					anniversayCal.add(Calendar.YEAR, anniversaryYearTmp);
					// Each page takes ten 100-day steps. From target D, page one yields rows 100
					// to 1000 and anniversaries 1 (at the 400 step) and 2 (at 800), leaving
					// plusYearOffset at 3. The next page starts at D+1000 and yields rows 1100 to
					// 2000 and years 3, 4 and 5.
					for (int i = 0; i < 10; i++) {
						c.add(Calendar.DATE, 100);
						String caption = String.format(pattern, (i + 1) * 100 + plusDayOffset);
						String date = sdf.format(c.getTime());
						long time = c.getTimeInMillis();
						DdayItem item = new DdayItem(caption, date, time, false, normalColor);
						newItems.add(item);

						// A 100-day step is shorter than a year, so a step can pass at most one
						// anniversary, and one check per step keeps up.
						if (time >= anniversayCal.getTimeInMillis()) {
							if (anniversaryYearTmp == 1) {
								caption = String.format(getString(R.string.calc_first_year_anniversary_format), anniversaryYearTmp++);
							} else if (anniversaryYearTmp == 2) {
								caption = String.format(getString(R.string.calc_second_year_anniversary_format), anniversaryYearTmp++);
							} else if (anniversaryYearTmp == 3) {
								caption = String.format(getString(R.string.calc_third_year_anniversary_format), anniversaryYearTmp++);
							} else {
								caption = String.format(getString(R.string.calc_four_year_anniversary_format), anniversaryYearTmp++);
							}
							date = sdf.format(anniversayCal.getTime());
							time = anniversayCal.getTimeInMillis();
							item = new DdayItem(caption, date, time, true, anniversaryColor);
							newItems.add(item);
							anniversayCal.add(Calendar.YEAR, 1);
						}
					}
					plusYearOffset = anniversaryYearTmp;
					plusDayOffset += 1000;
					// Sorting merges the past rows, milestones and anniversaries by timeMillis.
					// Each anniversary lies after the previous page's last step, so appending
					// sorted pages keeps the whole list in date order.
					Collections.sort(newItems);
				} else if (displayType == 2) {
					String pattern = getString(R.string.calc_day_format);
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
					Calendar c = Calendar.getInstance();
					c.setTime(widgetData.ddayDate);
					c.add(Calendar.DATE, -1);
					// Starting one day before the target makes the target count as day 1: the row
					// captioned 100 falls on D+99, 200 on D+199, and so on. Later pages continue
					// from D-1+anniversaryDayOffset.
					c.add(Calendar.DATE, anniversaryDayOffset);

					// Only the first page includes the target date itself, as the highlighted row.
					if (anniversaryDayOffset == 0) {
						String caption = getString(R.string.anniversary);
						String date = sdf.format(widgetData.ddayDate);
						long time = widgetData.ddayDate.getTime();
						DdayItem item = new DdayItem(caption, date, time, false, dayHighlightColor);
						newItems.add(item);
					}

					int anniversaryYearTmp = anniversaryYearOffset;
					Calendar anniversayCal = Calendar.getInstance();
					anniversayCal.setTime(widgetData.ddayDate);
					anniversayCal.add(Calendar.YEAR, anniversaryYearTmp);
					for (int i = 0; i < 10; i++) {
						c.add(Calendar.DATE, 100);
						String caption = String.format(pattern, (i + 1) * 100 + anniversaryDayOffset);
						String date = sdf.format(c.getTime());
						long time = c.getTimeInMillis();
						DdayItem item = new DdayItem(caption, date, time, false, normalColor);
						newItems.add(item);

						if (time >= anniversayCal.getTimeInMillis()) {
							// Year 1 uses the first-year format and every later year uses the
							// second format, each with the year number passed in.
							if (anniversaryYearTmp == 1) {
								caption = String.format(getString(R.string.calc_first_year_anniversary_format), anniversaryYearTmp++);
							} else {
								caption = String.format(getString(R.string.calc_second_year_anniversary_format), anniversaryYearTmp++);
							}
							date = sdf.format(anniversayCal.getTime());
							time = anniversayCal.getTimeInMillis();
							item = new DdayItem(caption, date, time, true, anniversaryColor);
							newItems.add(item);
							anniversayCal.add(Calendar.YEAR, 1);
						}
					}
					// Only the task's copies change here. publishItems copies them back to the
					// activity.
					anniversaryYearOffset = anniversaryYearTmp;
					anniversaryDayOffset += 1000;
					Collections.sort(newItems);
				}
			}
		}
	}
}
