/*
 * Robolectric test that reaches the colour mixer from the colour picker the start page opens, by
 * clicking the picker's menu item and building the started activity. Two palette cells are clicked
 * and the blended colour is checked as text, as a background colour and through the count of
 * selected swatches, before the reset button clears them all.
 */
package org.dalvero.colormixer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The colour mixer, from the colour picker that the start page opens: picked colours blend. */
@RunWith(RobolectricTestRunner.class)
public class ColorMixerTest {

    @Test
    public void blendsThePickedColoursAndResets() {
        PhotoColorPickerActivity picker = FromStartPage.open(23, PhotoColorPickerActivity.class).get();
        shadowOf(picker).clickMenuItem(R.id.color_mixer);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        ColorMixerActivity mixer = Robolectric.buildActivity(ColorMixerActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView palette = mixer.findViewById(R.id.colorRv);
        // The palette list holds nineteen colour cells.
        assertEquals(19, palette.getAdapter().getItemCount());
        TextView blended = mixer.findViewById(R.id.blendedColorTv);
        View selected = mixer.findViewById(R.id.selectedColorLayout);
        // The selection area stays hidden until a colour is picked.
        assertEquals(View.GONE, selected.getVisibility());

        // red, then blue: half of each
        palette.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(blended.getText().toString(), blended.getText().toString().startsWith("#FF0000"));
        palette.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Advancing the main looper by a second lets delayed UI updates run before the blend is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Halving 255 with truncation gives 127, 0x7F, so red and blue blend to #7F007F.
        assertTrue(blended.getText().toString(), blended.getText().toString().startsWith("#7F007F"));
        assertEquals(View.VISIBLE, selected.getVisibility());
        assertEquals(2, ((android.view.ViewGroup) mixer.findViewById(R.id.selectedColorFlexBox)).getChildCount());
        assertEquals(0xFF7F007F, ((ColorDrawable) mixer.findViewById(R.id.blendedColorIv).getBackground()).getColor());
        // The blue cell's text counts how often it was picked: once.
        assertEquals("×1", ((TextView) palette.findViewHolderForAdapterPosition(5).itemView).getText().toString());

        mixer.findViewById(R.id.colorResetTv).performClick();
        assertEquals(View.GONE, selected.getVisibility());
        // After reset the blended text is empty and no swatches remain.
        assertEquals("", blended.getText().toString());
        assertEquals(0, ((android.view.ViewGroup) mixer.findViewById(R.id.selectedColorFlexBox)).getChildCount());
    }
}
