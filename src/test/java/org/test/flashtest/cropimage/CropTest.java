/*
 * Draws a 300×200 PNG, red on the left half and blue on the right, and opens it in the image
 * viewer through FileIntentHelper as the browser does. It then picks Crop from the viewer's menu
 * and builds the crop activity from the intent the viewer started. Pressing the crop bar's second
 * button saves the framed area as halves_crop.png, whose path returns in the result intent's
 * action. The pixels on either side show that the frame kept both colours.
 */
package org.test.flashtest.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

import java.io.File;
import java.io.FileOutputStream;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crop, from the image viewer that opens a picture: the framed part is written as a new file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    @Test
    public void theFramedPartIsSavedBesideThePicture() throws Exception {
        // left half red, right half blue
        File picture = new File(Environment.getExternalStorageDirectory(), "halves.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // Clipping to the right half limits drawColor to x 150–299, so only that half turns blue.
        canvas.clipRect(150, 0, 300, 200);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the picture opened as the browser opens it, then Crop from the viewer's menu
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        FileIntentHelper.openImageViewer(start, picture, false);
        // The helper starts the viewer rather than returning it, so the started intent is taken
        // and built into an activity.
        Intent open = shadowOf(start).getNextStartedActivity();
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class, open).setup().visible().get();
        FromStartPage.waitABit();
        shadowOf(viewer).clickMenuItem(org.dalvero.zippertools.R.id.menu_crop);
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(CropImageAct.class.getName(), crop.intent.getComponent().getClassName());

        CropImageAct cropper = Robolectric.buildActivity(CropImageAct.class, crop.intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reaches the save button by position: the content root's second child is the button bar,
        // and the bar's second child is pressed.
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) root.getChildAt(1);
        bar.getChildAt(1).performClick();
        // Waits up to fifty rounds and stops early once the cropper is finishing.
        for (int i = 0; i < 50 && !cropper.isFinishing(); i++) {
            FromStartPage.waitABit();
        }
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The saved file's Uri comes back as the result intent's action string, not its data.
        File made = new File(Uri.parse(shadowOf(cropper).getResultIntent().getAction()).getPath());
        assertEquals(new File(picture.getParentFile(), "halves_crop.png"), made);
        Bitmap part = BitmapFactory.decodeFile(made.getPath());
        // the frame starts a tenth in from each side
        assertEquals(240, part.getWidth());
        assertEquals(160, part.getHeight());
        // Column 10 of the part is column 40 of the source, in the red half; column 230 is 260, in
        // the blue half.
        assertEquals(Color.RED, part.getPixel(10, 80));
        assertEquals(Color.BLUE, part.getPixel(230, 80));
        // Hands the result back to the viewer as the answer to its crop request.
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }
}
