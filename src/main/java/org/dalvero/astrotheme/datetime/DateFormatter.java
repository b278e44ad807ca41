/*
 * Turns an epoch-millisecond time into a label relative to the calendar the caller passes. Under a
 * minute it gives the "now" string, under an hour it gives whole minutes, and under a day it gives
 * whole hours. Beyond a day it gives either the "yesterday" string or a day count followed by the
 * date in the shared day-aware format.
 */
package org.dalvero.astrotheme.datetime;

import android.content.Context;

import java.text.SimpleDateFormat;

import org.dalvero.zippertools.R;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.datecalculator.DateMath;

public class DateFormatter {
    public static String formatTimeAgo(Context context, long time, java.util.Calendar now) {
        String ret = null;

        java.util.Calendar past = java.util.Calendar.getInstance();
        past.setTimeInMillis(time);
        long diff = now.getTimeInMillis() - past.getTimeInMillis();

        // A negative gap, where the time is after now, is also under a minute, so it shows the
        // "now" string too.
        if (60 * 1000 > diff) {
            ret = context.getString(R.string.date_now);
        } else if (60 * 60 * 1000 > diff) {
            // Integer division truncates, so a gap of 119000 ms becomes 1 and picks the singular
            // minute string.
            diff = diff / 1000 / 60;
            if (1 == diff) {
                ret = context.getString(R.string.date_minute_ago, "1");
            } else {
                ret = context.getString(R.string.date_minutes_ago, String.valueOf(diff));
            }
        } else if (24 * 60 * 60 * 1000 > diff) {
            diff = diff / 1000 / 60 / 60;
            if (1 == diff) {
                ret = context.getString(R.string.date_hour_ago, "1");
            } else {
                ret = context.getString(R.string.date_hours_ago, String.valueOf(diff));
            }
        } else {
            // if the diff is 1, it means it is yesterday
            int ndiff = DateMath.daysBetween(past, now);
            // This is only reached after a gap of at least 24 hours, so a day count of 0 or 1
            // shows "yesterday". A count of 2 or more shows the count, then " / " and the date.
            if (1 >= ndiff) {
                ret = context.getString(R.string.date_yesterday_ago);
            } else {
                SimpleDateFormat sdf = DateCalcMainActivity.dateWithDayFormat;
                String szDate = sdf.format(past.getTime());
                ret = context.getString(R.string.date_week_ago, String.valueOf(ndiff));
                ret += " / " + szDate;
            }
        }

        return ret;
    }
}
