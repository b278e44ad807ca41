package org.dalvero.zipperplus.photocalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import org.dalvero.zipperplus.photocalendar.ShowCalendarActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * Calendar view that shows the days of a month in a grid with Sunday on the left and
 * Saturday on the right.
 */

public class CalendarView extends View {
	
	/** store view context */
	private Context context;
	
	/** the month title for display */
	private String monthTitle;
	
	/** displayed date */
	public int year;
	public int month;
	public int day;
	public int selectedDay;
	
	public long monthStartMillis;
	public long monthEndMillis;
	
    // values used to fill the calendar cells
	private int firstDayWeekday; // 1 = Sunday, 7 = Saturday
	private int daysInMonth;
	private int daysInPrevMonth;
	
	public String todayKey;

	/** used for preparation and setting bounds */
    private final Rect selectionRect = new Rect();
    private final RectF selectionRectF = new RectF();

    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint headerPaint;
    private Paint outsideDayPaint;
    private Paint lightPaint;
    private Paint highlightPaint;
    private Paint darkPaint;
    
    private int sundayColor;
    private int saturdayColor;
    private int normalDayColor;
    
    /** foreground paint color(color for text, box, etc) */
    private int foregroundColor;
    
    /** dark color */
    private int darkColor;
    
	private Drawable prevMonthIcon;
	private Drawable nextMonthIcon;
	private Drawable todayIcon;
	private Drawable selectionBox;
	
	public Rect prevButtonRect;			// icon bounds enlarged by 10 on each side
	public Rect nextButtonRect;			// icon bounds enlarged by 10 on each side
	
	/** bound rect of month title area, not touched area */
	public Rect titleBounds;

	/** touched area of month title area */
	public Rect titleHitRect;
	
	/** store calendar view's width and height */
    private int viewWidth;
    private int viewHeight;

    /** This is a reference to our parent activity */
	private ShowCalendarActivity activity;

	/** default tile width and height when this view called on sizeChanged */
    private float tileWidth;
    private float tileHeight;

    /** these are text offsets used to draw on canvas */
    private float cellTextOffsetX;
    private float textBaselineOffset;

    /** selected column and row index */
    private int selectedColumn;
    private int selectedRow;
    
    /** white color used to draw selected text when thumbnails exists */
    private int whiteColor;
    
    /** text sizes for month header, weekday names label, date, weekday day, outside days */
    private float titleTextSize;
    private float weekdayLabelTextSize;
    private float dateTextSize;
    private float weekdayTextSize;
    private float prevMonthTextSize;
    
	public void setTileHeight(float h) {
		this.tileHeight = h;
	}
	
	public float getTileHeight() {
		return tileHeight;
	}
    
	public void setTileWidth(float w) {
		this.tileWidth = w;
	}
	
	public float getTileWidth() {
		return tileWidth;
	}
    
    /** array to hold weekday names */
    private String[] dayLabels;  // with all days
    
    public void setSelX(int v) {
    	this.selectedColumn = v;
    }
    
    public int getSelX() {
    	return selectedColumn;
    }
    
    public void setSelY(int v) {
    	this.selectedRow = v;
    }
    
    public int getSelY() {
    	return selectedRow;
    }
    
    
    public CalendarView(Context context) {
		super(context);
    	initView(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initView(context);
    }
    
    private void initView(Context context) {
    	this.context = context;
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	
    	Resources res = getResources();
    	
    	backgroundPaint = new Paint();
    	backgroundPaint.setColor(res.getColor(R.color.cal_background));

    	darkPaint = new Paint();
    	darkPaint.setColor(res.getColor(R.color.cal_dark));

    	highlightPaint = new Paint();
    	highlightPaint.setColor(res.getColor(R.color.cal_hilite));

    	lightPaint = new Paint();
    	lightPaint.setColor(res.getColor(R.color.cal_light));

    	foregroundColor = res.getColor(R.color.cal_foreground);
    	darkColor = res.getColor(R.color.cal_dark);

    	// initialize text paints
    	textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	textPaint.setColor(foregroundColor);
    	textPaint.setStyle(Paint.Style.FILL);

    	outsideDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	outsideDayPaint.setColor(darkColor);
    	outsideDayPaint.setStyle(Paint.Style.FILL);
    	
    	headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	headerPaint.setColor(foregroundColor);
    	headerPaint.setStyle(Paint.Style.FILL);

    	sundayColor = res.getColor(R.color.cal_sunday);
    	saturdayColor = res.getColor(R.color.cal_satday);
    	normalDayColor = res.getColor(R.color.cal_normalday);
    	
    	whiteColor = Color.rgb(255, 255, 255);
    	
    	// get drawables
    	prevMonthIcon = res.getDrawable(R.drawable.prev_month);
    	nextMonthIcon = res.getDrawable(R.drawable.next_month);
    	todayIcon = res.getDrawable(R.drawable.today);
    	selectionBox= res.getDrawable(R.drawable.selbox);
    }
    

    public void setActivity(ShowCalendarActivity activity) {
    	this.activity = activity;
    }
 
    /**
     * update month information(day related infos such as days in month, etc.)
     */
    public void updateMonthInfo() {
    	Calendar cal = Calendar.getInstance();
    	cal.set(this.year, this.month, 1);
    	cal.setFirstDayOfWeek(Calendar.SUNDAY);
    	this.daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    	// DAY_OF_WEEK is 1 for Sunday whatever setFirstDayOfWeek says, so the first day's grid
    	// column is firstDayWeekday-1.
    	this.firstDayWeekday = cal.get(Calendar.DAY_OF_WEEK);
    	
    	// get days in the previous month
    	cal = Calendar.getInstance();
    	// For January, month-1 is -1, which the default lenient Calendar rolls back to December of
    	// the previous year.
    	cal.set(this.year, this.month-1, 1);
    	this.daysInPrevMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

    	this.monthTitle = 
    		this.year + getResources().getString(R.string.year_label) + 
    		" " + (this.month+1) + getResources().getString(R.string.month_label);
    }

    /**
     * get date information for specific calendar
     */
    public void setToday(Calendar calendar, Context context) {
    	this.year = calendar.get(Calendar.YEAR);
    	this.month = calendar.get(Calendar.MONTH);
    	this.day = calendar.get(Calendar.DAY_OF_MONTH);

    	// initial selected day to today date
    	this.selectedDay = this.day;
    	// The month in this key is 0-based. onDraw compares against the same "year.month.day"
    	// format, so both must change together. After a month shift, the key matches only when the
    	// current year and month are shown again.
    	this.todayKey = this.year + "." + this.month + "." + this.day;

    	// initialize weekday label strings
    	this.dayLabels = context.getResources().getStringArray(R.array.days_label);

    	updateMonthInfo();
    	updateTimeRange();
    }
    
    public void clear() {
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        setTileWidth((w / 7.f) );
        // The grid has 7 rows: row 0 holds the title and weekday labels, and rows 1 to 6 hold the
        // dates.
        setTileHeight((h / 7.f) - 0 );
        // Tile size has just changed, so the selection rect is rebuilt for the same column and
        // row.
        setCellBounds(getSelX(), getSelY(), selectionRect);
        
    	titleTextSize = getTileHeight() * 0.3f;
    	weekdayLabelTextSize = getTileHeight() * 0.25f;
    	dateTextSize = getTileHeight() * 0.25f;
    	weekdayTextSize = getTileHeight() * 0.25f;
    	prevMonthTextSize = getTileHeight() * 0.25f;
    	
    	headerPaint.setTextSize(weekdayTextSize);
    	outsideDayPaint.setTextSize(prevMonthTextSize);
    	
    	int margin;
    	margin = (int) (getTileWidth() * 0.6f);
    	prevMonthIcon.setBounds(margin, 0, margin+prevMonthIcon.getIntrinsicWidth(), 0+prevMonthIcon.getIntrinsicHeight());
    	prevButtonRect = new Rect(margin-10, 0-10, margin+prevMonthIcon.getIntrinsicWidth()+10, 0+prevMonthIcon.getIntrinsicHeight()+10);
    	// The next icon mirrors the previous icon, with the same margin measured from the right
    	// edge.
    	margin = viewWidth - margin - nextMonthIcon.getIntrinsicWidth();
    	nextMonthIcon.setBounds(margin, 0, margin+nextMonthIcon.getIntrinsicWidth(), 0+nextMonthIcon.getIntrinsicHeight());
    	nextButtonRect = new Rect(margin-10, 0-10, margin+nextMonthIcon.getIntrinsicWidth()+10, 0+nextMonthIcon.getIntrinsicHeight()+10 );
    	
    	textPaint.setTextSize(titleTextSize);  // for header
    	
    	cellTextOffsetX = getTileWidth()/2.f;  
    	// This is a baseline a third of the way down a tile, shifted by half the title font's
    	// ascent+descent so the text sits centred there. It is clamped to at least 10 pixels for
    	// very small views.
    	textBaselineOffset = getTileHeight()/3f - (textPaint.getFontMetrics().ascent + textPaint.getFontMetrics().descent)/2  ;
    	if (textBaselineOffset < 10f) {
    		textBaselineOffset = 10f;
    	}
    	
    	titleBounds = new Rect();
    	titleHitRect = new Rect();
    	
    	// A fixed sample string sizes the title area, so the hit rect does not depend on the
    	// current title text.
    	final String monthTStamp = "2010.11.11";

    	textPaint.getTextBounds(monthTStamp, 0, monthTStamp.length(), titleBounds);
    	
    	int startX = (viewWidth - titleBounds.width()) / 2;
    	int startY = (int) textBaselineOffset;
    	// titleBounds.top is used as the text baseline at drawText below, not as the top of the
    	// glyphs.
    	titleBounds.set(startX, startY, startX + titleBounds.width(), startY + Math.abs(titleBounds.height()));
    	
    	startX = titleBounds.left;
    	// The hit rect starts one text height above the baseline and grows 20 pixels on each side.
    	startY = titleBounds.top - Math.abs(titleBounds.height()); 
    	
    	titleHitRect.set(
    			startX - 20, startY-20, 
    			startX + titleBounds.width() + 20, 
    			startY + Math.abs(titleBounds.height()) + 20);
    	
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// nothing to draw before the date is set
    	if (this.todayKey == null) {
    		return ;
    	}
    	
    	/////////////////////////////////////////
    	// 1)  draw background color
    	canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
    	
        // Draw the calendar grid.
        float y = 0;

        // for days grid, separate the dates with lines
        // draw vertical lines
        for (int col = 0; col < 7; col++) {
        	// Vertical lines start at 0.6 of a tile, below the title separator, so they also
        	// divide the weekday label band.
        	canvas.drawLine(col*getTileWidth(), 1*getTileHeight()-(0.4f*getTileHeight())
        			, col*getTileWidth(), 7*getTileHeight(), lightPaint);
        	canvas.drawLine(1+col*getTileWidth(), 1*getTileHeight()-(0.4f*getTileHeight())
        			, 1+col*getTileWidth(), 7*getTileHeight(), highlightPaint);
        }
        canvas.drawLine(0, 0.6f*getTileHeight()
      			, getWidth(), 0.6f*getTileHeight(), lightPaint);  // separator
    	canvas.drawLine(0, 1+0.6f*getTileHeight()
    			, getWidth(), 1+0.6f*getTileHeight(), highlightPaint);  // separator
    	
        for (int row = 1; row <= 7; row++) {
        	canvas.drawLine(0, row*getTileHeight()
        			, getWidth(), row*getTileHeight(), lightPaint);
        	canvas.drawLine(0, 1+row*getTileHeight()
        			, getWidth(), 1+row*getTileHeight(), highlightPaint);
        }
        
        /////////////////////////////////////////
        // 2) month title
        textPaint.setColor(foregroundColor);
        
        textPaint.setTextSize(titleTextSize);  
        textPaint.setTextAlign(Align.CENTER); 
        headerPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(titleTextSize);  
        canvas.drawText(this.monthTitle, titleBounds.left + titleBounds.width()/2, titleBounds.top, textPaint);
        
        // draw navi buttons
        Rect tempR = new Rect();
        textPaint.getTextBounds(this.monthTitle, 0, 1, tempR);
        // y is roughly the vertical centre of the title glyphs, and both icons are centred on it.
        y = titleBounds.top - (int) (Math.abs(textPaint.getFontMetrics().ascent) / 2);
        
        int ih = prevMonthIcon.getIntrinsicHeight();
        prevMonthIcon.getBounds().top = (int) y - ih/2;
        prevMonthIcon.getBounds().bottom = ih+prevMonthIcon.getBounds().top;
        ih = nextMonthIcon.getIntrinsicHeight();
        nextMonthIcon.getBounds().top = (int) y - ih/2;
        nextMonthIcon.getBounds().bottom = ih+nextMonthIcon.getBounds().top;
        prevMonthIcon.draw(canvas);
        nextMonthIcon.draw(canvas);
        
        /////////////////////////////////////////
        // 3) weekday name texts
        textPaint.setTextSize(weekdayLabelTextSize); 	// reset text size
        for (int col = 0; col < 7; col++) {
        	// change paint color by weekend or weekday
        	if (col == 0) {
        		textPaint.setColor(getResources().getColor(R.color.cal_sunday));
            } else if (col == 6) {
            	textPaint.setColor(getResources().getColor(R.color.cal_satday));
            } else {
                textPaint.setColor(getResources().getColor(R.color.cal_normalday));
            }
        	
            // draw weekday name
            canvas.drawText(this.dayLabels[col], cellTextOffsetX + (col * getTileWidth()), textBaselineOffset * 2, textPaint); 
        }
        
        /////////////////////////////////////////
        // 4) dates & bitmaps
        
        int day = 1;
        // bring day number of the last month to calendar
        int lastMonthsLastDay = this.daysInPrevMonth - this.firstDayWeekday + 2;
        
        // next days of next month to last row least column days
        int nextMonthsFirstDay = 1;
        int lastRow = 0;
        
        textPaint.setTextSize(dateTextSize);
        // Rows 1 to 6 are enough for any month. A 31-day month starting on a Saturday uses 6
        // leading cells plus 31 days, 37 of the 42 cells.
        for (int row = 1; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
            	if (row == 1) {
            		if (col < (this.firstDayWeekday-1)) { 
                		// draw days of last month
                		canvas.drawText(String.valueOf(lastMonthsLastDay), 
                				cellTextOffsetX + (col * getTileWidth()), 
                				(row * getTileHeight()) + textBaselineOffset, outsideDayPaint);
                		lastMonthsLastDay++;
                		continue;
                	}
            	}
                
            	if (day > this.daysInMonth) {
            		// draw days of next month
            		if (row == lastRow) {
            			canvas.drawText(String.valueOf(nextMonthsFirstDay), 
                				cellTextOffsetX + (col * getTileWidth()), 
                				(row * getTileHeight()) + textBaselineOffset, outsideDayPaint);
            			nextMonthsFirstDay++;
            		}
            		continue;
            	}
            	// actual days of this month
            	
 
        		// draw bitmap first
        		boolean found = false;
        		Bitmap bitmap = activity.loadThumbnail(day);
    			if (bitmap != null) {
        			found = true;
        			Rect destRect = new Rect();
        			setCellBounds(col, row, destRect);
        			canvas.drawBitmap(bitmap, null, destRect, null);
        		}
        		// The selection cell is taken from where the selected day is drawn, so the box
        		// follows the day after a month change.
        		if (this.selectedDay == day) {
        			// store current selection
        			setSelX(col);
        			setSelY(row);
                    // set selection bounds top of this cell
                    setCellBounds(getSelX(), getSelY(), selectionRect);
                    setCellInsetBounds(getSelX(), getSelY(), selectionRectF, 2);
            	}
    			
                if ((this.todayKey.equals(this.year + "." + this.month + "." + day))) {
                	// draw today system mark
                	Rect destRect = new Rect();
        			setCellBounds(col, row, destRect);
        			todayIcon.setBounds(destRect);
                	// Alpha runs from 0 to 255, so the today mark is partly transparent.
                	todayIcon.setAlpha(200);  // 255 solid
                	todayIcon.draw(canvas);
                }
            	
            	// set text color by week day ( sunday the left-most column = 0)
            	if (col == 0) {
            		textPaint.setColor(sundayColor);
            		headerPaint.setColor(sundayColor);
            	} else if (col == 6) {
            		textPaint.setColor(saturdayColor);
            		headerPaint.setColor(saturdayColor);
                } else {
                	textPaint.setColor(normalDayColor);
                	headerPaint.setColor(normalDayColor);
                }
    			if (found) {
    				// over bitmap drawing
	    			textPaint.setColor(whiteColor);  // white
	        		// Over a thumbnail, the number moves toward the top-left corner in white.
	        		canvas.drawText(Integer.toString(day), 
	        				(col * getTileWidth()) + (cellTextOffsetX/2f), 
	        				(row * getTileHeight()) + (textBaselineOffset/2f), textPaint);  // here, day is number
    			} else {
    				canvas.drawText(Integer.toString(day), 
        				(col * getTileWidth()) + cellTextOffsetX, 
        				(row * getTileHeight()) + textBaselineOffset, textPaint);  // here, day is number
    			}
            	
	        	// This records the row holding the month's last day. Next-month numbers fill only
	        	// the rest of that row, and any later rows stay blank.
	        	lastRow = (day == this.daysInMonth)? row : lastRow;
            	day++;
            }
        }
        
        // draw selection box
        selectionBox.setBounds(selectionRect);
    	selectionBox.setAlpha(130);
    	selectionBox.draw(canvas);
        
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putInt("SEL_X", getSelX());
        state.putInt("SEL_Y", getSelY());
        state.putParcelable("VIEW_STATE", superState);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // onSaveInstanceState always returns a Bundle, which this cast depends on.
        Bundle savedState = (Bundle) state;
        setSelection(savedState.getInt("SEL_X"), savedState.getInt("SEL_Y"));
        Parcelable superState = savedState.getParcelable("VIEW_STATE");
        super.onRestoreInstanceState(superState);
    }

    public void setSelection(int x, int y) {
    	// if index exceeds range, set to available limits
    	setSelX( Math.min(Math.max(x, 0), 6) );
    	setSelY( Math.min(Math.max(y, 0), 6) );
    	
    	// row and y between 1 ~ 6
        if (y < 1 || y > 6) {
            return;
        }
        
        // Maps a grid cell to a day number, where row 1 holds day 1 in column firstDayWeekday-1.
        // For example, when the month starts on a Wednesday (firstDayWeekday=4), row 1 column 3
        // gives 0+4-3 = 1 and row 2 column 0 gives 7+1-3 = 5. Leading and trailing cells give
        // values below 1 or above daysInMonth.
        int newDay = (((getSelY()-1)*7) + (getSelX()+1)) - (7-(8-this.firstDayWeekday));
        if (newDay < 1 || newDay > this.daysInMonth) {
        	return ;
        }
        this.selectedDay = newDay;
        
        setCellBounds(getSelX(), getSelY(), selectionRect);
        invalidate();
        
        // notify the activity of the selected day
        try {
        	// Any exception from the day viewer, including an unset activity, is logged instead of
        	// propagating.
        	activity.adapter.setDayItems(this.selectedDay);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
    }
    
    private void setCellBounds(int x, int y, Rect r) {
    	r.set(
    			(int)(x*getTileWidth()), (int)(y*getTileHeight())
    			, (int)(x*getTileWidth() + getTileWidth())
    			, (int)(y*getTileHeight() + getTileHeight())
    			);
    }
    
    private void setCellInsetBounds(int x, int y, RectF r, int inset) {
    	// used to draw rectangle
    	r.set(
    			(int)(x*getTileWidth()+inset), (int)(y*getTileHeight()+inset)
    			, (int)(x*getTileWidth() + getTileWidth() - 1*inset)
    			, (int)(y*getTileHeight() + getTileHeight() - 1*inset)
    			);
    }
    
	/**
	 * shift month with diff offset like +1, -1
	 * @param offset
	 */
	public void shiftMonth(int offset) {
		Calendar cal = Calendar.getInstance();
		// Day 1 is set before adding months, so the add never has to clamp a day such as the 31st.
		// As a result, this.day is always 1 after a shift.
		cal.set(year, month, 1);
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		cal.add(Calendar.MONTH, offset);
		this.year = cal.get(Calendar.YEAR);
	    this.month = cal.get(Calendar.MONTH);
	    this.day = cal.get(Calendar.DAY_OF_MONTH);
	    applyCalendar(cal, true);
	}
	
	/**
	 * apply calendar
	 */
	public void applyCalendar(Calendar cal, boolean isRedraw) {
    	// update date information
    	updateMonthInfo();
    	
    	// update time range
    	updateTimeRange();
		
    	// as month implicates days-in-month, we need to take care of selection day info
    	int newLimits = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    	if (this.selectedDay > newLimits) {
    		// After a shift, cal is on day 1 of the new month. Its DAY_OF_WEEK-1 is the column of
    		// day 1 in row 1, so setSelection resolves to day 1. Otherwise the same day number
    		// stays selected.
    		setSelection(cal.get(Calendar.DAY_OF_WEEK)-1, 1);
    	}
    	
    	// invalidate this view
    	invalidate();
	}

	/**
	 * update the time range of the displayed month
	 */
	public void updateTimeRange() {
    	// get startmillis and endmillis using current calendar
		Date start = new Date(this.year-1900, this.month, 1);
		// The month is 0-based, so month+1 = 12 rolls over to January of the next year. The end is
		// the start of the next month in local time and is exclusive.
		Date end = new Date(this.year-1900, this.month+1, 1);
		monthStartMillis = start.getTime();
		monthEndMillis = end.getTime();
		
    	// reload images
	    activity.reloadImages();
	}
	

}
