/*
 * Writes a solid red picture to external storage, opens the image resizer from the start page, and
 * feeds the picture in as the result of its gallery pick. The resize is then started through the
 * options dialogs. After waiting for the work, the test checks that a new file with the target
 * size in its name sits in the resizer's working folder, at that size and still red, and that the
 * source file remains.
 */
package org.test.flashtest.resizeimg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image resizer that the start page opens: chosen pictures, resized to a chosen size, as new files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeTest {

    static File picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Every pixel is red, so any scaled copy stays red at each sampled point, such as the
        // center checked below.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    @Test
    public void aChosenPictureIsWrittenAgainAtTheChosenSize() throws Exception {
        File source = picture("wide.png", 400, 200, Bitmap.CompressFormat.PNG);
        ImagePreViewActivity resizer = FromStartPage.open(15, ImagePreViewActivity.class).get();
        // Start stays off until a picture is in the list.
        assertTrue(!resizer.findViewById(R.id.startBtn).isEnabled());

        // a picture from the gallery
        shadowOf(resizer).clickMenuItem(R.id.menu_picture_from_gallery);
        Intent pick = shadowOf(resizer).getNextStartedActivity();
        // No gallery is shown; the result for the recorded pick intent is delivered directly with
        // the source's file URI.
        shadowOf(resizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        ListView list = resizer.findViewById(R.id.fileLv);
        assertEquals(1, list.getAdapter().getCount());

        // 160 x 120, the aspect kept
        resizer.findViewById(R.id.startBtn).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the first dialog and then item 0 of the dialog it opens choose the size; the
        // first dialog's positive button starts the work.
        shadowOf(options).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fifty short waits and one idle of the main looper give the background resize time to
        // finish; the file check below fails if that was not enough.
        for (int i = 0; i < 50; i++) {
            FromStartPage.waitABit();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Fitting 400 x 200 into 160 x 120 scales by min(160/400, 120/200) = 0.4, giving 160 x 80;
        // the name gets _160x80 before its extension.
        File made = new File(resizer.workingDir, "wide_160x80.png");
        assertTrue(made.getPath(), made.isFile());
        Bitmap result = BitmapFactory.decodeFile(made.getPath());
        assertEquals(160, result.getWidth());
        assertEquals(80, result.getHeight());
        // (80, 40) is the center of the 160 x 80 result.
        assertEquals(Color.RED, result.getPixel(80, 40));
        assertTrue(source.isFile());
    }
}
