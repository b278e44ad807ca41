/*
 * Extends File so that each attribute query reaches the filesystem only on its first call for that
 * object. Later calls return the stored value even if the file has changed since. Each getter
 * pairs a private flag, which records that the value was read, with a public field that holds the
 * result.
 */
package org.test.flashtest.browser.sort;

import java.io.File;
import java.io.Serializable;

/**
 * File that caches the results of its attribute queries.
 */
public class CachedFile extends File implements Serializable {

	private boolean lengthCached = false;
	private boolean directoryCached = false;
	private boolean fileCached = false;
	private boolean modifiedCached = false;
	private boolean nameCached = false;

	/**
	 * These public fields are meaningful only after the matching getter has run once. Before that
	 * they hold their defaults.
	 */
	public long length = 0;
	public boolean directory = false;
	public boolean file = false;
	public long lastModified = 0;
	public String lowerName = "";

	public CachedFile(File parent, String child) {
		super(parent, child);
	}

	@Override
	public boolean isFile() {
		if (!this.fileCached) {
			this.fileCached = true;
			this.file = super.isFile();
		}
		return this.file;
	}

	@Override
	public boolean isDirectory() {
		if (!this.directoryCached) {
			this.directoryCached = true;
			this.directory = super.isDirectory();
		}
		return this.directory;
	}

	@Override
	public long length() {
		if (!this.lengthCached) {
			this.lengthCached = true;
			this.length = super.length();
			// Negative lengths are clamped to 0.
			if (this.length < 0)
				this.length = 0;
		}
		return this.length;
	}

	@Override
	public long lastModified() {
		if (!this.modifiedCached) {
			this.modifiedCached = true;
			this.lastModified = super.lastModified();
		}
		return this.lastModified;
	}

	public String getLowerName() {
		if (!this.nameCached) {
			this.nameCached = true;
			// Lowercases with the default locale through String.toLowerCase().
			this.lowerName = super.getName().toLowerCase();
		}
		return this.lowerName;
	}
}
