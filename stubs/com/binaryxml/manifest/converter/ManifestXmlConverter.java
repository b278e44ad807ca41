// Stand-in for the binary-manifest converter library (com.binaryxml.manifest.converter), which is
// not served: it reads Android's compiled XML (the AndroidManifest.xml inside an APK: a string
// pool, namespaces, elements with typed attribute values) and prints it as plain XML text.
package com.binaryxml.manifest.converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManifestXmlConverter {
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;
    private static final int UTF8_FLAG = 1 << 8;

    private String[] strings = new String[0];
    private final Map<String, String> prefixOfUri = new LinkedHashMap<String, String>();
    private final ArrayList<String> pendingNamespaces = new ArrayList<String>();

    /**
     * Prints the compiled XML file at the path as XML text.
     */
    public void convert(String path, PrintStream out) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(readAll(new File(path))).order(ByteOrder.LITTLE_ENDIAN);
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        int headerSize = buf.getShort(2) & 0xFFFF;
        int pos = headerSize;
        int depth = 0;
        while (pos + 8 <= buf.limit()) {
            int type = buf.getShort(pos) & 0xFFFF;
            int chunkHeader = buf.getShort(pos + 2) & 0xFFFF;
            int size = buf.getInt(pos + 4);
            if (size <= 0 || pos + size > buf.limit()) {
                break;
            }
            if (type == RES_STRING_POOL_TYPE) {
                readStringPool(buf, pos);
            } else if (type == RES_XML_START_NAMESPACE_TYPE) {
                String prefix = string(buf.getInt(pos + 16));
                String uri = string(buf.getInt(pos + 20));
                prefixOfUri.put(uri, prefix);
                pendingNamespaces.add(" xmlns:" + prefix + "=\"" + escape(uri) + "\"");
            } else if (type == RES_XML_END_NAMESPACE_TYPE) {
                prefixOfUri.remove(string(buf.getInt(pos + 20)));
            } else if (type == RES_XML_START_ELEMENT_TYPE) {
                printStartElement(buf, pos, chunkHeader, depth, out);
                depth++;
            } else if (type == RES_XML_END_ELEMENT_TYPE) {
                depth--;
                out.println(indent(depth) + "</" + qualified(buf.getInt(pos + 16), buf.getInt(pos + 20)) + ">");
            } else if (type == RES_XML_CDATA_TYPE) {
                out.println(indent(depth) + escape(string(buf.getInt(pos + 16))));
            }
            pos += size;
        }
        out.flush();
    }

    private void printStartElement(ByteBuffer buf, int pos, int chunkHeader, int depth, PrintStream out) {
        int ext = pos + chunkHeader;
        StringBuilder sb = new StringBuilder(indent(depth));
        sb.append('<').append(qualified(buf.getInt(ext), buf.getInt(ext + 4)));
        for (String ns : pendingNamespaces) {
            sb.append(ns);
        }
        pendingNamespaces.clear();
        int attributeStart = buf.getShort(ext + 8) & 0xFFFF;
        int attributeSize = buf.getShort(ext + 10) & 0xFFFF;
        int attributeCount = buf.getShort(ext + 12) & 0xFFFF;
        for (int i = 0; i < attributeCount; i++) {
            int a = ext + attributeStart + i * attributeSize;
            int ns = buf.getInt(a);
            int name = buf.getInt(a + 4);
            int raw = buf.getInt(a + 8);
            int dataType = buf.get(a + 15) & 0xFF;
            int data = buf.getInt(a + 16);
            sb.append(' ').append(qualified(ns, name)).append("=\"")
                    .append(escape(raw >= 0 ? string(raw) : value(dataType, data))).append('"');
        }
        sb.append('>');
        out.println(sb.toString());
    }

    private String value(int type, int data) {
        switch (type) {
            case 0x01:
                return String.format("@0x%08X", data);
            case 0x02:
                return String.format("?0x%08X", data);
            case 0x03:
                return string(data);
            case 0x04:
                return String.valueOf(Float.intBitsToFloat(data));
            case 0x05:
                return complex(data, new String[]{"px", "dip", "sp", "pt", "in", "mm"});
            case 0x06:
                return complex(data, new String[]{"%", "%p"});
            case 0x10:
                return String.valueOf(data);
            case 0x11:
                return String.format("0x%08X", data);
            case 0x12:
                return data != 0 ? "true" : "false";
            default:
                if (type >= 0x1C && type <= 0x1F) {
                    return String.format("#%08X", data);
                }
                return String.format("0x%08X", data);
        }
    }

    private static String complex(int data, String[] units) {
        float[] radix = {1f / (1 << 8), 1f / (1 << 15), 1f / (1 << 23), 1f / (1L << 31)};
        float mantissa = (data & 0xFFFFFF00) * radix[(data >> 4) & 3];
        int unit = data & 0xF;
        return mantissa + (unit < units.length ? units[unit] : "");
    }

    private void readStringPool(ByteBuffer buf, int pos) {
        int count = buf.getInt(pos + 8);
        int flags = buf.getInt(pos + 16);
        int stringsStart = buf.getInt(pos + 20);
        boolean utf8 = (flags & UTF8_FLAG) != 0;
        strings = new String[count];
        int offsets = pos + (buf.getShort(pos + 2) & 0xFFFF);
        for (int i = 0; i < count; i++) {
            int at = pos + stringsStart + buf.getInt(offsets + i * 4);
            strings[i] = utf8 ? utf8String(buf, at) : utf16String(buf, at);
        }
    }

    private static String utf16String(ByteBuffer buf, int at) {
        int len = buf.getShort(at) & 0xFFFF;
        if ((len & 0x8000) != 0) {
            len = ((len & 0x7FFF) << 16) | (buf.getShort(at + 2) & 0xFFFF);
            at += 2;
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = buf.getChar(at + 2 + i * 2);
        }
        return new String(chars);
    }

    private static String utf8String(ByteBuffer buf, int at) {
        int p = at;
        p += (buf.get(p) & 0x80) != 0 ? 2 : 1;
        int len = buf.get(p) & 0xFF;
        if ((len & 0x80) != 0) {
            len = ((len & 0x7F) << 8) | (buf.get(p + 1) & 0xFF);
            p += 2;
        } else {
            p += 1;
        }
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = buf.get(p + i);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private String string(int index) {
        return index >= 0 && index < strings.length ? strings[index] : "";
    }

    private String qualified(int ns, int name) {
        String local = string(name);
        if (ns < 0) {
            return local;
        }
        String prefix = prefixOfUri.get(string(ns));
        return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
    }

    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
