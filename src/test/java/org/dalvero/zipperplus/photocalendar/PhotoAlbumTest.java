/*
 * Robolectric tests of PhotoAlbumTabActivity and its folder, month and calendar tabs, each
 * followed down to a grid and one photo. Setup installs a DeviceMediaStore with three 8x8 JPEGs
 * and opens the tab activity only after the store is filled: two undated images in DCIM/Camera and
 * one in Pictures/Trip with an EXIF date in May 2020. Tests read list rows through texts, which
 * joins the texts of the given views in each adapter row. They follow clicks with open, which
 * takes the intent the previous activity started and builds the next activity from it.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.Device;
import org.test.flashtest.DeviceMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo album (PhotoAlbumTabActivity, as the start page opens it): the images of the
 * media store by folder, by month and by calendar day, each down to a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {

    private PhotoAlbumTabActivity tabs;
    /**
     * Compared with the year separator of the undated photos, which the test expects under the
     * current date.
     */
    private final int thisYear = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void photosInTheMediaStore() throws Exception {
        Device.prepare();
        DeviceMediaStore store = DeviceMediaStore.install();
        File root = Environment.getExternalStorageDirectory();
        // The test expects these two undated images under the current month and today's calendar
        // day.
        store.add(image(new File(root, "DCIM/Camera/a.jpg"), Color.RED, null), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        store.add(image(new File(root, "DCIM/Camera/b.jpg"), Color.GREEN, null), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // taken in May 2020, as its EXIF says; the album's loader puts that date into the media store
        long trip = store.add(image(new File(root, "Pictures/Trip/c.jpg"), Color.BLUE, "2020:05:17 12:00:00"),
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        android.content.ContentValues jpeg = new android.content.ContentValues();
        jpeg.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // Only the Trip row is given image/jpeg as its MIME type, chosen by the id that add
        // returned.
        store.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "_id=" + trip, null);

        tabs = Robolectric.buildActivity(PhotoAlbumTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumTabActivity.class)).setup().visible().get();
        Device.settle();
        // The loading layout must be GONE before any test reads a list, which shows that loading
        // has finished.
        assertEquals(View.GONE, tabs.findViewById(R.id.loadingInfoLayout).getVisibility());
    }

    @Test
    public void byFolder() throws Exception {
        Activity albums = tabs.getCurrentActivity();
        ListView list = (ListView) albums.findViewById(R.id.album_list);
        // Each row joins the folder name and the count, for example "Camera" and "(2)".
        assertEquals(Arrays.asList("Camera(2)", "Trip(1)"), texts(list, R.id.name, R.id.size));

        list.performItemClick(null, 0, 0);
        ShowAlbumGridActivity grid = open(ShowAlbumGridActivity.class, albums);
        assertEquals("Camera", grid.getSupportActionBar().getTitle());
        ListView photos = (ListView) grid.findViewById(R.id.album_list);
        // Position 0 is the day's separator row. The two Camera photos fill slots 1 and 2, so slot
        // 3 stays invisible.
        View row = photos.getAdapter().getView(1, null, photos); // below the day's separator
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgLayout3).getVisibility());
        row.findViewById(R.id.imgLayout2).performClick();

        ShowAlbumDetailFastActivity photo = open(ShowAlbumDetailFastActivity.class, grid);
        // Clicking slot 2 opens the second of the two photos, shown as "( 2/2 )".
        assertEquals("( 2/2 )", ((TextView) photo.findViewById(R.id.pageTv)).getText());

        // the album filter (the album tab's menu) hides Trip, in the month tab too
        assertTrue(shadowOf(albums).clickMenuItem(R.id.menu_filter));
        android.app.AlertDialog filter = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) filter.findViewById(R.id.containerLayout).findViewWithTag(1)).setChecked(false);
        filter.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(Arrays.asList("Camera(2)"), texts(list, R.id.name, R.id.size));
        tabs.getTabHost().setCurrentTab(1);
        Device.settle();
        ListView months = (ListView) tabs.getCurrentActivity().findViewById(R.id.album_list);
        // With Trip hidden, the month tab keeps only the current year's separator row and the
        // current month's row; the 2020 rows are gone.
        assertEquals(2, months.getAdapter().getCount()); // this year, this month
    }

    /** No folder checked in the album filter is no filter: every folder shows. */
    @Test
    public void anEmptyFilterShowsEveryFolder() throws Exception {
        Activity albums = tabs.getCurrentActivity();
        assertTrue(shadowOf(albums).clickMenuItem(R.id.menu_filter));
        android.app.AlertDialog filter = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Unchecks the checkboxes tagged 0 and 1, so neither folder stays checked.
        for (int i = 0; i < 2; i++) {
            ((android.widget.CheckBox) filter.findViewById(R.id.containerLayout).findViewWithTag(i)).setChecked(false);
        }
        filter.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        ListView list = (ListView) albums.findViewById(R.id.album_list);
        assertEquals(Arrays.asList("Camera(2)", "Trip(1)"), texts(list, R.id.name, R.id.size));
    }

    @Test
    public void byMonthAndDay() throws Exception {
        tabs.getTabHost().setCurrentTab(1);
        Device.settle();
        Activity months = tabs.getCurrentActivity();
        ListView list = (ListView) months.findViewById(R.id.album_list);
        String month = months.getString(R.string.month);
        int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // There are four rows: the current year's separator, the current month's row with two
        // photos, the "2020" separator, and May's row with one photo. For May the text joins "5",
        // the month string and " (1)".
        assertEquals(Arrays.asList(thisYear + "", thisMonth + month + " (2)", "2020", "5" + month + " (1)"),
                texts(list, R.id.separatorBar, R.id.name, R.id.size));

        // Position 3 is the May 2020 row.
        list.performItemClick(null, 3, 3);
        ShowMonthGridActivity grid = open(ShowMonthGridActivity.class, months);
        assertEquals("2020.5", grid.getSupportActionBar().getTitle());
        ListView photos = (ListView) grid.findViewById(R.id.album_list);
        // Position 1 again skips the separator, and imgLayout1 is the only photo of that month, so
        // the detail shows "( 1/1 )".
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.imgLayout1).performClick();
        ShowMonthDetailFastActivity photo = open(ShowMonthDetailFastActivity.class, grid);
        assertEquals("( 1/1 )", ((TextView) photo.findViewById(R.id.pageTv)).getText());

        // the calendar opens on today, whose photos are listed below it
        tabs.getTabHost().setCurrentTab(2);
        Device.settle();
        ShowCalendarActivity calendar = (ShowCalendarActivity) tabs.getCurrentActivity();
        ListView day = (ListView) calendar.findViewById(R.id.calendar_list);
        // Today's list holds the two Camera photos, so the first one opens as "( 1/2 )".
        assertEquals(2, day.getAdapter().getCount());
        day.performItemClick(null, 0, 0);
        ShowCalendarDetailFastActivity dayPhoto = open(ShowCalendarDetailFastActivity.class, calendar);
        assertEquals("( 1/2 )", ((TextView) dayPhoto.findViewById(R.id.pageTv)).getText());
    }

    private static <T extends Activity> T open(Class<T> type, Activity from) throws Exception {
        // Takes the next intent that the previous activity started and checks that it targets the
        // expected class before building that activity, made visible.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        Device.settle();
        return activity;
    }

    /** Each row's texts of the given views that it has, joined. */
    private static List<String> texts(ListView list, int... ids) {
        // Each row is built fresh with getView(i, null, list). Ids that a row lacks are skipped,
        // so separator rows and photo rows can share one list of ids.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                View view = row.findViewById(id);
                if (view != null) {
                    text.append(((TextView) view).getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static File image(File file, int color, String taken) throws Exception {
        // Creates the parent folders, then writes a solid-colour JPEG at quality 90. The EXIF
        // DateTime is written only when taken is given, in the "yyyy:MM:dd HH:mm:ss" form of the
        // setup's example.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (taken != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
            exif.saveAttributes();
        }
        return file;
    }
}
