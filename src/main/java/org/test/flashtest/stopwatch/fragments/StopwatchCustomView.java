package org.test.flashtest.stopwatch.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The stopwatch's dial, which also keeps its time: while it runs it redraws its hands and sends
 * the handler the time ("msg_update_counter", "msg_new_time_double", in milliseconds) every
 * frame, and a "msg_state_change" when it starts or stops.
 */
public class StopwatchCustomView extends View {
  private static final long FRAME_DELAY = 30;

  private boolean running;
  /** elapsedRealtime at which a running watch would have shown 0 */
  private long startBase;
  /** time shown by a stopped watch, in milliseconds */
  private double stoppedTime;
  private Handler handler;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      if (running) {
        sendTime();
        invalidate();
        postDelayed(this, FRAME_DELAY);
      }
    }
  };

  public StopwatchCustomView(Context context) {
    super(context);
  }

  public StopwatchCustomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean isRunning() {
    return running;
  }

  public double getWatchTime() {
    return running ? SystemClock.elapsedRealtime() - startBase : stoppedTime;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * Starts a stopped watch from the time it shows, or stops a running one.
   */
  public void toggle() {
    if (running) {
      stoppedTime = getWatchTime();
      running = false;
      removeCallbacks(ticker);
    } else {
      startBase = SystemClock.elapsedRealtime() - (long) stoppedTime;
      running = true;
      post(ticker);
    }
    sendTime();
    sendStateChange();
    invalidate();
  }

  /**
   * Sets the time shown; stop also stops a running watch.
   */
  public void setTime(int hours, int minutes, int seconds, boolean stop) {
    long time = ((hours * 60L + minutes) * 60L + seconds) * 1000L;
    if (stop && running) {
      running = false;
      removeCallbacks(ticker);
      sendStateChange();
    }
    if (running) {
      startBase = SystemClock.elapsedRealtime() - time;
    } else {
      stoppedTime = time;
    }
    sendTime();
    invalidate();
  }

  public void stopUpdates() {
    removeCallbacks(ticker);
  }

  /**
   * The start of a running watch is kept as a wall clock time, so that it goes on counting while
   * the app is away.
   */
  public void saveState(SharedPreferences.Editor editor) {
    editor.putBoolean("key_swview_running", running);
    editor.putLong("key_swview_start_time", System.currentTimeMillis() - (long) getWatchTime());
    editor.putLong("key_swview_stopped_time", (long) stoppedTime);
  }

  public void restoreState(SharedPreferences prefs) {
    running = prefs.getBoolean("key_swview_running", false);
    stoppedTime = prefs.getLong("key_swview_stopped_time", 0);
    removeCallbacks(ticker);
    if (running) {
      long elapsed = System.currentTimeMillis() - prefs.getLong("key_swview_start_time", System.currentTimeMillis());
      startBase = SystemClock.elapsedRealtime() - Math.max(0, elapsed);
      post(ticker);
    }
    sendTime();
    sendStateChange();
    invalidate();
  }

  private void sendTime() {
    if (handler != null) {
      Bundle data = new Bundle();
      data.putBoolean("msg_update_counter", true);
      data.putDouble("msg_new_time_double", getWatchTime());
      Message message = handler.obtainMessage();
      message.setData(data);
      handler.sendMessage(message);
    }
  }

  private void sendStateChange() {
    if (handler != null) {
      Bundle data = new Bundle();
      data.putBoolean("msg_state_change", true);
      Message message = handler.obtainMessage();
      message.setData(data);
      handler.sendMessage(message);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    float radius = Math.min(cx, cy) * 0.9f;
    if (radius <= 0) {
      return;
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(cx, cy, radius, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.DKGRAY);
    paint.setStrokeWidth(radius / 40);
    canvas.drawCircle(cx, cy, radius, paint);
    for (int i = 0; i < 60; i++) {
      double angle = Math.toRadians(i * 6);
      float inner = radius * (i % 5 == 0 ? 0.85f : 0.92f);
      canvas.drawLine(cx + (float) Math.sin(angle) * inner, cy - (float) Math.cos(angle) * inner,
          cx + (float) Math.sin(angle) * radius * 0.97f, cy - (float) Math.cos(angle) * radius * 0.97f, paint);
    }
    double time = getWatchTime();
    // minute hand: one turn an hour
    drawHand(canvas, cx, cy, (time % 3600000) / 3600000 * 360, radius * 0.5f, Color.DKGRAY, radius / 25);
    // second hand: one turn a minute
    drawHand(canvas, cx, cy, (time % 60000) / 60000 * 360, radius * 0.85f, Color.RED, radius / 60);
  }

  private void drawHand(Canvas canvas, float cx, float cy, double degrees, float length, int color, float width) {
    double angle = Math.toRadians(degrees);
    paint.setColor(color);
    paint.setStrokeWidth(width);
    canvas.drawLine(cx, cy, cx + (float) Math.sin(angle) * length, cy - (float) Math.cos(angle) * length, paint);
  }
}
