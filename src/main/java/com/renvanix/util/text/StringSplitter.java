/*
 * Splits a trimmed string at each occurrence of a literal delimiter and then hands out the parts
 * by a cursor or by index, giving "" past the end.
 */
package com.renvanix.util.text;

import java.util.ArrayList;

public class StringSplitter {
	private ArrayList<String> parts;
	private int index;
	private String fallback;

	public StringSplitter(String buffered, String delimiter) {
		split(buffered, delimiter);
	}

	public boolean hasNext() {
		if (parts.size() > (index + 1)) return true;
		else return false;
	}

	public String next() {
		if (hasNext()) {
			index++;
			return parts.get(index);
		} else {
			return fallback;
		}
	}

	public String partAt(int nIndex) {
		if (nIndex >= parts.size()) {
			return fallback;
		} else {
			return parts.get(nIndex);
		}
	}

	private void split(String str, String delimiter) {
		str = str.trim();
		fallback = "";
		index = -1;
		parts = new ArrayList<String>();

		// An empty string or an empty delimiter leaves zero parts.
		if (str.equals("") || delimiter.length() == 0) {
			return;
		}

		int delimNum = delimiter.length();
		int pos1 = 0;
		int pos2 = str.indexOf(delimiter, pos1);
		while (pos2 != -1) {
			if (pos2 == pos1) {
				parts.add("");
			} else {
				parts.add(str.substring(pos1, pos2));
			}
			pos1 = pos2 + delimNum;
			pos2 = str.indexOf(delimiter, pos1);
		}
		// A trailing delimiter adds no empty part: "a,,b" gives a, "", b but "a,b," gives a, b.
		if (str.length() > pos1) {
			parts.add(str.substring(pos1));
		}
	}

	public final int count() {
		return parts.size();
	}
}
