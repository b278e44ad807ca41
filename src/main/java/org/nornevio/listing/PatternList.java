package org.nornevio.listing;

import java.util.Vector;

/**
 * Maintains a list of string patterns and provides matching functions.
 * Used by classes that perform pattern matching. The match is case
 * insensitive because patterns and tested text are both converted to
 * upper case.
 *
 */
public class PatternList {
    /**
     * Patterns are kept upper case so that matching ignores case; the order in which they are
     * added does not change the result.
     */
    private Vector patterns = new Vector();

    /**
     * Adds a pattern to the list of patterns this class matches. The
     * pattern is stored in upper case because all text to be tested is
     * automatically converted to upper case before the matching occurs.
     */
    public void addPattern(String symbol) {
        // A null symbol throws here. An empty symbol makes matchesAny true for every text.
        patterns.addElement(symbol.toUpperCase());        
    }


    /**
     * Matches any of the configured patterns. Returns true if text
     * contains at least <I>one<I> of the configured patterns. False
     * otherwise.
     */
    public boolean matchesAny(String text) {
        int i = 0;
        boolean foundit = false;
        // A null text throws here. With no patterns added, the loop never runs and the result is
        // false.
        String testString= text.toUpperCase();
        for (i = 0; i < patterns.size(); i++) {
            // This is a plain substring test, so "TRANSFER COMPLETE" also matches "226 Transfer
            // complete." and any longer reply.
            if (testString.indexOf((String)patterns.elementAt(i)) >= 0) {
                foundit = true;
                break;
            }
        }

        return foundit;
    }
}
