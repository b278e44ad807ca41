package app.huffman;

/**
 * An inner node of a Huffman tree: the nodes reached by a 0 bit and by a 1 bit.
 */
class HuffmanBranch extends HuffmanNode
{
    HuffmanNode zeroChild = null;
    HuffmanNode oneChild = null;
}
