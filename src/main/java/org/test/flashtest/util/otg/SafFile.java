/*
 * Presents a Storage Access Framework document as a java.io.File, so code written for files can
 * browse it. The File path comes from the URI via OtgFileUtils. Metadata taken from a
 * DocumentFileHelper listing is cached in fields, while exists, canRead, canWrite, delete and the
 * child count go to DocumentFileHelper on each call. Children built by listFiles keep a reference
 * to the SafFile that listed them, and getParentFile returns that reference before falling back to
 * a lookup by path.
 */
package org.test.flashtest.util.otg;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.HashUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.DocumentFileHelper.DocumentEntry;

public class SafFile extends File implements Serializable {

	private Context context;
	private Uri uri;
	private boolean directory;
	private String name;
	private long lastModified;
	private String mimeType;
	private long size;
	private int flags;
	/**
	 * Set only when this file was created by listFiles on its parent; resetParent clears it.
	 */
	private SafFile parent;
	/**
	 * Guards length so that a size of 0 triggers at most one provider query.
	 */
	private boolean lengthLoaded;

	/**
	 * The metadata fields stay at their defaults here, so lastModified reads 0 and length loads
	 * the size lazily.
	 */
	public SafFile(Context context, Uri uri, boolean directory, String name) {
		// set the path;
		super(OtgFileUtils.getUriFullPath(context, uri));
		this.context = context;
		this.uri = uri;
		this.directory = directory;
		this.name = name;
		this.parent = null;
	}

	public SafFile(Context context, SafFile parent, Uri uri, boolean directory, String name, long lastModified, String mimeType, long size, int flags) {
		// set the path;
		super(OtgFileUtils.getUriFullPath(context, uri));
		this.context = context;
		this.parent = parent;
		this.uri = uri;
		this.directory = directory;
		this.name = name;
		this.lastModified = lastModified;
		this.mimeType = mimeType;
		this.size = size;
		this.flags = flags;
		// A directory MIME type forces directory to true even when false was passed, but no MIME
		// type turns a passed true into false.
		if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
			this.directory = true;
		}
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isFile() {
		return !directory;
	}

	@Override
	public long length() {
		//if size was not loaded previously, try to load it 
		if (size == 0 && isFile() && !lengthLoaded) {
			lengthLoaded = true;
			size = DocumentFileHelper.getSize(context, uri);
		}
		return size;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the path derived from the URI unchanged, with no resolution against the working
	 * directory.
	 */
	@Override
	public String getAbsolutePath() {
		return getPath();
	}

	@Override
	public String getCanonicalPath() {
		return getPath();
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public File[] listFiles() {
		ArrayList<File> loadedFiles = new ArrayList<File>();
		DocumentEntry[] arrs = DocumentFileHelper.listChildren(context, uri);
		if (arrs != null && arrs.length > 0) {
			for (DocumentEntry e : arrs) {
				loadedFiles.add(new SafFile(context, this, e.uri, e.directory, e.name, e.lastModified, e.mimeType, e.size, e.flags));
			}
			return loadedFiles.toArray(new SafFile[loadedFiles.size()]);
		}
		return null;
	}

	public int getChildCount() {
		return DocumentFileHelper.getChildCount(context, uri);
	}

	@Override
	public boolean delete() {
		Boolean deleted = DocumentFileHelper.deleteDocument(context.getContentResolver(), uri);
		return deleted != null && deleted;
	}

	@Override
	public boolean exists() {
		return DocumentFileHelper.exists(context.getContentResolver(), uri);
	}

	@Override
	public boolean canWrite() {
		return DocumentFileHelper.isWritable(context, uri);
	}

	@Override
	public boolean canRead() {
		return DocumentFileHelper.canRead(context, uri, false);
	}

	@Override
	public File getParentFile() {

		// With no cached parent, a configured storage root has no parent. A parent path that can't
		// be read is replaced by a directory SafFile for its DocumentFile when one is found;
		// otherwise the plain File parent is returned.
		if (parent == null) {
			for (File f : AppSettings.storageRoots) {
				if (this.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
					return null;
				}
			}
			File file = super.getParentFile();
			if (file != null) {
				if (!file.canRead()) {
					DocumentFile docFile = OtgFileUtils.getDocumentFile(context, file);
					if (docFile != null) {
						file = new SafFile(context, docFile.getUri(), true, docFile.getName());
						return file;
					}
				}
			}
			return super.getParentFile();
		} else {
			return parent;
		}
	}

	public Uri getUri() {
		return uri;
	}

	public String getCachePath() {
		File f = new File(StoragePaths.tempDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		String outExt = "";
		// The extension is kept, lowercased, only when a dot is present and is not the last
		// character: Photo.JPG gives the path hash plus .jpg, while archive. gives just the hash.
		int pos = getName().lastIndexOf('.');
		if (pos >= 0 && pos < getName().length() - 1) {
			outExt = getName().substring(pos + 1).toLowerCase();
		}
		String path = "";
		// If hashing throws, the error is logged and the empty path is returned.
		try {
			path = new File(f, HashUtils.getHash(getAbsolutePath())).getAbsolutePath();
			if (StringUtils.isNotEmpty(outExt)) {
				path += "." + outExt;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return path;
	}

	public void resetParent() {
		this.parent = null;
	}
}
