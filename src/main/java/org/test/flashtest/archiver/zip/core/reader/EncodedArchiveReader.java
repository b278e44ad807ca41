package org.test.flashtest.archiver.zip.core.reader;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.archiver.zip.core.reader.model.EncodedEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads a zip whose entry names may be in UTF-8 or in a legacy charset (ALT_ENCODING): names that
 * are not flagged UTF-8 and don't decode as UTF-8 get an alternative name in that charset.
 */
public class EncodedArchiveReader {

    public static final String ALT_ENCODING = "MS949";

    private final ZipFile zipFile;
    private final List<EncodedEntry> entries = new ArrayList<EncodedEntry>();
    private boolean encrypted;

    public EncodedArchiveReader(File file) throws IOException {
        zipFile = new ZipFile(file, "UTF-8");
        Enumeration<ZipEntry> en = zipFile.getEntriesInPhysicalOrder();
        while (en.hasMoreElements()) {
            ZipEntry entry = en.nextElement();
            if (entry.getGeneralPurposeBit().usesEncryption()) {
                encrypted = true;
            }
            entries.add(new EncodedEntry(entry, ALT_ENCODING));
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public List<EncodedEntry> getEntries() {
        return entries;
    }

    /** Writes the entry's data to os, which stays open. */
    public void extractEntry(EncodedEntry entry, OutputStream os) throws IOException {
        InputStream is = zipFile.getInputStream(entry.getZipEntry());
        if (is == null) {
            throw new IOException("no data for " + entry.getName());
        }
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
