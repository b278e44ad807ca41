/*
 * Renders a folder as an HTML page. handle takes the folder from the "dir" parameter and falls
 * back to the shared root. sendListing checks the folder, sorts its entries and writes rows that
 * link back to this servlet for folders and to DownloadFileServlet for files. It also writes a
 * form that posts uploads to FileUploadServlet for the same folder. sendStatus, encode and escape
 * are package helpers that DownloadFileServlet also uses for its 404 replies.
 */
package org.jalvovia.fileserver.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.http.handler.RequestHandler;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.util.ErrorLogger;

/**
 * The page of one folder ("dir"): its sub folders and files, with links to open and download them,
 * and a form that uploads files into it (FileUploadServlet).
 */
public class FileListServlet implements RequestHandler {

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        String dir = request.getParameter("dir");
        try {
            // A missing or empty "dir" shows the shared root folder.
            sendListing(new File(dir != null && dir.length() > 0 ? dir : HttpServerService.getRootDir().getPath()), response);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /** Sends the page of dir; 404 when it is no folder below the shared root */
    public static void sendListing(File dir, ServerResponse response) throws IOException {
        if (!HttpServerService.isShared(dir) || !dir.isDirectory()) {
            sendStatus(response, 404, "Not Found");
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null when the folder cannot be read, and the page then shows an empty
        // table.
        if (files == null) {
            files = new File[0];
        }
        // Folders come first and names then sort case-insensitively, so "docs/", "Music/",
        // "a.txt", "B.png" appear in that order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // A new formatter is made for each call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder html = new StringBuilder();
        // Paths and names are HTML-escaped wherever they go into markup, and URL-encoded (encode)
        // wherever they go into a query string.
        String title = escape(dir.getPath());
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(title).append("</title></head><body>\n");
        html.append("<h2>").append(title).append("</h2>\n");
        html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"/servlet/FileUploadServlet?dir=")
                .append(encode(dir.getPath())).append("\"><input type=\"file\" name=\"file\" multiple>")
                .append("<input type=\"submit\" value=\"Upload\"></form>\n<table>\n");
        File parent = dir.getParentFile();
        // The ".." row appears only when the parent also passes isShared.
        if (parent != null && HttpServerService.isShared(parent)) {
            html.append("<tr><td><a href=\"").append(listUrl(parent)).append("\">..</a></td><td></td><td></td></tr>\n");
        }
        for (File file : files) {
            String url = file.isDirectory() ? listUrl(file) : "/servlet/DownloadFileServlet?file=" + encode(file.getPath());
            html.append("<tr><td><a href=\"").append(url).append("\">").append(escape(file.getName()))
                    .append(file.isDirectory() ? "/" : "").append("</a></td><td>")
                    .append(file.isDirectory() ? "" : String.valueOf(file.length())).append("</td><td>")
                    .append(dateFormat.format(new Date(file.lastModified()))).append("</td></tr>\n");
        }
        html.append("</table>\n</body></html>\n");
        // Content-Length counts UTF-8 bytes, not characters: a name containing "é" adds two bytes
        // for that one character.
        byte[] page = html.toString().getBytes("UTF-8");
        response.setStatus(200);
        response.setReason("OK");
        response.setContentType("text/html; charset=UTF-8");
        response.setLongHeader("Content-Length", page.length);
        OutputStream out = response.getOutputStream();
        out.write(page);
        out.close();
    }

    static String listUrl(File dir) {
        return "/servlet/FileListServlet?dir=" + encode(dir.getPath());
    }

    static void sendStatus(ServerResponse response, int status, String reason) throws IOException {
        response.setStatus(status);
        response.setReason(reason);
        // A status reply has no body, so its length is zero before complete ends the response.
        response.setLongHeader("Content-Length", 0);
        response.complete();
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    static String escape(String text) {
        // The ampersand is replaced first; otherwise the "&" inside the "&lt;" made next would be
        // escaped again to "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
