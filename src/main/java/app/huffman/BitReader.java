package app.huffman;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an LHA compressed stream bit by bit, most significant bit first. Past the end of the
 * stream it reads zero bits.
 */
class BitReader
{
    private final InputStream in;
    private long remaining;
    private int buffer = 0;
    private int bitCount = 0;

    /**
     * remaining: number of compressed bytes that belong to the entry.
     */
    BitReader(InputStream in, long remaining)
    {
        this.in = in;
        this.remaining = remaining;
    }

    private void fill(int count) throws IOException
    {
        while (bitCount < count)
        {
            int b = 0;
            if (remaining > 0)
            {
                b = in.read();
                if (b < 0)
                {
                    b = 0;
                    remaining = 0;
                }
                else
                {
                    remaining--;
                }
            }
            buffer = (buffer << 8) | b;
            bitCount += 8;
        }
    }

    /**
     * The next count bits (count up to 16) without consuming them.
     */
    int peekBits(int count) throws IOException
    {
        if (count == 0)
        {
            return 0;
        }
        fill(count);
        return (buffer >>> (bitCount - count)) & ((1 << count) - 1);
    }

    void skipBits(int count) throws IOException
    {
        if (count == 0)
        {
            return;
        }
        fill(count);
        bitCount -= count;
        buffer &= (1 << bitCount) - 1;
    }

    int readBits(int count) throws IOException
    {
        int value = peekBits(count);
        skipBits(count);
        return value;
    }

    int readBit() throws IOException
    {
        return readBits(1);
    }

    /**
     * Counts the bits equal to bit that follow, and consumes them with the bit that ends the run.
     */
    int readExtraBits(int bit) throws IOException
    {
        int count = 0;
        while (readBit() == bit)
        {
            count++;
        }
        return count;
    }
}
