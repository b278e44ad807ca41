/*
 * Contract for packets that can be sent: write serializes into a buffer, getType names the
 * command, and a sent flag is tracked.
 */
package com.renvanix.message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public interface OutgoingPacket {
	public boolean write(ByteBuffer buffer) throws UnsupportedEncodingException;
	public int getType();
	public long getTimestamp();
	public boolean isSent();
	public void markSent();
}
