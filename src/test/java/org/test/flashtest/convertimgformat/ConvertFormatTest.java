/*
 * Puts a small JPEG on external storage, picks it into the converter and asks for PNG. The
 * FreeImage library is not present, so the converter starts the blog download activity. The test
 * then serves a zip on a loopback HttpServer, fires the web view's download listener as the page
 * link would, copies the file itself as the download manager would, and broadcasts completion. A
 * second conversion unpacks the zip into the cache folder; its entries are zero bytes, so no
 * library loads and the download page is offered again.
 */
package org.test.flashtest.convertimgformat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import android.app.DownloadManager;
import android.content.Context;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import decorder.scapDec.convertFormat.UseFreeImage;
import decorder.scapDec.convertFormat.NaverBlogFileDownloadActivity;
import tools.FromStartPage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image format converter that the start page opens: its formats but PDF are written by the
 * FreeImage library, which the app fetches from its blog page the first time. The page's
 * attachment is served on loopback; the test plays the page's link and the system's download
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertFormatTest {

    /**
     * Stays null until the test starts a server, so stopServer does nothing for a test that fails
     * before that point.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Writes a 60×40 green JPEG, opens the converter and chooses the gallery menu item. It answers
     * the pick request with the file's Uri, then checks that the file list holds exactly the one
     * picture.
     */
    private ConvertImgFormatActivity openWithAPicture() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ConvertImgFormatActivity converter = FromStartPage.open(42, ConvertImgFormatActivity.class).get();
        shadowOf(converter).clickMenuItem(R.id.menu_picture_from_gallery);
        ShadowActivity.IntentForResult pick;
        // Skips other started activities until one carries request code 200 or 201, the request
        // that receiveResult answers.
        do {
            pick = shadowOf(converter).getNextStartedActivityForResult();
        } while (pick.requestCode != 200 && pick.requestCode != 201);
        shadowOf(converter).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        FromStartPage.waitABit();
        assertEquals(1, ((ListView) converter.findViewById(R.id.fileLv)).getAdapter().getCount());
        return converter;
    }

    /**
     * Selects the spinner entry whose text equals name; if nothing matches, the selection stays as
     * it was. Idling then runs the work the selection queued on the main looper before converting.
     */
    private static void chooseFormat(ConvertImgFormatActivity converter, String name) {
        Spinner formats = converter.findViewById(R.id.imgTypeSpinner);
        for (int i = 0; i < formats.getAdapter().getCount(); i++) {
            if (name.equals(formats.getAdapter().getItem(i))) {
                formats.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses OK and confirms the dialog, then waits a fixed fifty rounds for the background
     * conversion, without checking for an end.
     */
    private static void convert(ConvertImgFormatActivity converter) {
        converter.findViewById(R.id.okBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) {
            FromStartPage.waitABit();
        }
    }

    /** A library archive as the blog offers it: the library for two processor kinds. */
    private static byte[] libraryZip() throws Exception {
        // Each entry is 4096 zero bytes: enough to be unpacked as a file, but not a loadable
        // library, which the final isLoadedLibrary check relies on.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String folder : new String[] {"arm64-v8a", "armeabi"}) {
                zip.putNextEntry(new ZipEntry(folder + "/libFreeImage2.so"));
                zip.write(new byte[4096]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void otherFormatsFirstFetchTheFreeImageLibraryFromItsBlogPage() throws Exception {
        ConvertImgFormatActivity converter = openWithAPicture();
        chooseFormat(converter, "PNG");
        convert(converter);
        ShadowActivity.IntentForResult download = shadowOf(converter).getNextStartedActivityForResult();
        // Skips other started activities until the download page appears; if none is left,
        // download is null and the assert below reports it.
        while (download != null && !NaverBlogFileDownloadActivity.class.getName().equals(download.intent.getComponent().getClassName())) {
            download = shadowOf(converter).getNextStartedActivityForResult();
        }
        assertTrue("the library's download page opens", download != null);

        final byte[] attachment = libraryZip();
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/attach", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            // The fixed content length lets the client read exactly attachment.length bytes.
            exchange.sendResponseHeaders(200, attachment.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(attachment);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/attach";

        NaverBlogFileDownloadActivity page = Robolectric.buildActivity(NaverBlogFileDownloadActivity.class, download.intent)
                .setup().visible().get();
        WebView web = page.findViewById(R.id.webView);
        // The page itself loads the blog over https; only the download link given below points at
        // the loopback server.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.blog.naver.com/"));

        // the page's attachment link
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0",
                "inline; filename=\"" + UseFreeImage.ZIP_FILE + "\"", "application/zip", attachment.length);
        DownloadManager downloads = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        // The download listener must enqueue exactly one request with the system download manager.
        assertEquals(1, shadowDownloads.getRequestCount());
        DownloadManager.Request request = shadowDownloads.getRequest(0) != null ? shadowDownloads.getRequest(0) : shadowDownloads.getRequest(1);
        assertEquals(url, shadowOf(request).getUri().toString());
        File target = new File(shadowOf(request).getDestination().getPath());
        // The destination must be the path the library code reads the zip from, so the bytes
        // fetched below land where conversion looks for them.
        assertEquals(new File(UseFreeImage.ZIP_FILE_PATH), target);

        // the download manager fetches it and tells it is done
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Copies the response in 4096-byte chunks, acting as the download manager; the loop ends
        // when read returns zero or −1.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The broadcast carries no download id; the checks below show that the page finishes with
        // RESULT_OK on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The file at the target holds exactly the served bytes.
        assertArrayEquals(attachment, Files.readAllBytes(target.toPath()));

        // converting again unpacks it into the app's place for the library; it is not a library
        // that loads here, so the page is offered again
        convert(converter);
        // The second conversion unpacks both processor folders of the archive under the cache
        // directory.
        assertTrue(new File(converter.getCacheDir(), "armeabi/libFreeImage2.so").isFile());
        assertTrue(new File(converter.getCacheDir(), "arm64-v8a/libFreeImage2.so").isFile());
        // The zero-filled files do not load, so the library stays unloaded and the next started
        // activity is the download page again.
        assertTrue(!UseFreeImage.isLoadedLibrary());
        download = shadowOf(converter).getNextStartedActivityForResult();
        assertEquals(NaverBlogFileDownloadActivity.class.getName(), download.intent.getComponent().getClassName());
    }
}
