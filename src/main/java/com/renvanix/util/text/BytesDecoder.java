package com.renvanix.util.text;

import java.io.UnsupportedEncodingException;

public class BytesDecoder {
	
	/**
	 * If the character set is invalid, the system default will be used.
	 */
	public static String decodeRange(byte[] responseBytes, int startPos, int length, String characterSet) {
		if (responseBytes == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		if (characterSet == null || characterSet.length() == 0) {
			throw new IllegalArgumentException("charset may not be null or empty");
		}
		try {
			final String resultContents = new String(responseBytes, startPos, length, characterSet);
			return resultContents;
		} catch (UnsupportedEncodingException ex) {
			final String resultContents = new String(responseBytes, startPos, length);
			return resultContents;
		}
	}
	
	/**
	 * If the character set is invalid, the system default will be used.
	 */
	public static String decodeBytes(byte[] responseBytes, String characterSet) {
		if (responseBytes == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		return decodeRange(responseBytes, 0, responseBytes.length, characterSet);
	}
}
