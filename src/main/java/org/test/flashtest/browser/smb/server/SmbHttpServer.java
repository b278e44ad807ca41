/*
 * Serves SMB files over local HTTP. setFiles records a current file and a list of files, and serve
 * matches the last path segment of each request URI against their names, then streams the matched
 * file through SmbFileStream. A Range header with a positive start gets a 206 response cut to the
 * requested bytes; otherwise the whole file is sent with 200. An unmatched name gets 404 and an
 * I/O failure gets 403, and every response carries Accept-Ranges: bytes. setFiles must run before
 * requests for those files arrive, because serve reads both fields directly.
 */
package org.test.flashtest.browser.smb.server;

import jcifs.smb.SmbFile;

import android.os.Environment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.test.flashtest.util.ErrorLogger;

public class SmbHttpServer extends HttpServer {

    /**
     * Checked before files on each request, so it wins when a listed file has the same name.
     */
    private SmbFile currentFile;
    protected List<SmbFile> files;

    private static Pattern mediaPattern = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$");

    protected SmbHttpServer(int port) throws IOException {
        super(port, Environment.getExternalStorageDirectory());
    }

    public SmbHttpServer() throws IOException {
        this(0);
    }

    /**
     * Replaces both lookup sources at once; a null list leaves only currentFile servable.
     */
    public void setFiles(SmbFile currentFile, List<SmbFile> fileList) {
        this.currentFile = currentFile;
        this.files = fileList;
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms,
            Properties files) {
        Response response = null;
        try {
            // A null segment, from a URI shorter than two characters, matches no name, so the
            // request ends in 404.
            String lastSegment = getLastSegment(uri);

            // Only the current file or one of the listed files is served
            SmbFile f = null;
            if (currentFile != null && currentFile.getName().equals(lastSegment)) {
                f = currentFile;
            } else {
                if (this.files != null) {
                    for (SmbFile sf : this.files) {
                        if (sf != null && sf.getName().equals(lastSegment)) {
                            f = sf;
                            break;
                        }
                    }
                }
            }
            if (f == null) {
                response = new Response("404 Not Found", "text/plain", null);
            } else {
                String range = header.getProperty("range");
                long start = 0;
                long end = -1;
                // Only the "bytes=start-end" form is parsed. For "bytes=200-" start becomes 200
                // before the empty end throws NumberFormatException, so end stays -1, meaning up
                // to the last byte. For "bytes=-500" minus is 0, nothing is parsed and start stays
                // 0.
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        if (minus > 0) {
                            try {
                                start = Long.parseLong(range.substring(0, minus));
                                end = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    }
                }
                ErrorLogger.info("Explorer", "Request: " + range + " from: " + start + ", to: " + end);

                SmbFileStream sfs = new SmbFileStream(f);
                long len = sfs.getLength();

                long newLen;

                // A start of 0, whether absent or requested, falls through to the full 200
                // response.
                if (range != null && (start > 0)) {
                    // With len=1000 the last index is 999, so start=1000 or more gets 416.
                    if (start >= len) {
                        response = new Response("416 Requested Range Not Satisfiable", "text/plain", null);
                        response.addHeader("Content-Range", "bytes 0-0/" + len);
                    } else {
                        if (end < 0 || end >= len) {
                            end = len - 1;
                        }
                        // The length runs from start to the requested end, capped at the end of
                        // the file. With len=1000, start=200 and no end, newLen is 800.
                        newLen = end - start + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        ErrorLogger.info("Explorer", "start=" + start + ", endAt=" + end
                                + ", newLen=" + newLen);
                        sfs.skip(start);
                        ErrorLogger.info("Explorer", "Skipped " + start + " bytes");
                        // The body stops after newLen bytes, at the requested end.
                        final long rangeLen = newLen;
                        response = new Response("206 Partial Content",
                                sfs.getMimeType(), new FilterInputStream(sfs) {
                                    // left counts the bytes still allowed; both read methods
                                    // return -1 once it reaches 0, so no byte after end is sent.
                                    private long left = rangeLen;

                                    @Override
                                    public int read() throws IOException {
                                        return left-- > 0 ? super.read() : -1;
                                    }

                                    @Override
                                    public int read(byte[] b, int off, int len) throws IOException {
                                        // The read size is capped by left: with 800 left and a
                                        // 4096-byte buffer, at most 800 bytes are requested.
                                        int n = left > 0 ? super.read(b, off, (int) Math.min(len, left)) : -1;
                                        // Math.max keeps an end-of-stream -1 from being added back
                                        // to left.
                                        left -= Math.max(n, 0);
                                        return n;
                                    }
                                });
                        response.addHeader("Content-length", "" + newLen);
                        // With len=1000, start=200 and no end, this sends bytes 200-999/1000.
                        response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + len);
                    }
                } else {
                    // The full stream is opened and handed to the response without any skip.
                    sfs.open();
                    response = new Response("200 OK", sfs.getMimeType(), sfs);
                    response.addHeader("Content-Length", "" + len);
                }
            }
        } catch (IOException ioe) {
            // Any IOException, including one from SmbFileStream, ends in 403 instead of
            // propagating.
            ErrorLogger.error(ioe);
            response = new Response("403 Forbidden", "text/plain", null);
        }
        // Added after every branch, so 404, 403 and 416 replies also advertise byte ranges.
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Returns the text after the final slash, or the whole string when there is no slash. Null and
     * one-character input return null, so "/" yields null and "/dir/a.mp3" yields "a.mp3".
     */
    public static String getLastSegment(String url) {
        String value = null;
        if (url != null && url.length() >= 2) {
            int pos = url.lastIndexOf('/');
            if (pos != -1) {
                value = url.substring(pos + 1);
            } else {
                value = url;
            }
        }
        return value;
    }

    public String getBaseUrl() {
        // Builds a loopback URL from the port field that HttpServer holds.
        return "http://127.0.0.1:" + port;
    }
}
