/*
 * Reads and writes the string-search options in the private "setting_pref" preferences.
 * loadSettings builds a SearchConfig from those keys and falls back to defaults where a key is
 * absent. saveSettings writes the same keys back. List fields are stored as one string joined with
 * '|', and loading splits that string again.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchSettingsStore {
	public static SearchConfig loadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("setting_pref", Context.MODE_PRIVATE);

		SearchConfig ret = new SearchConfig();

		String targetDirs = settings.getString("TargetDirectories", "");
		// An empty stored value leaves targetDirs at whatever SearchConfig starts with, so no
		// directory list is built.
		if (targetDirs.length() > 0) {
			// The pipe is escaped because split takes a regex. For example, "/sdcard/a|/sdcard/b"
			// becomes two paths.
			String[] paths = targetDirs.split("\\|");

			ret.targetDirs = new ArrayList<String>(Arrays.asList(paths));
		}

		// When no extensions were ever saved, the default is the single extension "txt".
		String targetExts = settings.getString("TargetExtensions", "txt");
		if (targetExts.length() > 0) {
			String[] exts = targetExts.split("\\|");
			ret.extensions = new ArrayList<String>(Arrays.asList(exts));
		}

		ret.useRegex = settings.getBoolean("RegularExpression", false);
		ret.ignoreCase = settings.getBoolean("IgnoreCase", true);
		ret.includeSubFolder = settings.getBoolean("IncludeSubFolder", true);
		ret.searchText = settings.getString("SearchKeyword", "");

		// Font size is kept as a string and parsed here, so a non-numeric stored value makes
		// parseInt throw NumberFormatException. The current field value serves as the default.
		ret.fontSize = Integer.parseInt(settings.getString("FontSize", String.valueOf(ret.fontSize)));
		ret.highlightFg = settings.getInt("HighlightFg", ret.highlightFg);
		ret.highlightBg = settings.getInt("HighlightBg", ret.highlightBg);

		return ret;
	}

	public static void saveSettings(Context context, SearchConfig settings) {
		if (settings == null)
			return;

		SharedPreferences pref = context.getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Joins entries with '|' and then drops the trailing separator. For example, ["a", "b"]
		// gives "a|b|", which is trimmed to "a|b". An empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (String path : settings.targetDirs) {
			sb.append(path).append('|');
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		StringBuilder sb2 = new StringBuilder();

		for (String ext : settings.extensions) {
			sb2.append(ext).append('|');
		}
		if (sb2.length() > 0) {
			sb2.deleteCharAt(sb2.length() - 1);
		}

		// Font size and highlight colours are read by loadSettings but not written here.
		editor.putString("TargetDirectories", sb.toString());
		editor.putString("TargetExtensions", sb2.toString());
		editor.putBoolean("RegularExpression", settings.useRegex);
		editor.putBoolean("IgnoreCase", settings.ignoreCase);
		editor.putBoolean("IncludeSubFolder", settings.includeSubFolder);
		editor.putString("SearchKeyword", settings.searchText);
		editor.apply();
	}

}
