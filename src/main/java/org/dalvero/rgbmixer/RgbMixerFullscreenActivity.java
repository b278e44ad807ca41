/*
 * Shows the color saved by the mixer across the whole screen. On each resume, updateColor reads
 * the red, green and blue values from default shared preferences and paints the root layout with
 * them. It then picks black or white text by perceived brightness and labels the color with its
 * hex code, plus a name when the matcher's index falls inside the color_names array. The label
 * fades out over five seconds, and a touch-down shows it fully again and restarts the fade.
 */
package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.StringUtils;

@TargetApi(14)
public class RgbMixerFullscreenActivity extends AppCompatActivity {
    /**
     * Created on the first updateColor call and reused afterwards through setColor.
     */
    private org.test.flashtest.viewer.colorpicker.palette.ColorMatcher colorNamer = null;

    private ViewGroup rootLayout;
    private TextView colorText;

    private int redValue;
    private int greenValue;
    private int blueValue;

    private String[] colorNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rgbmixer_fullscreen_activity);

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        colorText = (TextView) findViewById(R.id.colorTv);

        colorNames = getResources().getStringArray(R.array.color_names);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop animation
        colorText.clearAnimation();
        colorText.animate().cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up values saved since the activity was last shown.
        updateColor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateColor() {
        // Load previously saved values (or 0 if none found)
        redValue = RgbPreferences.loadInt("red_rgb_mixer", getApplicationContext());
        greenValue = RgbPreferences.loadInt("green_rgb_mixer", getApplicationContext());
        blueValue = RgbPreferences.loadInt("blue_rgb_mixer", getApplicationContext());

        // Convert loaded RGB values to color integer
        int color = Color.rgb(redValue, greenValue, blueValue);

        // Change screen background to new color
        rootLayout.setBackgroundColor(color);

        // Switch color of text on screen based on light or dark tone of color
        if (isLightColor(color)) {
            colorText.setTextColor(Color.BLACK);
        } else {
            colorText.setTextColor(Color.WHITE);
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
        // A negative index, or one past the end of colorNames, leaves colorName empty, so only the
        // hex code is shown.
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
            // With "#FF8000" (length 7) and the name "Orange", pos is 8 (the "(") and len is 8, so
            // the span covers 8..16, exactly "(Orange)".
            pos = colorNameText.length() + 1;
            int len = colorName.length() + 2;
            colorNameText += " (" + colorName + ")";
            SpannableStringBuilder cs = new SpannableStringBuilder(colorNameText);
            // AbsoluteSizeSpan takes pixels, so 12dp is converted first.
            cs.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(12.0f)), pos, pos + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            colorText.setText(cs);
        } else {
            colorText.setText(new SpannableStringBuilder(colorNameText));
        }

        // Set the colour text to fade out
        fadeOutColorText();
    }

    private void fadeOutColorText() {
        // Stopping any running fade first keeps a new fade from competing with an old one.
        colorText.clearAnimation();
        colorText.animate().cancel();
        colorText.animate().setDuration(5000).alpha(0.0f).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                colorText.clearAnimation();
                colorText.animate().cancel();
                // A completed fade leaves alpha at 0, so it must be reset before fading again.
                colorText.setAlpha(1);
                fadeOutColorText();
                break;
        }
        return super.onTouchEvent(event);
    }

    // Function to calculate light or dark tone of given color
    private boolean isLightColor(int color) {
        // Grab RGB color values
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        // Examine the tone
        int brightness = (red * 299) + (green * 587) + (blue * 114);
        brightness /= 1000;
        // Brightness runs from 0 to 255, and 128 or above counts as light.
        return !(brightness < 128);
    }
}
