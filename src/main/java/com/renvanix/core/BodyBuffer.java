/*
 * Pairs a ByteBuffer with a long offset. clear2 resets both, making the buffer's whole capacity
 * writable again.
 */
package com.renvanix.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BodyBuffer {
	private ByteBuffer buffer;
	private long offset;

	public BodyBuffer(ByteBuffer byteBuffer) {
		this.buffer = byteBuffer;
		this.offset = 0;
	}

	public void clear2() {
		((Buffer) buffer).clear();
		this.offset = 0;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}
}
