package org.nornevio.listing;

import java.text.ParseException;

/**
 * A listing line that a parser could not read.
 */
public class FileParseException extends ParseException {
    public FileParseException(String message) {
        super(message, 0);
    }
}
