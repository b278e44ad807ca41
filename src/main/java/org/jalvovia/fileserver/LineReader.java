/*
 * Reads one line at a time from a stream into a caller buffer, byte by byte.
 */
package org.jalvovia.fileserver;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {

	private InputStream in;

	public LineReader(InputStream in) {
		this.in = in;
	}

	public int readLine(byte[] buf, int index, int count) throws IOException {
		int b = 0;
		int size = 0;
		int pos = index;
		if (count <= 0)
			return b;
		while ((b = in.read()) != -1) {
			buf[pos++] = (byte) b;
			size++;
			if (b == '\n' || size == count)
				break;
		}
		// Returns bytes stored, newline included; -1 at end of stream, 0 when count ≤ 0.
		return (size > 0 ? size : -1);
	}

}
