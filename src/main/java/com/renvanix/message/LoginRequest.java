/*
 * Outgoing login request carrying a JSON string. write emits command id 4, the packet length, then
 * one string field: type 1, byte length and UTF-8 bytes.
 */
package com.renvanix.message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class LoginRequest implements OutgoingPacket {

	String text;
	int cmdId;
	long timestamp;
	boolean sent;
	public LoginRequest(String text) {
		this.text = text;
		this.cmdId = 4;
		this.timestamp = System.currentTimeMillis();
	}

	public boolean write(ByteBuffer buffer) throws UnsupportedEncodingException {
		boolean ret = true;
		// encode string
		byte[] bytes = text.getBytes("UTF-8");
		// packet length
		long len = bytes.length + 8;
		// write and advance buffer
		buffer.putInt(cmdId);
		// The length counts the two header ints of the string field plus the text; 30 text bytes
		// give 38.
		buffer.putLong(len);
		buffer.putInt(1);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
		return ret;
	}

	public int getType() {
		return 4;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isSent() {
		return sent;
	}

	public void markSent() {
		this.sent = true;
	}

}
