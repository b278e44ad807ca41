package app.huffman;

import java.io.IOException;

class ExtraBitsTree extends HuffmanTree
{
    protected ExtraBitsTree(int symbolCount)
    {
        super(symbolCount);
    }

    /**
     * A symbol n gives an n-bit value: a leading 1 followed by n-1 bits
     * read from the stream. Symbol 0 gives 0.
     */
    @Override
    public int decode(BitReader bitReader) throws IOException
    {
        int symbol = super.decode(bitReader);
        int extraBits = 0;

        if (symbol != 0)
        {
            /**
             *extraBits begin with 1, followed by symbol-1 bits
             */
            extraBits = (1 << (symbol - 1)) + bitReader.readBits(symbol - 1);
        }
        return extraBits;
    }
}
