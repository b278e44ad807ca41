/*
 * Checks that a GIF placed next to a still picture plays its frames. A green PNG and the two-frame
 * GIF are written into one folder. The viewer is opened for the PNG through FileIntentHelper, the
 * same intent the file browser uses, so both files appear in the thumbnails. The test then selects
 * the GIF's thumbnail and samples the centre pixel of that page repeatedly until both frame
 * colours have been seen or three seconds have passed.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Gallery;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.test.flashtest.Device;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.imgfastloader.ImageViewerFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An animated GIF in a folder of pictures plays in the image viewer (its own GIF decoder). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewerTest {
    /** A 1x1 GIF of two frames, 100 ms each: red, then blue. */
    static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
        (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
        0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
        0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0,
        0x3B};

    @Test
    public void playsAnAnimatedGif() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gifs");
        dir.mkdirs();
        // Only the PNG is opened. The GIF must be found as a neighbour in the same folder.
        File still = ImageViewerTest.png(dir, "a.png", Color.GREEN, 10, 10);
        Files.write(new File(dir, "b.gif").toPath(), GIF);
        // A bare Activity stands in as the caller, so the helper's startActivity is recorded and
        // its intent can be replayed.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openImageNoTransition(browser, still, null, false);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().visible().get();
        Gallery thumbs = viewer.findViewById(R.id.gallery);
        // Two thumbnails mean both files in the folder were listed.
        ImageViewerTest.waitFor(() -> thumbs.getChildCount() == 2);

        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = viewer.findViewById(R.id.galleryPager);
        // Page 1 is the GIF, the second thumbnail.
        assertEquals(1, pager.getCurrentItem());
        Set<Integer> shown = new HashSet<>();
        // The deadline is three seconds of real time. Each frame lasts 100 ms, so both frames
        // should come round many times within it.
        long end = System.currentTimeMillis() + 3000;
        // The loop stops as soon as two distinct colours have been collected. The assertion below
        // then requires those to be red and blue.
        while (shown.size() < 2 && System.currentTimeMillis() < end) {
            // A real sleep is used because the GIF's frame timing needs wall-clock time to pass
            // between samples.
            Thread.sleep(30);
            Device.idle();
            shown.add(ImageViewerTest.colorAt(((ImageViewerFragment) viewer.pagerAdapter.getCachedFragment(1)).getImageView(), 0.5f, 0.5f));
        }
        assertTrue(shown.toString(), shown.contains(Color.RED) && shown.contains(Color.BLUE));
    }
}
