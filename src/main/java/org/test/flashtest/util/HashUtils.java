/*
 * Hashes text to 32 lower-case hex characters: MD5 gives 16 bytes, and each byte gives two digits.
 */
package org.test.flashtest.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Short stable names for long strings (paths): the MD5 of the text's UTF-8 bytes, in lower-case
 * hex.
 */
public class HashUtils {

    public static String getHash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and the mask removes sign extension: byte 0xAB (-85)
            // gives 0xA then 0xB, so "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return getHash(text);
    }
}
