/*
 * Reads an XML stream of currencies into a map from each currency's name attribute to an ordered
 * map of coin name to coin value. parse sets up a pull parser without namespace processing, moves
 * to the root tag and hands it to readCurrencies. readCurrencies passes each currency element to
 * readCurrency and skips every other element; readCurrency passes coin elements to readCoin in the
 * same way. Each read step expects the parser on its element's start tag and leaves it on the
 * matching end tag, so the enclosing loop can go on with the next sibling. LinkedHashMap keeps
 * currencies and coins in document order.
 */
package tools.ruler;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.test.flashtest.util.ErrorLogger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoinsParser {
    private final String tag = "CoinsInfoParser";
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * Carries one currency's name and coin map from readCurrency back to readCurrencies, which
     * unpacks it into the result map.
     */
    public static class Currency {
        public final String name;
        public final LinkedHashMap<String, Float> coins;

        public Currency(String name, LinkedHashMap<String, Float> coins) {
            this.name = name;
            this.coins = coins;
        }
    }

    /**
     * Name and value pair returned by readCoin.
     */
    public static class Coin {
        public final String name;
        public final Float value;

        public Coin(String name, Float value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The stream is closed in the finally block even when parsing throws, so callers must not
     * reuse it. nextTag skips the prolog and whitespace to reach the root start tag.
     */
    public LinkedHashMap<String, LinkedHashMap<String, Float>> parse(InputStream in) throws IOException, XmlPullParserException {
        LinkedHashMap<String, LinkedHashMap<String, Float>> curmap = new LinkedHashMap<String, LinkedHashMap<String, Float>>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            curmap = readCurrencies(parser);
        } finally {
            in.close();
        }
        return curmap;
    }

    public LinkedHashMap<String, LinkedHashMap<String, Float>> readCurrencies(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading coins info");
        LinkedHashMap<String, LinkedHashMap<String, Float>> map = new LinkedHashMap<String, LinkedHashMap<String, Float>>();
        // Throws XmlPullParserException unless the root element is currencies.
        parser.require(XmlPullParser.START_TAG, namespace, "currencies");
        // Stops at the first END_TAG at this level, which is the closing currencies tag, because
        // each child handler consumes its own end tag; text and other events fall through to
        // continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("currency")) {
                Currency currency = readCurrency(parser);
                // A repeated currency name replaces the earlier coin map but keeps its original
                // position in the LinkedHashMap; a missing name attribute gives a null key.
                map.put(currency.name, currency.coins);
            } else {
                skip(parser);
            }
        }
        return map;
    }

    // Parses a currency element and its coins.
    public Currency readCurrency(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading currency");
        parser.require(XmlPullParser.START_TAG, namespace, "currency");
        String name = parser.getAttributeValue(null, "name");
        LinkedHashMap<String, Float> map = new LinkedHashMap<String, Float>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String str = parser.getName();
            if (str.equals("coin")) {
                Coin coin = readCoin(parser);
                // A repeated coin name within one currency overwrites the earlier value.
                map.put(coin.name, coin.value);
            } else {
                skip(parser);
            }
        }
        return new Currency(name, map);
    }

    /**
     * Calls no require, so it treats whatever element it is given as a coin. parseFloat turns text
     * "0.25" into 0.25f, but throws NumberFormatException on empty or non-numeric text.
     */
    public Coin readCoin(XmlPullParser parser) throws IOException, XmlPullParserException {
        ErrorLogger.debug(tag, "Reading coin");
        String name = parser.getAttributeValue(null, "name");
        float coin = Float.parseFloat(readText(parser));
        return new Coin(name, coin);
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element yields END_TAG here, so "" is returned with the parser already on the
        // end tag; otherwise nextTag moves from the text to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and all of its descendants by counting depth, ending on its
     * matching end tag. For <a><b/></a> the count goes 1, 2 at b's start, 1 at b's end, and 0 at
     * a's end.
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
