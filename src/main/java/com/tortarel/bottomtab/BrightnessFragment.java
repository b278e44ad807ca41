/*
 * Shows three sliders for brightness, contrast and saturation and turns each slider move into a
 * value for the BrightnessListener set through setListener. onCreateView builds the bars and sets
 * their ranges. onProgressChanged converts progress by slider id, and the touch callbacks bracket
 * each drag with tracking start and stop calls. resetSliders puts the bars back to their neutral
 * positions, so it needs the view to have been created first.
 */
package com.tortarel.bottomtab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import com.tortarel.bottomtab.base.BaseTabFragment;

public class BrightnessFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, BaseTabFragment {

    private BrightnessListener          listener;

    private SeekBar                     brightnessBar;
    private SeekBar                     contrastBar;
    private SeekBar                     saturationBar;

    public void setListener(BrightnessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ph_ed_fragment_brightness, container, false);
        brightnessBar = view.findViewById(R.id.seekbar_brightness);
        contrastBar = view.findViewById(R.id.seekbar_contrast);
        saturationBar = view.findViewById(R.id.seekbar_saturation);

        // The starting positions are the neutral values: brightness 100 gives 0, contrast 0 gives
        // 1.0 and saturation 10 gives 1.0. They are set before the listeners are attached, so they
        // are not reported.
        brightnessBar.setMax(200);
        brightnessBar.setProgress(100);

        contrastBar.setMax(20);
        contrastBar.setProgress(0);

        saturationBar.setMax(30);
        saturationBar.setProgress(10);

        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic changes such as those from resetSliders are
        // reported too. Example: brightness progress 150 sends 50, and contrast progress 5 sends
        // (5 + 10) * 0.1 = 1.5.
        if (listener != null) {
            // progress 0..200 maps to brightness -100..100
            if (seekBar.getId() == R.id.seekbar_brightness) {
                listener.onBrightnessChanged(progress - 100);
            }

            // progress 0..20 maps to contrast 1.0..3.0
            if (seekBar.getId() == R.id.seekbar_contrast) {
                listener.onContrastChanged((progress + 10) * .1f);
            }

            // progress 0..30 maps to saturation 0.0..3.0
            if (seekBar.getId() == R.id.seekbar_saturation) {
                listener.onSaturationChanged(progress * .1f);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTrackingStarted();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTrackingStopped();
        }
    }

    public void resetSliders() {
        // Each bar that moves reports its neutral value through onProgressChanged; a bar already
        // at that position reports nothing.
        brightnessBar.setProgress(100);
        contrastBar.setProgress(0);
        saturationBar.setProgress(10);
    }

    public interface BrightnessListener {
        void onTrackingStarted();

        void onTrackingStopped();

        void onBrightnessChanged(int value);

        void onSaturationChanged(float value);

        void onContrastChanged(float value);
    }

}
