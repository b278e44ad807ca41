/*
 * Base type for nodes held by the decoding tree and lookup table.
 */
package app.huffman;

abstract class HuffmanNode
{
    HuffmanBranch branch = null;
    int depth = 0;
    int index = 0;
}
