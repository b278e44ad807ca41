/*
 * Splits a trimmed string on a literal delimiter string into a list up front, then hands the
 * tokens out one at a time, returning an empty string once they run out.
 */
package org.dalvero.zipperplus.photocalendar.b;

import java.util.ArrayList;

public class DelimitedTokenizer {
	private ArrayList<String> tokens;
	private String delimiter;
	private String defaultToken;
	private int index;

	public DelimitedTokenizer(String str, String delim) {
		super();
		tokenize(str, delim);
	}

	public boolean hasMore() {
		return hasMoreTokens();
	}

	public boolean hasMoreTokens() {
		return tokens.size() > index + 1;
	}

	public String nextToken() {
		return advanceToken();
	}

	public String advanceToken() {
		String token;
		if (hasMoreTokens()) {
			index++;
			token = tokens.get(index);
		} else {
			token = defaultToken;
		}
		return token;
	}

	/**
	 * Empty tokens between adjacent delimiters are kept, but a trailing one is not: "a,,b," with
	 * "," gives "a", "", "b". An empty string or an empty delimiter yields no tokens.
	 */
	private void tokenize(String str, String delim) {
		int i = 0;
		str = str.trim();
		defaultToken = "";
		delimiter = delim;
		index = -1;
		tokens = new ArrayList<String>();
		if (!str.equals("") && delim.length() != 0) {
			int j = 0;
			int n = delim.length();

			while (i != -1) {
				i = str.indexOf(delim, j);

				if (i != -1) {
					// Token found.
					if (i == j) {
						// Empty token.
						tokens.add("");
					} else {
						tokens.add(str.substring(j, i));
					}
				} else {
					if (str.length() <= j) {
						return;
					}
					// None found. Add the rest of the string.
					tokens.add(str.substring(j));
				}
				j = i + n;
			}
		}
	}
}
