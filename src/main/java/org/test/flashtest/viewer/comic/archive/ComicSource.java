/*
 * Defines what the comic viewer needs from a page source (a folder, a ZIP or an EGG archive), plus
 * a shared helper that maps entry names onto files under one cache directory. Callers open a
 * source with a file, then find pages by position or name, load a bitmap or file for each, and
 * clear or cancel the source when done. Subclasses keep their own page lists and share the
 * optional sorting listener and buffer size held here.
 */
package org.test.flashtest.viewer.comic.archive;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.pref.StoragePaths;

public abstract class ComicSource
{
	/**
	 * Static, so every source writes its extracted pages under the same root.
	 */
	public static String cacheDir = StoragePaths.comicDir;

	protected AbstractFileComparator listener;

	protected int bufferSize = 1024;

	/**
	 * Rejects any name with a ".." segment, splitting on both slash kinds, then creates the cache
	 * root. When the name holds the platform separator, it also creates the matching subfolders;
	 * for example "ch1/p01.jpg" yields cacheDir/ch1/p01.jpg after creating cacheDir/ch1.
	 */
	protected File cacheFile(String entryName)
	{
		for (String part : entryName.split("[/\\\\]")) {
			if ("..".equals(part)) {
				throw new IllegalArgumentException("Invalid entry name: " + entryName);
			}
		}
		File outdir = new File(cacheDir);
		outdir.mkdirs();
		File res = null;
		if (entryName.contains(File.separator)) {
			String dirPath = entryName.substring(0, entryName.lastIndexOf(File.separator));
			String fileName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
			File namedFolder = new File(outdir, dirPath);
			namedFolder.mkdirs();
			res = new File(namedFolder, fileName);
		} else {
			res = new File(outdir, entryName);
		}
		return res;
	}

	public void setListener(AbstractFileComparator listener)
	{
		this.listener = listener;
	}

	public abstract Bitmap loadBitmap(Context context, String entryName, DisplayImageOptions option, ImageSize maxImageSize) throws IOException;

	public abstract File getFile(Context context, String entryName) throws IOException;

	public abstract String getEntryName(int pos);

	public abstract String getPrevPage(String entryName);

	public abstract void clear();

	public abstract void open(File archiveFile);

	public abstract String getNextPage(String entryName);

	public abstract void cancel();

	public abstract boolean isPageCached(int pos);

	public abstract int getPageCount();

	public abstract int indexOf(String entryName);
}
