package org.test.flashtest.ext.compress.archive.zip.stream;

/**
 * An entry of a zip being written: its name in the zip (a folder's ends with "/") and its
 * modification time.
 */
public class ZipEntry2 {

	private final String name;
	private long time = -1;

	public ZipEntry2(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return name.endsWith("/");
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}
}
