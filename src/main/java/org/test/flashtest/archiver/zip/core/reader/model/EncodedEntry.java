/*
 * Wraps one zip entry and, when its stored name bytes are neither flagged as UTF-8 nor valid
 * UTF-8, also decodes them in a fallback charset; callers check useAltName and pick getAltName
 * over getName.
 */
package org.test.flashtest.archiver.zip.core.reader.model;

import org.apache.tools.zip.ZipEntry;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * One entry of an EncodedArchiveReader. cached and tempName are kept for the reader's caller,
 * which extracts the entry to a temporary file once.
 */
public class EncodedEntry {

    public boolean cached;
    public String tempName;

    private final ZipEntry entry;
    private String altName;

    public EncodedEntry(ZipEntry entry, String altEncoding) {
        this.entry = entry;
        byte[] raw = entry.getRawName();
        // Example: a name flagged UTF-8, or one whose bytes decode strictly as UTF-8, keeps
        // altName null; only bytes failing both tests are decoded in altEncoding.
        if (raw != null && !entry.getGeneralPurposeBit().usesUTF8ForNames() && !isUtf8(raw)) {
            try {
                altName = new String(raw, altEncoding);
            } catch (Exception e) {
                // An unknown charset name ends here, leaving useAltName false.
                altName = null;
            }
        }
    }

    private static boolean isUtf8(byte[] raw) {
        try {
            // REPORT on both kinds of error makes decode throw instead of substituting characters,
            // so any invalid byte sequence gives false.
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public ZipEntry getZipEntry() {
        return entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean useAltName() {
        return altName != null;
    }

    public String getAltName() {
        return altName;
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    public boolean isFile() {
        return !entry.isDirectory();
    }

    public long getSize() {
        return entry.getSize();
    }
}
