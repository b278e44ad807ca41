package org.jalvovia.server.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The target of a request line ("/a/b/file.txt?x=1"), decoded: its directory part up to and with
 * the last '/' ("/a/b/"), its last segment ("file.txt", null when the target ends with '/') and its
 * query ("x=1", or null).
 */
public class RequestTarget {
    private final String path;
    private final String fileName;
    private final String query;

    public RequestTarget(String target) {
        int q = target.indexOf('?');
        query = q >= 0 ? target.substring(q + 1) : null;
        String decoded = decode(q >= 0 ? target.substring(0, q) : target);
        if (!decoded.startsWith("/")) {
            decoded = "/" + decoded;
        }
        int slash = decoded.lastIndexOf('/');
        path = decoded.substring(0, slash + 1);
        fileName = slash + 1 < decoded.length() ? decoded.substring(slash + 1) : null;
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getQuery() {
        return query;
    }

    /** The whole decoded path: directory and last segment */
    public String getFullPath() {
        return fileName != null ? path + fileName : path;
    }
}
