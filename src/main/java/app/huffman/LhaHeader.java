/*
 * Parses one entry header into method, sizes, name and folder. A 22-byte base part comes first,
 * and its level byte decides the rest: levels 0 and 1 take a one-byte size and a name, level 1
 * then follows a chain of extension headers read from the stream, and level 2 reads the whole
 * header at once and walks the chain inside it. Each extension goes to readExtension, which may
 * replace the name and extend the folder.
 */
package app.huffman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * One entry header of an LHA (.lzh) archive, header levels 0, 1 and 2.
 */
public class LhaHeader
{
    /**
     * Charset of the names stored in the headers; empty for the platform's default.
     */
    public static String encoding = "";

    String method;
    long compressedSize;
    long originalSize;
    private String name = "";
    private String path = "";

    /**
     * The file name, without its folder; empty for a folder entry.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The folder of the entry inside the archive, with '/' between its parts; empty at the top.
     */
    public String getPath()
    {
        return path;
    }

    public long getSize()
    {
        return originalSize;
    }

    public long getCompressedSize()
    {
        return compressedSize;
    }

    public String getMethod()
    {
        return method;
    }

    public boolean isDirectory()
    {
        return "-lhd-".equals(method);
    }

    private static String decode(byte[] bytes, int offset, int length)
    {
        // A charset name the platform doesn't know falls back to the default, as a null or empty
        // name does.
        if (encoding != null && encoding.length() > 0)
        {
            try
            {
                return new String(bytes, offset, length, encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                // the platform's charset below
            }
        }
        return new String(bytes, offset, length);
    }

    private void setFullName(String fullName)
    {
        // Backslashes and 0xff characters both separate folders: dir\sub\a.txt gives path
        // "dir/sub" and name "a.txt".
        String s = fullName.replace('\\', '/').replace((char) 0xff, '/');
        int slash = s.lastIndexOf('/');
        if (slash >= 0)
        {
            setPath(s.substring(0, slash));
            name = s.substring(slash + 1);
        }
        else
        {
            name = s;
        }
    }

    private void setPath(String folder)
    {
        String s = folder.replace('\\', '/').replace((char) 0xff, '/');
        // Leading and trailing slashes are stripped, so "/a/b/" is stored as "a/b".
        while (s.startsWith("/"))
        {
            s = s.substring(1);
        }
        while (s.endsWith("/"))
        {
            s = s.substring(0, s.length() - 1);
        }
        path = s;
    }

    /**
     * Returns fewer than len bytes only when the stream ends first.
     */
    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException
    {
        int done = 0;
        while (done < len)
        {
            int n = in.read(b, off + done, len - done);
            if (n < 0)
            {
                break;
            }
            done += n;
        }
        return done;
    }

    private static int u16(byte[] b, int off)
    {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int off)
    {
        // Built in a long, so sizes of 2 GB and more stay positive.
        return (u16(b, off) & 0xffffL) | ((long) u16(b, off + 2) << 16);
    }

    /**
     * Reads the next header, leaving the stream at the entry's compressed data. Returns null at
     * the end of the archive.
     */
    static LhaHeader read(InputStream in) throws IOException
    {
        byte[] base = new byte[22];
        int n = readFully(in, base, 0, 1);
        // A zero first byte marks the end of the archive, as does a stream ending here or inside
        // the base part.
        if (n < 1 || base[0] == 0)
        {
            return null;
        }
        if (readFully(in, base, 1, 21) < 21)
        {
            return null;
        }
        LhaHeader header = new LhaHeader();
        // The five method bytes, e.g. "-lh5-", are read as Latin-1 and must start and end with
        // '-'.
        header.method = new String(base, 2, 5, "ISO-8859-1");
        if (header.method.charAt(0) != '-' || header.method.charAt(4) != '-')
        {
            throw new IOException("Invalid LHA header.");
        }
        header.compressedSize = u32(base, 7);
        header.originalSize = u32(base, 11);
        int level = base[20] & 0xff;
        if (level == 0 || level == 1)
        {
            int headerSize = base[0] & 0xff;
            // Byte 0 counts the header minus two bytes: a value of 30 means a 32-byte header and
            // 10 bytes after the base part.
            byte[] rest = new byte[headerSize + 2 - 22];
            if (rest.length < 1 || readFully(in, rest, 0, rest.length) < rest.length)
            {
                throw new IOException("Invalid LHA header.");
            }
            // The name fills the first nameLength bytes of rest, cut short if rest is smaller.
            int nameLength = base[21] & 0xff;
            header.setFullName(decode(rest, 0, Math.min(nameLength, rest.length)));
            if (level == 1)
            {
                // The last two bytes of rest give the size of the first extension header; zero
                // means none.
                int next = u16(rest, rest.length - 2);
                while (next > 0)
                {
                    byte[] ext = new byte[next];
                    if (readFully(in, ext, 0, next) < next)
                    {
                        throw new IOException("Invalid LHA header.");
                    }
                    // Extension bytes sit before the data, so each is taken off compressedSize,
                    // leaving the data length the decoder and the skip in getNextEntry rely on.
                    header.compressedSize -= next;
                    header.readExtension(ext, next - 2);
                    // Each extension ends with the size of the next one.
                    next = u16(ext, next - 2);
                }
            }
        }
        else if (level == 2)
        {
            // Here the size field counts the whole header, base part included.
            int headerSize = u16(base, 0);
            byte[] rest = new byte[headerSize - 22];
            if (rest.length < 4 || readFully(in, rest, 0, rest.length) < rest.length)
            {
                throw new IOException("Invalid LHA header.");
            }
            // The first two bytes of rest are passed over; the first extension's size follows
            // them.
            int pos = 2;
            int next = u16(rest, pos);
            pos += 2;
            // The walk stops at a zero size or at an extension that would run past the header.
            while (next > 0 && pos + next <= rest.length)
            {
                header.readExtension(copy(rest, pos, next), next - 2);
                pos += next;
                next = u16(rest, pos - 2);
            }
        }
        else
        {
            throw new IOException("Unsupported LHA header level " + level + ".");
        }
        return header;
    }

    private static byte[] copy(byte[] b, int off, int len)
    {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    /**
     * ext: an extended header, its type first; dataEnd: where its data ends (the size of the
     * next header follows).
     */
    private void readExtension(byte[] ext, int dataEnd)
    {
        int type = ext[0] & 0xff;
        if (type == 0x01)
        {
            // Type 0x01 replaces the name; a folder inside it is placed after any folder already
            // set.
            String file = decode(ext, 1, dataEnd - 1);
            String folder = path;
            path = "";
            setFullName(file);
            if (folder.length() > 0)
            {
                path = path.length() > 0 ? folder + "/" + path : folder;
            }
        }
        else if (type == 0x02)
        {
            ByteArrayOutputStream folder = new ByteArrayOutputStream();
            for (int i = 1; i < dataEnd; i++)
            {
                // 0xff bytes separate folder levels and become '/' before decoding.
                folder.write(ext[i] == (byte) 0xff ? '/' : ext[i]);
            }
            byte[] b = folder.toByteArray();
            String dir = decode(b, 0, b.length);
            // A folder from an earlier name extension goes after this one, so "docs" (0x02) with
            // "sub/a.txt" (0x01) gives "docs/sub" in either order.
            setPath(path.length() > 0 ? dir + "/" + path : dir);
        }
    }
}
