/*
 * Runs a batch extraction of two archives in the background service, starting from the file
 * browser's multi-select menu. a.zip is plain and p.zip is encrypted with zip4j under the password
 * "pw". The service starts the password screen from the application context. While that screen
 * waits, the service's notification must lead to the queue screen, which lists both works.
 * Entering the password lets the service finish, and both files must appear under Extract with
 * their contents.
 */
package org.test.flashtest.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.serviceback.InputPasswordZ7Activity;
import org.test.flashtest.serviceback.UnZipWorkingMgrZ7Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Batch extract in the background: UnZipService works through the queue, asks for a password
 * on its own screen, and shows its work in a notification that opens the queue screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundExtractTest {

    @Test
    public void extractInService() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        // a.zip is written with java.util.zip with no password, so the service can extract it
        // without asking.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")))) {
            out.putNextEntry(new ZipEntry("docs/b.txt"));
            out.write("world".getBytes("UTF-8"));
        }
        write(dir, "src/c.txt", "locked");
        ZipFile zip = new ZipFile(new File(dir, "p.zip"));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(0);
        parameters.setPassword("pw");
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(dir, "src/c.txt"));
        // p.zip holds src/c.txt, stored under its file name only. That is why it is expected later
        // at Extract/p/c.txt, not under src.
        zip.createZipFile(files, parameters);

        FileBrowserActivity browser = open(dir);
        browser.toggleMultiSelect(); // the select button of ScrollMain's toolbar
        tap(browser, "a.zip");
        tap(browser, "p.zip");
        browser.findViewById(R.id.popupMenuBtn).performClick();
        menu(string(R.string.popup_menitem_batchunzip));
        Dialog batch = latestDialog();
        // The check box text must be exactly "Run in background". Ticking it before Open is what
        // sends the work to the service instead of a dialog.
        assertEquals("Run in background", ((CheckBox) batch.findViewById(R.id.backGroundChkbx)).getText().toString());
        ((CheckBox) batch.findViewById(R.id.backGroundChkbx)).setChecked(true);
        batch.findViewById(R.id.openBtn).performClick();

        // the service asks for the password of p.zip on its own screen, and waits
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InputPasswordZ7Activity.class.getName(), ask.getComponent().getClassName());
        // meanwhile the service's notification opens the queue screen, which lists both works
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent queue = null;
        // The loop keeps the last notification whose content intent targets the queue screen.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (intent.getComponent().getClassName().equals(UnZipWorkingMgrZ7Activity.class.getName())) {
                queue = intent;
            }
        }
        Activity works = Robolectric.buildActivity(UnZipWorkingMgrZ7Activity.class, queue).setup().get();
        // The queue list must reach two rows, one for each archive, while p.zip still waits for
        // its password.
        waitFor(() -> ((ListView) works.findViewById(R.id.workingList)).getCount() == 2);

        Activity password = Robolectric.buildActivity(InputPasswordZ7Activity.class, ask).setup().get();
        // Idling the main looper for 400 ms moves past the 300 ms delay noted here, before the
        // password is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // it looks up the work after 300 ms
        ((EditText) password.findViewById(R.id.popup_edit)).setText("pw");
        password.findViewById(R.id.popup_leftBtn).performClick();

        File a = new File(dir, "Extract/a/docs/b.txt");
        File p = new File(dir, "Extract/p/c.txt");
        // Waiting only for the files to exist could read p half-written. Its length must also
        // reach 6, the byte count of "locked".
        waitFor(() -> a.exists() && p.exists() && p.length() == 6);
        assertEquals("world", new String(Files.readAllBytes(a.toPath()), "UTF-8"));
        assertEquals("locked", new String(Files.readAllBytes(p.toPath()), "UTF-8"));
    }
}
