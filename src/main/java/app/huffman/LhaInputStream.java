/*
 * Walks an archive in sequence: getNextEntry skips what is unread of the current entry, parses the
 * next header and builds a decoder over a view of the stream limited to that entry's compressed
 * size. dataLeft is shared by the skip loop and that view, so bytes the decoder consumed are not
 * skipped again. read goes to the current decoder and gives -1 before the first entry and after
 * the last.
 */
package app.huffman;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of an LHA (.lzh) archive one after the other: getNextEntry moves to the next
 * entry, and read gives that entry's expanded data.
 */
public class LhaInputStream extends InputStream
{
    private final InputStream in;
    private LhaHeader current = null;
    private LhaDecoder decoder = null;
    private long dataLeft = 0;

    public LhaInputStream(InputStream in)
    {
        // Buffering serves the many single-byte reads of the header parser and the bit reader.
        this.in = new java.io.BufferedInputStream(in);
    }

    public LhaHeader getNextEntry() throws IOException
    {
        // skip what is left of the current entry's compressed data
        while (dataLeft > 0)
        {
            // skip can return 0 before the end, so one byte is read to tell a stall from the end.
            long n = in.skip(dataLeft);
            if (n <= 0)
            {
                if (in.read() < 0)
                {
                    return null;
                }
                n = 1;
            }
            dataLeft -= n;
        }
        current = LhaHeader.read(in);
        if (current == null)
        {
            decoder = null;
            return null;
        }
        dataLeft = current.compressedSize;
        // The view returns -1 once dataLeft reaches zero, so the decoder cannot read into the next
        // header.
        decoder = new LhaDecoder(new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                if (dataLeft <= 0)
                {
                    return -1;
                }
                int b = in.read();
                if (b >= 0)
                {
                    dataLeft--;
                }
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                if (dataLeft <= 0)
                {
                    return -1;
                }
                int n = in.read(b, off, (int) Math.min(len, dataLeft));
                if (n > 0)
                {
                    dataLeft -= n;
                }
                return n;
            }
        }, current);
        return current;
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (decoder == null)
        {
            return -1;
        }
        if (len == 0)
        {
            return 0;
        }
        return decoder.read(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
