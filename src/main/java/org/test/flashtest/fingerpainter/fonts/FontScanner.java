/*
 * Maps each font's full name to its file path across a fixed list of system font directories,
 * using FontNameReader. Returns null rather than an empty map when no names are found.
 */
package org.test.flashtest.fingerpainter.fonts;

import java.io.File;
import java.util.HashMap;

public class FontScanner {
	public static HashMap<String, String> scanFontFiles() {
		String paths[] = {"/system/fonts", "/system/font", "/data/fonts"};
		HashMap<String, String> map = new HashMap<String, String>();
		FontNameReader fontNameReader = new FontNameReader();
		for(String path:paths) {
			File f = new File(path);
			if (f.exists()) {
				File[] list = f.listFiles();
				if (list != null) {
					for (File file : list) {
						String fontName = fontNameReader.readFontName(file.getAbsolutePath());
						if (fontName != null) {
							// Files with the same name keep the path of the one scanned last.
							map.put(fontName, file.getAbsolutePath());
						}
					}
				}
			}
		}
		if (map.isEmpty()) {
			return null;
		}
		return map;
	}
}
