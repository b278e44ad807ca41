package org.test.flashtest.viewer.text.highlight.core.options;

/**
 * How TextConverter writes a document out: the line separator between its lines and the token
 * marker that starts every token, which the text viewer (TextListAdapter.tagMarker) reads back.
 */
public class TextEncodings {

    /** The marker before each token; the token's type letter and two filler characters follow. */
    public static final String TOKEN_MARKER = "\\[Tag@#_";
    public static final String MARKER_FILLER = "]]";

    private final String lineSeparator;
    private final boolean tokenMarkers;

    public TextEncodings(String lineSeparator, boolean tokenMarkers) {
        this.lineSeparator = lineSeparator;
        this.tokenMarkers = tokenMarkers;
    }

    /** "\n" between lines, and a marker before every token. */
    public static TextEncodings getDefault() {
        return new TextEncodings("\n", true);
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public boolean useTokenMarkers() {
        return tokenMarkers;
    }
}
