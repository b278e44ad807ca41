/*
 * Robolectric test that reaches the RGB mixer through the colour picker's menu, sets the red,
 * green and blue sliders, and checks the channel label, the hex text and the root background
 * colour. It then builds a second mixer activity from the same intent and checks that it shows the
 * same slider position and colour text.
 */
package org.dalvero.rgbmixer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The RGB mixer, from the colour picker that the start page opens: sliders make the colour, which stays. */
@RunWith(RobolectricTestRunner.class)
public class RgbMixerTest {

    @Test
    public void slidersMixTheColourAndItIsKept() {
        PhotoColorPickerActivity picker = FromStartPage.open(23, PhotoColorPickerActivity.class).get();
        shadowOf(picker).clickMenuItem(R.id.rgb_mixer);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        RgbMixerMainActivity mixer = Robolectric.buildActivity(RgbMixerMainActivity.class, intent).setup().visible().get();
        // Runs any work posted to the main looper during setup, so the sliders are moved only
        // after the mixer has finished starting.
        shadowOf(Looper.getMainLooper()).idle();

        ((SeekBar) mixer.findViewById(R.id.redSeekBar)).setProgress(255);
        ((SeekBar) mixer.findViewById(R.id.greenSeekBar)).setProgress(128);
        ((SeekBar) mixer.findViewById(R.id.blueSeekBar)).setProgress(0);
        assertEquals("G = 128", ((TextView) mixer.findViewById(R.id.greenTv)).getText().toString());
        String shown = ((TextView) mixer.findViewById(R.id.colorTv)).getText().toString();
        // Worked example: 255, 128 and 0 become FF, 80 and 00, which gives "#FF8000". startsWith
        // lets the label carry more text after the hex value.
        assertTrue(shown, shown.startsWith("#FF8000"));
        // The background is the same colour with full alpha FF in front: 0xFF plus FF8000.
        assertEquals(0xFFFF8000, ((ColorDrawable) mixer.findViewById(R.id.rootLayout).getBackground()).getColor());

        // opened again, it shows the same colour
        RgbMixerMainActivity again = Robolectric.buildActivity(RgbMixerMainActivity.class, intent).setup().get();
        // This activity is new and shares no views with the first one, so 128 can only come from
        // state kept after the first mixer changed it.
        assertEquals(128, ((SeekBar) again.findViewById(R.id.greenSeekBar)).getProgress());
        assertEquals(shown, ((TextView) again.findViewById(R.id.colorTv)).getText().toString());
    }
}
