package org.test.flashtest.browser.smb.streaming;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.smb.server.HttpServer;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.MimeTypeUtil;
import org.test.flashtest.util.otg.SafFile;

/**
 * Lets a player stream a file that only the storage access framework can read (a USB OTG
 * storage): a loopback HTTP server that answers each request for the file, with an optional
 * "Range: bytes=N-", from the document's content stream. getUrl is what the player opens; close
 * stops the server.
 */
public class SmbConnection extends HttpServer {
    private final SafFile file;

    public SmbConnection(File rootDir, SafFile file) throws IOException {
        super(0, rootDir);
        this.file = file;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port + "/" + Uri.encode(file.getName());
    }

    public void close() {
        stopServer();
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response response;
        try {
            long len = file.length();
            long start = 0;
            String range = header.getProperty("range");
            if (range != null && range.startsWith("bytes=")) {
                int minus = range.indexOf('-');
                if (minus > "bytes=".length()) {
                    start = Long.parseLong(range.substring("bytes=".length(), minus).trim());
                }
            }
            String mimeType = MimeTypeUtil.getMimeType(FileUtils2.getFileExtension(file));
            if (start >= len && start > 0) {
                response = new Response("416 Requested Range Not Satisfiable", "text/plain", null);
                response.addHeader("Content-Range", "bytes */" + len);
            } else {
                InputStream in = ImageViewerApp.instance.getContentResolver().openInputStream(file.getUri());
                if (in == null) {
                    return new Response("404 Not Found", "text/plain", null);
                }
                long skipped = 0;
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                if (start > 0) {
                    response = new Response("206 Partial Content", mimeType, in);
                    response.addHeader("Content-Range", "bytes " + start + "-" + (len - 1) + "/" + len);
                } else {
                    response = new Response("200 OK", mimeType, in);
                }
                response.addHeader("Content-Length", String.valueOf(len - start));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            response = new Response("403 Forbidden", "text/plain", null);
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
