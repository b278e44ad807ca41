/*
 * Parses a GIF stream block by block and composites each image onto an ARGB canvas of the logical
 * screen size, storing a full-size bitmap and a delay per frame. read drives readHeader and then
 * readContents. A graphic control extension sets dispose, transparency and delay for the next
 * image. readFrame decodes that image through decodeImageData, draws it, applies the disposal to
 * the canvas and resets those fields. A stream cut short keeps the frames decoded so far.
 */
package org.test.flashtest.viewer.anigif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes every frame of a GIF (87a/89a) into full-size bitmaps, applying each frame's disposal
 * method and transparency, so the players can show frame n as it appears at that point. width and
 * height stay 0 when the stream is no GIF. Clearing running stops a decode in progress after the
 * current frame.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes in GIF are at most 12 bits wide, so a code table never holds more than 4096
     * entries.
     */
    private static final int MAX_CODES = 4096;

    public int width;
    public int height;
    /**
     * Volatile so another thread can clear it; readContents checks it before each block.
     */
    public volatile boolean running = true;

    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();
    private InputStream in;
    private int status;
    private int[] globalTable;
    private int backgroundIndex;
    /**
     * The composed screen, width * height ARGB ints row by row. It carries over from frame to
     * frame and is dropped once read ends.
     */
    private int[] canvas;

    // graphic control extension of the next frame
    private int dispose;
    private boolean transparency;
    private int transIndex;
    private int delay;

    private final byte[] block = new byte[256];

    /**
     * Reads the whole stream, which it closes.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(InputStream is) {
        if (is == null) {
            return status = STATUS_OPEN_ERROR;
        }
        in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is, 16 * 1024);
        status = STATUS_OK;
        try {
            readHeader();
            if (status == STATUS_OK) {
                readContents();
            }
        } catch (IOException e) {
            // A truncated file that already yielded frames still counts as STATUS_OK.
            status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        if (frames.isEmpty()) {
            width = height = 0;
            // A GIF with no image at all is a format error even when no exception occurred.
            if (status == STATUS_OK) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        canvas = null;
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** The frame at index n, or null outside the range or after release. */
    public Bitmap getFrame(int n) {
        if (n < 0 || n >= frames.size()) {
            return null;
        }
        return frames.get(n);
    }

    /** Delay of frame n in milliseconds; 100 where the file gives none. */
    public int getDelay(int n) {
        if (n < 0 || n >= delays.size()) {
            // Out of range gives -1, unlike the 100 ms default given to stored frames.
            return -1;
        }
        return delays.get(n);
    }

    /** Recycles the frames; the decoder then holds none. */
    public void release() {
        running = false;
        for (Bitmap b : frames) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        frames.clear();
        delays.clear();
    }

    public void recycle() {
        release();
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of GIF");
        }
        return b;
    }

    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }

    /** Reads one data sub-block into block and returns its size (0 ends a sequence). */
    private int readBlock() throws IOException {
        int size = readByte();
        int n = 0;
        while (n < size) {
            // read may return fewer bytes than asked, so it loops until the sub-block is complete.
            int count = in.read(block, n, size - n);
            if (count < 0) {
                throw new IOException("unexpected end of GIF");
            }
            n += count;
        }
        return size;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            // skip
        }
    }

    private int[] readColorTable(int count) throws IOException {
        // Always 256 entries, so any 8-bit index is in range even for a small table; unused slots
        // stay 0, which is fully transparent.
        int[] table = new int[256];
        for (int i = 0; i < count; i++) {
            int r = readByte(), g = readByte(), b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packed = readByte();
        backgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n: 7 means 256 colours, 0 means 2.
            globalTable = readColorTable(2 << (packed & 7));
        }
        if (width <= 0 || height <= 0) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        canvas = new int[width * height];
    }

    private void readContents() throws IOException {
        while (running) {
            int code = readByte();
            // 0x2C starts an image, 0x21 an extension and 0x3B ends the file; zero bytes between
            // blocks are skipped.
            if (code == 0x2C) {
                readFrame();
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readBlock();
                    // In the graphic control block, bits 2 to 4 of the packed byte are the
                    // disposal method and bit 0 is the transparency flag. Bytes 1 and 2 are the
                    // delay in hundredths of a second (5 becomes 50 ms), and byte 3 is the
                    // transparent index.
                    int packed = block[0] & 0xff;
                    dispose = (packed >> 2) & 7;
                    transparency = (packed & 1) != 0;
                    delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
                    transIndex = block[3] & 0xff;
                    skipBlocks();
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                return;
            } else if (code != 0) {
                // unknown block: stop with what was decoded
                return;
            }
        }
    }

    private void readFrame() throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A local table overrides the global one; with neither, every index maps to transparent 0.
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        if (table == null) {
            table = new int[256];
        }
        byte[] pixels = decodeImageData(iw * ih);

        // For disposal 3 the canvas is copied before drawing, so it can be put back after this
        // frame is stored.
        int[] saved = dispose == 3 ? canvas.clone() : null;
        int[] act = table;
        int save = 0;
        if (transparency) {
            save = act[transIndex];
            act[transIndex] = 0;
        }
        int pass = 1, inc = 8, iline = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlace) {
                if (iline >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        default:
                            iline = 1;
                            inc = 2;
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }
            int y = line + iy;
            if (y < 0 || y >= height) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int px = x + ix;
                if (px < 0 || px >= width) {
                    continue;
                }
                int index = pixels[i * iw + x] & 0xff;
                int color = act[index];
                // A transparent pixel leaves the canvas as it was, so the earlier frame shows
                // through.
                if (!(transparency && index == transIndex)) {
                    canvas[y * width + px] = color;
                }
            }
        }
        if (transparency) {
            // act may be the global table shared by later frames, so the transparent entry gets
            // its colour back.
            act[transIndex] = save;
        }

        // createBitmap copies the ints, so later changes to canvas don't alter stored frames.
        Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        frames.add(frame);
        delays.add(delay > 0 ? delay : 100);

        // disposal for the next frame
        if (dispose == 2) {
            // Disposal 2 clears the frame's rectangle: to transparent when this frame used
            // transparency, otherwise to the global table's background colour.
            int bg = transparency ? 0 : (globalTable != null ? globalTable[backgroundIndex] : 0);
            for (int y = Math.max(0, iy); y < Math.min(height, iy + ih); y++) {
                for (int x = Math.max(0, ix); x < Math.min(width, ix + iw); x++) {
                    canvas[y * width + x] = bg;
                }
            }
        } else if (dispose == 3 && saved != null) {
            canvas = saved;
        }
        // The control values apply to one image only, so a next image without its own extension
        // gets disposal 0, no transparency and the 100 ms default.
        dispose = 0;
        transparency = false;
        delay = 0;
    }

    /** LZW decoding of one image's data into colour indexes. */
    private byte[] decodeImageData(int npix) throws IOException {
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];

        int dataSize = readByte();
        // For dataSize 8, clear is 256, end of information 257 and the first free code 258, and
        // codes start 9 bits wide with mask 511.
        int clear = 1 << dataSize;
        int endOfInfo = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        // datum collects bits least significant first and count is the bytes left in the current
        // sub-block. stack holds one code's pixels in reverse with top as its fill. first is the
        // first pixel of the last string, pi the output position and bi the position in block.
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        boolean ended = false;
        while (pi < npix) {
            if (top == 0) {
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        // A terminator before all pixels are filled ends decoding; ended keeps the
                        // later skipBlocks from reading past it.
                        if (count <= 0) {
                            ended = true;
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free one can't be valid, so decoding stops as at the end
                // code; the remaining pixels stay index 0.
                if (code > available || code == endOfInfo) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a root and is output alone, with no table entry
                // added.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // This is the code being defined right now: its string is the previous string plus
                // that string's first pixel.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (available < MAX_CODES) {
                    // a full table takes no more codes until the next clear code
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // When the next free code needs another bit, the width grows: with 9-bit
                    // codes, reaching 512 makes codes 10 bits wide and the mask 1023.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = stack[top];
        }
        if (!ended) {
            // After the image or an end code, the rest of its sub-blocks up to the terminator is
            // consumed so the next block starts in place.
            skipBlocks();
        }
        return pixels;
    }
}
