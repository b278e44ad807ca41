package app.huffman;

import java.io.IOException;

/**
 * Reads one symbol of a Huffman-coded LHA stream.
 */
interface SymbolDecoder
{
    int decode(BitReader bitReader) throws IOException;
}
