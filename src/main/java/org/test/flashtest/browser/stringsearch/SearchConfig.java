package org.test.flashtest.browser.stringsearch;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Options of the text search: folders and file extensions to search, the text to find and how
 * it matches, and how found lines are shown. SearchSettingsStore loads and saves it.
 */
public class SearchConfig {
	public ArrayList<String> targetDirs = new ArrayList<String>();
	public ArrayList<String> extensions = new ArrayList<String>();
	public boolean useRegex = false;
	public boolean ignoreCase = true;
	public boolean includeSubFolder = true;
	public String searchText = "";
	/** text size of the shown lines, in sp */
	public int fontSize = 16;
	/** colour of a match and colour behind it */
	public int highlightFg = Color.BLACK;
	public int highlightBg = Color.YELLOW;
}
