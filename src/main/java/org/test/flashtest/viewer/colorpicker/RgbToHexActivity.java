/*
 * Converts between an RGB text of the form "r.g.b" and a six-digit hex text, keeping the two
 * fields in step as the user types. Each edit schedules a ConvertTask 200 ms later and replaces
 * any pending one, so only the last edit in a burst is converted. The task reads the edited field,
 * writes the other one, and animates the background to the color and the text to black or white
 * for contrast. The lastRgbText and lastHexText fields hold the text last seen or written, which
 * stops a programmatic write from starting a conversion back the other way. Invalid input clears
 * the other field and restores the default colors.
 */
package org.test.flashtest.viewer.colorpicker;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.regex.Pattern;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.colorpicker.palette.ColorMatcher;

public class RgbToHexActivity extends AppCompatActivity {

    private EditText rgbEditText;
    private EditText hexEditText;

    /**
     * Default page and text colors; resetColors returns to them when the input is invalid.
     */
    private final int backgroundColor = 0xfff5f5f5;
    private final int textColor = 0xff424242;

    private ViewGroup rootLayout;
    /**
     * Needs a leading '#' and exactly six hex digits, so the task puts '#' in front of the typed
     * text before matching.
     */
    private final String hexRegex = "^#([A-Fa-f0-9]{6})$";
    private Pattern hexPattern;
    /**
     * The one scheduled conversion shared by both watchers; a new edit in either field cancels it.
     */
    private ConvertTask pendingTask;
    /**
     * Last text seen in or written to each field. A watcher schedules work only when its field
     * differs, and ConvertTask updates these before calling setText, so its own writes do not loop
     * back.
     */
    private String lastRgbText;
    private String lastHexText;

    private String[] colorNames;
    /**
     * Created on first use in updateTitle and then reused through setColor.
     */
    private ColorMatcher colorNameIndex = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rgb_hex_convert_activity);

        setupViews();

        hexPattern = Pattern.compile(hexRegex);
        // Names are looked up by the index the matcher returns when the title is updated.
        colorNames=getResources().getStringArray(R.array.color_names);
    }

    private void setupViews() {
        setTitle(R.string.rgb_to_hex);

        rootLayout = (ViewGroup) findViewById(R.id.rootView);
        rgbEditText = (EditText) findViewById(R.id.rgbValueEd);
        hexEditText = (EditText) findViewById(R.id.hexValueEd);

        rootLayout.setBackgroundColor(backgroundColor);
        rgbEditText.setTextColor(textColor);
        hexEditText.setTextColor(textColor);
        rgbEditText.setHintTextColor(textColor);
        hexEditText.setHintTextColor(textColor);
        rgbEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(lastRgbText)) {
                    lastRgbText = s.toString();
                    // Cancelling and unposting the old task means that typing "1", "12", "128"
                    // within 200 ms converts only once, for "128".
                    if (pendingTask != null) {
                        pendingTask.cancel();
                        hexEditText.removeCallbacks(pendingTask);
                    }
                    pendingTask = new ConvertTask(false);
                    // Both watchers post on hexEditText, so removeCallbacks on that same view
                    // finds the task whichever field scheduled it.
                    hexEditText.postDelayed(pendingTask, 200);
                }
            }
        });
        hexEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(lastHexText)) {
                    lastHexText = s.toString();
                    if (pendingTask != null) {
                        pendingTask.cancel();
                        hexEditText.removeCallbacks(pendingTask);
                    }
                    pendingTask = new ConvertTask(true);
                    hexEditText.postDelayed(pendingTask, 200);
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only sets the flag; a task still queued returns at its first check.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // The up button enabled in setupViews closes the activity; other items go to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * One debounced conversion in a single direction: hexInput true reads the hex field, false
     * reads the RGB field. Calling cancel marks it, so a later run returns without doing anything.
     */
    class ConvertTask implements Runnable {
        boolean hexInput = false;
        boolean cancelled = false;

        ConvertTask(boolean isHex) {
            hexInput = isHex;
        }

        @Override
        public void run() {
            // Holds the activity's lock for the whole conversion.
            synchronized (RgbToHexActivity.this) {
                // A cancelled task, or one that runs while the activity is finishing, does
                // nothing, so the views of a closing screen are not touched.
                if (cancelled || isFinishing()) {
                    return;
                }
                try {
                    if (hexInput) {
                        try {
                            //hex input
                            String hexStr = null;
                            hexStr = hexEditText.getText().toString().trim();
                            boolean valid = true;
                            if (hexStr.length() == 0) {
                                valid = false;
                            } else if (hexStr.length() != 3 && hexStr.length() != 6) {
                                valid = false;
                            }

                            // expand the short form, e.g. "abc" -> "aabbcc"
                            if (valid && hexStr.length() == 3) {
                                String tmp = hexStr;
                                StringBuilder sb = new StringBuilder();
                                sb.append(tmp.substring(0, 1)).append(tmp.substring(0, 1))
                                        .append(tmp.substring(1, 2)).append(tmp.substring(1, 2))
                                        .append(tmp.substring(2, 3)).append(tmp.substring(2, 3));

                                hexStr = sb.toString();
                            }

                            if (valid) {
                                // Length alone lets "xyz" through; the pattern check rejects any
                                // character that is not a hex digit, including after expansion.
                                valid = isHexValid("#" + hexStr);
                            }
                            if (!valid) {
                                // Setting lastRgbText before setText keeps the RGB watcher from
                                // scheduling a reverse conversion.
                                lastRgbText = "";
                                rgbEditText.setText(lastRgbText);
                                resetColors();
                            } else {
                                // Example: "f0a" expands to "ff00aa", parses to 0xFF00AA, splits
                                // into 255, 0 and 170, and is shown as "255.0.170".
                                int rgb = Integer.parseInt(hexStr, 16);
                                int[] rgbValues = toRgbComponents(rgb);
                                int constrastColor = contrastColor(rgbValues[0], rgbValues[1], rgbValues[2]);

                                lastRgbText = formatRgb(rgbValues);
                                rgbEditText.setText(lastRgbText);

                                animateBackground(Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]));
                                animateTextColor(constrastColor);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    } else {
                        //rgb input
                        String rgbStr = rgbEditText.getText().toString().trim();

                        // A part that is not a number makes the text invalid, which clears the
                        // hex field and resets the colors.
                        if (!isRgbValid(rgbStr)) {
                            lastHexText = "";
                            hexEditText.setText(lastHexText);
                            resetColors();
                        } else {
                            // Parsing cannot fail here because isRgbValid has already parsed the
                            // same three parts.
                            String[] arr = rgbStr.split("\\.");
                            int[] rgbValues = new int[]{
                                    Integer.parseInt(arr[0]),
                                    Integer.parseInt(arr[1]),
                                    Integer.parseInt(arr[2])
                            };
                            int constrastColor = contrastColor(rgbValues[0], rgbValues[1], rgbValues[2]);

                            // Writes upper-case digits, so 255, 0, 170 gives "FF00AA". The hex
                            // watcher then finds this equal to lastHexText and does nothing.
                            lastHexText = toHexString(rgbValues[0], rgbValues[1], rgbValues[2]);
                            hexEditText.setText(lastHexText);

                            animateBackground(Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]));
                            animateTextColor(constrastColor);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        }

        private void resetColors() {
            // Only the background is animated back; the text colors change at once.
            animateBackground(backgroundColor);
            rgbEditText.setTextColor(textColor);
            hexEditText.setTextColor(textColor);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void animateBackground(int color) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    int colorFrom = Color.TRANSPARENT;
                    // The animation starts from the current background color when it is a plain
                    // color, and from transparent otherwise.
                    Drawable prevColor = rootLayout.getBackground();
                    if (prevColor instanceof ColorDrawable) {
                        colorFrom = ((ColorDrawable) prevColor).getColor();
                    }
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, color);
                    colorAnimation.setDuration(500);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            // Frames that arrive after the activity starts finishing are skipped.
                            if (!isFinishing()) {
                                rootLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                            }
                        }
                    });
                    colorAnimation.start();
                } else {
                    // Before Honeycomb, ValueAnimator is not available, so the color is set at
                    // once.
                    rootLayout.setBackgroundColor(color);
                }
                // The title is refreshed on every background change, including the reset to the
                // default color.
                updateTitle(color);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void animateTextColor(int color) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Both fields share one text color, so the hex field's current color serves as
                    // the starting point for both.
                    int colorFrom = hexEditText.getCurrentTextColor();
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, color);
                    colorAnimation.setDuration(500);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            if (!isFinishing()) {
                                hexEditText.setTextColor((Integer) animator.getAnimatedValue());
                                rgbEditText.setTextColor((Integer) animator.getAnimatedValue());
                            }
                        }
                    });
                    colorAnimation.start();
                } else {
                    hexEditText.setTextColor(color);
                    rgbEditText.setTextColor(color);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        private void updateTitle(int color) {
            String colorName="";
            // The matcher is built once and then updated in place.
            if (colorNameIndex==null) {
                colorNameIndex=new ColorMatcher(color);
            } else {
                colorNameIndex.setColor(color);
            }
            int index=colorNameIndex.getIndex();
            // A negative index, or one past the end of colorNames, leaves the name empty, so the
            // title ends in ", ".
            if (index>=0) {
                try {
                    if (index<colorNames.length) {
                        colorName = colorNames[index];
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // leave the color name empty
                }
            }
            String title=getString(R.string.rgb_to_hex)+ ", " +colorName;
            ActionBar mActionBar = getSupportActionBar();
            mActionBar.setTitle(title);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    // picks black or white text depending on the relative luminance of the color
    private int contrastColor(int red, int green, int blue) {
        // Each channel is scaled to 0..1 and then made linear: values up to 0.03928 are divided by
        // 12.92, and the rest are shifted, scaled and raised to the power 2.4.
        double[] rgbList = new double[]{red / 255.0, green / 255.0, blue / 255.0};
        for (int i = 0; i < rgbList.length; i++) {
            if (rgbList[i] <= 0.03928) {
                rgbList[i] = rgbList[i] / 12.92;
            } else {
                rgbList[i] = Math.pow((rgbList[i] + 0.055) / 1.055, 2.4);
            }
        }

        // Weighted sum of the linear channels. Example: gray 128,128,128 scales to about 0.502 and
        // linearizes to about 0.216. The weights sum to 1, so the result is 0.216, which is above
        // 0.179, and black text is chosen.
        double result = 0.2126 * rgbList[0] + 0.7152 * rgbList[1] + 0.0722 * rgbList[2];

        return (result > 0.179) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Joins the values with dots, so {255, 0, 170} gives "255.0.170", the same form that
     * isRgbValid accepts.
     */
    private String formatRgb(int[] rgbValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rgbValues.length; i++) {
            sb.append(intToString(rgbValues[i]));
            if (i != rgbValues.length - 1) {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    /**
     * Example: 0xAABBCC gives 170, 187 and 204.
     */
    private int[] toRgbComponents(int rgb) {
        return new int[]{
                (rgb & 0xff0000) >> 16,
                (rgb & 0x00ff00) >> 8,
                (rgb & 0x0000ff)
        };
    }

    private String toHexString(int r, int g, int b) {
        // Each part becomes two upper-case digits, zero-padded, so 5, 10, 255 gives "050AFF"; the
        // values are expected to be in 0..255.
        return String.format("%02X%02X%02X", r, g, b);
    }

    private String intToString(int i) {
        return String.valueOf(i);
    }

    private boolean isHexValid(String str) {
        boolean ret = false;
        // matches() requires the whole string to fit the pattern, not just a part of it.
        ret = hexPattern.matcher(str).matches();
        return ret;
    }

    private boolean isRgbValid(String rgbText) {
        if (rgbText.length() == 0) {
            return false;
        }
        // Text with no dot at all is rejected here.
        if (!rgbText.contains(".") && !rgbText.contains("..")) {
            return false;
        }

        // String.split drops trailing empty parts, so "1.2." yields two parts and fails the count
        // check below.
        String[] arr = rgbText.split("\\.");
        if (arr.length != 3) {
            return false;
        }
        // Catches an empty part at the start or in the middle, as in ".1.2" or "1..2".
        if ((arr[0].equals("") || arr[1].equals("") || arr[2].equals(""))) {
            return false;
        }
        // A part such as "a", or one too large for an int, makes the text invalid.
        int[] rgbValues;
        try {
            rgbValues = new int[]{
                    Integer.parseInt(arr[0]),
                    Integer.parseInt(arr[1]),
                    Integer.parseInt(arr[2])
            };
        } catch (NumberFormatException e) {
            return false;
        }
        // Negative values such as "-5" parse without error and are rejected here, as is anything
        // above 255.
        if (rgbValues[0] > 255 || rgbValues[0] < 0) {
            return false;
        } else if (rgbValues[1] > 255 || rgbValues[1] < 0) {
            return false;
        } else if (rgbValues[2] > 255 || rgbValues[2] < 0) {
            return false;
        } else {
            return true;
        }
    }
}
