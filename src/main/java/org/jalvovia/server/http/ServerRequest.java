/*
 * Parses one HTTP request from a connection's stream: the request line, the headers (keyed in
 * lower case), and the parameters from the query and from an url-encoded body. The body is wrapped
 * so that it ends after Content-Length bytes. A multipart body is parsed lazily on the first call
 * to getMultipartForm or getParameter, and that form, or the IOException it raised, is kept so
 * later calls see the same result.
 */
package org.jalvovia.server.http;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One HTTP request read from a connection: the request line, the headers, the parameters of the
 * query (and of a form body) and the body itself, which is read no further than its Content-Length.
 */
public class ServerRequest {
    private String method;
    private RequestTarget target;
    private final HashMap<String, String> headers = new HashMap<String, String>();
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private InputStream body;
    private File tempDir;
    /**
     * Both stay null until the first getMultipartForm call, and at most one of them is ever set.
     */
    private MultipartForm multipartForm;
    private IOException multipartError;

    /**
     * Reads the request line and headers from in; null when the connection ends first. Parts of a
     * multipart body are kept in tempDir.
     */
    public static ServerRequest read(InputStream in, File tempDir) throws IOException {
        String requestLine = MultipartForm.readLine(in);
        // Empty lines before the request line are skipped.
        while (requestLine != null && requestLine.length() == 0) {
            requestLine = MultipartForm.readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        // Only the method and the target are used, so "GET /a.txt" without a version is accepted
        // too.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("Bad request line: " + requestLine);
        }
        ServerRequest request = new ServerRequest();
        request.tempDir = tempDir;
        request.method = parts[0];
        request.target = new RequestTarget(parts[1]);
        String line;
        while ((line = MultipartForm.readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Header names are lower-cased, so getHeader ignores case, and a repeated header
                // keeps only its last value.
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        request.addParameters(request.target.getQuery());
        // Without a valid Content-Length the limit is 0, so the body reads nothing.
        request.body = new BoundedInputStream(in, Math.max(0, request.getContentLength()));
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            // The url-encoded body is taken as a single line of the bounded body, so the whole
            // request stream is never read past its Content-Length.
            request.addParameters(MultipartForm.readLine(request.body));
        }
        return request;
    }

    private void addParameters(String query) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // Each '+' becomes a space before decoding, so "a+b" gives "a b" while "%2B" gives
                // "+". A repeated key keeps its last value.
                parameters.put(RequestTarget.decode(pair.substring(0, eq).replace('+', ' ')),
                        RequestTarget.decode(pair.substring(eq + 1).replace('+', ' ')));
            } else if (pair.length() > 0) {
                // A pair without '=', such as "flag", is stored with an empty value, and "=x" is
                // stored under the key "=x".
                parameters.put(RequestTarget.decode(pair), "");
            }
        }
    }

    public String getMethod() {
        return method;
    }

    public RequestTarget getTarget() {
        return target;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    /** The length of the body, or -1 when the request gives none */
    public long getContentLength() {
        try {
            String length = getHeader("Content-Length");
            // A header such as "abc" fails to parse and also gives -1.
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A parameter of the query or of a form body (url-encoded or multipart), or null.
     */
    public String getParameter(String name) {
        String value = parameters.get(name);
        // Query and url-encoded values come first, and the multipart fields are only looked at
        // when neither has the name.
        if (value == null && isMultipart()) {
            try {
                value = getMultipartForm().get(name);
            } catch (IOException e) {
                // The IOException is wrapped because this method declares none.
                throw new IllegalStateException("Could not read the form body", e);
            }
        }
        return value;
    }

    private boolean isMultipart() {
        String contentType = getHeader("Content-Type");
        return contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data");
    }

    /** The multipart body, read at the first call; empty when the body is not multipart */
    public synchronized MultipartForm getMultipartForm() throws IOException {
        // A failed parse is not retried, since the body has already been partly consumed.
        if (multipartError != null) {
            throw multipartError;
        }
        if (multipartForm == null) {
            String contentType = getHeader("Content-Type");
            // For "multipart/form-data; boundary=xyz" this gives "xyz".
            String boundary = contentType != null ? MultipartForm.headerParameter(contentType, "boundary") : null;
            try {
                multipartForm = isMultipart() && boundary != null ? MultipartForm.parse(body, boundary, tempDir) : new MultipartForm();
            } catch (IOException e) {
                multipartError = e;
                throw e;
            }
        }
        return multipartForm;
    }

    /** The languages of Accept-Language, in the order given */
    public List<Locale> getLocales() {
        List<Locale> locales = new ArrayList<Locale>();
        String accept = getHeader("Accept-Language");
        if (accept != null) {
            for (String range : accept.split(",")) {
                // "en-US;q=0.8" gives the tag "en-US", and the q weight is ignored, so the order
                // is the order of the header.
                String tag = range.split(";")[0].trim();
                if (tag.length() > 0 && !tag.equals("*")) {
                    String[] parts = tag.split("-");
                    // "en-US" gives Locale("en", "US"), and a third part such as in "zh-Hant-TW"
                    // is dropped.
                    locales.add(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
                }
            }
        }
        return locales;
    }

    /** The body, which ends after Content-Length bytes */
    private static class BoundedInputStream extends FilterInputStream {
        /**
         * The bytes of the body not yet read, and 0 or less ends the stream.
         */
        private long remaining;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = super.read();
            if (b >= 0) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            // The request is cut to what remains: with 10 bytes left, a 1024-byte read asks for at
            // most 10. The cast cannot overflow because the minimum is no larger than the int
            // length.
            int n = super.read(buffer, offset, (int) Math.min(length, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        /**
         * The underlying socket stream must stay open, because the response is written to the same
         * socket.
         */
        @Override
        public void close() {
            // the connection stays open for the response
        }
    }
}
