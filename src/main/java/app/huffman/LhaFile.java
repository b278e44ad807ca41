/*
 * Reads every entry header of an archive file at construction, skipping the compressed data, and
 * closes the file even when a header fails to parse. getEntries hands out the list itself, so
 * close, which empties it, is seen by anyone holding that list.
 */
package app.huffman;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of entries of an LHA (.lzh) archive, read from its headers.
 */
public class LhaFile
{
    private final List<LhaHeader> entries = new ArrayList<LhaHeader>();

    public LhaFile(File file) throws IOException
    {
        LhaInputStream in = new LhaInputStream(new FileInputStream(file));
        try
        {
            LhaHeader header;
            while ((header = in.getNextEntry()) != null)
            {
                entries.add(header);
            }
        }
        finally
        {
            in.close();
        }
    }

    public int size()
    {
        return entries.size();
    }

    public List<LhaHeader> getEntries()
    {
        return entries;
    }

    public void close()
    {
        entries.clear();
    }
}
