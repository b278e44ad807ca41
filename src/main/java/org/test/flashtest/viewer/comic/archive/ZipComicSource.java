/*
 * Reads image pages from a ZIP archive through EncodedArchiveReader and extracts each requested
 * page to a uniquely named temp file in the shared cache directory. open lists the non-directory
 * image entries, using the alternate name when an entry asks for it and normalising backslashes,
 * and keys them by that name. The page list keeps the reader's entry order and is not sorted by
 * the listener. loadBitmap and getFile both go through extractPage, which reuses a page's temp
 * file once loadBitmap has marked the entry cached; clear empties both collections and closes the
 * reader.
 */
package org.test.flashtest.viewer.comic.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.test.flashtest.archiver.zip.core.reader.EncodedArchiveReader;
import org.test.flashtest.archiver.zip.core.reader.model.EncodedEntry;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.comic.CircularList;

public class ZipComicSource extends ComicSource
{
	private EncodedArchiveReader archive;

	private CircularList<String> pages = new CircularList<String>();

	/**
	 * Sorted map keyed by the normalised page name that pages also holds.
	 */
	private TreeMap<String, EncodedEntry> entries = new TreeMap<String, EncodedEntry>();

	public ZipComicSource(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	@Override
	public void open(File archiveFile)
	{
		try {
			pages.clear();
			entries.clear();
			if (archiveFile.exists() && archiveFile.isFile()) {
				try {
					archive = new EncodedArchiveReader(archiveFile);
					if (archive != null) {
						// An encrypted archive is left with no pages, so getPageCount reports 0.
						if (archive.isEncrypted()) {
							return;
						}
						Iterator<EncodedEntry> iter = archive.getEntries().iterator();
						while (iter.hasNext()) {
							EncodedEntry e = iter.next();
							if (!e.isDirectory()) {
								if (e.isFile()) {
									String entryName;
									if (e.useAltName()) {
										entryName = e.getAltName();
									} else {
										entryName = e.getName();
									}
									int fileTypeCode = FileUtils2.getFileTypeCodeOfName(entryName);
									if ((fileTypeCode & 0xf0) == 16) {
										// Stored names always use "/", so an entry named "a\b.jpg"
										// is listed and looked up as "a/b.jpg".
										if (entryName.contains("\\")) {
											entryName = entryName.replace('\\', '/');
										}
										pages.add(entryName);
										entries.put(entryName, e);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void clear()
	{
		try {
			pages.clear();
			entries.clear();
			if (archive != null) {
				archive.close();
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Does nothing, because open is a single pass with no cancellation checks.
	 */
	@Override
	public void cancel()
	{

	}

	@Override
	public int getPageCount()
	{
		return pages.size();
	}

	@Override
	public String getEntryName(int pos)
	{
		if (pos >= 0 && pos < pages.size()) {
			return pages.get(pos);
		}
		return null;
	}

	@Override
	public boolean isPageCached(int pos)
	{
		if (pos >= 0 && pos < pages.size()) {
			String entryName = getEntryName(pos);
			if (StringUtils.isNotEmpty(entryName)) {
				EncodedEntry entry = entries.get(entryName);
				if (entry != null) {
					return entry.cached;
				}
			}
		}
		return false;
	}

	@Override
	public String getPrevPage(String entryName)
	{
		return pages.next(entryName);
	}

	@Override
	public String getNextPage(String entryName)
	{
		return pages.previous(entryName);
	}

	@Override
	public int indexOf(String entryName)
	{
		return pages.positionOf(entryName);
	}

	@Override
	public Bitmap loadBitmap(Context context, String path, DisplayImageOptions option, ImageSize maxImageSize)
	{
		Bitmap bm = null;
		File extractedFile = extractPage(path);

		if (extractedFile != null && extractedFile.exists() && extractedFile.isFile()) {
			Uri uri = Uri.fromFile(extractedFile);
			bm = ImageLoader.getInstance().loadImageSync(uri.toString(), maxImageSize, option);
			// Only this method sets cached, so calling getFile alone extracts a fresh copy each
			// time.
			EncodedEntry entry = entries.get(path);
			if (entry != null) {
				entry.cached = true;
			}
		}
		return bm;
	}

	@Override
	public File getFile(Context context, String page)
	{
		return extractPage(page);
	}

	private File extractPage(String page)
	{
		File file = null;
		FileOutputStream os = null;
		try {
			EncodedEntry entry = entries.get(page);
			// Reuse needs the cached flag, a recorded temp name and the file still on disk; if any
			// of these is missing, a new temp file is written. An unknown page gives a null entry,
			// which lands in the catch below and returns null.
			if (entry.cached && !TextUtils.isEmpty(entry.tempName)) {
				file = cacheFile(entry.tempName);
				if (file.exists() && file.isFile()) {
					return file;
				}
			}
			file = null;
			// Each fresh extraction gets a new unique name. The entry keeps that name so later
			// calls can find the file.
			entry.tempName = "Temp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
			// The generated name has no separator, so the file sits directly in the cache root.
			file = cacheFile(entry.tempName);
			os = new FileOutputStream(file);
			archive.extractEntry(entry, os);
		} catch (Exception e) {
			// On any failure the partly written temp file is deleted and null is returned. The
			// entry keeps the new tempName, but its cached flag is unchanged.
			ErrorLogger.log(e);
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			// The stream is closed whether extraction succeeded or not, so it is released before
			// the file is handed back.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					ErrorLogger.log(e);
				}
			}
		}
		return file;
	}
}
