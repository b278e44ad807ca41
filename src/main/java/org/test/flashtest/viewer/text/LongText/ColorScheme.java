/*
 * Maps each token type to a packed color int with 0xFF in the top byte, so every color is opaque
 * in ARGB order. Static factories build preset schemes by filling the public colors map, and the
 * getters each read one entry back from that map. The token-letter getters forward to the named
 * getters. Theme gives int codes with lookup by code, but no code here links a Theme to a factory.
 * A getter for a type the map lacks unboxes null and throws NullPointerException, so use hasColor
 * before reading an entry that a preset or clear may have left out.
 */
package org.test.flashtest.viewer.text.LongText;

import java.util.HashMap;

/**
 * Color scheme for tokens
 */

public class ColorScheme {
    /**
     * Kinds of text a scheme can color; the first nine are token categories, while BACKGROUND,
     * CODE and LINE_NUMBER cover the page, plain code text and line numbers.
     */
    public enum TokenType {
        LINE_COMMENT,
        BLOCK_COMMENT,
        DOC,
        DOC_KEYWORD,
        ANNOTATION,
        KEYWORD,
        NUMBER,
        STRING,
        CHARACTER,
        CODE,
        BACKGROUND,
        LINE_NUMBER,
    }

    public enum Theme {
        Default(0),
        Eclipse(1),
        Kawa(2),
        Monochrome(3),

        ;

        int value;
        Theme(int v) {
            value = v;
        }

        /**
         * Scans values() in declaration order and returns the first theme whose code matches; a
         * code with no theme, such as 4 or -1, yields null, so callers must handle that.
         */
        public static Theme fromValue(int v) {
            for (Theme m : Theme.values()) {
                if (m.value == v) {
                    return m;
                }
            }
            return null;
        }

        public int getValue() { return value; }
    };

    /**
     * Public and mutable: callers may add or replace entries, and an entry missing here makes the
     * matching getter throw.
     */
    public HashMap<TokenType, Integer> colors = new HashMap<TokenType, Integer>();

    /**
     * Sets only the nine token types, so BACKGROUND, CODE and LINE_NUMBER stay absent and their
     * getters throw on this scheme; eclipseScheme has the same gap.
     */
    public static ColorScheme defaultScheme() {
        ColorScheme cs = new ColorScheme();
        cs.colors.put(TokenType.LINE_COMMENT, 0xff808080);
        cs.colors.put(TokenType.BLOCK_COMMENT, 0xff808080);
        cs.colors.put(TokenType.DOC, 0xff808080);
        cs.colors.put(TokenType.DOC_KEYWORD, 0xffcccccc);
        cs.colors.put(TokenType.ANNOTATION, 0xff808000);
        cs.colors.put(TokenType.KEYWORD, 0xff000080);
        cs.colors.put(TokenType.NUMBER, 0xff0000ff);
        cs.colors.put(TokenType.STRING, 0xFF008000);
        cs.colors.put(TokenType.CHARACTER, 0xFF008000);
        return cs;
    }

    public static ColorScheme eclipseScheme() {
        ColorScheme cs = new ColorScheme();
        cs.colors.put(TokenType.LINE_COMMENT, 0xFF808080);
        cs.colors.put(TokenType.BLOCK_COMMENT, 0xFF808080);
        cs.colors.put(TokenType.DOC, 0xFF629755);
        cs.colors.put(TokenType.DOC_KEYWORD, 0xffcccccc);
        cs.colors.put(TokenType.ANNOTATION, 0xff808000);
        cs.colors.put(TokenType.KEYWORD, 0xFFCC7832);
        cs.colors.put(TokenType.NUMBER, 0xFF6897BB);
        cs.colors.put(TokenType.STRING, 0xFF6A8759);
        cs.colors.put(TokenType.CHARACTER, 0xFF6A8759);
        return cs;
    }

    /**
     * Fills all twelve token types, so every getter works on this scheme, as on darkScheme and
     * monochromeScheme.
     */
    public static ColorScheme kawaScheme() {
        ColorScheme cs = new ColorScheme();
        cs.colors.put(TokenType.LINE_COMMENT, 0xff008000);
        cs.colors.put(TokenType.BLOCK_COMMENT, 0xff008000);
        cs.colors.put(TokenType.DOC, 0xff008000);
        cs.colors.put(TokenType.DOC_KEYWORD, 0xFF005500);
        cs.colors.put(TokenType.ANNOTATION, 0xff646464);
        cs.colors.put(TokenType.KEYWORD, 0xff0000c0);
        cs.colors.put(TokenType.NUMBER, 0xff990000);
        cs.colors.put(TokenType.STRING, 0xff990000);
        cs.colors.put(TokenType.CHARACTER, 0xff990000);

        cs.colors.put(TokenType.BACKGROUND, 0xffffffff);
        cs.colors.put(TokenType.CODE, 0xff000000);
        cs.colors.put(TokenType.LINE_NUMBER, 0xFF808080);

        return cs;
    }

    public static ColorScheme darkScheme() {
        ColorScheme cs = new ColorScheme();
        cs.colors.put(TokenType.LINE_COMMENT, 0xff3F7F5F);
        cs.colors.put(TokenType.BLOCK_COMMENT, 0xff3F7F5F);
        cs.colors.put(TokenType.DOC, 0xff3F5FBF);
        cs.colors.put(TokenType.DOC_KEYWORD, 0xff7F9FBF);
        cs.colors.put(TokenType.ANNOTATION, 0xff646464);
        cs.colors.put(TokenType.KEYWORD, 0xff7F0055);
        cs.colors.put(TokenType.NUMBER, 0xff990000);
        cs.colors.put(TokenType.STRING, 0xff2A00FF);
        cs.colors.put(TokenType.CHARACTER, 0xff990000);

        cs.colors.put(TokenType.BACKGROUND, 0xffffffff);
        cs.colors.put(TokenType.CODE, 0xff000000);
        cs.colors.put(TokenType.LINE_NUMBER, 0xFF808080);

        return cs;
    }

    /**
     * Black for every token kind and for line numbers, on a white background, so highlighting
     * shows no difference between token kinds.
     */
    public static ColorScheme monochromeScheme() {
        ColorScheme cs = new ColorScheme();
        cs.colors.put(TokenType.LINE_COMMENT, 0xFF000000);
        cs.colors.put(TokenType.BLOCK_COMMENT, 0xFF000000);
        cs.colors.put(TokenType.DOC, 0xFF000000);
        cs.colors.put(TokenType.DOC_KEYWORD, 0xFF000000);
        cs.colors.put(TokenType.ANNOTATION, 0xFF000000);
        cs.colors.put(TokenType.KEYWORD, 0xFF000000);
        cs.colors.put(TokenType.NUMBER, 0xFF000000);
        cs.colors.put(TokenType.STRING, 0xFF000000);
        cs.colors.put(TokenType.CHARACTER, 0xFF000000);

        cs.colors.put(TokenType.BACKGROUND, 0xffffffff);
        cs.colors.put(TokenType.CODE, 0xff000000);
        cs.colors.put(TokenType.LINE_NUMBER, 0xFF000000);

        return cs;
    }

    /**
     * Each getter unboxes the stored Integer; for a type with no entry, get returns null and the
     * unboxing throws NullPointerException.
     */
    public int getLineCommentColor() { return colors.get(TokenType.LINE_COMMENT); }
    public int getBlockCommentColor() { return colors.get(TokenType.BLOCK_COMMENT); }
    public int getDocColor() { return colors.get(TokenType.DOC); }
    public int getDocKeywordColor() { return colors.get(TokenType.DOC_KEYWORD); }
    public int getAnnotationColor() { return colors.get(TokenType.ANNOTATION); }
    public int getKeywordColor() { return colors.get(TokenType.KEYWORD); }
    public int getNumberColor() { return colors.get(TokenType.NUMBER); }
    public int getStringColor() { return colors.get(TokenType.STRING); }
    public int getCharacterColor() { return colors.get(TokenType.CHARACTER); }

    /**
     * Colors of the token letters that the converted text carries behind its markers (see
     * highlight.core.parser.TextDocument): c line comment, d block comment, e keyword (also used
     * for j, type keywords), f documentation keyword, g documentation comment, h annotation, l
     * number, o string, q character.
     */
    public int getTokenColorC() { return getLineCommentColor(); }
    public int getTokenColorD() { return getBlockCommentColor(); }
    public int getTokenColorE() { return getKeywordColor(); }
    public int getTokenColorF() { return getDocKeywordColor(); }
    public int getTokenColorG() { return getDocColor(); }
    public int getTokenColorH() { return getAnnotationColor(); }
    public int getTokenColorL() { return getNumberColor(); }
    public int getTokenColorO() { return getStringColor(); }
    public int getTokenColorQ() { return getCharacterColor(); }

    /**
     * Only kawaScheme, darkScheme and monochromeScheme set these three, so check hasColor before
     * calling them on other schemes.
     */
    public int getBackgroundColor() { return colors.get(TokenType.BACKGROUND); }
    public int getCodeColor() { return colors.get(TokenType.CODE); }
    public int getLineNumberColor() { return colors.get(TokenType.LINE_NUMBER); }

    /**
     * Empties the map; afterwards every getter throws until entries are put back, and hasColor
     * returns false for all types.
     */
    public void clear() { colors.clear(); }

    public boolean hasColor(TokenType type) { return colors.containsKey(type); }
}
