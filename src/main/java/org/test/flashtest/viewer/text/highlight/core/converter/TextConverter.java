package org.test.flashtest.viewer.text.highlight.core.converter;

import org.test.flashtest.viewer.text.highlight.core.options.TextEncodings;
import org.test.flashtest.viewer.text.highlight.core.parser.TextDocument;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes a TextDocument as text: each token, behind its marker where the encoding asks for markers,
 * and the lines joined by the encoding's line separator.
 */
public class TextConverter {

    public void convert(TextDocument doc, TextEncodings encoding, Writer out) throws IOException {
        for (int i = 0; i < doc.getLineCount(); i++) {
            if (i > 0) {
                out.write(encoding.getLineSeparator());
            }
            List<TextDocument.Token> line = doc.getLine(i);
            for (TextDocument.Token token : line) {
                if (encoding.useTokenMarkers()) {
                    out.write(TextEncodings.TOKEN_MARKER);
                    out.write(token.type);
                    out.write(TextEncodings.MARKER_FILLER);
                }
                out.write(token.text);
            }
        }
        out.flush();
    }
}
