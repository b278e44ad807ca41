/*
 * Shows a running stopwatch as an ongoing notification whose clock continues from the elapsed time
 * and which reopens the stopwatch screen, and removes that notification again.
 */
package org.test.flashtest.stopwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.dalvero.zippertools.R;

/**
 * Keeps track of a running stopwatch while its screen is in the background: an ongoing
 * notification whose clock goes on from the time counted so far, and which opens the stopwatch
 * again.
 */
public class AlarmUpdater {
  private static final String CHANNEL_ID = "stopwatch";
  private static final int NOTIFICATION_ID = 0x5717;

  public static void setAlarm(Context context, long elapsedTime) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // From Android O a notification needs a channel; it is created each time, at low importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.stwa_stopwatch),
          NotificationManager.IMPORTANCE_LOW));
    }
    Intent intent = new Intent(context, UltimateStopwatchActivity.class);
    // Single-top brings back an existing stopwatch screen on top instead of stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

    // The start moment is set back by the elapsed time: with 90,000 ms counted, when lies 90 s in
    // the past, so the chronometer shows 01:30 and keeps counting.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stopwatch_96)
        .setContentTitle(context.getString(R.string.stwa_stopwatch))
        .setContentText(context.getString(R.string.stwa_running))
        .setWhen(System.currentTimeMillis() - elapsedTime)
        .setUsesChronometer(true)
        .setOngoing(true)
        .setContentIntent(contentIntent);
    // The fixed id makes each call replace the previous notification, and cancelAlarm removes it
    // by the same id.
    manager.notify(NOTIFICATION_ID, builder.build());
  }

  public static void cancelAlarm(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(NOTIFICATION_ID);
  }
}
