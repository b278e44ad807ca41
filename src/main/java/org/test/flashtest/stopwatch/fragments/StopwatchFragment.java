/*
 * Runs the stopwatch page. A custom view keeps the time and sends Handler messages with either a
 * new time or a state change. The fragment turns those messages into the counter text, per-second
 * ticks, button states and sounds. Start toggles on touch-down, reset clears the lap times and the
 * view, and save records a lap through DialogHelper and then switches the activity to the lap
 * page. The running flag and the view's state go to private preferences in onPause and come back
 * in onResume, which also cancels the background alarm set on pause.
 */
package org.test.flashtest.stopwatch.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.stopwatch.AlarmUpdater;
import org.test.flashtest.stopwatch.StopwatchSoundManager;
import org.test.flashtest.stopwatch.StopwatchSoundManager.SoundEffect;
import org.test.flashtest.stopwatch.TimeFormatter;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity.StopwatchPage;
import org.test.flashtest.util.ErrorLogger;

/**
 * Stopwatch fragment
 */
public class StopwatchFragment extends Fragment {

  // ui elements
  private TextView counterText;
  /**
   * Owns the timing: isRunning() and the lap time are read from it, and it reports time and state
   * changes through the handler installed in onResume.
   */
  private StopwatchCustomView stopwatchView;
  private Button startButton;
  private Button resetButton;
  private Button saveButton;

  // time keeping
  private double elapsedTime = 0;
  /**
   * The running state last applied by updateButtons, also persisted across pauses; comparing it
   * with the view's live state decides whether a start or stop sound plays.
   */
  private boolean running = false;
  /**
   * Whole second of the last time update. For example 999 ms gives 0 and 1,000 ms gives 1, so one
   * tick plays each time the time crosses a whole second.
   */
  private int lastSecond = 0;

  // other objects
  private StopwatchSoundManager soundManager;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    soundManager = StopwatchSoundManager.getInstance(getActivity());
    // Inflated with no parent, so the container does not apply the root's layout attributes.
    View view = inflater.inflate(R.layout.stwa_stopwatch_fragment, null);

    counterText = (TextView) view.findViewById(R.id.counter_text);

    stopwatchView = (StopwatchCustomView) view.findViewById(R.id.swview);

    startButton = (Button) view.findViewById(R.id.startButton);
    // Toggles on ACTION_DOWN so start/pause reacts the moment the button is touched. Returning
    // false lets the button keep handling the event as usual.
    startButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          toggleStopwatch();
        }
        return false;
      }
    });

    resetButton = (Button) view.findViewById(R.id.resetButton);
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        resetAll();
      }
    });

    saveButton = (Button) view.findViewById(R.id.saveButton);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Laps are recorded only while running, and the lap time comes from the view rather than
        // from elapsedTime.
        if (StopwatchFragment.this.isRunning()) {
          // save the last lap
          DialogHelper.getInstance().addLapTime(stopwatchView.getWatchTime(),(UltimateStopwatchActivity) getActivity());

          // make a laptime sound
          soundManager.play(SoundEffect.SOUND_LAPTIME);

          // The page switch is skipped when the fragment is detached or hosted by another
          // activity.
          if (getActivity() != null && getActivity() instanceof UltimateStopwatchActivity) {
            ((UltimateStopwatchActivity) getActivity()).switchToPage(StopwatchPage.LapTime);
          }
        }
      }
    });

    // set the font type face
    try {
      // Font setup failures are only logged, so the inflated view is still returned.
      counterText.setTypeface(Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL));
      startButton.setTypeface(Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
      resetButton.setTypeface(Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
      saveButton.setTypeface(Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
    } catch (Exception e) {
      ErrorLogger.log(e);
    }

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();

    // save the state of our stopwatch
    SharedPreferences prefs = getActivity().getSharedPreferences("STOPWATCH_SWFRAG_PREFS", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // onResume reads the same file and key. apply() writes the running flag and the view's own
    // saved fields together, in the background.
    editor.putBoolean("key_stopwatch_is_running", running);
    stopwatchView.saveState(editor);
    editor.apply();

    try {
      // An alarm is set only when the stopwatch is running and has time on it. It uses the last
      // time the handler reported, cut to whole milliseconds, and any failure is ignored so
      // pausing still completes.
      if (isRunning() && elapsedTime > 0) {
        // set an alarm to keep track of time in the background
        AlarmUpdater.setAlarm(getActivity(), (long) elapsedTime);
      }
    } catch (Exception e) {
      // ignore
    }

    // The view stops updating while the page is paused.
    stopwatchView.stopUpdates();
  }

  @Override
  public void onResume() {
    super.onResume();

    stopwatchView.setHandler(new Handler() {
      @Override
      public void handleMessage(Message message) {
        // Two message kinds, told apart by boolean flags in the bundle: a time update carries the
        // new time as a double, and a state change only refreshes the buttons.
        if (message.getData().getBoolean("msg_update_counter", false)) {
          elapsedTime = message.getData().getDouble("msg_new_time_double");

          updateCounter(elapsedTime);

          // The cast applies before the division: 2,750.6 ms becomes 2750, then 2 seconds.
          int second = ((int) elapsedTime / 1000);
          if (second > StopwatchFragment.this.lastSecond) {
            soundManager.playTick();
          }

          StopwatchFragment.this.lastSecond = second;

        } else if (message.getData().getBoolean("msg_state_change", false)) {
          updateButtons();
        }
      }
    });

    // The page is visible again, so the background alarm set in onPause is cancelled.
    AlarmUpdater.cancelAlarm(getActivity());

    // reload our stopwatch state
    SharedPreferences prefs = getActivity().getSharedPreferences("STOPWATCH_SWFRAG_PREFS", Context.MODE_PRIVATE);
    running = prefs.getBoolean("key_stopwatch_is_running", false);
    // The running flag is restored before the view's state, so the next updateButtons compares
    // against the saved value.
    stopwatchView.restoreState(prefs);
    
    ((UltimateStopwatchActivity) getActivity()).registerStopwatchFragment(this);

    // adjust the padding on the counter to center the text properly
    Paint mPaint = new Paint();
    // Measures the default time string with a sans-serif paint at the counter's font size, to get
    // its pixel width.
    Rect bounds = new Rect();
    mPaint.setTypeface(Typeface.SANS_SERIF);
    float textSize = getResources().getDimension(R.dimen.stwa_counter_font);
    mPaint.setTextSize(textSize);
    String text = getString(R.string.stwa_default_time);
    mPaint.getTextBounds(text, 0, text.length(), bounds);
    int width = bounds.width();

    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    // In landscape the counter gets half the screen, so it is centred within that half.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // landscape uses half of the screen width
      screenWidth /= 2;
    }

    // Left padding that centres the text. For example, screen 1080 and text 600 give 240;
    // landscape 1920 is halved to 960, which gives 180. The padding goes negative if the text is
    // wider than the space.
    counterText.setPadding((screenWidth - width) / 2, 0, 0, 0);
  }

  /**
   * Called by the start button's touch listener; the button states follow the view's new state.
   */
  public void toggleStopwatch() {
    // do the toggle
    stopwatchView.toggle();

    // update our buttons
    updateButtons();
  }

  private void updateButtons() {
    // Compared before running is overwritten, so a sound plays only on a real change between
    // running and stopped.
    boolean playSound = (running != isRunning());
    running = isRunning();

    // states
    resetButton.setEnabled(running || elapsedTime != 0);
    // Reset and save stay enabled while running or while any time has elapsed.
    saveButton.setEnabled(running || elapsedTime != 0);

    // buttons
    if (isAdded()) {
      // getString needs the fragment to be attached, so the label is left unchanged otherwise.
      startButton.setText(running ? getString(R.string.stwa_pause) : getString(R.string.stwa_start));
    }

    // sound
    if (playSound) {
      soundManager.play(running ? SoundEffect.SOUND_START : SoundEffect.SOUND_STOP);
    }
  }

  /**
   * Reset the stopwatch
   */
  public void reset() {
    // reset the stopwatch
    stopwatchView.setTime(0, 0, 0, true);

    // sound
    soundManager.play(SoundEffect.SOUND_RESET);

    // buttons
    resetButton.setEnabled(false);
    // Buttons are set directly to the stopped state instead of being derived from running and
    // elapsedTime.
    saveButton.setEnabled(false);
    startButton.setText(getString(R.string.stwa_start));
  }

  /**
   * Updates the counter with the specified time this is done using a formatted string for simple and consistent updates
   * 
   * @param time the time to display
   */
  private void updateCounter(double time) {
    // Null until onCreateView has run.
    if (counterText != null) {
      counterText.setText(TimeFormatter.formatTime(getActivity(), time, true));
    }
  }

  public boolean isRunning() {
    // Reports not running before the view exists.
    return stopwatchView != null ? stopwatchView.isRunning() : false;
  }

  /**
   * Reset everything
   */
  public void resetAll() {
    // Lap times are cleared before the stopwatch is reset.
    DialogHelper.getInstance().clearLapTimes();

    reset();
  }

}
