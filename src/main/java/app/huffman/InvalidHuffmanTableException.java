package app.huffman;

import java.io.IOException;

/**
 * A code length table in the stream that does not form a Huffman code.
 */
class InvalidHuffmanTableException extends IOException
{
    InvalidHuffmanTableException(String message)
    {
        super(message);
    }
}
