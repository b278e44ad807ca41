/*
 * Drives the photo editor FiltersActivity with native graphics, so real pixels can be checked. The
 * first test opens a generated gray picture in the image viewer, goes to the editor through its
 * Edit menu, applies a filter, brightness and a left turn, saves, finds the saved path in the
 * result dialog's message and checks the new picture's pixels against the untouched original. The
 * second test starts the editor directly, hands it a crop result through onActivityResult and
 * checks that slider moves afterwards keep the crop's and the turn's size. runTasks is called
 * after each step so the editor's pending work can finish.
 */
package com.tortarel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

import java.io.File;
import java.io.FileOutputStream;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor, from the image viewer's Edit: a filter, brightness and a turn, saved as a new picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {

    /**
     * Calls FromStartPage.waitABit 30 times in a row, giving the editor's work time to finish
     * before the next step or assertion.
     */
    private static void runTasks() {
        for (int i = 0; i < 30; i++) {
            FromStartPage.waitABit();
        }
    }

    @Test
    public void filtersBrightnessAndATurnAreSavedAsANewPicture() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "wide.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A uniform gray of 100 in each channel gives a known baseline, so the brightness change
        // and the untouched original can be compared.
        bitmap.eraseColor(Color.rgb(100, 100, 100));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // saving needs the storage permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileIntentHelper.openImageViewer(start, picture, false);
        // The viewer is built from the intent the start page started, so it opens the picture that
        // was just written.
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().visible().get();
        FromStartPage.waitABit();
        shadowOf(viewer).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        FiltersActivity editor = Robolectric.buildActivity(FiltersActivity.class, intent).setup().visible().get();
        runTasks();
        assertTrue(!editor.isFinishing());

        // a filter from the list
        RecyclerView filters = editor.findViewById(R.id.recycler_view);
        // The list is measured and laid out at 320 by 100 so the adapter can create and bind a
        // holder for an item.
        filters.measure(0, 0);
        filters.layout(0, 0, 320, 100);
        // The holder for item 1 is created and bound directly, then its thumbnail is clicked to
        // apply that filter.
        RecyclerView.ViewHolder bright = filters.getAdapter().createViewHolder(filters, filters.getAdapter().getItemViewType(1));
        filters.getAdapter().bindViewHolder(bright, 1);
        bright.itemView.findViewById(R.id.thumbnail).performClick();
        runTasks();

        // a quarter turn, from the rotate and crop tab
        android.support.v4.view.ViewPager pager = editor.findViewById(R.id.viewpager);
        // Page 3 is the rotate and crop tab, as the comment above says; idling the main looper
        // attaches that page's views before its button is clicked.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.imgRotateLeft).performClick();
        runTasks();

        // saved as a new picture
        shadowOf(editor).clickMenuItem(R.id.save);
        runTasks();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(done).getMessage().toString();
        // Pulls the first path that starts with "/", has no spaces and ends in image_ followed by
        // digits and ".jpg"; for example, "saved /sdcard/Pictures/image_42.jpg" gives
        // "/sdcard/Pictures/image_42.jpg".
        java.util.regex.Matcher path = java.util.regex.Pattern.compile("(/\\S*image_\\d+\\.jpg)").matcher(message);
        assertTrue(message, path.find());
        File saved = new File(path.group(1));
        assertTrue("a new picture is saved", saved.isFile());
        // The negative button closes the result dialog; idling lets that close before the saved
        // file is decoded.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        // the editor's picture as it shows it: the turned picture, upright in the middle, brighter
        int middleX = result.getWidth() / 2;
        int middleY = result.getHeight() / 2;
        int gray = Color.red(result.getPixel(middleX, middleY));
        // The center's red channel must be between 130 and 150, which is brighter than the
        // original 100.
        assertTrue("brighter: " + gray, gray > 130 && gray < 150);
        // A pixel near the top of the middle column must be within 3 of the center value, so the
        // turned picture spans the full height there.
        assertEquals(gray, Color.red(result.getPixel(middleX, 2)), 3);
        // The left edge must be exactly white, which is outside the turned picture that sits in
        // the middle.
        assertEquals(Color.WHITE, result.getPixel(2, middleY));
        // the picture itself is kept as it was
        assertTrue(Math.abs(Color.red(BitmapFactory.decodeFile(picture.getPath()).getPixel(10, 10)) - 100) < 4);
    }

    /**
     * A crop and a quarter turn stay the picture when a slider is moved and let go after them, and
     * a slider moved again shows its value once, not on top of the value let go.
     */
    @Test
    public void aCropAndATurnStayWhenASliderIsMovedAfterThem() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "whole.jpg");
        File crop = new File(Environment.getExternalStorageDirectory(), "crop.jpg");
        // Two blank JPEGs are written: a 200 by 100 picture to open and an 80 by 60 one to act as
        // the crop's result.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Starting the editor directly with image_path and image_size skips the start page and the
        // viewer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class)
                .putExtra("image_path", picture.getPath()).putExtra("image_size", 1024);
        FiltersActivity editor = Robolectric.buildActivity(FiltersActivity.class, intent).setup().visible().get();
        runTasks();
        // the crop comes back, then the brightness slider is moved and let go
        editor.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(crop)));
        runTasks();
        android.support.v4.view.ViewPager pager = editor.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar brightness = editor.findViewById(R.id.seekbar_brightness);
        brightness.setProgress(150);
        // setProgress alone does not call onStopTrackingTouch, so the listener's release is called
        // directly.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        runTasks();

        ja.burhanrashid52.photoeditor.PhotoEditorView view = editor.findViewById(R.id.image_preview);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) view.getSource().getDrawable()).getBitmap();
        // After the slider is released, the preview still has the crop's size of 80 by 60.
        assertEquals(80, shown.getWidth());
        assertEquals(60, shown.getHeight());

        // moved again, the slider shows its value once
        brightness.setProgress(160);
        shown = ((android.graphics.drawable.BitmapDrawable) view.getSource().getDrawable()).getBitmap();
        assertEquals(60, Color.red(shown.getPixel(40, 30)), 4);

        // a quarter turn, then the slider moved and let go
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.imgRotateLeft).performClick();
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The slider is looked up again after the pages were switched, before it is moved and
        // released.
        brightness = editor.findViewById(R.id.seekbar_brightness);
        brightness.setProgress(170);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        runTasks();
        shown = ((android.graphics.drawable.BitmapDrawable) view.getSource().getDrawable()).getBitmap();
        // The quarter turn swaps the crop's sides to 60 by 80, and that size survives the later
        // slider release.
        assertEquals(60, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }
}
