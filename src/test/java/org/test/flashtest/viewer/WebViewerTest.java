/*
 * Checks what the SWF and web viewers hand to Robolectric's WebView. For a Flash file opened
 * through FileIntentHelper, the page must hold an embed tag and a percent-encoded name, and an
 * intent carrying only a content stream must be refused. For an HTML file, the test picks the
 * app's row in the app's own chooser and checks the content URL LocalWebViewActivity loads. Each
 * viewer is built from the intent recorded on a plain host activity.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.webbrowser.WebDownloadTest;

import java.io.File;
import java.nio.file.Files;

import belviren.ChooserActivityEx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web viewer that the app's own "open with" chooser offers for an HTML page, and the SWF viewer
 * that the file browser opens for a Flash file. Robolectric's WebView renders nothing; what each
 * viewer hands it is what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own host activity; dir is
     * the app's external files folder, where the test files are written.
     */
    private final Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    @Test
    public void swfOpensInItsPageAfterTheFlashNotice() throws Exception {
        File swf = new File(dir, "movie.swf");
        // The file begins with "FWS", the signature of an uncompressed SWF.
        Files.write(swf.toPath(), new byte[] {'F', 'W', 'S', 10, 20, 0, 0, 0});
        FileIntentHelper.openFlash(browser, swf, false);
        // openFlash shows a notice dialog first, and its ignore button is what starts the viewer.
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.ignoreBtn).performClick();        // view it anyway
        Intent intent = shadowOf(browser).getNextStartedActivity();
        SwfWebViewActivity viewer = Robolectric.buildActivity(SwfWebViewActivity.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        WebView web = viewer.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<embed src=\"file://" + swf.getAbsolutePath() + "\""));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void swfWithAHashInItsNameIsHandedOverWhole() throws Exception {
        File swf = new File(dir, "movie#1.swf");
        Files.write(swf.toPath(), new byte[] {'F', 'W', 'S', 10, 20, 0, 0, 0});
        FileIntentHelper.openFlash(browser, swf, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.ignoreBtn).performClick();
        SwfWebViewActivity viewer = Robolectric.buildActivity(SwfWebViewActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // In a URL, '#' would start a fragment and cut the name short, so it must arrive
        // percent-encoded: movie#1.swf becomes movie%231.swf.
        assertTrue(page, page.contains("/movie%231.swf\""));
    }

    @Test
    public void swfBehindAUriWithNoFileIsRefused() throws Exception {
        // a mail app's attachment: a stream with a name and a size, no file path
        WebDownloadTest.Attachments.file = new File(dir, "attachment.swf");
        // WebDownloadTest's Attachments provider serves the content URI as a stream with a display
        // name but no file path; its static file field is set first because the provider reads it
        // on every call.
        Robolectric.setupContentProvider(WebDownloadTest.Attachments.class, "mail.attachments");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.attachments/1"),
                RuntimeEnvironment.getApplication(), SwfWebViewActivity.class);
        SwfWebViewActivity viewer = Robolectric.buildActivity(SwfWebViewActivity.class, view).setup().get();
        // Given only a content URI, the viewer finishes during setup and reports
        // msg_failed_to_open_swf in a toast.
        assertTrue(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.msg_failed_to_open_swf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void htmlOpensInTheWebViewerFromTheChooser() throws Exception {
        // a browser is installed beside the app
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An exported activity from another package that can view content URIs, so that the
        // chooser lists more than the app itself.
        ComponentName other = new ComponentName("com.example.browser", "com.example.browser.Browse");
        ActivityInfo info = pm.addActivityIfNotPresent(other);
        info.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(other, filter);

        File html = new File(dir, "page.html");
        Files.write(html.toPath(), "<html><title>T</title><body>hello</body></html>".getBytes());
        // The chooser is ChooserActivityEx, built from the intent that openWithChooser started.
        FileIntentHelper.openWithChooser(browser, html, false);
        ChooserActivityEx chooser = Robolectric.buildActivity(ChooserActivityEx.class,
                shadowOf(browser).getNextStartedActivity()).setup().visible().get();
        RecyclerView apps = chooser.findViewById(R.id.resolverList);
        // Waits until the RecyclerView has bound a view for every adapter item, so the loop below
        // sees every row.
        ImageViewerTest.waitFor(() -> apps.getChildCount() == apps.getAdapter().getItemCount() && apps.getChildCount() > 0);
        android.view.View ours = null;
        for (int i = 0; i < apps.getChildCount(); i++) {
            android.widget.TextView label = apps.getChildAt(i).findViewById(android.R.id.text1);
            // The app's own entry is found by its app_name label, not by its position.
            if (chooser.getString(R.string.app_name).contentEquals(label.getText())) ours = apps.getChildAt(i);
        }
        ours.performClick();
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(LocalWebViewActivity.class.getName(), intent.getComponent().getClassName());
        LocalWebViewActivity viewer = Robolectric.buildActivity(LocalWebViewActivity.class, intent).setup().visible().get();
        WebView web = viewer.findViewById(R.id.webView);
        // LocalWebViewActivity loads the file through the app's content authority with the
        // absolute path appended, and titles the screen with the file name.
        assertEquals("content://org.dalvero.zippertools/" + html.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertEquals("page.html", viewer.getSupportActionBar().getTitle().toString());
    }
}
