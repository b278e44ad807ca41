package org.jalvovia.fileserver;

import java.io.File;
import java.io.IOException;

import org.jalvovia.fileserver.servlet.DownloadFileServlet;
import org.jalvovia.fileserver.servlet.FileListServlet;
import org.jalvovia.fileserver.servlet.ServletEntry;
import org.jalvovia.server.http.RequestTarget;
import org.jalvovia.server.http.ServerRequest;
import org.jalvovia.server.http.ServerResponse;
import org.jalvovia.server.http.handler.RequestHandler;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.util.ErrorLogger;

/**
 * Answers the file server's requests other than the upload widget's: "/servlet/NAME" goes to the
 * servlet of that name (FileHandler.servlets); any other path is a path on the device, a folder
 * giving its page and a file its content. "/" is the shared root folder.
 */
public class FileListing implements RequestHandler {

    @Override
    public void handle(ServerRequest request, ServerResponse response) {
        try {
            RequestTarget target = request.getTarget();
            if ("/servlet/".equals(target.getPath())) {
                for (ServletEntry entry : FileHandler.servlets) {
                    if (entry.getName().equals(target.getFileName())) {
                        RequestHandler servlet = (RequestHandler) entry.getServletClass().newInstance();
                        servlet.handle(request, response);
                        return;
                    }
                }
            }
            String path = target.getFullPath();
            File file = "/".equals(path) ? HttpServerService.getRootDir() : new File(path);
            if (file.isDirectory()) {
                FileListServlet.sendListing(file, response);
            } else {
                DownloadFileServlet.sendFile(file, response);
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        } catch (InstantiationException e) {
            ErrorLogger.log(e);
        } catch (IllegalAccessException e) {
            ErrorLogger.log(e);
        }
    }
}
