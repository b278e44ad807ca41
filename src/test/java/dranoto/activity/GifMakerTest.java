/*
 * Tests the GIF maker with native graphics and a fake media store. Pictures serves rows for the
 * paths in its static array, so each test fills PATHS before registering the provider under the
 * MediaStore authority. The first test opens the chooser from the start page, selects both listed
 * pictures, follows the started intents to GifEditActivity, saves, waits for exactly one non-empty
 * file in the public Pictures folder, and decodes it with GifDecoder to check the frame count and
 * colors. The second test drives GifEncPreview without any screen.
 */
package dranoto.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.test.flashtest.viewer.anigif.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GIF maker that the start page opens: pictures of the media store become an animated GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifMakerTest {

    /** The device's media store: the pictures on the card, by row id. */
    public static class Pictures extends ContentProvider {
        /**
         * Entry i is served as row id i + 1; tests fill both entries before the provider is
         * registered.
         */
        static final String[] PATHS = new String[2];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection falls back to _id, mime_type and _data.
            String[] columns = projection != null ? projection : new String[] {"_id", "mime_type", "_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Thumbnail queries get an empty cursor, so no stored thumbnails are offered.
            if (uri.getPath().contains("/thumbnails")) {
                return cursor;
            }
            // A URI ending in "media" lists every picture, and one ending in a row id lists only
            // that row; for example, ".../media/2" returns only PATHS[1].
            String id = uri.getLastPathSegment();
            for (int i = 0; i < PATHS.length; i++) {
                if (!"media".equals(id) && !String.valueOf(i + 1).equals(id)) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // _id is the row number as a long, mime_type is always image/png, and every
                    // other requested column gets the file path.
                    row[c] = "_id".equals(columns[c]) ? (Object) (long) (i + 1) : "mime_type".equals(columns[c]) ? "image/png" : PATHS[i];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null, and delete and update report 0 rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String picture(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A 40 by 30 bitmap filled with one color and saved as PNG, which is lossless, so the
        // GIF's frames can be checked for the exact color.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void twoPicturesBecomeAnAnimatedGif() throws Exception {
        Pictures.PATHS[0] = picture("red.png", Color.RED);
        Pictures.PATHS[1] = picture("blue.png", Color.BLUE);
        // Registering under MediaStore.AUTHORITY sends the app's media store queries to Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

        GifChooserActivity chooser = FromStartPage.open(12, GifChooserActivity.class).get();
        for (int i = 0; i < 20; i++) {
            FromStartPage.waitABit();
        }
        GridView grid = chooser.findViewById(R.id.rv_image);
        // The grid lists both rows that the provider returned for the images query.
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Each cell's photo is clicked to select it, with pauses so each selection is handled
            // before the next.
            cell.findViewById(R.id.iv_photo).performClick();
            for (int w = 0; w < 10; w++) {
                FromStartPage.waitABit();
            }
        }
        chooser.findViewById(R.id.btn_make_gif).performClick();
        ShadowActivity.IntentForResult edit;
        // Skips any other activities started for a result until the one that opens
        // GifEditActivity.
        do {
            edit = shadowOf(chooser).getNextStartedActivityForResult();
        } while (!edit.intent.getComponent().getClassName().equals(GifEditActivity.class.getName()));
        assertEquals(GifEditActivity.class.getName(), edit.intent.getComponent().getClassName());

        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, edit.intent).setup().visible().get();
        FromStartPage.waitABit();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The Pictures folder is created before saving, so its listing below can find the GIF.
        pictures.mkdirs();
        editor.findViewById(R.id.btn_done).performClick();
        File gif = null;
        // Polls up to 200 times and takes the folder's only file once it is non-empty.
        for (int i = 0; i < 200 && gif == null; i++) {
            FromStartPage.waitABit();
            File[] made = pictures.listFiles();
            if (made != null && made.length == 1 && made[0].length() > 0) {
                gif = made[0];
            }
        }
        assertTrue("a GIF is saved", gif != null && gif.getName().endsWith(".gif"));
        // The pause gives any remaining bytes time to be written before the file is decoded.
        Thread.sleep(500);

        GifDecoder decoder = new GifDecoder();
        try (FileInputStream in = new FileInputStream(gif)) {
            assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
        }
        assertEquals(2, decoder.getFrameCount());
        // (20, 15) is the center of each 40 by 30 frame: the first frame must be exactly red and
        // the second exactly blue.
        assertEquals(Color.RED, decoder.getFrame(0).getPixel(20, 15));
        assertEquals(Color.BLUE, decoder.getFrame(1).getPixel(20, 15));
    }

    /** The preview shows a picture at its size, also before the preview is laid out. */
    @Test
    public void thePreviewShowsThePictureBeforeItIsLaidOut() throws Exception {
        File red = new File(picture("red.png", Color.RED));
        dranoto.utils.GifEncPreview preview = new dranoto.utils.GifEncPreview(org.robolectric.RuntimeEnvironment.getApplication());
        preview.setImageFileList(java.util.Collections.singletonList(red));
        preview.startPreview(500);
        // Width 40 is the picture's own width, which shows that the preview set the bitmap without
        // waiting for layout.
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }
}
