/*
 * Runs one path end to end under a Korean locale. Two files written under external storage are
 * selected in the file browser and sent through the send-to menu's dialog. The attach activity is
 * then built from the intent that the browser recorded, and its web view is checked in order: the
 * loaded address, the script run once the page has finished, and the URIs handed to the page's
 * file chooser, which are read back through the content resolver. The guide dialog is dismissed
 * and the page-finished event fired before the chooser is opened.
 */
package org.test.flashtest.naverattach;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

/**
 * Files picked in the file browser are sent to the mail page (Naver mail, the
 * Korean send dialog's own button), whose file chooser then gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class NaverAttachTest {

    @Test
    @Config(qualifiers = "ko-rKR")
    public void pickedFilesGoToTheMailPagesChooser() throws Exception {
        Device.prepare();
        File dir = new File(Environment.getExternalStorageDirectory(), "post");
        write(dir, "a.txt", "first");
        write(dir, "b.txt", "second");
        FileBrowserActivity browser = open(dir);
        // Multi-select is turned on first; both the tapped and the long-pressed file are then
        // expected in the selection that gets sent.
        browser.toggleMultiSelect();
        tap(browser, "a.txt");
        longPress(browser, "b.txt");
        menu(string(R.string.popup_menitem_sendto));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The send is only recorded, not run, so the next started intent is taken from the
        // browser's shadow and must name the attach activity.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(NaverAttachFileActivity.class.getName(), intent.getComponent().getClassName());

        NaverAttachFileActivity attach = Robolectric.buildActivity(NaverAttachFileActivity.class, intent).setup().visible().get();
        Device.settle();
        WebView web = (WebView) attach.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://m.mail.naver.com", page.getLastLoadedUrl());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the guide

        // the page has loaded: the tool goes to the page's write mode
        page.getWebViewClient().onPageFinished(web, "https://m.mail.naver.com/");
        Device.settle();
        assertTrue(page.getLastEvaluatedJavascript().contains("btn_write"));

        // the page's attach button asks for files: the shared ones are handed to it
        final List<Uri> chosen = new ArrayList<>();
        // The chooser is opened by hand with null params; the callback copies every URI it gets
        // into chosen, so an empty array would leave texts empty and fail the last check.
        page.getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                for (Uri uri : uris) {
                    chosen.add(uri);
                }
            }
        }, null);
        Device.settle();
        List<String> texts = new ArrayList<>();
        for (Uri uri : chosen) {
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // file would make next() throw.
                texts.add(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        }
        // Sorted so the order in which the URIs arrive does not matter.
        texts.sort(null);
        assertEquals("[first, second]", texts.toString());
    }
}
