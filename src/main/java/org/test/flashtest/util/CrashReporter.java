/*
 * Hands the message to the Crashlytics log, logging any exception instead of throwing.
 */
package org.test.flashtest.util;

public class CrashReporter {
	
	/** Logs message
	 * 
	 * @param msg
	 */
	public static void logMessage(String msg){
		try {
			com.crashlytics.android.Crashlytics.log(msg);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
