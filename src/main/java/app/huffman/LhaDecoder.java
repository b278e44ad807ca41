/*
 * Turns one entry's compressed bytes back into its original bytes, handing out no more than
 * originalSize in all. Stored methods pass the entry's input straight through. The Huffman methods
 * take bits from a BitReader limited to compressedSize, read fresh code trees at the start of each
 * block, and expand literal and copy symbols through a circular window whose size the method
 * selects. A copy longer than the caller's buffer carries over to the next read call in copyLength
 * and copyFrom.
 */
package app.huffman;

import java.io.IOException;
import java.io.InputStream;

/**
 * Expands the data of one LHA entry: stored (-lh0-, -lz4-, -lhd-) or the static Huffman methods
 * -lh4- to -lh7-.
 */
class LhaDecoder
{
    private static final int LITERALS = 256;
    private static final int THRESHOLD = 3;
    /**
     * 256 + 256 + 2 - 3 = 511 symbols: values below 256 are literal bytes, the rest are copy
     * lengths.
     */
    private static final int SYMBOLS = LITERALS + 256 + 2 - THRESHOLD;

    private final InputStream stored;
    private final BitReader bitReader;
    private final int positionBits;
    private final int positionCount;
    private final byte[] window;
    private final int windowMask;
    private long left;
    private int blockLeft = 0;
    private int copyLength = 0;
    private int copyFrom = 0;
    private int windowPos = 0;
    private CodeLengthTree codeTree;
    private ExtraBitsTree positionTree;

    LhaDecoder(InputStream in, LhaHeader header) throws IOException
    {
        this.left = header.originalSize;
        String method = header.method;
        int dictionaryBits;
        if ("-lh0-".equals(method) || "-lz4-".equals(method) || "-lhd-".equals(method))
        {
            dictionaryBits = 0;
        }
        else if ("-lh4-".equals(method))
        {
            dictionaryBits = 12;
        }
        else if ("-lh5-".equals(method))
        {
            dictionaryBits = 13;
        }
        else if ("-lh6-".equals(method))
        {
            dictionaryBits = 15;
        }
        else if ("-lh7-".equals(method))
        {
            dictionaryBits = 16;
        }
        else
        {
            throw new IOException("Unsupported LHA method " + method + ".");
        }
        if (dictionaryBits == 0)
        {
            this.stored = in;
            this.bitReader = null;
            this.positionBits = 0;
            this.positionCount = 0;
            this.window = null;
            this.windowMask = 0;
        }
        else
        {
            this.stored = null;
            this.bitReader = new BitReader(in, header.compressedSize);
            // For -lh5- (13 bits) this gives 14 position symbols, positionBits 4 and an 8192-byte
            // window masked with 8191; -lh6- and -lh7- take positionBits 5.
            this.positionCount = dictionaryBits + 1;
            this.positionBits = dictionaryBits <= 13 ? 4 : 5;
            this.window = new byte[1 << dictionaryBits];
            this.windowMask = window.length - 1;
        }
    }

    int read(byte[] b, int off, int len) throws IOException
    {
        if (left <= 0)
        {
            return -1;
        }
        // No call returns bytes past originalSize, whatever the compressed data still holds.
        if (len > left)
        {
            len = (int) left;
        }
        if (stored != null)
        {
            int n = stored.read(b, off, len);
            if (n < 0)
            {
                throw new IOException("Unexpected end of LHA archive.");
            }
            left -= n;
            return n;
        }
        int done = 0;
        while (done < len)
        {
            // A pending copy is drained first, one byte per turn, so it can span several read
            // calls.
            if (copyLength > 0)
            {
                // Each copied byte goes back into the window before the next is read, so a
                // distance shorter than the length repeats bytes: distance 0 with length 5 writes
                // the last byte five times.
                byte c = window[copyFrom & windowMask];
                copyFrom++;
                copyLength--;
                put(c);
                b[off + done++] = c;
                continue;
            }
            // At zero a 16-bit symbol count and new trees are read; this also happens before the
            // very first symbol.
            if (blockLeft == 0)
            {
                blockLeft = bitReader.readBits(16);
                codeTree = new CodeLengthTree(SYMBOLS);
                codeTree.readAndBuild(9, 0, bitReader);
                positionTree = new ExtraBitsTree(positionCount);
                positionTree.readAndBuild(positionBits, -1, bitReader);
            }
            blockLeft--;
            int symbol = codeTree.decode(bitReader);
            if (symbol < LITERALS)
            {
                put((byte) symbol);
                b[off + done++] = (byte) symbol;
            }
            else
            {
                // Symbol 256 gives length 3, symbol 510 gives 257.
                copyLength = symbol - LITERALS + THRESHOLD;
                // copyFrom can go negative early on; masking wraps it, e.g. -1 & 8191 = 8191, a
                // slot of the zero-filled window.
                copyFrom = windowPos - positionTree.decode(bitReader) - 1;
            }
        }
        left -= done;
        return done;
    }

    private void put(byte c)
    {
        window[windowPos & windowMask] = c;
        windowPos++;
    }
}
