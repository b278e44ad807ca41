/*
 * Reads a code-length table whose entries are themselves Huffman coded: a 19-symbol tree is read
 * first, and each symbol it decodes gives either one length or a run of zero lengths; the
 * inherited code assignment and lookup building then work on these lengths.
 */
package app.huffman;

import java.io.IOException;

class CodeLengthTree extends HuffmanTree
{
    protected CodeLengthTree(int symbolCount)
    {
        super(symbolCount);
    }

    @Override
    protected void readTable(int lengthBits, int codeBits, BitReader bitReader) throws IOException 
    {
        int bitLength = 0;
        int count = 0;
        //生成能解码19个符号的HuffmanTree 用来读取count个成员的码长
        HuffmanTree bitLenTree = new HuffmanTree(19);
        bitLenTree.readAndBuild(5, 3, bitReader);

        // Peeked rather than read, so a zero count stays in the stream for the inherited
        // single-code reader to consume.
        count = bitReader.peekBits(lengthBits);
        if (count == 0)
        {
            super.readTable(lengthBits, 0, bitReader);
        }
        else
        {
            bitReader.skipBits(lengthBits);
            this.leaves = new HuffmanLeaf[count];
            for (int i = 0; i < this.leaves.length; i++)
            {
                this.leaves[i] = new HuffmanLeaf();
            }
            int i = 0;
            while (i < count )
            {
                int symbol = bitLenTree.decode(bitReader);
                // Symbols 0 to 2 are zero runs: 0 gives one, 1 gives 3 plus a 4-bit value, 2 gives
                // 20 plus a lengthBits value; any larger symbol is a length, e.g. symbol 5 gives
                // length 3.
                if (symbol <= 2)
                {
                    switch (symbol)
                    {
                        case 0:
                            bitLength = 1;
                            break;
                        case 1:
                            bitLength = 3 + bitReader.readBits(4);
                            break;
                        case 2:
                            bitLength = 20 + bitReader.readBits(lengthBits);
                            break;
                        default:
                            break;
                    }
                    while (--bitLength >= 0)
                    {
                        if (i >= count)
                        {
                            throw new InvalidHuffmanTableException("Invalid Huffman table.");
                        }
                        this.leaves[i].length = 0;
                        i++;
                    }
                }
                else
                {
                    this.leaves[i++].length = symbol - 2;
                }
            } 
        }
    }
}
