/*
 * Streams a single file to the client as an attachment. handle takes the path from the "file"
 * parameter and answers 404 when it is absent. sendFile, which FileListing also calls for plain
 * paths, checks the file with HttpServerService.isShared and isFile. It then sets the type, name
 * and length headers and copies the bytes in 64 KB chunks.
 */
package org.jalvovia.fileserver.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.http.handler.RequestHandler;
import org.test.flashtest.util.ErrorLogger;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.util.MimeTypeUtil;

/**
 * Sends one file ("file") as a download.
 */
public class DownloadFileServlet implements RequestHandler {

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        String file = request.getParameter("file");
        try {
            if (file == null) {
                FileListServlet.sendStatus(response, 404, "Not Found");
            } else {
                sendFile(new File(file), response);
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /** Sends file; 404 when it is no file below the shared root */
    public static void sendFile(File file, ServerResponse response) throws IOException {
        if (!HttpServerService.isShared(file) || !file.isFile()) {
            FileListServlet.sendStatus(response, 404, "Not Found");
            return;
        }
        int dot = file.getName().lastIndexOf('.');
        response.setStatus(200);
        response.setReason("OK");
        // The extension is the text after the last dot, so "photo.tar.gz" gives "gz". A name
        // without a dot passes null to the MIME lookup.
        response.setContentType(MimeTypeUtil.getMimeType(dot >= 0 ? file.getName().substring(dot + 1) : null));
        // Double quotes are removed so the name cannot end the quoted filename value early.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
        // The length is sent before the body so the client can tell when the download is complete.
        response.setLongHeader("Content-Length", file.length());
        OutputStream out = response.getOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
