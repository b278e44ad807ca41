/*
 * Stores the file parts of a multipart POST in a shared folder named by "dir", then redirects with
 * 303 to that folder's listing. When "dir" is not in the query, getParameter already parses the
 * multipart body, and getMultipartForm hands back that same cached form, so the body is read only
 * once.
 */
package org.jalvovia.fileserver.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jalvovia.server.http.MultipartForm;
import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.http.UploadItem;
import org.jalvovia.server.http.handler.RequestHandler;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.util.ErrorLogger;

/**
 * Saves the files of a multipart form POST into the folder "dir", then sends the browser back to
 * that folder's page (303).
 */
public class FileUploadServlet implements RequestHandler {

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        try {
            String dirName = request.getParameter("dir");
            File dir = dirName != null ? new File(dirName) : null;
            // Anything but a POST naming an existing folder inside the shared folder gets 400,
            // judged on canonical paths by isShared.
            if (!"POST".equalsIgnoreCase(request.getMethod()) || dir == null || !dir.isDirectory() || !HttpServerService.isShared(dir)) {
                FileListServlet.sendStatus(response, 400, "Bad Request");
                return;
            }
            MultipartForm form = request.getMultipartForm();
            try {
                for (UploadItem item : form.getUploadItems()) {
                    // Plain fields and file inputs sent without a chosen file are skipped.
                    if (!item.isFile() || item.getFileName().length() == 0) {
                        continue;
                    }
                    // only the last segment of the name the browser gives is kept
                    String name = item.getFileName().replace('\\', '/');
                    // A browser name such as C:\docs\a.txt becomes C:/docs/a.txt and then a.txt,
                    // and a name ending in a separator becomes empty and is skipped.
                    name = name.substring(name.lastIndexOf('/') + 1);
                    if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                        continue;
                    }
                    // An existing file of that name is overwritten, since FileOutputStream
                    // truncates it.
                    copy(item, new File(dir, name));
                }
            } finally {
                // Runs even when a copy fails, so the temporary part files are removed in every
                // case.
                form.delete();
            }
            response.setStatus(303);
            response.setReason("See Other");
            response.setHeader("Location", FileListServlet.listUrl(dir));
            response.setLongHeader("Content-Length", 0);
            response.complete();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Copies the part's temporary file to target in 64 KB chunks, and closes the input even when
     * the target cannot be opened.
     */
    private static void copy(UploadItem item, File target) throws IOException {
        InputStream in = item.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            in.close();
            throw e;
        }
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
