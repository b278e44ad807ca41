package org.test.flashtest.stopwatch.fragments;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.stopwatch.UltimateStopwatchActivity;

/**
 * Records the stopwatch's lap times (the watch's time at each lap, in milliseconds) for the lap
 * time page.
 */
public class DialogHelper {
  private static DialogHelper instance;

  private final ArrayList<Double> lapTimes = new ArrayList<Double>();

  public static synchronized DialogHelper getInstance() {
    if (instance == null) {
      instance = new DialogHelper();
    }
    return instance;
  }

  public void addLapTime(double watchTime, UltimateStopwatchActivity activity) {
    lapTimes.add(watchTime);
    if (activity != null) {
      activity.onLapTimesChanged();
    }
  }

  public void clearLapTimes() {
    lapTimes.clear();
  }

  /** the watch's times at the laps, the first lap first */
  public List<Double> getLapTimes() {
    return lapTimes;
  }
}
