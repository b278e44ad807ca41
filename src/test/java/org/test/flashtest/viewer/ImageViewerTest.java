/*
 * Tests the image viewer and provides the helpers that other viewer tests reuse: waitFor, png and
 * colorAt. The setup writes three solid pictures of different shapes into a folder. It opens the
 * viewer with FileIntentHelper's intent for the first picture, started from a bare Activity. The
 * controller is kept so a test can drive the viewer's closing steps. page looks up the current
 * pager item's cached fragment and returns its zoomable image. The tests cover rotate, zoom and
 * paging on that image, a slideshow started from the thumbnail grid, and the loader threads ending
 * when the viewer is destroyed.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.test.flashtest.Device;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.grid.PreviewActivity;
import org.test.flashtest.viewer.imgfastloader.ImageViewerFragment;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image viewer as the file browser opens it (FileIntentHelper's intent for a picture in a
 * folder of three), and the slideshow that its thumbnail grid opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
    private File first;
    private ActivityController<AniImageViewerFastActivity> controller;
    private AniImageViewerFastActivity viewer;

    /** Lets background work and the device's clock run, in steps of 20 ms, until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds of real time. The condition is checked before any sleep, so
        // one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static File png(File dir, String name, int color, int w, int h) throws Exception {
        // Every pixel gets one colour, so sampling any point of the drawn picture yields that
        // colour.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }

    /** The colour that a view shows at a point, as drawn. */
    static int colorAt(View v, float fx, float fy) {
        // The view is drawn into a bitmap of its own size, and the fractions pick the point to
        // sample. For example, a view 200 wide with fx = 0.5 is read at x = 100. The view must
        // already have a non-zero size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel((int) (v.getWidth() * fx), (int) (v.getHeight() * fy));
    }

    @Before
    public void open() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "pics");
        dir.mkdirs();
        // a.png is wide (200×100), b.png is tall and c.png is square. The differing shapes let the
        // rotate test show a visible change.
        first = png(dir, "a.png", Color.RED, 200, 100);
        png(dir, "b.png", Color.GREEN, 100, 200);
        png(dir, "c.png", Color.BLUE, 150, 150);
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openImageNoTransition(browser, first, null, false);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        // The controller is kept in a field so closingStopsTheLoaders can pause, stop and destroy
        // this same viewer.
        controller = Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().visible();
        viewer = controller.get();
        waitFor(() -> page() != null && page().getDrawable() != null);
    }

    private ViewTouchImage page() {
        ViewPager pager = viewer.findViewById(R.id.galleryPager);
        ImageViewerFragment f = (ImageViewerFragment) viewer.pagerAdapter.getCachedFragment(pager.getCurrentItem());
        // The result is null until the adapter has built the fragment for the current item, which
        // the waits treat as "not ready".
        return f == null ? null : f.getImageView();
    }

    private void tap(View v, long time) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // A down and an up at the centre, 50 ms apart, make one tap at the given time.
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsZoomsRotatesAndPages() throws Exception {
        ViewTouchImage image = page();
        // a wide red picture: red in the middle, nothing above it
        assertEquals(Color.RED, colorAt(image, 0.5f, 0.5f));
        // The wide picture, fitted to the view, leaves a band above it that is not red.
        assertNotEquals(Color.RED, colorAt(image, 0.5f, 0.15f));

        viewer.findViewById(R.id.rotateIv).performClick();
        Device.idle();
        assertEquals(90, image.getAngle());
        // After one rotate the angle is 90 and the picture stands tall, so it now covers the point
        // 15% down from the top.
        assertEquals(Color.RED, colorAt(image, 0.5f, 0.15f));   // now it stands upright

        float before = image.getScale();
        long t = SystemClock.uptimeMillis();
        tap(image, t);
        // The second tap starts 150 ms after the first, close enough for the two to count as a
        // double tap.
        tap(image, t + 150);                                     // a double tap zooms in
        Device.idle();
        assertTrue(image.getScale() > before);
        // The zoom label is read as it stands after the double tap and must start with "x".
        assertTrue(((TextView) viewer.findViewById(R.id.zoomValueTv)).getText().toString().startsWith("x"));

        Gallery thumbs = viewer.findViewById(R.id.gallery);
        // Thumbnail 1 is b.png, so the page shown must become green.
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);     // next picture
        // One second of device time lets the pager finish moving to the chosen page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> page() != null && page().getDrawable() != null);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.galleryPager)).getCurrentItem());
        assertEquals(Color.GREEN, colorAt(page(), 0.5f, 0.5f));
        thumbs.performItemClick(thumbs.getChildAt(0), 0, 0);     // and back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.galleryPager)).getCurrentItem());
    }

    @Test
    public void slideshowFromTheThumbnails() throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.menu_thumbnails);
        Device.idle();
        GridView grid = viewer.findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() == 3);
        // The click goes to the image inside the first grid cell, which asks for the preview
        // screen to start on a.png.
        grid.getChildAt(0).findViewById(R.id.grid_item_image).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        ActivityController<PreviewActivity> previewController = Robolectric.buildActivity(PreviewActivity.class, intent).setup().visible();
        PreviewActivity preview = previewController.get();
        View image = preview.findViewById(R.id.image_preview);
        waitFor(() -> colorAt(image, 0.5f, 0.5f) == Color.RED);
        preview.findViewById(R.id.autoPlayBtn).performClick();
        // the timer's step is taken on the UI thread, so until that runs the first picture stays
        Thread.sleep(1500);
        Bundle state = new Bundle();
        previewController.saveInstanceState(state);
        // The saved state keeps the current path under "current_imgpath". The assertion message
        // shows the actual path if the check fails.
        assertTrue(state.getString("current_imgpath"), state.getString("current_imgpath").endsWith("a.png"));
        // waitFor advances the main looper, so the timer's steps now run and the pictures must
        // come up in folder order.
        waitFor(() -> colorAt(image, 0.5f, 0.5f) == Color.GREEN);
        waitFor(() -> colorAt(image, 0.5f, 0.5f) == Color.BLUE);
    }

    @Test
    public void closingStopsTheLoaders() throws Exception {
        // Both threads are captured while the viewer is still open, before any closing step runs.
        Thread[] loaders = {viewer.getLoader(), viewer.getLoader()};
        controller.pause().stop().destroy();
        for (Thread loader : loaders) {
            // Each thread gets up to five seconds to end after destroy.
            loader.join(5000);
            assertFalse(loader.isAlive());
        }
    }
}
