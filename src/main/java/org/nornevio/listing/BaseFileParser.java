package org.nornevio.listing;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the parsers that turn the lines of a LIST reply into FileEntry objects.
 */
public abstract class BaseFileParser {
    /** When true, a timestamp that cannot be read leaves the entry's date null. */
    protected boolean ignoreDateParseErrors = false;

    public abstract boolean matchesFormat(String[] lines);

    public abstract FileEntry parseLine(String line) throws FileParseException;

    public abstract void setLocale(Locale locale);

    public boolean supportsVersions() {
        return false;
    }

    /**
     * Splits a line into its blank-separated fields.
     */
    protected String[] split(String line) {
        ArrayList<String> tokens = new ArrayList<String>();
        for (String token : line.trim().split("\\s+")) {
            if (token.length() > 0) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }
}
