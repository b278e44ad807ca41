/*
 * Date-difference helpers built on java.util.Calendar: count calendar days, whole weeks, months or
 * years between two moments, and shift a date by a number of days. Every method clones its
 * Calendar arguments before changing them, so callers' objects are left as they were. The week,
 * month and year counters share one loop: both copies are truncated to midnight, then the earlier
 * one is stepped forward one unit at a time, counting each step that does not pass the later one.
 * The result is negated when the first argument is later than the second. The Date overloads wrap
 * their arguments through toCalendar, which uses the default time zone.
 */
package org.test.flashtest.datecalculator;

import java.util.Calendar;
import java.util.Date;

public class DateMath {

	public static int daysBetween(Date from, Date to) {
		return daysBetween(toCalendar(from), toCalendar(to));
	}
	
	public static int daysBetween(Calendar from, Calendar to) {
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();

		if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {

			// Within one year the difference of day-of-year numbers is the answer; it is negative
			// when "to" falls earlier in the year, and the time of day is ignored.
			return end.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);
		}
		else {

			int daysBetween = 0;

			// make sure "end" is the later of the two years
			if ((end.get(Calendar.YEAR)) <= (start.get(Calendar.YEAR))) {
				Calendar temp = end;
				end = start;
				start = temp;
			}

			// Example: start on day 365 of a 366-day year, end on day 2 of the next year. dayCount
			// is 2; the loop steps end back one year and adds 366; then 366 - 365 + 2 = 3.
			int dayCount = end.get(Calendar.DAY_OF_YEAR);

			while ((end.get(Calendar.YEAR)) > (start.get(Calendar.YEAR))) {
				end.add(Calendar.YEAR, -1);
				// After stepping back, "end" lies in the earlier year, so each added maximum is
				// the full length of a year from start's year up to the year before end's, with
				// leap years counted.
				daysBetween += end.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			daysBetween -= start.get(Calendar.DAY_OF_YEAR);
			daysBetween += dayCount;

			// The swap above only orders the years, so the sign is taken from the original
			// timestamps instead.
			if (from.getTime().getTime() > to.getTime().getTime()) {
				daysBetween *= -1;
			}

			return daysBetween;

		}
	}

	public static Date addDays(Calendar cal, int days) {
		Calendar from = (Calendar)cal.clone();
		from.add(Calendar.DATE, days);
		return from.getTime();
	}

	public static int weeksBetween(Date from, Date to) {
		return weeksBetween(toCalendar(from), toCalendar(to));
	}
	
	public static int weeksBetween(Calendar from, Calendar to) {
		int count = 0;
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();
		boolean reverse = false;
		Calendar front;
		if (start.getTime().getTime() > end.getTime().getTime()) {
			front = end;
			end = start;
			reverse = true;
		} else {
			front = start;
		}
		resetTime(front);
		resetTime(end);
		// Example: from day 1 to day 10 of a month, front moves to day 8 and counts 1, then to day
		// 15, which passes the end and is not counted, so the result is 1.
		while (end.getTime().getTime() > front.getTime().getTime()) {
			front.add(Calendar.DAY_OF_MONTH, 7);
			if (end.getTime().getTime() >= front.getTime().getTime()) {
				count++;
			}
		}
		if (reverse) {
			count = -count;
		}
		return count;
	}

	public static int yearsBetween(Calendar from, Calendar to) {
		int count = 0;
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();
		boolean reverse = false;
		Calendar front;
		if (start.getTime().getTime() > end.getTime().getTime()) {
			front = end;
			end = start;
			reverse = true;
		} else {
			front = start;
		}
		resetTime(front);
		resetTime(end);
		while (end.getTime().getTime() > front.getTime().getTime()) {
			// Adding one year to a February 29 start lands on February 28 in a non-leap year,
			// following Calendar's day-of-month clamping.
			front.add(Calendar.YEAR, 1);
			if (end.getTime().getTime() >= front.getTime().getTime()) {
				count++;
			}
		}
		if (reverse) {
			count = -count;
		}
		return count;
	}

	// counts whole months between the dates, not years
	public static int yearsBetween(Date from, Date to) {
		return monthsBetween(toCalendar(from), toCalendar(to));
	}

	public static int monthsBetween(Calendar from, Calendar to) {
		int count = 0;
		Calendar start = (Calendar) from.clone();
		Calendar end = (Calendar) to.clone();
		boolean reverse = false;
		Calendar front;
		if (start.getTime().getTime() > end.getTime().getTime()) {
			front = end;
			end = start;
			reverse = true;
		} else {
			front = start;
		}
		resetTime(front);
		resetTime(end);
		while (end.getTime().getTime() > front.getTime().getTime()) {
			front.add(Calendar.MONTH, 1);
			if (end.getTime().getTime() >= front.getTime().getTime()) {
				count++;
			}
		}
		if (reverse) {
			count = -count;
		}
		return count;
	}

	public static Calendar toCalendar(Date date){ 
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	
	/**
	 * Clears the time fields in place so that counting depends on the calendar date only; the hour
	 * and minute of the input no longer matter.
	 */
	private static void resetTime(Calendar cal){
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
	}

}
