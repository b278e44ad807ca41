/*
 * Renders the memo home-screen widgets. A provider subclass passes a size type to
 * updateWidgetView. That method resets the shared settings object to defaults and loads the
 * widget's record from MemoDao, or from MemoPrefs when there is none. It then builds a RemoteViews
 * with the text in one of nine positioned views, a click intent, an optional rendered-text bitmap,
 * a background and a border. onReceive sends broadcasts that carry an id array to updateWidgets or
 * onUpdate, and refreshes every instance of the concrete provider on time-change or update
 * actions. onDeleted drops the stored memo of each removed widget.
 */
package org.test.flashtest.widgetmemo;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.widgetmemo.memodb.MemoDao;
import org.test.flashtest.widgetmemo.memodb.MemoWidgetData;
import org.test.flashtest.widgetmemo.style.SpanStyler;

/**
 * Subclasses supply updateWidget for one id and updateWidgets for an id array; this base does the
 * rendering, broadcast routing and cleanup, all through the one mutable settings field.
 */
public abstract class MemoWidgetParent extends AppWidgetProvider {
	private static final String TAG = MemoWidgetParent.class.getSimpleName();

	/**
	 * Used as the default size in sp when no stored size exists; loadSettings uses largeTextSize
	 * instead when display density is above 2.
	 */
	final int defaultTextSize = 10; // sp
	final int largeTextSize = 7; // sp

	/**
	 * Working record for whichever widget is being rendered; loadSettings may replace the whole
	 * object with the DAO result, so it is read only after loading.
	 */
	private MemoWidgetData settings = new MemoWidgetData();

	/**
	 * Gravity 4 indexes center_text in the idTable built by updateWidgetView; resetSettings sets
	 * these same defaults again before each render.
	 */
	public MemoWidgetParent() {
		settings.bgColor = Color.YELLOW;
		settings.textColor = Color.BLACK;
		settings.borderColor = Color.parseColor("#7d000000");
		settings.gravity = 4; // center
		settings.isBold = true;
		settings.isItalic = false;
		settings.isUnderline = false;
		settings.isBorder = false;
		settings.isBgColor = true;
		settings.isCustomFont = false;
		settings.customFontPath = "";
		settings.customFontName = "";
		settings.customFontImgPath = "";
		settings.fontPreviewText = "";
		settings.title = "";
		settings.text = "Zipper\nMemo";
		settings.originalText = "";
		settings.textSize = defaultTextSize;
		settings.isShadow = false;
		settings.shadowColor = Color.WHITE;
		settings.memoDate = null;
		settings.ddayDate = null;
		settings.isDeleted = false;
		settings.widgetType = 0;
		settings.displayType = 1;
	}

	/**
	 * type 1 selects the 2x1 layout and every other value, including 2 and 6, selects the 2x2
	 * layout.
	 */
	protected void updateWidgetView(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int type) {
		// Set before loading because both the DAO lookup and every MemoPrefs key use widgetId;
		// resetSettings does not touch it.
		settings.widgetId = appWidgetId;
		// Reset first so the MemoPrefs fallbacks start from defaults and not from the last widget
		// this provider instance rendered.
		resetSettings();
		loadSettings(context);

		// settings from app
		CharSequence text = settings.text;
		// spToPx truncates, e.g. 10 sp at scaledDensity 3.0 gives 30.
		int textSize = (int) spToPx(context, settings.textSize);

		// A missing font image file turns the custom font off, so the bitmap step below is skipped
		// and plain text is shown.
		if (settings.isCustomFont) {
			File file = new File(settings.customFontImgPath);
			if (!file.exists()) {
				settings.customFontImgPath = "";
				settings.isCustomFont = false;
			}
		} else {
			settings.customFontImgPath = "";
		}

		int attrLayoutId = R.layout.widget_v_2x2;
		if (1 == type) {
			attrLayoutId = R.layout.widget_v_2x1;
		} else if (2 == type) {
			attrLayoutId = R.layout.widget_v_2x2;
		} else {
			attrLayoutId = R.layout.widget_v_2x2;
		}

		// Option sizes are in dp; multiplying by display density gives pixels, e.g. a min width of
		// 110 at density 2.0 stores 220. The full record is then written back through
		// addOrUpdateMemo2 on each render.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			float density = getDensity(context);
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			settings.widgetMinWidth = (int) (minWidth * density);
			settings.widgetMinHeight = (int) (minHeight * density);
			settings.widgetMaxWidth = (int) (maxWidth * density);
			settings.widgetMaxHeight = (int) (maxHeight * density);

			MemoDao memoDao = new MemoDao(context.getApplicationContext());
			memoDao.addOrUpdateMemo2(settings);
		}

		// set memo view of appWidget 
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), attrLayoutId);
		// gravity index -> text view id
		Hashtable<Integer, Integer> idTable = new Hashtable<Integer, Integer>();
		// Keys follow the 3x3 grid row by row: 0-2 top, 3-5 middle, 6-8 bottom, left to right.
		idTable.put(0, R.id.top_left_text);
		idTable.put(1, R.id.top_text);
		idTable.put(2, R.id.top_right_text);

		idTable.put(3, R.id.left_text);
		idTable.put(4, R.id.center_text);
		idTable.put(5, R.id.right_text);

		idTable.put(6, R.id.bottom_left_text);
		idTable.put(7, R.id.bottom_text);
		idTable.put(8, R.id.bottom_right_text);

		// All nine views are hidden first, so only the view chosen by gravity ends up visible.
		Iterator<Integer> ids = idTable.values().iterator();
		while (ids.hasNext()) {
			Integer id = ids.next();
			remoteViews.setViewVisibility(id, View.INVISIBLE);
		}

		// gravity must be 0-8; any other value makes get return null, and unboxing that null
		// throws NullPointerException.
		int contentId = idTable.get(settings.gravity);

		// settings dialog
		Intent intent = null;
		// widgetType 2 opens the D-day view and replaces the memo text with the title plus a day
		// count; every other type opens the settings screen and keeps the memo text.
		if (2 == settings.widgetType) {
			intent = new Intent(context, MemoWidgetDDayViewAct.class);
			intent.putExtra("INTENT_WIDGET_ID", appWidgetId);
			intent.putExtra("INTENT_SIZE_TYPE", type);
			intent.putExtra("INTENT_WIDGET_TYPE", settings.widgetType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			text = settings.title;

			// daysBetween(ddayDate, now) is now minus target, so it is positive once the date has
			// passed. With ddayDate null, or a displayType other than 1 or 2, the text stays the
			// bare title.
			if (2 == settings.displayType) {
				if (settings.ddayDate != null) {
					String dayStr = context.getString(R.string.calc_day_format);
					Date nowDate = new Date(System.currentTimeMillis());
					int days = daysBetween(settings.ddayDate, nowDate);
					text = settings.title + "\n" + String.format(dayStr, days);
				}
			} else if (1 == settings.displayType) {
				if (settings.ddayDate != null) {
					Date nowDate = new Date(System.currentTimeMillis());
					int days = daysBetween(settings.ddayDate, nowDate);

					String ddayMsg = "";
					// A target 3 days ahead gives days = -3, so the minus format is filled with 3;
					// the same day gives 0 and the plain message.
					if (days > 0) {
						String dayStr = context.getString(R.string.calc_dday_plus_format);
						ddayMsg = String.format(dayStr, Math.abs(days));
					} else if (days < 0) {
						String dayStr = context.getString(R.string.calc_dday_minus_format);
						ddayMsg = String.format(dayStr, Math.abs(days));
					} else {
						ddayMsg = context.getString(R.string.dday_display_normal);
					}
					text = settings.title + "\n" + ddayMsg;
				}
			}
		} else {
			intent = new Intent(context, MemoWidgetSettingFragAct.class);
			intent.putExtra("INTENT_WIDGET_ID", appWidgetId);
			intent.putExtra("INTENT_SIZE_TYPE", type);
			intent.putExtra("INTENT_WIDGET_TYPE", settings.widgetType);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Each widget uses its own id as the request code, so the PendingIntents of different
		// widgets, and their extras, stay apart. FLAG_UPDATE_CURRENT replaces extras only when the
		// request code matches.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		remoteViews.setOnClickPendingIntent(contentId, pendingIntent);

		// SpanStyler is applied only when at least one style flag is on; otherwise the raw
		// CharSequence is set.
		if (settings.isBold || settings.isItalic || settings.isUnderline) {
			SpanStyler styler = new SpanStyler();
			remoteViews.setTextViewText(contentId, styler.applyStyles(text, settings.isBold, settings.isItalic, settings.isUnderline));
		} else {
			remoteViews.setTextViewText(contentId, text);
		}
		// RemoteViews invokes the named TextView setter with this value.
		remoteViews.setFloat(contentId, "setTextSize", textSize);
		remoteViews.setInt(contentId, "setTextColor", settings.textColor);

		remoteViews.setViewVisibility(contentId, View.VISIBLE);

		boolean custom_font_enabled = false;
		// If decodeFile returns null, setImageBitmapCopy throws on getWidth before the text view
		// is hidden. The Exception catch then leaves the text visible and custom_font_enabled
		// false. Running out of memory while copying the bitmap is logged the same way.
		if (settings.isCustomFont) {
			try {
				Bitmap customImg = BitmapFactory.decodeFile(settings.customFontImgPath);
				setImageBitmapCopy(remoteViews, R.id.textDisplayIv, customImg);
				remoteViews.setViewVisibility(contentId, View.INVISIBLE);
				custom_font_enabled = true;
				remoteViews.setViewVisibility(R.id.textDisplayIv, View.VISIBLE);
				remoteViews.setOnClickPendingIntent(R.id.textDisplayIv, pendingIntent);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
			}
		}
		// Hides the image view whenever no bitmap was shown, so text and image never show
		// together.
		if (!custom_font_enabled) {
			remoteViews.setViewVisibility(R.id.textDisplayIv, View.INVISIBLE);
		}

		if (settings.isBgColor) {
			remoteViews.setInt(R.id.memo_widget, "setBackgroundColor", settings.bgColor);
		} else {
			remoteViews.setInt(R.id.memo_widget, "setBackgroundColor", Color.TRANSPARENT);
		}

		// Border color takes effect only through the four edge views.
		if (settings.isBorder) {
			remoteViews.setViewVisibility(R.id.border_top, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.border_bottom, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.border_left, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.border_right, View.VISIBLE);

			remoteViews.setInt(R.id.border_top, "setBackgroundColor", settings.borderColor);
			remoteViews.setInt(R.id.border_bottom, "setBackgroundColor", settings.borderColor);
			remoteViews.setInt(R.id.border_left, "setBackgroundColor", settings.borderColor);
			remoteViews.setInt(R.id.border_right, "setBackgroundColor", settings.borderColor);
		} else {
			remoteViews.setViewVisibility(R.id.border_top, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.border_bottom, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.border_left, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.border_right, View.INVISIBLE);
		}

		/// update
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Sets the same defaults as the constructor, so a change to one default belongs in both;
	 * widgetId, column, row and the size fields are not reset.
	 */
	private void resetSettings() {
		settings.bgColor = Color.YELLOW;
		settings.textColor = Color.BLACK;
		settings.borderColor = Color.parseColor("#7d000000");
		settings.gravity = 4; // center
		settings.isBold = true;
		settings.isItalic = false;
		settings.isUnderline = false;
		settings.isBorder = false;
		settings.isBgColor = true;
		settings.isCustomFont = false;
		settings.customFontPath = "";
		settings.customFontName = "";
		settings.customFontImgPath = "";
		settings.fontPreviewText = "";
		settings.title = "";
		settings.text = "Zipper\nMemo";
		settings.originalText = "";
		settings.textSize = defaultTextSize;
		settings.isShadow = false;
		settings.shadowColor = Color.WHITE;
		settings.memoDate = null;
		settings.ddayDate = null;
		settings.isDeleted = false;
		settings.widgetType = 0;
		settings.displayType = 1;
	}

	/**
	 * A DAO record, when present, is used whole. Otherwise each field is read from MemoPrefs, with
	 * the current default as the fallback.
	 */
	protected void loadSettings(Context context) {
		float currentResolutionDensity = getDensity(context);

		MemoDao memoDao = new MemoDao(context.getApplicationContext());
		MemoWidgetData data = memoDao.getMemo(settings.widgetId);
		if (data != null) {
			settings = data;
		} else {
			settings.bgColor = MemoPrefs.getInt(context, settings.widgetId, "memo_bgcolor", settings.bgColor);
			settings.textColor = MemoPrefs.getInt(context, settings.widgetId, "memo_textcolor", settings.textColor);
			settings.borderColor = MemoPrefs.getInt(context, settings.widgetId, "memo_border_color", settings.borderColor);
			settings.gravity = MemoPrefs.getInt(context, settings.widgetId, "memo_gravity", settings.gravity);
			settings.isBold = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_bold", settings.isBold);
			settings.isItalic = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_italic", settings.isItalic);
			settings.isUnderline = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_underline", settings.isUnderline);
			settings.isBorder = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_border", settings.isBorder);
			settings.isBgColor = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_bgcolor", settings.isBgColor);
			settings.isCustomFont = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_customfont", settings.isCustomFont);
			settings.customFontPath = MemoPrefs.getString(context, settings.widgetId, "memo_custom_font_path", settings.customFontPath);
			settings.customFontName = MemoPrefs.getString(context, settings.widgetId, "memo_custom_font_name", settings.customFontName);
			settings.customFontImgPath = MemoPrefs.getString(context, settings.widgetId, "memo_custom_font_imgpath", settings.customFontImgPath);
			settings.fontPreviewText = MemoPrefs.getString(context, settings.widgetId, "memo_font_preview_text", settings.fontPreviewText);
			settings.title = MemoPrefs.getString(context, settings.widgetId, "memo_title", settings.title);
			settings.text = MemoPrefs.getString(context, settings.widgetId, "memo_text", settings.text);
			// An empty stored memo falls back to the default two-line text.
			if (TextUtils.isEmpty(settings.text)) {
				settings.text = "Zipper\nMemo";
			}
			settings.originalText = settings.text;
			// Density above 2 uses the 7 sp fallback, but only when no size is stored.
			if (currentResolutionDensity > 2) {
				settings.textSize = MemoPrefs.getInt(context, settings.widgetId, "memo_textsize", largeTextSize);
			} else {
				settings.textSize = MemoPrefs.getInt(context, settings.widgetId, "memo_textsize", defaultTextSize);
			}
			settings.isShadow = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_shadow", settings.isShadow);
			settings.shadowColor = MemoPrefs.getInt(context, settings.widgetId, "memo_shadow_color", settings.shadowColor);
			// Dates are kept as epoch milliseconds; 0, a missing key or a negative value means no
			// date.
			long loadDate = MemoPrefs.getLong(context, settings.widgetId, "memo_date", 0L);
			if (loadDate > 0) {
				try {
					settings.memoDate = new Date(loadDate);
				} catch (Exception e) {
					ErrorLogger.log(e);
					settings.memoDate = null;
				}
			} else {
				settings.memoDate = null;
			}
			loadDate = MemoPrefs.getLong(context, settings.widgetId, "memo_dday_date", 0L);
			if (loadDate > 0) {
				try {
					settings.ddayDate = new Date(loadDate);
				} catch (Exception e) {
					ErrorLogger.log(e);
					settings.ddayDate = null;
				}
			} else {
				settings.ddayDate = null;
			}
			settings.isDeleted = MemoPrefs.getBoolean(context, settings.widgetId, "memo_is_deleted", settings.isDeleted);
			settings.widgetType = MemoPrefs.getInt(context, settings.widgetId, "memo_widget_type", settings.widgetType);
			settings.displayType = MemoPrefs.getInt(context, settings.widgetId, "memo_display_type", settings.displayType);

			// calc ranges
			switch (settings.gravity) {
				case 0:
					settings.column = 1;
					settings.row = 4;
					break;
				case 1:
					settings.column = 1;
					settings.row = 5;
					break;
				case 2:
					settings.column = 1;
					settings.row = 6;
					break;
				case 3:
					settings.column = 2;
					settings.row = 4;
					break;
				case 4:
					settings.column = 2;
					settings.row = 5;
					break;
				case 5:
					settings.column = 2;
					settings.row = 6;
					break;
				case 6:
					settings.column = 3;
					settings.row = 4;
					break;
				case 7:
					settings.column = 3;
					settings.row = 5;
					break;
				case 8:
					settings.column = 3;
					settings.row = 6;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Renders one widget, normally by calling updateWidgetView with the subclass's size type.
	 */
	protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

	/**
	 * Receives the ids from onUpdate or from the custom broadcast, plus an optional Parcelable
	 * (null from onUpdate).
	 */
	protected abstract void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object singleMemoData);

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean processed = false;
		// A broadcast carrying this extra skips AppWidgetProvider dispatch entirely. With the data
		// extra it goes to updateWidgets; otherwise it goes to onUpdate.
		if (intent.hasExtra("ZMemoWidgetParent_Ids_Key")) {
			int[] appWidgetIds = intent.getExtras().getIntArray("ZMemoWidgetParent_Ids_Key");
			if (intent.hasExtra("ZMemoWidgetParent_Data_Key")) {
				Parcelable singleMemoData = intent.getExtras().getParcelable("ZMemoWidgetParent_Data_Key");
				updateWidgets(context, AppWidgetManager.getInstance(context), appWidgetIds, singleMemoData);
			} else {
				onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			}
			processed = true;
		} else {
			super.onReceive(context, intent);
		}

		if (!processed) {
			try {
				String action = intent.getAction();
				// super.onReceive has already handled standard actions. This pass then refreshes
				// every placed instance of the concrete provider class, not only the ids the
				// broadcast named.
				if (Intent.ACTION_TIME_CHANGED.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
					int[] appWidgetIds = null;

					AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
					// A subclass not listed here leaves appWidgetIds null, so nothing is
					// refreshed.
					if (this instanceof MemoWidgetProvider2x1) {
						appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
					} else if (this instanceof MemoWidgetProvider2x2) {
						appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
					} else if (this instanceof MemoWidgetProviderResizable) {
						appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
					}

					if (appWidgetIds != null && appWidgetIds.length > 0) {
						onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Only the MemoDao records are removed here, one per deleted id; a null array is ignored.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		if (appWidgetIds != null) {
			MemoDao memoDao = new MemoDao(context.getApplicationContext());
			for (int i = 0; i < appWidgetIds.length; i++) {
				memoDao.removeMemoByWidgetId(appWidgetIds[i]);
			}
		}
	}

	/**
	 * Re-renders through updateWidget; updateWidgetView reads the sizes again from
	 * AppWidgetManager and stores them.
	 */
	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

		updateWidget(context, appWidgetManager, appWidgetId);
	}

	/**
	 * The product is truncated to an int before being returned as float, e.g. 10 sp at 2.625 gives
	 * 26.
	 */
	static float spToPx(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity);
	}

	/**
	 * Draws src with an identity matrix into a new ARGB_8888 bitmap of the same size, and hands
	 * that copy to RemoteViews. A null src throws, which the caller catches.
	 */
	private static void setImageBitmapCopy(RemoteViews rv, int id, Bitmap src) {
		Bitmap clone = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		Canvas c = new Canvas(clone);
		Matrix mx = new Matrix();
		c.drawBitmap(src, mx, paint);

		rv.setImageViewBitmap(id, clone);
	}

	/**
	 * Both dates are moved to local midnight before subtracting, and the difference is rounded to
	 * whole days so a 23- or 25-hour day still counts as one. It returns end minus start, e.g.
	 * start on day 1 and end on day 4 gives 3.
	 */
	private int daysBetween(Date startDate, Date endDate) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTimeInMillis(startDate.getTime());
		calendar1.set(Calendar.HOUR_OF_DAY, 0);
		calendar1.set(Calendar.MINUTE, 0);
		calendar1.set(Calendar.SECOND, 0);
		calendar1.set(Calendar.MILLISECOND, 0);
		long fromMillis = calendar1.getTimeInMillis();

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(endDate.getTime());
		calendar2.set(Calendar.HOUR_OF_DAY, 0);
		calendar2.set(Calendar.MINUTE, 0);
		calendar2.set(Calendar.SECOND, 0);
		calendar2.set(Calendar.MILLISECOND, 0);
		long toMillis = calendar2.getTimeInMillis();
		long result = Math.round((toMillis - fromMillis) / (1000.0 * 60 * 60 * 24));

		return (int) result;
	}

	@SuppressWarnings("deprecation")
	private float getDensity(final Context context) {
		float density = 1.0f;
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			density = displayMetrics.density;
		} catch (Exception e) {
			ErrorLogger.log(e);
			density = 1.0f;
		}
		return density;
	}
}
