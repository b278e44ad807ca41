/*
 * Reads an input stream to its end in 1 KB chunks and returns the bytes decoded with the platform
 * default charset, leaving the stream open.
 */
package org.test.flashtest.util.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static String readToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
        }
        return baos.toString();
    }
}
