/*
 * Builds multi-page TIFF files with the JDK's ImageIO TIFF writer and checks them in two places.
 * The first is the image viewer opened on a folder holding a PNG and a TIFF, whose page button
 * leads to TiffMultiplePageActivity showing each page's colour. The second is TiffThumbnailThread
 * decoding two queued thumbnails for one reused ImageView. page() finds a pager page's ImageView
 * by its layout offset, and colours are read back through ImageViewerTest helpers.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.control.TiffThumbnailThread;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.tiff.TiffMultiplePageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A multi-page TIFF in a folder of pictures: the image viewer offers its pages, and
 * TiffMultiplePageActivity shows them one by one (the decoder: stubs/native/tiffdecoder.c).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiffViewerTest {

    /** Writes a TIFF of one page a colour, with the JDK's TIFF writer. */
    static File tiff(File file, int[] colors, int[][] sizes) throws Exception {
        // Takes the first TIFF writer ImageIO offers; the pages are written as one sequence
        // between prepareWriteSequence and endWriteSequence, which makes them pages of a single
        // file.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // colors[p] is a 0xRRGGBB value and sizes[p] is its {width, height}; TYPE_INT_RGB has
            // no alpha, so 0xFF0000 reads back as opaque Color.RED.
            for (int p = 0; p < colors.length; p++) {
                BufferedImage page = new BufferedImage(sizes[p][0], sizes[p][1], BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < sizes[p][1]; y++) {
                    for (int x = 0; x < sizes[p][0]; x++) {
                        page.setRGB(x, y, colors[p]);
                    }
                }
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return file;
    }

    @Test
    public void showsEachPageOfATiff() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "scans");
        dir.mkdirs();
        // The test expects the gallery to show a.png at index 0 and b.tif at index 1, the item it
        // clicks.
        File first = ImageViewerTest.png(dir, "a.png", Color.GREEN, 10, 10);
        // Two pages of different sizes: 40 by 30 in red, then 20 by 50 in blue.
        tiff(new File(dir, "b.tif"), new int[] {0xFF0000, 0x0000FF}, new int[][] {{40, 30}, {20, 50}});

        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openImageNoTransition(browser, first, null, false);
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().visible().get();
        Gallery thumbs = viewer.findViewById(R.id.gallery);
        ImageViewerTest.waitFor(() -> thumbs.getChildCount() == 2);
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        // Moves the main looper's clock on by one second so that delayed work started by the
        // selection runs before the page button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View pages = viewer.findViewById(R.id.tiffFab);
        ImageViewerTest.waitFor(() -> pages.getVisibility() == View.VISIBLE);
        pages.performClick();

        Intent intent = shadowOf(viewer).getNextStartedActivity();
        TiffMultiplePageActivity tiff = Robolectric.buildActivity(TiffMultiplePageActivity.class, intent).setup().visible().get();
        ViewPager pager = tiff.findViewById(R.id.gallery);
        // The pager must report both pages, and the centre of page 0 must decode as red.
        ImageViewerTest.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        ImageViewerTest.waitFor(() -> page(pager, 0) != null && ImageViewerTest.colorAt(page(pager, 0), 0.5f, 0.5f) == Color.RED);
        pager.setCurrentItem(1);
        // The page label is one-based: position 1 shows "( 2/2 )".
        ImageViewerTest.waitFor(() -> "( 2/2 )".equals(((TextView) tiff.findViewById(R.id.pageTv)).getText().toString()));
        ImageViewerTest.waitFor(() -> page(pager, 1) != null && ImageViewerTest.colorAt(page(pager, 1), 0.5f, 0.5f) == Color.BLUE);
    }

    @Test
    public void thumbnailOfARecycledRowIsNotShown() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "scans");
        dir.mkdirs();
        File red = tiff(new File(dir, "a.tif"), new int[] {0xFF0000}, new int[][] {{40, 30}});
        File blue = tiff(new File(dir, "b.tif"), new int[] {0x0000FF}, new int[][] {{40, 30}});
        Activity screen = Robolectric.buildActivity(Activity.class).setup().visible().get();
        UnExceptionImageView row = new UnExceptionImageView(screen);
        screen.setContentView(row);
        // the row asked for a.tif at position 0, then was recycled for b.tif at position 1;
        // the newest request is decoded first, so a.tif's thumbnail comes last
        TiffThumbnailThread decoder = new TiffThumbnailThread(screen);
        // The row's tag holds the list position the row currently shows; setting 0 and then 1
        // reproduces one row view being reused for another position.
        row.setTag(0);
        decoder.enqueue(thumb(red, row, 0));
        row.setTag(1);
        decoder.enqueue(thumb(blue, row, 1));
        decoder.start();
        // The decoder thread reaching WAITING is taken as both requests being handled; idling the
        // main looper then applies the results posted to the row.
        ImageViewerTest.waitFor(() -> decoder.getState() == Thread.State.WAITING);
        shadowOf(Looper.getMainLooper()).idle();
        // Only b.tif's blue may remain: a.tif's request carries index 0, which no longer matches
        // the row's tag of 1.
        assertEquals(Color.BLUE, ((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(0, 0));
        decoder.stop(true);
    }

    /**
     * The row is held through a WeakReference, and index carries the position the row had when its
     * thumbnail was requested.
     */
    private static FileItem thumb(File file, ImageView view, int position) {
        FileItem item = new FileItem(file);
        item.iconRef = new WeakReference<ImageView>(view);
        item.index = position;
        item.fileType = 20;
        return item;
    }

    /** The image of the pager's page at position. */
    static ImageView page(ViewPager pager, int position) {
        // ViewPager places page n with its left edge at n times the pager width, so the child
        // whose left equals position * width is that page. The method returns null while that page
        // is not laid out, which the callers wait through.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == position * pager.getWidth()) {
                return page.findViewById(R.id.imageView);
            }
        }
        return null;
    }
}
