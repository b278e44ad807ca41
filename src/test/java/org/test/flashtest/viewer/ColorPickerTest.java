/*
 * Tests the colour tools. In picksAColourFromAPhoto, a solid-colour PNG is written and the
 * picker's gallery menu entry is used. Its source dialog returns a chooser request, and the test
 * answers it with the file's URI as the result. The test then waits until the picture is drawn,
 * taps its centre, and checks the RGB, hex and name fields before following the menu to
 * RgbToHexActivity. convertsRgbToHexAndBack edits one field at a time and waits for the other
 * field to follow. Both tests reuse ImageViewerTest's png, waitFor and colorAt helpers.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.colorpicker.RgbToHexActivity;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The colour picker that the start page opens, with a photo picked from the files, and RGB to hex. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {

    @Test
    public void picksAColourFromAPhoto() throws Exception {
        // The picture is one solid colour, so any point the tap lands on must report that colour.
        File photo = ImageViewerTest.png(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png",
                Color.rgb(30, 144, 255), 120, 80);
        PhotoColorPickerActivity picker = Robolectric.buildActivity(PhotoColorPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoColorPickerActivity.class)).setup().visible().get();

        shadowOf(picker).clickMenuItem(R.id.picture_from_gallery);
        // The source choice is the most recent dialog shown after the menu click. Its list view is
        // taken from there.
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getChildAt(1), 1, 1);       // a file
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // receiveResult passes the reply to the picker's result handling, as if the chooser had
        // returned this file.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        View image = picker.findViewById(R.id.imageView);
        // The loop idles until the centre pixel is the photo's colour, so the tap below lands on
        // the loaded picture rather than an empty view.
        ImageViewerTest.waitFor(() -> ImageViewerTest.colorAt(image, 0.5f, 0.5f) == Color.rgb(30, 144, 255));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same centre point, 50 ms apart, form a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        assertEquals("RGB: 30, 144, 255", ((TextView) picker.findViewById(R.id.textViewRgb)).getText().toString());
        // The components are 30 → 1e, 144 → 90 and 255 → ff. This screen writes the hex in lower
        // case.
        assertEquals("HEX: #1e90ff", ((TextView) picker.findViewById(R.id.textViewHex)).getText().toString());
        assertEquals("Dodger Blue", ((TextView) picker.findViewById(R.id.textViewColorName)).getText().toString());

        shadowOf(picker).clickMenuItem(R.id.rgb_to_hex);
        Intent next = shadowOf(picker).getNextStartedActivity();
        // The menu item only asks for the converter screen to start, so the test checks the target
        // class of that intent.
        assertEquals(RgbToHexActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void convertsRgbToHexAndBack() throws Exception {
        RgbToHexActivity convert = Robolectric.buildActivity(RgbToHexActivity.class).setup().visible().get();
        EditText rgb = convert.findViewById(R.id.rgbValueEd);
        EditText hex = convert.findViewById(R.id.hexValueEd);
        // Components are separated by dots. The hex field shows them in upper case: 30, 144, 255 →
        // 1E90FF.
        rgb.setText("30.144.255");
        // Each check waits rather than asserting at once, so an update the screen posts to the
        // main looper still counts.
        ImageViewerTest.waitFor(() -> "1E90FF".equals(hex.getText().toString()));
        hex.setText("abc");                                           // the short form
        // Each short-form digit is doubled: a → aa = 170, b → bb = 187, c → cc = 204.
        ImageViewerTest.waitFor(() -> "170.187.204".equals(rgb.getText().toString()));
        hex.setText("12g45z");                                        // not hex: RGB empties
        ImageViewerTest.waitFor(() -> rgb.getText().length() == 0);
        rgb.setText("30.1a4.255");                                    // not a number: hex empties
        ImageViewerTest.waitFor(() -> hex.getText().length() == 0);
    }
}
