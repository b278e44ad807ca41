package org.test.flashtest.archive.encoded.reader.impl;

/**
 * Holder for a reader of archive entry names in a chosen charset. The extraction tasks keep a
 * field of this type; the names themselves are decoded through Ant's ZipEncoding.
 */
public class EncodedArchiveReader {
}
