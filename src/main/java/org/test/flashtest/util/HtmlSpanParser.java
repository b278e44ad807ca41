/*
 * Converts a small HTML subset into styled Android text. The static entry point builds a TagSoup
 * SAX reader with an HTML schema, and this class serves as that reader's content handler. When b,
 * i, u or font elements open, zero-length marker spans are placed at the builder's current end.
 * Character data is appended with its whitespace collapsed. Each closing tag swaps the newest
 * marker of its kind for a real style span over the text appended since. After parsing,
 * paragraph-style spans are trimmed, and the builder itself is returned; other elements contribute
 * only their text.
 */
package org.test.flashtest.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;

import java.io.IOException;
import java.io.StringReader;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.test.flashtest.ImageViewerApp;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * One instance holds one input string and one output builder, so calling build a second time would
 * parse the same input again and append a second copy to the same builder.
 */
public class HtmlSpanParser implements ContentHandler {
    private String html;
    private SpannableStringBuilder spannable;
    private XMLReader reader;

    private HtmlSpanParser(String html, XMLReader reader) {
        this.html = html;
        spannable = new SpannableStringBuilder();
        this.reader = reader;
    }

    /**
     * The schema property is set before any parse; both SAX configuration failures are rethrown
     * unchecked, so callers never handle checked exceptions.
     */
    public static Spanned fromHtml(String html) {
        XMLReader reader = new Parser();

        try {
            reader.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", new HTMLSchema());
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }

        return new HtmlSpanParser(html, reader).build();
    }

    /**
     * Registers this object as the handler before parsing; I/O and SAX errors surface as
     * RuntimeException, and the returned value is the live builder, not a copy.
     */
    public Spanned build() {
        reader.setContentHandler(this);

        try {
            reader.parse(new InputSource(new StringReader(html)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }

        /*
         * Drop a trailing blank line from paragraph spans and remove
         * paragraph spans that end up empty.
         */

        Object[] paras = spannable.getSpans(0, spannable.length(),
                ParagraphStyle.class);

        // Example: a paragraph span over "ab\n\n" (0 to 4) ends in two newlines, so its end moves
        // to 3; a span that shrinks to zero length is removed instead of being set again.
        for (int i = 0; i < paras.length; i++) {
            int spanStart = spannable.getSpanStart(paras[i]);
            int spanEnd = spannable.getSpanEnd(paras[i]);

            // The spanEnd - 2 >= 0 test keeps charAt from reading before index 0 when a span ends
            // at 0 or 1.
            if ((spanEnd - 2 >= 0) && (spannable.charAt(spanEnd - 1) == '\n')
                    && (spannable.charAt(spanEnd - 2) == '\n'))
                spanEnd--;

            if (spanEnd == spanStart) {
                spannable.removeSpan(paras[i]);
            } else {
                spannable.setSpan(paras[i], spanStart, spanEnd,
                        Spannable.SPAN_PARAGRAPH);
            }
        }

        return spannable;
    }

    /**
     * Tag names compare case-insensitively; unrecognised tags add no marker and their text is
     * still appended by characters().
     */
    private void handleStartTag(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("b")) {
            appendMarker(spannable, new BoldTag());
        } else if (tag.equalsIgnoreCase("i")) {
            appendMarker(spannable, new ItalicTag());
        } else if (tag.equalsIgnoreCase("u")) {
            appendMarker(spannable, new UnderlineTag());
        } else if (tag.equalsIgnoreCase("font")) {
            startFont(spannable, attributes);
        }
    }

    /**
     * Each end tag closes the last span of its marker class that getSpans reports, pairing it with
     * the text added since that marker.
     */
    private void handleEndTag(String tag) {
        if (tag.equalsIgnoreCase("b")) {
            replaceSpan(spannable, BoldTag.class, new StyleSpan(Typeface.BOLD));
        } else if (tag.equalsIgnoreCase("i")) {
            replaceSpan(spannable, ItalicTag.class, new StyleSpan(Typeface.ITALIC));
        } else if (tag.equalsIgnoreCase("u")) {
            replaceSpan(spannable, UnderlineTag.class, new UnderlineSpan());
        } else if (tag.equalsIgnoreCase("font")) {
            endFont(spannable);
        }
    }

    /**
     * Returns null when no span of the kind exists, otherwise the final element of the getSpans
     * array over the whole text.
     */
    private static Object findLastSpan(Spanned text, Class kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        Object ret = null;
        if (spans.length == 0)
            return ret;
        ret = spans[spans.length - 1];
        return ret;
    }

    /**
     * A zero-length SPAN_MARK_MARK span stays at its position while text is appended after it, so
     * it records where the tag opened.
     */
    private static void appendMarker(SpannableStringBuilder text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * The new span runs from the marker to the current end. When no text arrived between the tags,
     * the marker is only removed. Example: "<b>" at length 3, then "hi", then "</b>" gives a bold
     * span from 3 to 5.
     */
    private static void replaceSpan(SpannableStringBuilder text, Class kind,
            Object repl) {
        int len = text.length();
        Object obj = findLastSpan(text, kind);
        int where = text.getSpanStart(obj);
        text.removeSpan(obj);

        if (where != len)
            text.setSpan(repl, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Attributes are read with an empty namespace URI; absent ones are stored as null and are then
     * skipped by endFont.
     */
    private static void startFont(SpannableStringBuilder text, Attributes attributes) {
        String color = attributes.getValue("", "color");
        String size = attributes.getValue("", "size");
        String face = attributes.getValue("", "face");
        int len = text.length();

        text.setSpan(new FontAttributes(color, size, face), len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Pairs with its marker like replaceSpan, but one font element can yield up to three spans
     * over the same range (color, typeface and size), each added only when its attribute is
     * present and usable.
     */
    private static void endFont(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = findLastSpan(text, FontAttributes.class);
        int where = text.getSpanStart(obj);
        text.removeSpan(obj);

        if (where != len) {
            FontAttributes fontAttributes = (FontAttributes) obj;
            if (!TextUtils.isEmpty(fontAttributes.color)) {
                // A value such as "@name" is looked up as a color resource in the android package
                // of the system resources; an unknown name yields id 0 and no span.
                if (fontAttributes.color.startsWith("@")) {
                    Resources res = Resources.getSystem();
                    String name = fontAttributes.color.substring(1);
                    int colorRes = res.getIdentifier(name, "color", "android");
                    if (colorRes != 0) {
                        ColorStateList colors = res.getColorStateList(colorRes);
                        text.setSpan(new TextAppearanceSpan(null, 0, 0, colors, null), where, len,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    // ORing with 0xFF000000 forces full opacity, overriding any alpha in the
                    // string: "#80FF0000" parses to 0x80FF0000 and is applied as 0xFFFF0000.
                    Integer color = parseColor(fontAttributes.color);
                    if (color != null) {
                        text.setSpan(new ForegroundColorSpan(color | 0xFF000000), where, len,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            if (fontAttributes.face != null) {
                text.setSpan(new TypefaceSpan(fontAttributes.face), where, len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (fontAttributes.size != null) {
                try {
                    // The size is an integer count of scaled pixels converted with the app's
                    // display metrics, so "12" at a scaled density of 2.0 gives 24 px; a
                    // non-numeric size is logged and skipped, leaving any color and face spans in
                    // place.
                    float fontSize = Integer.parseInt(fontAttributes.size);
                    int fontSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, ImageViewerApp.instance.getResources().getDisplayMetrics());
                    text.setSpan(new AbsoluteSizeSpan(fontSizePx), where, len,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        }
    }

    /**
     * Empty marker classes; they exist only so findLastSpan can look up open markers by tag kind.
     */
    private static class BoldTag {
    }

    private static class ItalicTag {
    }

    private static class UnderlineTag {
    }

    /**
     * Carries the raw attribute strings from the opening font tag until endFont interprets them.
     */
    private static class FontAttributes {
        public String color;
        public String size;
        public String face;

        public FontAttributes(String color, String size, String face) {
            this.color = color;
            this.size = size;
            this.face = face;
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Dispatch uses the local name only; the namespace URI and qualified name are ignored.
        handleStartTag(localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        handleEndTag(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Whitespace is compared with the last character already produced: the buffer's last char,
        // else the builder's last char, else a newline when both are empty. Example: after "x",
        // the chunk "a \n b" appends "a b".
        StringBuilder sb = new StringBuilder();

        /*
         * Ignore whitespace that immediately follows other whitespace; newlines
         * count as spaces.
         */

        for (int k = 0; k < length; k++) {
            // Spaces, tabs and line breaks are collapsed. All other characters are copied as they
            // come.
            char c = ch[k + start];

            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                char pred;
                int len = sb.length();

                if (len == 0) {
                    len = spannable.length();

                    // An empty builder counts as following a newline, so whitespace at the very
                    // start of the document produces nothing.
                    if (len == 0) {
                        pred = '\n';
                    } else {
                        pred = spannable.charAt(len - 1);
                    }
                } else {
                    pred = sb.charAt(len - 1);
                }

                // Only a space or newline before counts as prior whitespace; a run of whitespace
                // becomes one space.
                if (pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }

        spannable.append(sb);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    /**
     * Only strings that start with "#" after trimming are parsed. Other strings return null
     * without logging, and malformed hex is logged and also returns null.
     */
    private static Integer parseColor(String colorString) {
        try {
            String str = colorString.trim();
            if (str.startsWith("#")) {
                return Color.parseColor(str);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return null;
    }
}
