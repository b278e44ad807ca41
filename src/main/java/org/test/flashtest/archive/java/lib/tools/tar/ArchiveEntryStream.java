package org.test.flashtest.archive.java.lib.tools.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of the current entry of an archive stream, at most size bytes. Closing it leaves the
 * archive stream open, so that the next entry can be read.
 */
public class ArchiveEntryStream extends InputStream {

	private final InputStream archive;
	private long left;

	public ArchiveEntryStream(InputStream archive, long size) {
		this.archive = archive;
		this.left = size;
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) {
			return -1;
		}
		int b = archive.read();
		if (b >= 0) {
			left--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (left <= 0) {
			return -1;
		}
		int n = archive.read(b, off, (int) Math.min(len, left));
		if (n > 0) {
			left -= n;
		}
		return n;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(archive.available(), left);
	}

	@Override
	public void close() {
		left = 0;
	}
}
