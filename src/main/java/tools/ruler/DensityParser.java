/*
 * Reads an XML stream of devices into a map from model name to screen density. parse sets up a
 * pull parser without namespace processing, moves to the root and calls readDensities, which
 * passes each device element to readDevice and skips every other element. readDevice collects a
 * comma-separated models list and an integer density from its child elements. readDensities then
 * maps every model of that device to the same density. Each read step enters on a start tag and
 * leaves on its end tag; the HashMap keeps no order.
 */
package tools.ruler;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DensityParser {
    private final String tag = "DensityParser";
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * Density is 0 when the device element had no density child, and models is empty when it had
     * no models child.
     */
    public static class Device {
        public final List<String> models;
        public final int density;

        public Device(List<String> models, int density) {
            this.models = models;
            this.density = density;
        }
    }

    /**
     * Closes the stream in finally even on failure; the root element must be densities or
     * readDensities throws.
     */
    public HashMap<String, Integer> parse(InputStream in) throws IOException, XmlPullParserException {
        HashMap<String, Integer> densitymap = new HashMap<String, Integer>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            densitymap = readDensities(parser);
        } finally {
            in.close();
        }
        return densitymap;
    }

    public HashMap<String, Integer> readDensities(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading densities");
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        parser.require(XmlPullParser.START_TAG, namespace, "densities");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("device")) {
                Device dev = readDevice(parser);
                List<String> models = dev.models;
                int density = dev.density;
                // Each model becomes its own key, so a model listed under two devices keeps the
                // density of the later device.
                for (String str : models) {
                    map.put(str, density);
                }
            } else {
                skip(parser);
            }
        }
        return map;
    }

    /**
     * Child elements may come in any order; if models or density appears twice, the last one wins,
     * because each assignment replaces the earlier value.
     */
    public Device readDevice(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading device");
        parser.require(XmlPullParser.START_TAG, namespace, "device");
        List<String> models = new ArrayList<String>();
        int density = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("models")) {
                models = readModels(parser);
            } else if (name.equals("density")) {
                density = readDensity(parser);
            } else {
                skip(parser);
            }
        }
        return new Device(models, density);
    }

    public List<String> readModels(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading models");
        // Splits on commas together with the whitespace around them, so "A1, B2 ,C3" gives [A1,
        // B2, C3]. Whitespace before the first model or after the last one is kept, and empty text
        // gives a one-element list holding "". Arrays.asList returns a fixed-size list.
        return Arrays.asList(readText(parser).split("\\s*,\\s*"));
    }

    public int readDensity(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading density");
        // "320" gives 320; empty text, surrounding whitespace or a non-integer throws
        // NumberFormatException.
        return Integer.parseInt(readText(parser));
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the element is empty, "" is returned with the parser on its end tag; otherwise
        // nextTag moves from the text to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element and everything nested in it by counting start and end tags, ending
     * on its matching end tag.
     */
    public void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Skipping");
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
