package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.StringUtils;

/**
 * Slider-based colour mixer. Each channel change is saved at once. A double tap opens the
 * full-screen view, and a vertical swipe slides the slider panel.
 */
@TargetApi(16)
public class RgbMixerMainActivity extends AppCompatActivity implements View.OnTouchListener {

    private RelativeLayout rootLayout;
    private ViewGroup seekBarLayout;

    private TextView redTv, greenTv, blueTv, colorTv;

    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;

    private int red, green, blue;
    private int currentRed, currentGreen, currentBlue;

    private int keyframeIndex = 0;
    /**
     * Starts at 0, so the first cycle begins exactly on keyframe 0.
     */
    private int stepIndex;

    private Runnable colorCycleRunnable;
    /**
     * Delay between two interpolation steps. Each segment between keyframes takes 50 steps.
     */
    private int animationDelay = 1; // Duration of delay before next update of colors in milliseconds

    private boolean isColorCycling = false;
    private boolean tapPending = false;

    private float downX, upX;
    private float downY, upY;
    private int screenWidth, screenHeight;

    private final int stepsPerKeyframe = 50;
    /**
     * Highest valid index of the keyframe arrays. Interpolation reads keyframeIndex + 1, so
     * keyframeIndex itself only ever runs from 0 to 6.
     */
    private final int lastKeyframeIndex = 7;

    /**
     * The last entry repeats the first (148, 0, 211), so wrapping from segment 6 back to segment 0
     * shows no jump. All three arrays must have the same length.
     */
    private int[] redKeyframes = {148, 75, 0, 0, 255, 255, 255, 148};
    private int[] greenKeyframes = {0, 0, 0, 255, 255, 127, 0, 0};
    private int[] blueKeyframes = {211, 130, 255, 0, 0, 0, 0, 211};

    private boolean slideInProgress = false;
    private boolean panelShown = false;
    private final int slideDuration = 700; // Duration of slide panel animation in milliseconds

    private org.test.flashtest.viewer.colorpicker.palette.ColorMatcher colorNamer = null;

    private String[] colorNames;

    private boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rgbmixer_main_activity);

        // Get the screen width and height for the current device
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        seekBarLayout = (ViewGroup) findViewById(R.id.seekBarLayout);

        redTv = (TextView) findViewById(R.id.redTv);
        greenTv = (TextView) findViewById(R.id.greenTv);
        blueTv = (TextView) findViewById(R.id.blueTv);
        colorTv = (TextView) findViewById(R.id.colorTv);

        redSeekBar = (SeekBar) findViewById(R.id.redSeekBar);
        greenSeekBar = (SeekBar) findViewById(R.id.greenSeekBar);
        blueSeekBar = (SeekBar) findViewById(R.id.blueSeekBar);

        colorNames = getResources().getStringArray(R.array.color_names);

        // The seekbar listeners are attached further down, so setting progress here does not write
        // the values back to preferences.
        loadSavedColors(); // Load previously saved colors from preferences

        // Set colours of each seekbar
        redSeekBar.getProgressDrawable().setColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.SRC_IN);
        greenSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_IN);
        blueSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0, 0, 255), PorterDuff.Mode.SRC_IN);

        // Check OS version and set colours of each seekbar thumb
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            redSeekBar.getThumb().setColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.SRC_IN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            greenSeekBar.getThumb().setColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_IN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            blueSeekBar.getThumb().setColorFilter(Color.rgb(0, 0, 255), PorterDuff.Mode.SRC_IN);
        }

        // Set view to handle touch events
        rootLayout.setOnTouchListener(this);

        // Setup listeners for when each seekbar progress is changed
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every progress change, not only when tracking stops. The full-screen
                // activity reads these keys.
                red = progress; // Update red value from user touch
                redTv.setText("R = " + String.valueOf(red)); // Set text to new red value
                updateColorDisplay(); // Update screen colours

                // Save new colour value
                RgbPreferences.saveInt("red_rgb_mixer", red, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                green = progress; // Update green value from user touch
                greenTv.setText("G = " + String.valueOf(green)); // Set text to new green value
                updateColorDisplay(); // Update screen colours

                // Save new colour value
                RgbPreferences.saveInt("green_rgb_mixer", green, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blue = progress; // Update blue value from user touch
                blueTv.setText("B = " + String.valueOf(blue)); // Set text to new blue value
                updateColorDisplay(); // Update screen colours

                // Save new colour value
                RgbPreferences.saveInt("blue_rgb_mixer", blue, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Runnable to handle cycling through the text colours of the seekbar labels
        colorCycleRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling once the activity is paused or finishing. onResume starts the
                // cycle again.
                if (!ActivityUtils.isActivityFinishing(RgbMixerMainActivity.this) && isResumed) {
                    // Update each variable with the new values (calculated using interpolation)
                    currentRed = redKeyframes[keyframeIndex] + ((redKeyframes[keyframeIndex + 1] - redKeyframes[keyframeIndex]) * stepIndex / stepsPerKeyframe);
                    currentGreen = greenKeyframes[keyframeIndex] + ((greenKeyframes[keyframeIndex + 1] - greenKeyframes[keyframeIndex]) * stepIndex / stepsPerKeyframe);
                    currentBlue = blueKeyframes[keyframeIndex] + ((blueKeyframes[keyframeIndex + 1] - blueKeyframes[keyframeIndex]) * stepIndex / stepsPerKeyframe);

                    // Update the text colours
                    redTv.setTextColor(Color.rgb(currentRed, currentGreen, currentBlue));
                    greenTv.setTextColor(Color.rgb(currentRed, currentGreen, currentBlue));
                    blueTv.setTextColor(Color.rgb(currentRed, currentGreen, currentBlue));

                    // At step 50 the colour equals the next keyframe exactly. The next segment
                    // therefore restarts at step 1 so that colour is not shown twice.
                    if (stepIndex == stepsPerKeyframe) {
                        // Move to next keyframe
                        if (keyframeIndex < (lastKeyframeIndex - 1)) {
                            ++keyframeIndex;
                        } else {
                            keyframeIndex = 0;
                        }

                        stepIndex = 1;
                    } else {
                        ++stepIndex;
                    }

                    restartColorCycle(); // Restart the colours cycling
                }
            }
        };
    }

    private void updateColorDisplay() {
        // Convert RGB values to colour integer
        int color = Color.rgb(red, green, blue);

        // Change background colour of screen to the new colour
        rootLayout.setBackgroundColor(color);

        // Switch colour of text on screen based on light or dark tone of colour
        if (isLightColor(color)) {
            colorTv.setTextColor(Color.BLACK);
        } else {
            colorTv.setTextColor(Color.WHITE);
        }

        // Get the colour name
        String colorName = "";
        String colorNameText = "";
        int pos = -1;

        if (colorNamer == null) {
            colorNamer = new org.test.flashtest.viewer.colorpicker.palette.ColorMatcher(color);
        } else {
            colorNamer.setColor(color);
        }

        int colorIndex = colorNamer.getIndex();
        if (colorIndex >= 0) {
            try {
                if (colorIndex < colorNames.length) {
                    colorName = colorNames[colorIndex];
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }

        // Display colour (and colour name when possible) as text
        colorNameText = String.format("#%06X", (0xFFFFFF & color));
        if (StringUtils.isNotEmpty(colorName)) {
            pos = colorNameText.length() + 2;
            int len = colorName.length();
            colorNameText += " (" + colorName + ")";
            SpannableStringBuilder cs = new SpannableStringBuilder(colorNameText);
            cs.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(12.0f)), pos, pos + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            colorTv.setText(cs);
        } else {
            colorTv.setText(new SpannableStringBuilder(colorNameText));
        }

        // Change background colour of seekbar layout to darker shade of colour
        seekBarLayout.setBackgroundColor(scaleColor(color, 0.90f));
    }

    // Function to calculate light or dark tone of given colour
    private boolean isLightColor(int color) {
        // Grab RGB colour values
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        // Examine the tone
        int brightness = (red * 299) + (green * 587) + (blue * 114);
        brightness /= 1000;
        return !(brightness < 128);
    }

    // Function to alter colour's brightness by scale passed
    private int scaleColor(int color, float scale) {
        // Get original ARGB component values
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Multiply each component value by the scaling factor
        red = Math.round(red * scale);
        green = Math.round(green * scale);
        blue = Math.round(blue * scale);

        // Return scaled colour integer, maxing any RGB out at 255
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        // Restart colour cycling when activity is resumed
        loadSavedColors();
        restartColorCycle();
    }

    // Stop colour cycling when activity is paused
    @Override
    protected void onPause() {
        // Cleared before removing callbacks so that a run already in progress does not post itself
        // again.
        isResumed = false;
        if (colorCycleRunnable != null) {
            // uiHandler is application-wide and outlives this activity, so pending runs must be
            // removed here.
            ImageViewerApp.getInstance().uiHandler.removeCallbacks(colorCycleRunnable);
        }
        super.onPause();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true below consumes the whole gesture, which is what lets ACTION_UP reach this
        // listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Get initial X and Y position of screen touch
            downX = event.getX();
            downY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();

            // Check if the detected touch was a simple tap
            if (Math.abs(downY - upY) < 10 && Math.abs(downX - upX) < 10) {
                if (tapPending) {
                    Intent intent = new Intent(getApplicationContext(), RgbMixerFullscreenActivity.class);
                    startActivity(intent);
                } else {
                    tapPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapPending = false;
                        }
                    }, 500);
                }
            }
            // Runs on every ACTION_UP. handleSlideGesture decides for itself whether the movement
            // was a vertical swipe.
            handleSlideGesture();
        }

        return true;
    }

    /**
     * Also called from onResume, so any changes made in other screens are picked up before the
     * cycle restarts.
     */
    private void loadSavedColors() {
        // Load previously saved values (or 0 if none found)
        red = RgbPreferences.loadInt("red_rgb_mixer", getApplicationContext());
        green = RgbPreferences.loadInt("green_rgb_mixer", getApplicationContext());
        blue = RgbPreferences.loadInt("blue_rgb_mixer", getApplicationContext());

        // Update labels on seekbars with previous values
        redTv.setText("R = " + String.valueOf(red));
        greenTv.setText("G = " + String.valueOf(green));
        blueTv.setText("B = " + String.valueOf(blue));

        // Update seekbars with previous values (if any)
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);

        updateColorDisplay();
    }

    // Reschedules the colour cycling callback
    private void restartColorCycle() {
        // Removing before posting keeps at most one pending run of the cycle on the shared
        // handler.
        if (colorCycleRunnable != null) {
            // Remove previous callback if any is currently running
            // ** Also important to stop previous callback from running after
            // activity has been stopped
            ImageViewerApp.getInstance().uiHandler.removeCallbacks(colorCycleRunnable);

            // Post another delayed callback
            ImageViewerApp.getInstance().uiHandler.postDelayed(colorCycleRunnable, animationDelay);
        }
    }

    private void handleSlideGesture() {
        // Only movements that are more vertical than horizontal count as swipes. slideInProgress
        // blocks a new slide until the end action of the current animation clears it.
        if (Math.abs(downY - upY) > Math.abs(downX - upX) && Math.abs(downY - upY) >= 10 && !slideInProgress) {
            slideInProgress = true;

            // Determine the distance for the panel to be slid (determined by screen height and a fixed 40dp offset)
            float slideDistance = screenHeight * 0.6f - DisplayUtil.dpToPx(RgbMixerMainActivity.this, 40.0f);

            // Check if swipe is up or down and check if panel is hidden / shown
            if (downY < upY && !panelShown) {
                // Slide panel down
                slidePanel(slideDistance);
                panelShown = true;
            } else if (downY > upY && panelShown) {
                // Slide panel back up
                slidePanel(-slideDistance);
                panelShown = false;
            } else {
                slideInProgress = false; // Nothing to slide
            }
        }
    }

    private void slidePanel(float slideDistance) {
        // Perform slide panel animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBarLayout.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .yBy(slideDistance) // Move the colour panel
                    .setDuration(slideDuration)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            slideInProgress = false;
                        }
                    })
                    .start();
        }
    }
}
