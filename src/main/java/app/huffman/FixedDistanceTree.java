package app.huffman;

import java.io.IOException;

/**
 * Distance tree with built-in code lengths; nothing is read from the stream to build it.
 */
class FixedDistanceTree extends HuffmanTree
{
    // first entry: starting code length; following entries: symbols from which the code length grows by one
    static final short[] bitLengths = {0x03, 0x01, 0x04, 0x0c, 0x18, 0x30, 0};

    protected FixedDistanceTree(int symbolCount)
    {
        super(symbolCount);

        // Build the fixed table without reading information from BitReader.
        buildFixedTable();
        // Assign codes and build huffman table.
        try
        {
            assignCodes();
        }
        catch (IOException e)
        {
            // The lengths are constant, so a rejected table is an internal error rather than bad
            // input.
            throw new InternalError("Ready made huffman table init error.");
        }

        buildLookup();
    }

    @Override
    protected void readTable(int lengthBits, int positionIndex, BitReader bitReader)
    {
        // Lengths come from buildFixedTable, so reading them from a stream is not supported.
        throw new InternalError("Not use this method in this class.");
    }

    protected void buildFixedTable()
    {
        int n = 1; //从第二个条目开始遍历 bitLengths
        // Lengths grow from 3: symbol 0 has 3 bits, 1 to 3 have 4, 4 to 11 have 5, 12 to 23 have
        // 6, 24 to 47 have 7, from 48 on 8. The final 0 never matches once i passes 0, ending the
        // scan.
        int len = bitLengths[0];
        int code = 0;
        this.leaves = new HuffmanLeaf[this.symbolCount];
        int codeInterval = 1 << (16 - len);
        for (int i = 0; i < this.leaves.length; i++)
        {
            while (bitLengths[n] == i)
            {
                len++;
                codeInterval >>= 1;
                n++;
            }
            this.leaves[i] = new HuffmanLeaf();
            this.leaves[i].length = len;
            this.leaves[i].symbol = i;
            //编码会在重建表的时候重新生成
            code += codeInterval;
        }
    }
    /**
     * The decoded symbol forms the high part, followed by 6 bits read directly.
     */
    @Override
    public int decode(BitReader bitReader) throws IOException
    {
      // Example: symbol 3 and raw bits 000101 give 3 << 6 | 5 = 197.
      return super.decode(bitReader) << 6 | bitReader.readBits(6);
    }
}
