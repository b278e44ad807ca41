/*
 * Copies one file on disk to another path in 1 KB chunks. The caller supplies both absolute paths,
 * and the destination is created or overwritten.
 */
package decorder.scapDec.convertFormat;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.test.flashtest.util.Logger;

public class NativeUtil {
    private static final String TAG = "NativeUtil";

    public static void installLibrary(final Context context, String srcLibraryPath, String destLibraryPath) throws IOException {
        Logger.info(TAG, "Install Native Library from " + srcLibraryPath + " to " + destLibraryPath);
        final int BUFFER = 1024;
        byte[] data = new byte[BUFFER];
        int count;

        InputStream input = new FileInputStream(srcLibraryPath);

        if (input == null) {
            throw new FileNotFoundException("File " + srcLibraryPath + " was not found inside JAR");
        }

        OutputStream output = new FileOutputStream(destLibraryPath);
        try {
            // read returns -1 only at end of stream, and each write uses count rather than the
            // buffer length because the last chunk is usually shorter than 1024 bytes.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } finally {
            output.close();
            input.close();
        }
    }
}
