package app.huffman;

/**
 * A symbol of a Huffman tree with its code and code length.
 */
class HuffmanLeaf extends HuffmanNode
{
    int length = 0;
    int code = 0;
    int symbol = 0;
}
