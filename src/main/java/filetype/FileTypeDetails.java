/*
 * Reads a torrent file of at most 4 MiB whole into memory and decodes its top-level bencoded value
 * with the nested Bencode reader. From that value it adds rows for name, file count, total size,
 * tracker, creator, creation date and comment to the caller's list. add skips missing or empty
 * values. Any read or parse error is logged and ends the listing, and rows already added stay in
 * the list.
 */
package filetype;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NumberFormats;

/**
 * Details of a torrent file: its bencoded dictionary gives the name, the files and their size,
 * the tracker, the creator, the date and the comment.
 */
public class FileTypeDetails {
    /**
     * Larger files add no rows at all, which caps how much memory readAll can use.
     */
    private static final int MAX_TORRENT_SIZE = 4 * 1024 * 1024;

    public static void addDetails(File f, ArrayList<DetailItem> items, AtomicBoolean cancel) {
        try {
            if (f.length() > MAX_TORRENT_SIZE) {
                return;
            }
            Object root = new Bencode(readAll(f)).next();
            // Cancellation is checked only once, after parsing. A root that is not a dictionary
            // adds nothing.
            if (!(root instanceof Map) || (cancel != null && cancel.get())) {
                return;
            }
            Map<?, ?> torrent = (Map<?, ?>) root;
            Object info = torrent.get("info");
            if (info instanceof Map) {
                Map<?, ?> infoMap = (Map<?, ?>) info;
                add(items, "Name", text(infoMap.get("name")));
                long size = 0;
                int fileCount = 0;
                Object files = infoMap.get("files");
                // A files list means a multi-file torrent: entries that have a Long length are
                // summed and counted, and other entries are skipped. Otherwise a single length
                // counts as one file. With neither, the rows show 0 files and 0 bytes.
                if (files instanceof List) {
                    for (Object entry : (List<?>) files) {
                        if (entry instanceof Map && ((Map<?, ?>) entry).get("length") instanceof Long) {
                            size += (Long) ((Map<?, ?>) entry).get("length");
                            fileCount++;
                        }
                    }
                } else if (infoMap.get("length") instanceof Long) {
                    size = (Long) infoMap.get("length");
                    fileCount = 1;
                }
                add(items, "Files", String.valueOf(fileCount));
                add(items, "Total size", NumberFormats.formatNumber(size) + " byte");
            }
            add(items, "Tracker", text(torrent.get("announce")));
            add(items, "Created by", text(torrent.get("created by")));
            if (torrent.get("creation date") instanceof Long) {
                // The creation date is in Unix seconds, so it is multiplied by 1000 to get the
                // milliseconds that Date expects; for example, 1 becomes 1000.
                Date date = new Date((Long) torrent.get("creation date") * 1000L);
                add(items, "Creation date", DateFormat.getDateTimeInstance().format(date));
            }
            add(items, "Comment", text(torrent.get("comment")));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static void add(ArrayList<DetailItem> items, String key, String value) {
        if (value != null && value.length() > 0) {
            items.add(new DetailItem(key, value));
        }
    }

    private static String text(Object value) {
        // Only byte strings become text. Longs, lists and maps give null, which add skips.
        if (value instanceof byte[]) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    private static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Bencoding: integers (i42e) as Long, strings (4:spam) as byte[], lists (l...e) and
     * dictionaries (d...e, keys read as text).
     */
    private static class Bencode {
        private final byte[] data;
        private int pos;

        Bencode(byte[] data) {
            this.data = data;
        }

        /**
         * Reads one value at pos and leaves pos just past it, recursing for list items and
         * dictionary entries. The pos++ after each loop skips the closing 'e'.
         */
        Object next() throws IOException {
            if (pos >= data.length) {
                throw new IOException("Unexpected end of torrent data");
            }
            byte b = data[pos];
            if (b == 'i') {
                pos++;
                // For i42e, readUntil returns "42" and leaves pos after the e. Text that is not a
                // number throws NumberFormatException, which addDetails catches.
                return Long.parseLong(readUntil('e'));
            } else if (b == 'l') {
                pos++;
                List<Object> list = new ArrayList<Object>();
                while (peek() != 'e') {
                    list.add(next());
                }
                pos++;
                return list;
            } else if (b == 'd') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                while (peek() != 'e') {
                    // Keys must be byte strings; any other value makes this cast throw
                    // ClassCastException, which addDetails also catches.
                    String key = new String((byte[]) next(), "UTF-8");
                    map.put(key, next());
                }
                pos++;
                return map;
            } else if (b >= '0' && b <= '9') {
                // For 4:spam the length is 4 and pos stands on the s. The bounds check keeps
                // arraycopy inside data.
                int length = Integer.parseInt(readUntil(':'));
                if (length < 0 || pos + length > data.length) {
                    throw new IOException("Bad string length in torrent data");
                }
                byte[] bytes = new byte[length];
                System.arraycopy(data, pos, bytes, 0, length);
                pos += length;
                return bytes;
            }
            throw new IOException("Bad torrent data at " + pos);
        }

        private byte peek() throws IOException {
            if (pos >= data.length) {
                throw new IOException("Unexpected end of torrent data");
            }
            return data[pos];
        }

        /**
         * Returns the ASCII text from pos up to the end byte and moves pos past that byte. If the
         * byte never comes, peek throws.
         */
        private String readUntil(char end) throws IOException {
            int start = pos;
            while (peek() != end) {
                pos++;
            }
            String s = new String(data, start, pos - start, "US-ASCII");
            pos++;
            return s;
        }
    }
}
