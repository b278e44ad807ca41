/*
 * Reads the whole reader into one string, then scans it one character at a time, collecting the
 * tokens of the current line in a list and handing each finished line to a TextDocument. Ordinary
 * characters and non-keyword words build up in a plain buffer. That buffer is flushed as a single
 * plain token when a marked token starts or a line ends, so neighbouring plain text stays one
 * token. A block comment that runs past a line end is carried in openBlock, so the next line
 * starts inside it. The keyword set is chosen once per parse from codeFile, while type keywords
 * apply in both modes.
 */
package org.test.flashtest.viewer.text.highlight.core.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a text into a TextDocument, marking the tokens of C-like source: comments ("//", block
 * comments, documentation comments starting with "/**" or "///"), strings, characters, numbers,
 * annotations ("@Name") and keywords. C# keywords are used for code files, those of Java, C and
 * JavaScript otherwise. Lines break at "\n", "\r\n" and "\r".
 */
public class TextDecoderFactory {

    /**
     * Keywords used when codeFile is false. A word is looked up here before TYPE_KEYWORDS, so a
     * word in both sets would be marked as a keyword.
     */
    private static final Set<String> COMMON_KEYWORDS = new HashSet<String>(Arrays.asList(
            "abstract", "break", "case", "catch", "class", "const", "continue", "default", "do", "else", "enum",
            "extends", "false", "final", "finally", "for", "function", "goto", "if", "implements", "import",
            "instanceof", "interface", "native", "new", "null", "package", "private", "protected", "public",
            "return", "static", "struct", "super", "switch", "synchronized", "this", "throw", "throws", "true",
            "try", "typedef", "var", "void", "volatile", "while", "let", "sizeof", "extern", "union", "unsigned",
            "signed", "inline", "register", "auto"));
    private static final Set<String> CSHARP_KEYWORDS = new HashSet<String>(Arrays.asList(
            "abstract", "as", "base", "break", "case", "catch", "checked", "class", "const", "continue", "default",
            "delegate", "do", "else", "enum", "event", "explicit", "extern", "false", "finally", "fixed", "for",
            "foreach", "goto", "if", "implicit", "in", "interface", "internal", "is", "lock", "namespace", "new",
            "null", "operator", "out", "override", "params", "private", "protected", "public", "readonly", "ref",
            "return", "sealed", "sizeof", "stackalloc", "static", "struct", "switch", "this", "throw", "true",
            "try", "typeof", "unchecked", "unsafe", "using", "virtual", "void", "volatile", "while", "var",
            "async", "await", "get", "set", "partial", "where", "yield"));
    /**
     * Checked after the chosen keyword set in either mode, so "int" or "String" becomes a type
     * keyword token whether or not codeFile is set. The lookup is case-sensitive.
     */
    private static final Set<String> TYPE_KEYWORDS = new HashSet<String>(Arrays.asList(
            "boolean", "bool", "byte", "sbyte", "char", "short", "ushort", "int", "uint", "long", "ulong", "float",
            "double", "decimal", "object", "string", "String", "Object", "dynamic"));

    private final boolean codeFile;

    /**
     * True makes parse use CSHARP_KEYWORDS instead of COMMON_KEYWORDS.
     */
    public TextDecoderFactory(boolean codeFile) {
        this.codeFile = codeFile;
    }

    public TextDocument parse(Reader reader) throws IOException {
        StringBuilder all = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        // Stops at the first read that returns fewer than one character; everything is joined
        // before scanning so tokens can look ahead freely.
        while ((n = reader.read(buffer)) > 0) {
            all.append(buffer, 0, n);
        }
        String text = all.toString();
        Set<String> keywords = codeFile ? CSHARP_KEYWORDS : COMMON_KEYWORDS;

        TextDocument doc = new TextDocument();
        List<TextDocument.Token> line = new ArrayList<TextDocument.Token>();
        StringBuilder plain = new StringBuilder();
        char openBlock = 0; // the type of a block comment that goes on over the line end
        int i = 0;
        int length = text.length();
        while (i < length) {
            char c = text.charAt(i);
            // A line break flushes the plain buffer and closes the line. "\r\n" is skipped as one
            // break, so "a\r\nb" gives two lines, not three. An open block comment stays open
            // across the break.
            if (c == '\r' || c == '\n') {
                flush(line, plain);
                doc.addLine(line);
                line = new ArrayList<TextDocument.Token>();
                i += (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') ? 2 : 1;
                continue;
            }
            if (openBlock != 0) {
                int end = indexOfInLine(text, "*/", i);
                int stop = end >= 0 ? end + 2 : lineEnd(text, i);
                line.add(new TextDocument.Token(openBlock, text.substring(i, stop)));
                if (end >= 0) {
                    openBlock = 0;
                }
                i = stop;
                continue;
            }
            if (c == '/' && i + 1 < length && (text.charAt(i + 1) == '/' || text.charAt(i + 1) == '*')) {
                flush(line, plain);
                if (text.charAt(i + 1) == '/') {
                    int stop = lineEnd(text, i);
                    char type = text.startsWith("///", i) ? TextDocument.DOC : TextDocument.LINE_COMMENT;
                    line.add(new TextDocument.Token(type, text.substring(i, stop)));
                    i = stop;
                } else {
                    openBlock = text.startsWith("/**", i) && !text.startsWith("/**/", i) ? TextDocument.DOC : TextDocument.BLOCK_COMMENT;
                    int end = indexOfInLine(text, "*/", i + 2);
                    int stop = end >= 0 ? end + 2 : lineEnd(text, i);
                    line.add(new TextDocument.Token(openBlock, text.substring(i, stop)));
                    if (end >= 0) {
                        openBlock = 0;
                    }
                    i = stop;
                }
                continue;
            }
            // A quoted token runs to the matching quote, inclusive. If there is no closing quote
            // it ends before the line break, so a string or character never spans lines. A double
            // quote gives STRING and a single quote CHARACTER.
            if (c == '"' || c == '\'') {
                flush(line, plain);
                int stop = i + 1;
                while (stop < length) {
                    char d = text.charAt(stop);
                    // A backslash and the character after it are taken as a pair, so an escaped
                    // quote does not end the token. A backslash right before a line break is not
                    // paired, so the break still ends the line.
                    if (d == '\\' && stop + 1 < length && text.charAt(stop + 1) != '\n' && text.charAt(stop + 1) != '\r') {
                        stop += 2;
                        continue;
                    }
                    if (d == '\n' || d == '\r') {
                        break;
                    }
                    stop++;
                    if (d == c) {
                        break;
                    }
                }
                line.add(new TextDocument.Token(c == '"' ? TextDocument.STRING : TextDocument.CHARACTER, text.substring(i, stop)));
                i = stop;
                continue;
            }
            // Starts a number only when the plain text before it does not end in a letter or
            // digit. The number takes in letters, digits and dots, so "0x1F" and "1.5f" are one
            // token each. "1e-5" splits: "1e" is a number, "-" is plain, then "5" starts a new
            // number because "-" is not a letter or digit.
            if (Character.isDigit(c) && (plain.length() == 0 || !Character.isLetterOrDigit(plain.charAt(plain.length() - 1)))) {
                flush(line, plain);
                int stop = i + 1;
                while (stop < length && (Character.isLetterOrDigit(text.charAt(stop)) || text.charAt(stop) == '.')) {
                    stop++;
                }
                line.add(new TextDocument.Token(TextDocument.NUMBER, text.substring(i, stop)));
                i = stop;
                continue;
            }
            // "@" followed by an identifier start becomes an annotation that includes the "@" but
            // no dots. A lone "@" or "@ x" stays plain.
            if (c == '@' && i + 1 < length && Character.isJavaIdentifierStart(text.charAt(i + 1))) {
                flush(line, plain);
                int stop = i + 1;
                while (stop < length && Character.isJavaIdentifierPart(text.charAt(stop))) {
                    stop++;
                }
                line.add(new TextDocument.Token(TextDocument.ANNOTATION, text.substring(i, stop)));
                i = stop;
                continue;
            }
            // The whole identifier is read before the lookup, so keywords inside longer words such
            // as "format" are not marked. Words matching neither set join the plain buffer with
            // their surroundings.
            if (Character.isJavaIdentifierStart(c)) {
                int stop = i + 1;
                while (stop < length && Character.isJavaIdentifierPart(text.charAt(stop))) {
                    stop++;
                }
                String word = text.substring(i, stop);
                if (keywords.contains(word)) {
                    flush(line, plain);
                    line.add(new TextDocument.Token(TextDocument.KEYWORD, word));
                } else if (TYPE_KEYWORDS.contains(word)) {
                    flush(line, plain);
                    line.add(new TextDocument.Token(TextDocument.TYPE_KEYWORD, word));
                } else {
                    plain.append(word);
                }
                i = stop;
                continue;
            }
            plain.append(c);
            i++;
        }
        // The last line is always added, even when empty. Empty input therefore yields one empty
        // line, and text ending in a break yields an empty final line.
        flush(line, plain);
        doc.addLine(line);
        return doc;
    }

    /**
     * Adds a plain token only when the buffer holds something, then empties the buffer for reuse.
     */
    private static void flush(List<TextDocument.Token> line, StringBuilder plain) {
        if (plain.length() > 0) {
            line.add(new TextDocument.Token(TextDocument.PLAIN, plain.toString()));
            plain.setLength(0);
        }
    }

    /**
     * Returns the index of the first '\r' or '\n' at or after from, or the text length if there is
     * none.
     */
    private static int lineEnd(String text, int from) {
        int i = from;
        while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    private static int indexOfInLine(String text, String what, int from) {
        int last = lineEnd(text, from) - what.length();
        for (int i = from; i <= last; i++) {
            if (text.startsWith(what, i)) {
                return i;
            }
        }
        return -1;
    }
}
