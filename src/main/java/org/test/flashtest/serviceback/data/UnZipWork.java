/*
 * Carries one extraction job: its type and mode, source and target paths, options such as flags,
 * password, limit and buffer size, and progress counters updated as work proceeds. Constructors
 * fill the fields for different kinds of job. writeToParcel and the Parcel constructor let the job
 * pass through a Parcel, as binder calls need. Only part of the state is parcelled: entries,
 * encoding, note and the started, finished, failed and paused flags are not written. The two File
 * fields are rebuilt from the paths on the reading side.
 */
package org.test.flashtest.serviceback.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

public class UnZipWork implements Parcelable {
	public int type;
	public int mode;

	public String sourcePath;
	public String targetPath;

	public File targetDir;
	public File sourceFile;
	/**
	 * volatile so a change made on one thread is visible to another without locking.
	 */
	public volatile boolean overwrite = false;
	public int result;
	public boolean canceled = false;

	public String name;
	public long totalSize;
	public long doneSize;
	public String currentFile;
	public long totalCount;
	public long doneCount;
	public int flags;
	public String password = "";
	public int percent;

	public long limit;
	public int bufferSize;
	public boolean includeSubdirs;

	public boolean started = false;
	public String note = "";

	public ArrayList<String> entries;
	public String encoding = "";
	public boolean finished = false;
	public boolean failed = false;
	public boolean paused = false;

	/**
	 * Reads must follow writeToParcel's order exactly; a new field has to go at the same position
	 * in both. Booleans travel as 1 or 0.
	 */
	public UnZipWork(Parcel parcel) {
		type = parcel.readInt();
		mode = parcel.readInt();
		sourcePath = parcel.readString();
		targetPath = parcel.readString();
		overwrite = (parcel.readInt() == 1 ? true : false);
		result = parcel.readInt();
		canceled = (parcel.readInt() == 1 ? true : false);
		name = parcel.readString();
		totalSize = parcel.readLong();
		doneSize = parcel.readLong();
		currentFile = parcel.readString();
		totalCount = parcel.readLong();
		doneCount = parcel.readLong();
		flags = parcel.readInt();
		password = parcel.readString();
		percent = parcel.readInt();
		limit = parcel.readLong();
		bufferSize = parcel.readInt();
		includeSubdirs = (parcel.readInt() == 1 ? true : false);

		// targetPath must be non-null here because File rejects a null path; a null sourcePath
		// just leaves sourceFile null.
		targetDir = new File(targetPath);
		sourceFile = (sourcePath != null ? new File(sourcePath) : null);
	}

	/**
	 * Work on a list of entries with a target path and no source file.
	 */
	public UnZipWork(int type, int result, int mode, String targetZip,
			ArrayList<String> file) {
		this.type = type;
		this.targetPath = targetZip;
		this.entries = file;
		this.result = result;
		this.mode = mode;
		doneSize = 0;
		totalSize = 0;
		doneCount = 0;
		totalCount = 0;
		// sourcePath stays null, so a parcelled copy of this work also has no sourceFile.
		sourceFile = null;
		targetDir = new File(targetPath);
	}

	/**
	 * Work from a source file to a target path.
	 */
	public UnZipWork(int type, int result, String srcFile, String targetZip,
			int flags, String password) {
		this.type = type;
		this.sourcePath = srcFile;
		this.targetPath = targetZip;
		this.result = result;
		this.flags = flags;
		this.password = password;
		doneSize = 0;
		totalSize = 0;
		doneCount = 0;
		totalCount = 0;
		targetDir = new File(targetPath);
		// srcFile must be non-null, because File throws on a null path.
		sourceFile = new File(srcFile);
	}

	/**
	 * Work on selected entries of a source file, with extra options.
	 */
	public UnZipWork(int type, int result, String srcFile, String targetZip,
			ArrayList<String> entries, int flags, String password,
			String srcEncoding, int bufferSize, long limit, boolean subfolder) {
		this.type = type;
		this.sourcePath = srcFile;
		this.targetPath = targetZip;
		this.entries = entries;
		this.result = result;
		this.flags = flags;
		this.password = password;
		this.encoding = srcEncoding;
		this.bufferSize = bufferSize;
		this.limit = limit;
		this.includeSubdirs = subfolder;
		doneSize = 0;
		totalSize = 0;
		doneCount = 0;
		totalCount = 0;
		targetDir = new File(targetPath);
		sourceFile = new File(srcFile);
	}

	/**
	 * Only copies the figures; percent is taken as given rather than derived from done and total.
	 */
	public void updateProgress(long total, long done, long totalCount,
			long doneCount, int percent) {
		this.doneSize = done;
		this.totalSize = total;
		this.doneCount = doneCount;
		this.totalCount = totalCount;
		this.percent = percent;
	}

	public void reset() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(type);
		parcel.writeInt(mode);
		parcel.writeString(sourcePath);
		parcel.writeString(targetPath);
		parcel.writeInt((overwrite ? 1 : 0));
		parcel.writeInt(result);
		parcel.writeInt((canceled ? 1 : 0));
		parcel.writeString(name);
		parcel.writeLong(totalSize);
		parcel.writeLong(doneSize);
		parcel.writeString(currentFile);
		parcel.writeLong(totalCount);
		parcel.writeLong(doneCount);
		parcel.writeInt(this.flags);
		parcel.writeString(password);
		parcel.writeInt(percent);
		parcel.writeLong(limit);
		parcel.writeInt(bufferSize);
		parcel.writeInt((includeSubdirs ? 1 : 0));
	}

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public UnZipWork createFromParcel(Parcel in) {
			// Rebuilds a work from the same field order writeToParcel used.
			return new UnZipWork(in);
		}

		@Override
		public UnZipWork[] newArray(int size) {
			return new UnZipWork[size];
		}
	};
}
