/*
 * Fills a Notification's title, text and content intent through setLatestEventInfo, looked up by
 * reflection and called only below API 22; newer levels leave it untouched.
 */
package org.test.flashtest.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class NotificationHelper {

	/**
	 * Calls the deprecated setLatestEventInfo through reflection on API levels below 22.
	 */
	public static void setNotificationEventInfo( Notification in_Notif, Context in_Context, CharSequence in_ContentTitle, CharSequence in_ContentText, PendingIntent in_ContentIntent )
	{
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
				Method aEventInfoMethod = in_Notif.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);			
				aEventInfoMethod.invoke(in_Notif, in_Context.getApplicationContext(), in_ContentTitle, in_ContentText, in_ContentIntent );				
			}
		}
		catch( Throwable t ) 
		{
			// Catching Throwable covers a missing method or a failure inside the invoked call, so
			// the notification stays unfilled instead of crashing.
			ErrorLogger.logException("DeprecationApiUtil", "Method not found", t);			
		}
	}
}
