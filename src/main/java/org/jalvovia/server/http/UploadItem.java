package org.jalvovia.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a multipart form: a file (kept in a temporary file until the request ends) or a
 * plain field.
 */
public class UploadItem {
    private final String fileName;
    private final File tempFile;

    public UploadItem(String fileName, File tempFile) {
        this.fileName = fileName;
        this.tempFile = tempFile;
    }

    /** The name that the client gave the file; null for a plain field */
    public String getFileName() {
        return fileName;
    }

    public boolean isFile() {
        return fileName != null;
    }

    public File getTempFile() {
        return tempFile;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(tempFile);
    }
}
