package org.jalvovia.server.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jalvovia.fileserver.LineReader;

/**
 * The body of a multipart/form-data request: its plain fields, and its file parts, each kept in a
 * temporary file until delete() is called.
 */
public class MultipartForm {
    private final HashMap<String, String> fields = new HashMap<String, String>();
    private final List<UploadItem> items = new ArrayList<UploadItem>();

    /** The value of a plain field, or null */
    public String get(String name) {
        return fields.get(name);
    }

    /** Every part, files and plain fields, in the order they came */
    public List<UploadItem> getUploadItems() {
        return items;
    }

    /** Removes the temporary files of the parts */
    public void delete() {
        for (UploadItem item : items) {
            item.getTempFile().delete();
        }
    }

    /**
     * Reads a multipart body whose parts are separated by boundary; the parts are written to
     * temporary files in tempDir.
     */
    public static MultipartForm parse(InputStream in, String boundary, File tempDir) throws IOException {
        MultipartForm form = new MultipartForm();
        byte[] first = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        if (!readUntil(in, first, null)) {
            return form;
        }
        File temp = null;
        try {
            while (true) {
                int a = in.read();
                int b = in.read();
                if (a != '\r' || b != '\n') {
                    break; // "--" after the boundary ends the body
                }
                String fieldName = null;
                String fileName = null;
                String line;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                        fieldName = headerParameter(line, "name");
                        fileName = headerParameter(line, "filename");
                    }
                }
                temp = File.createTempFile("upload", ".part", tempDir);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
                boolean found;
                try {
                    found = readUntil(in, delimiter, out);
                } finally {
                    out.close();
                }
                UploadItem item = new UploadItem(fileName, temp);
                form.items.add(item);
                if (fileName == null && fieldName != null) {
                    form.fields.put(fieldName, readText(temp));
                }
                if (!found) {
                    break;
                }
            }
        } catch (IOException e) {
            form.delete();
            if (temp != null) {
                temp.delete();
            }
            throw e;
        }
        return form;
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /** The value of name="..." in a header line, or null */
    static String headerParameter(String line, String name) {
        String lower = line.toLowerCase(Locale.US);
        int pos = 0;
        while ((pos = lower.indexOf(name + "=", pos)) >= 0) {
            // "name=" must not be the end of "filename="
            if (pos > 0 && Character.isLetter(lower.charAt(pos - 1))) {
                pos += name.length();
                continue;
            }
            int start = pos + name.length() + 1;
            if (start < line.length() && line.charAt(start) == '"') {
                int end = line.indexOf('"', start + 1);
                return line.substring(start + 1, end < 0 ? line.length() : end);
            }
            int end = line.indexOf(';', start);
            return line.substring(start, end < 0 ? line.length() : end).trim();
        }
        return null;
    }

    /** A header line without its CRLF, read as UTF-8; null at the end of the stream */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        LineReader reader = new LineReader(in);
        byte[] buffer = new byte[1024];
        int n;
        while ((n = reader.readLine(buffer, 0, buffer.length)) > 0) {
            line.write(buffer, 0, n);
            if (buffer[n - 1] == '\n') {
                break;
            }
        }
        if (n == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8").replace("\r", "").replace("\n", "");
    }

    /**
     * Copies the stream to out (when not null) until delimiter, which is consumed and not copied
     * (Knuth-Morris-Pratt search). Returns false if the stream ended first.
     */
    static boolean readUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        int[] failure = new int[delimiter.length];
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k]) {
                k = failure[k - 1];
            }
            if (delimiter[i] == delimiter[k]) {
                k++;
            }
            failure[i] = k;
        }
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            while (matched > 0 && (byte) b != delimiter[matched]) {
                int keep = failure[matched - 1];
                if (out != null) out.write(delimiter, 0, matched - keep);
                matched = keep;
            }
            if ((byte) b == delimiter[matched]) {
                matched++;
                if (matched == delimiter.length) {
                    return true;
                }
            } else if (out != null) {
                out.write(b);
            }
        }
        if (out != null) out.write(delimiter, 0, matched);
        return false;
    }
}
