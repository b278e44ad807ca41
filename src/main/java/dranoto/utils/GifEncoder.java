/*
 * Builds a GIF89a file byte by byte on a background thread. encode starts the thread, and write
 * decodes each file through decode and scales it to the first frame's size. write emits the header
 * with its fixed palette once, then per frame a control block and an image whose pixels are mapped
 * to palette indexes and LZW-compressed by writeLzw through BlockWriter. Unreadable files are
 * skipped; if none is readable or an error is thrown, the output file is deleted. Listener calls
 * come on the encoding thread.
 */
package dranoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.test.flashtest.util.ErrorLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an animated GIF that loops for ever from a list of image files, on a thread of its own:
 * every frame is scaled to the size of the first (its longest side at most MAX_SIDE) and reduced
 * to a fixed palette of 252 colours (6 reds, 7 greens, 6 blues), each shown for delay ms.
 */
public class GifEncoder {

    public interface EncodeListener {
        /**
         * progress is the 1-based position in the list of the file just written and total is the
         * list's size, so skipped files leave gaps in the count.
         */
        void onProgress(int progress, int total);

        /** The GIF was written (true) or no picture could be read (false). */
        void onComplete(boolean success);

        /** Writing failed with an error (the file system, memory). */
        void onError();
    }

    public static final int MAX_SIDE = 640;

    public void encode(final List<File> files, final int delay, final File outFile, final EncodeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = write(files, delay, outFile, listener);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                    outFile.delete();
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                if (!success) {
                    outFile.delete();
                }
                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        }, "GifEncoder").start();
    }

    private boolean write(List<File> files, int delay, File outFile, EncodeListener listener) throws IOException {
        if (files == null || files.isEmpty()) {
            return false;
        }
        // The finally block closes the stream before encode may delete the file.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            int width = 0, height = 0;
            int written = 0;
            for (int i = 0; i < files.size(); i++) {
                Bitmap bitmap = decode(files.get(i));
                if (bitmap == null) {
                    continue;
                }
                // The first readable picture fixes the canvas size and triggers the header; later
                // pictures are stretched to that size.
                if (written == 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    writeHeader(out, width, height);
                } else if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if (scaled != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                }
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // Freed as soon as its pixels are copied, before the frame is encoded.
                bitmap.recycle();
                writeFrame(out, pixels, width, height, delay);
                written++;
                if (listener != null) {
                    listener.onProgress(i + 1, files.size());
                }
            }
            // Trailer byte ending the GIF; it is written even when no frame was, and that file is
            // then deleted.
            out.write(0x3B);
            return written > 0;
        } finally {
            out.close();
        }
    }

    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Power-of-two subsampling while the halved longest side still reaches MAX_SIDE; e.g. for
        // 3000 px, 1500 and 750 pass and 375 fails, so sample 4 decodes about 750 px.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            // Exact downscale of whatever subsampling left above MAX_SIDE; e.g. 750 by 500 becomes
            // 640 by 427.
            float scale = MAX_SIDE / (float) side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * GIF stores 16-bit values low byte first.
     */
    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        out.write(0xF7); // global colour table of 256 entries, 8 bits
        // Background colour index and pixel aspect ratio, both 0.
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            int r = 0, g = 0, b = 0;
            if (i < 252) {
                // Entry i holds red level i / 42, green (i / 6) % 7 and blue i % 6, each spread
                // evenly over 0 to 255; entries 252 to 255 stay black.
                r = (i / 42) * 255 / 5;
                g = ((i / 6) % 7) * 255 / 6;
                b = (i % 6) * 255 / 5;
            }
            out.write(r);
            out.write(g);
            out.write(b);
        }
        // loop for ever
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        // Sub-block of 3 bytes: id 1, then a 16-bit loop count of 0 (repeat without end), then the
        // block terminator.
        out.write(3);
        out.write(1);
        writeShort(out, 0);
        out.write(0);
    }

    private static void writeFrame(OutputStream out, int[] pixels, int width, int height, int delay) throws IOException {
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // Packed byte 0 sets no disposal method and no transparency; the delay is in hundredths of
        // a second, so 500 ms becomes 50.
        out.write(0);
        writeShort(out, Math.max(0, delay / 10));
        out.write(0);
        out.write(0);

        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        // Packed byte 0: no local colour table and not interlaced, so the global palette applies.
        out.write(0);

        byte[] indexes = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Each channel is rounded to the nearest palette level (5 steps for red and blue, 6
            // for green); e.g. grey 128 gives 3, 3, 3 and index 3*42 + 3*6 + 3 = 147, and white
            // gives 251.
            int r = (((c >> 16) & 0xff) * 5 + 127) / 255;
            int g = (((c >> 8) & 0xff) * 6 + 127) / 255;
            int b = ((c & 0xff) * 5 + 127) / 255;
            indexes[i] = (byte) (r * 42 + g * 6 + b);
        }
        writeLzw(out, indexes);
    }

    /** LZW-compresses 8-bit indexes into GIF data sub-blocks. */
    private static void writeLzw(OutputStream out, byte[] data) throws IOException {
        final int minCodeSize = 8;
        // With 8-bit roots, code 256 is clear and 257 is end, and new strings start at 258 with
        // 9-bit codes.
        final int clear = 1 << minCodeSize;
        final int end = clear + 1;
        out.write(minCodeSize);

        BlockWriter writer = new BlockWriter(out);
        java.util.HashMap<Integer, Integer> table = new java.util.HashMap<Integer, Integer>();
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        writer.write(clear, codeSize);
        if (data.length == 0) {
            writer.write(end, codeSize);
            writer.finish();
            return;
        }
        int prefix = data[0] & 0xff;
        for (int i = 1; i < data.length; i++) {
            int k = data[i] & 0xff;
            // Key of the current string plus one more index; prefix codes stay below 4096, so the
            // key fits in 20 bits.
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            writer.write(prefix, codeSize);
            if (next < 4096) {
                table.put(key, next++);
                // Widens codes once the next free code passes what the current width can hold,
                // e.g. from 9 to 10 bits after code 512 is assigned, up to 12.
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Once all 4096 codes are used, a clear code resets the table and the width
                // instead of adding the string.
                writer.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            prefix = k;
        }
        writer.write(prefix, codeSize);
        writer.write(end, codeSize);
        writer.finish();
    }

    /** Packs codes little-endian into sub-blocks of at most 255 bytes. */
    private static class BlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int size;
        private int bits;
        private int bitCount;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int codeSize) throws IOException {
            // Codes are packed from the lowest bit up; at most 7 leftover bits plus a 12-bit code
            // fit in the int.
            bits |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                put(bits & 0xff);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[size++] = (byte) b;
            // A full 255-byte sub-block goes out at once with its length byte.
            if (size == 255) {
                flush();
            }
        }

        private void flush() throws IOException {
            if (size > 0) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) {
                put(bits & 0xff);
                bits = 0;
                bitCount = 0;
            }
            flush();
            // A zero-length sub-block ends the image data.
            out.write(0);
        }
    }
}
