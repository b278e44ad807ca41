package org.test.flashtest.viewer.text.highlight.core.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A text split into lines, each line into tokens. A token's type is one letter: 'a' plain text,
 * 'c' line comment, 'd' block comment, 'e' keyword, 'f' documentation keyword, 'g' documentation
 * comment, 'h' annotation, 'j' type keyword, 'l' number, 'o' string, 'q' character.
 */
public class TextDocument {

    public static final char PLAIN = 'a';
    public static final char LINE_COMMENT = 'c';
    public static final char BLOCK_COMMENT = 'd';
    public static final char KEYWORD = 'e';
    public static final char DOC_KEYWORD = 'f';
    public static final char DOC = 'g';
    public static final char ANNOTATION = 'h';
    public static final char TYPE_KEYWORD = 'j';
    public static final char NUMBER = 'l';
    public static final char STRING = 'o';
    public static final char CHARACTER = 'q';

    public static class Token {
        public final char type;
        public final String text;

        public Token(char type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final List<List<Token>> lines = new ArrayList<List<Token>>();

    public void addLine(List<Token> tokens) {
        lines.add(tokens);
    }

    public int getLineCount() {
        return lines.size();
    }

    public List<Token> getLine(int index) {
        return lines.get(index);
    }
}
