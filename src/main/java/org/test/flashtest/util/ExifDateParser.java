/*
 * Parses EXIF timestamps of the form yyyy:MM:dd kk:mm:ss into a Date read in the given time zone,
 * giving null for null or unparseable text.
 */
package org.test.flashtest.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * ExifDateParser
 *
 */
public class ExifDateParser {
	
	private static final DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");

	public static Date parseExifDate(String exifDate_, TimeZone tz) {
		// DateFormat is not thread-safe
		Date result = null;
		if(exifDate_!=null){
			// Pattern kk takes hours 1-24, and with default lenient parsing an hour of 24 rolls
			// into the next day.
			DateFormat df_ = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");
			df_.setTimeZone(tz);
			try {
				result = df_.parse(exifDate_);
			} catch (IllegalArgumentException e) {
				ErrorLogger.logException(e);;
			} catch (ParseException e) {
				ErrorLogger.logException(e);;
			}
		}
		return result;
	}
}
