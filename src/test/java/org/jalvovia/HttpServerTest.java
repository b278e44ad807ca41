/*
 * End-to-end test of the HTTP file server, driven from the start page's button with real
 * HttpURLConnection requests. It sets the Wi-Fi address to loopback and stores port 0 and a share
 * folder in HttpServerService's preferences before the server starts. It then checks the listing,
 * a download, uploads by form and by widget, a 404 outside the share, and that connections fail
 * after stopping. The helpers read bodies, GET with a 200 check, build multipart POSTs, and pull
 * hrefs out of listing HTML.
 */
package org.jalvovia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvero.zippertools.R;
import org.jalvovia.ui.HttpServerActivity;
import org.jalvovia.ui.HttpServerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.test.flashtest.Device;
import org.test.flashtest.StartPageActivity;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    /**
     * Reads to end of stream in 4096-byte chunks, closes the stream, and decodes the bytes as
     * UTF-8.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The status is checked before reading, so a failing request reports its code.
        assertEquals(200, connection.getResponseCode());
        return read(connection.getInputStream());
    }

    /** Posts one file as a browser's form does (multipart/form-data), with the extra plain fields */
    static HttpURLConnection post(String url, String fileName, String content, String... fields) throws Exception {
        // nanoTime gives each request its own boundary; the field values and file content must not
        // contain it.
        String boundary = "----form" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // fields are name/value pairs, so ("name", "w.txt") becomes one part named "name" with the
        // value "w.txt". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part comes last and is followed by the closing delimiter, the boundary with
        // "--" on both sides.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--")
                .append(boundary).append("--\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // The response is not read here; the caller asks for the response code and then reads the
        // body or disconnects.
        return connection;
    }

    static String link(String page, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
        assertTrue(text + " in " + page, m.find());
        // Returns the href of the first link whose text matches exactly, with &amp; turned back
        // into &.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void startListDownloadUploadAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's Wi-Fi address is this machine's loopback; the port setting 0 takes a free port
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        File share = new File(Environment.getExternalStorageDirectory(), "share");
        new File(share, "sub").mkdirs();
        Files.write(new File(share, "a.txt").toPath(), "content of a".getBytes());
        // Port 0 makes the server take a free port, which getPort reports once the service has
        // started.
        app.getSharedPreferences(HttpServerService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(HttpServerService.PORT, 0).putString(HttpServerService.ROOT_DIR, share.getAbsolutePath()).apply();

        // the start page's HTTP server button
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        start.findViewById(R.id.httpserver_tv).performClick();
        HttpServerActivity activity = Robolectric.buildActivity(HttpServerActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        TextView address = (TextView) activity.findViewById(R.id.httpAddressTv);
        TextView button = (TextView) activity.findViewById(R.id.httpStartStopBtn);
        assertEquals(app.getString(R.string.start_server), button.getText().toString());

        button.performClick();
        ServiceController<HttpServerService> service = Robolectric.buildService(HttpServerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Advances the main looper by a second so that delayed work can show the address and the
        // stop label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String root = "http://127.0.0.1:" + HttpServerService.getPort() + "/";
        assertEquals(root, address.getText().toString());
        assertEquals(app.getString(R.string.stop_server), button.getText().toString());

        // the listing of the shared folder: folders first, then files; a file's link downloads it
        String page = get(root);
        // Folders are listed before files.
        assertTrue(page.indexOf("sub/</a>") < page.indexOf("a.txt</a>"));
        // Hrefs begin with "/", which is cut off so that root's own trailing slash is not doubled.
        assertEquals("content of a", get(root + link(page, "a.txt").substring(1)));
        // A subfolder's page has a ".." link back to its parent.
        assertTrue(get(root + link(page, "sub/").substring(1)).contains("..</a>"));

        // upload by the page's form; the browser is sent back to the folder's page
        Matcher form = Pattern.compile("action=\"/([^\"]*)\"").matcher(page);
        assertTrue(form.find());
        HttpURLConnection upload = post(root + form.group(1), "up.txt", "uploaded by form");
        assertEquals(200, upload.getResponseCode());
        assertTrue(read(upload.getInputStream()).contains("up.txt</a>"));
        // The form upload must land in the share root under the uploaded name.
        assertEquals("uploaded by form", new String(Files.readAllBytes(new File(share, "up.txt").toPath()), "UTF-8"));

        // upload as the upload widget does (/plupload/fileupload.do with the target folder)
        HttpURLConnection widget = post(root + "plupload/fileupload.do?dir=" + new File(share, "sub").getAbsolutePath(),
                "w.txt", "uploaded by widget", "name", "w.txt");
        assertEquals(200, widget.getResponseCode());
        widget.disconnect();
        assertEquals("uploaded by widget", new String(Files.readAllBytes(new File(share, "sub/w.txt").toPath()), "UTF-8"));

        // outside the shared folder nothing is served
        HttpURLConnection outside = (HttpURLConnection) new URL(root + "servlet/DownloadFileServlet?file=/etc/passwd").openConnection();
        // A path outside the share folder returns 404.
        assertEquals(404, outside.getResponseCode());

        // stop
        button.performClick();
        // Stopping records a stopService call; the service is then destroyed by hand, because
        // Robolectric does not run that lifecycle itself.
        assertEquals(HttpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the stop, the address goes back to the no-URL text.
        assertEquals(app.getString(R.string.no_url_yet), address.getText().toString());
        try {
            // Only a ConnectException passes here; a response or any other exception fails the
            // test.
            new URL(root).openConnection().getInputStream();
            fail("still serving");
        } catch (ConnectException expected) {
        }
    }
}
