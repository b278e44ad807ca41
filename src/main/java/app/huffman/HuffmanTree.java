/*
 * Decodes prefix-coded symbols from a BitReader. readAndBuild reads code lengths, gives the leaves
 * canonical codes, then builds a binary tree of branches and a lookup table indexed by the next
 * tableBits input bits. decode consults the table first and walks the tree only for codes longer
 * than tableBits. leaves, rootNode and lookupTable are filled in that order, so decode needs
 * buildLookup to have run.
 */
package app.huffman;

import java.io.IOException;

class HuffmanTree implements SymbolDecoder
{
    protected static int maxCodeLength = 16;
    protected HuffmanLeaf[] leaves;
    protected HuffmanNode rootNode = null;
    protected int symbolCount;
    /**
     * Smallest width of at least 4 bits whose table has a slot per symbol, e.g. 19 symbols give 5
     * bits and a 32-entry table.
     */
    private int tableBits;
    protected HuffmanNode[] lookupTable;

    protected HuffmanTree(int symbolCount)
    {
        this.symbolCount = symbolCount;
        this.tableBits = 4;
        while ((1 << this.tableBits) < symbolCount)
        {
            this.tableBits++;
        }
        this.lookupTable = new HuffmanNode[1 << this.tableBits];
    }
    
    @Override
    public int decode(BitReader bitReader) throws IOException
    {
        int sym;
        int lookahead;
        HuffmanNode node;

        // The peek does not consume: a leaf entry then skips only its own length, so a code
        // shorter than tableBits leaves the remaining peeked bits for the next symbol.
        lookahead = bitReader.peekBits(this.tableBits);
        node = this.lookupTable[lookahead];

        if (node instanceof HuffmanLeaf)
        {
            bitReader.skipBits(((HuffmanLeaf) node).length);
        }
        else
        {
            // A non-leaf entry is the branch reached after exactly tableBits bits, so those bits
            // are consumed and the walk continues one bit at a time from there.
            bitReader.skipBits(this.tableBits);
            do
            {
                if (bitReader.readBit() == 1)
                {
                    node = ((HuffmanBranch) node).oneChild;
                }
                else
                {
                    node = ((HuffmanBranch) node).zeroChild;
                }
            } while (!(node instanceof HuffmanLeaf));
        }
        sym = ((HuffmanLeaf) node).symbol;
        return sym;
    }
    /**
     * Reads the code lengths of the table.
     * bitLenBits number of bits of the entry count (and of the symbol when there is only a single code)
     * positionBits after this many entries a 2-bit count of zero-length entries follows
     */
    protected void readTable(int bitLenBits, int positionBits, BitReader bitReader)
            throws IOException
    {
        int bitLength = 0;
        // A zero count marks a one-symbol table; its symbol follows in bitLenBits bits and it gets
        // length 0, so decoding it consumes no bits.
        int count = bitReader.readBits(bitLenBits);
        //表里只有一个成员
        if (count == 0)
        {
            /* special case: only a single code */
            this.leaves = new HuffmanLeaf[1];
            this.leaves[0] = new HuffmanLeaf();
            int symbol = bitReader.readBits(bitLenBits);
            this.leaves[0].length = 0;
            this.leaves[0].code = 0;
            this.leaves[0].symbol = symbol;
            
        }
        else
        {
            leaves = new HuffmanLeaf[count];
            
            for (int i = 0; i < leaves.length; i++)
            {
                leaves[i] = new HuffmanLeaf();
            }

            int i = 0;
            while (i < count )
            {
                // Each length takes 3 bits; the value 7 has readExtraBits(1) added to it.
                bitLength = bitReader.readBits(3);
                if (bitLength == 7)
                {
                    bitLength += bitReader.readExtraBits(1);
                }
                leaves[i].length = bitLength;
                i++;
                /* a run of zero-length entries follows this position */
                if (i == positionBits )
                {
                    // With positionBits 3, after the third entry a 2-bit value such as 2 sets
                    // entries four and five to length 0; a run reaching past count throws.
                    int bitCount = bitReader.readBits(2);
                    while (--bitCount >= 0)
                    {
                        if (i >= count)
                        {
                            throw new InvalidHuffmanTableException("Invalid Huffman table.");
                        }
                        leaves[i].length = 0;
                        i++;
                    }
                }
            }
        }
    }
    /**
     * Assigns canonical huffman codes to the leaves from their code lengths.
     */
    protected void assignCodes() throws InvalidHuffmanTableException
    {
        int start = 1;
        int length = 1;
        // Indexed by code length; index 0 counts leaves of length 0, which are never given a code.
        int[] bitLengthCount = new int[HuffmanTree.maxCodeLength + 1];
        
        for (int i = 0; i < this.leaves.length; i++)
        {
            if (this.leaves[i].length > HuffmanTree.maxCodeLength)
            {
                throw new InvalidHuffmanTableException("Invalid Huffman table.");
            }
            bitLengthCount[this.leaves[i].length]++;
        }

        int[] nextCode = new int[bitLengthCount.length + 1];
        /*
        * First we calculate the first huffman-code that has each length.
        */
        for (int i = start; i < nextCode.length - 1; i++)
        {
            // Canonical starting codes: lengths {2,1,3,3} give counts 1,1,2 for lengths 1 to 3, so
            // nextCode[1]=0, nextCode[2]=(0+1)<<1=2, nextCode[3]=(2+1)<<1=6.
            nextCode[i + 1] = (nextCode[i] + bitLengthCount[i]) << 1;
        }

        // assign consecutive codes to the leaves of each length, in symbol order
        for (int i = length; i < nextCode.length; i++)
        {
            // Scanning leaves in index order within each length gives, in that example, symbol 1
            // code 0, symbol 0 code 10, and symbols 2 and 3 codes 110 and 111; symbol is set to
            // the leaf index.
            for (int n = 0; n < this.leaves.length; n++)
            {
                if (this.leaves[n].length == i)
                {
                    this.leaves[n].code = nextCode[i]++;
                    this.leaves[n].symbol = n;
                }
            }
        }
    }

    protected void buildLookup()
    {        
        // A single leaf fills every slot; with length 0, decode returns its symbol without
        // consuming bits.
        if (this.leaves.length == 1)
        {
            this.rootNode = this.leaves[0];
            for (int i = 0; i < this.lookupTable.length; i++)
            {
                this.lookupTable[i] = this.rootNode;
            }
        }
        else
        {
            this.rootNode = new HuffmanBranch();
            /* 
            + Fills the huffman tree by walking the bits of each code from the highest one,
            + and fills the lookup table with the branches reached after tableBits bits.
            */
            for (int i = 0; i < this.leaves.length; i++)
            {
                HuffmanBranch currentBranch = (HuffmanBranch) this.rootNode;
                // Mask for the code's highest bit, shifted right once per step so bits are walked
                // most significant first; a leaf of length 0 adds no nodes and no table entries.
                int j = 1 << (this.leaves[i].length - 1);
                // 编码从最左一位开始
                for (int k = 0; k < this.leaves[i].length; k++)
                {
                    if ((this.leaves[i].code & j) != 0)
                    {
                        // If it's the last bit, fill the leave node:
                        // 编码的最后一位
                        if (k == this.leaves[i].length - 1)
                        {
                            currentBranch.oneChild = this.leaves[i];
                        }
                        else
                        {
                            // Branches are shared by codes with the same prefix and created only
                            // on first use, so each table slot is set once, when its branch is
                            // created.
                            if (currentBranch.oneChild == null)
                            {
                                currentBranch.oneChild = new HuffmanBranch();
                                if (k == this.tableBits - 1)
                                {
                                    // The top tableBits bits of the code select the slot for the
                                    // branch at depth tableBits.
                                    int h = this.leaves[i].code >>> (this.leaves[i].length - this.tableBits);
                                    this.lookupTable[h] = currentBranch.oneChild;
                                }
                            }
                            currentBranch = (HuffmanBranch) currentBranch.oneChild;
                        }
                    }
                    else
                    {
                        /// If it's the last bit, fill the leave node:
                        // 编码的最后一位
                        if (k == this.leaves[i].length - 1)
                        {
                            currentBranch.zeroChild = this.leaves[i];
                        }
                        else
                        {
                            if (currentBranch.zeroChild == null)
                            {
                                currentBranch.zeroChild = new HuffmanBranch();
                                if (k == this.tableBits - 1)
                                {
                                    int h = this.leaves[i].code >>> (this.leaves[i].length - this.tableBits);
                                    this.lookupTable[h] = currentBranch.zeroChild;
                                }
                            }
                            currentBranch = (HuffmanBranch) currentBranch.zeroChild;
                        }
                    }
                    j >>>= 1;
                }
                /**
                 *If this code is short enough, fill empty places in lookupTable:
                 *all lookups with the same prefix will return this leave.
                */
                if ((this.leaves[i].length > 0) && (this.leaves[i].length <= this.tableBits))
                {
                    // With tableBits 4, code 10 of length 2 gives mask 1100 and prefix 1000, so
                    // slots 8 to 11 all point at this leaf.
                    int prefixMask = ((1 << this.leaves[i].length) - 1) << (this.tableBits - this.leaves[i].length);
                    int prefix = this.leaves[i].code << (this.tableBits - this.leaves[i].length);
                    for (int h = prefix; (h & prefixMask) == prefix; h++)
                    {
                        this.lookupTable[h] = this.leaves[i];
                    }
                }
            }
        }
    }

    protected void readAndBuild(int bitLenBits, int positionBits, BitReader bitReader) throws IOException
    {
        readTable(bitLenBits, positionBits, bitReader);
        // Codes are assigned only when there are two or more leaves; the single-leaf path of
        // buildLookup uses no code.
        if (this.leaves.length > 1)
        {
            assignCodes();
        }
        buildLookup();
    }
}
