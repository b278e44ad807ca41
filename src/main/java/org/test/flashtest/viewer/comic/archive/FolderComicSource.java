/*
 * Pages through the image files of one directory with no extraction step. open takes a directory,
 * or a file whose parent directory is used, keeps children that pass the image type filter, sorts
 * them with the optional listener and records their absolute paths. Lookups, bitmap loads and file
 * requests then work directly on those paths, so every page counts as cached.
 */
package org.test.flashtest.viewer.comic.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.comic.CircularList;

public class FolderComicSource extends ComicSource
{
	/**
	 * Checked during open: once set, listing stops and pages added so far remain.
	 */
	private boolean cancelled = false;

	private CircularList<String> pages = new CircularList<String>();

	public FolderComicSource(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	@Override
	public void open(File archiveFile)
	{
		// Opening one image therefore shows all the images beside it in the same folder.
		File baseDir = archiveFile;
		if (archiveFile.isFile()) {
			baseDir = archiveFile.getParentFile();
		}

		if (baseDir.exists() && baseDir.isDirectory() && !cancelled) {
			// listFiles returns null when the path is not a directory or on an I/O error; a null
			// or empty result leaves the page list unchanged.
			File[] imgFiles = baseDir.listFiles(new ImageFileFilter());
			if (imgFiles != null && imgFiles.length > 0) {
				if (listener != null && !cancelled) {
					listener.sort(imgFiles);
				}
				for (int i = 0; i < imgFiles.length && !cancelled; i++) {
					pages.add(imgFiles[i].getAbsolutePath());
				}
			}
		}
	}

	@Override
	public void clear()
	{
		pages.clear();
	}

	@Override
	public void cancel()
	{
		cancelled = true;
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
	public int getPageCount()
	{
		return pages.size();
	}

	@Override
	public Bitmap loadBitmap(Context context, String page, DisplayImageOptions option, ImageSize maxImageSize)
	{
		// Decodes the file in place; page is expected to be an absolute path as stored by open.
		Uri uri = Uri.fromFile(new File(page));
		return ImageLoader.getInstance().loadImageSync(uri.toString(), maxImageSize, option);
	}

	@Override
	public File getFile(Context context, String page)
	{
		return new File(page);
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
		return true;
	}

	class ImageFileFilter implements FilenameFilter
	{
		public ImageFileFilter()
		{

		}

		@Override
		public boolean accept(File dir, String filename)
		{
			int fileTypeCode = FileUtils2.getFileTypeCodeOfName(filename);
			if ((fileTypeCode & 0xf0) == 16) {
				return true;
			}
			return false;
		}

	}
}
