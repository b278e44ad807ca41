/*
 * Collects a 12-byte big-endian frame header in a buffer over a fixed array, and readHeader
 * decodes it. reset clears the buffer and the decoded fields before the next frame.
 */
package com.renvanix.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameHeader {
	private byte[] bytes = new byte[12];
	private ByteBuffer buffer = ByteBuffer.wrap(bytes);
	private long id;
	private int size;
	private boolean ready;

	public FrameHeader() {
		buffer.order(ByteOrder.BIG_ENDIAN);
	}

	public void reset() {
		((Buffer) buffer).clear();
		ready = false;
		id = 0;
		size = 0;
	}

	public long getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public byte[] getBytes(){
		return bytes;
	}

	public int getPosition() {
		return buffer.position();
	}

	// Header layout: 4-byte size followed by 8-byte id
	public void readHeader() {
		// Absolute reads ignore the buffer position; for example, leading bytes 00 00 01 00 give a
		// size of 256.
		size = buffer.getInt(0);
		id = buffer.getLong(4);
	}
}
