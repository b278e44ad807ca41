package org.test.flashtest.stopwatch;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import org.test.flashtest.util.ErrorLogger;

/**
 * Plays the stopwatch's short sounds as tones: one for each button's effect, and a tick each
 * second while it runs when the preference "stwa_tick_sound" is on (it is off by default).
 */
public class StopwatchSoundManager {

  public enum SoundEffect {
    SOUND_START(ToneGenerator.TONE_PROP_BEEP),
    SOUND_STOP(ToneGenerator.TONE_PROP_BEEP2),
    SOUND_RESET(ToneGenerator.TONE_PROP_NACK),
    SOUND_LAPTIME(ToneGenerator.TONE_PROP_ACK);

    final int tone;

    SoundEffect(int tone) {
      this.tone = tone;
    }
  }

  private static StopwatchSoundManager instance;

  private final Context context;
  private ToneGenerator toneGenerator;

  private StopwatchSoundManager(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized StopwatchSoundManager getInstance(Context context) {
    if (instance == null) {
      instance = new StopwatchSoundManager(context);
    }
    return instance;
  }

  public void play(SoundEffect effect) {
    playTone(effect.tone, 150);
  }

  public void playTick() {
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stwa_tick_sound", false)) {
      playTone(ToneGenerator.TONE_PROP_PROMPT, 20);
    }
  }

  private void playTone(int tone, int durationMs) {
    try {
      if (toneGenerator == null) {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
      }
      toneGenerator.startTone(tone, durationMs);
    } catch (RuntimeException e) {
      // no audio output: the stopwatch works on silently
      ErrorLogger.log(e);
    }
  }
}
