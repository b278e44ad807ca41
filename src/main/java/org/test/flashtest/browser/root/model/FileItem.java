package org.test.flashtest.browser.root.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

import org.test.flashtest.util.FileUtils2;

/**
 * One row of the root browser's list: the listed file with its name, type code, date and mode,
 * and what the list shows for it (icon, thumbnail, highlight while a drag hovers over it).
 */
public class FileItem {

	private final File file;

	public String name;
	public boolean isDirectory;
	/** lower-case extension, "" for none */
	public String extension = "";
	/** the app's file type code (FileUtils2), 0 for folders and unknown types */
	public int fileType;
	public String date = "";
	public String permission = "";
	/** list position of the row that shows this item */
	public int position = -1;
	public boolean highlighted;
	public boolean isDropTarget;

	public BitmapDrawable iconDrawable;
	public Bitmap thumbnail;
	public BitmapDrawable thumbnailDrawable;
	public WeakReference<ImageView> imageViewRef;

	public FileItem(File file) {
		this.file = file;
		this.name = file.getName();
		this.isDirectory = file.isDirectory();
		if (!isDirectory) {
			StringBuilder ext = new StringBuilder();
			fileType = FileUtils2.getFileTypeCode(file, ext);
			extension = ext.toString();
		}
		long time = file.lastModified();
		if (time > 0) {
			date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
		}
		if (file instanceof FileEntry) {
			String[] attributes = ((FileEntry) file).getPermissionInfo().split(" ");
			permission = attributes[0];
		}
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return name;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getFullPath() {
		return file.getAbsolutePath();
	}

	public String getParentDir() {
		return file.getParent();
	}

	public long getLastModified() {
		return file.lastModified();
	}

	public long getSize() {
		return file.length();
	}

	public boolean isSymlink() {
		return file instanceof FileEntry && ((FileEntry) file).isSymLink();
	}

	public String getLinkTarget() {
		return file instanceof FileEntry ? ((FileEntry) file).getLinkTarget() : "";
	}
}
