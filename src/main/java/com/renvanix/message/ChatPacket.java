/*
 * Decodes a received chat message. parse reads a length-prefixed UTF-8 JSON field from the shared
 * ByteBuffer and copies sender, message and cmdId out of its chatinfo object into public fields.
 * The timestamp is taken when the object is constructed, not read from the wire.
 */
package com.renvanix.message;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;
import com.renvanix.control.JsonReader;
import com.renvanix.util.text.BytesDecoder;

@SuppressWarnings("unused")
public class ChatPacket implements IncomingPacket {

	private ByteBuffer buffer;
	public String json;
	public int cmdId;
	public long timestamp;
	public String sender;
	public String message;

	public ChatPacket(ByteBuffer buffer) {
		this.buffer = buffer;
		this.json = "";
		this.cmdId = 0;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Expects a 4-byte field type, then a 4-byte length, then the JSON bytes. If the JSON fails to
	 * parse or lacks chatinfo, sender and message stay null and cmdId stays 0.
	 */
	public void parse() {
		// skip the field type
		int offset = 4;
		buffer.position(offset);
		int strLen = buffer.getInt();
		byte[] strbuffer = new byte[strLen];
		if (strLen > 0) {
			this.buffer.get(strbuffer, 0, strLen);
			String json = "";
			// A leading zero byte counts as no text; the empty json then makes the JSONObject
			// constructor throw, and the catch logs it.
			if (strbuffer[0] != 0) {
				json = BytesDecoder.decodeBytes(strbuffer, "utf-8");
			}
			this.json = json;
		} else {
			this.json = "";
		}
		try {
			JSONObject obj = new JSONObject(this.json);
			obj = new JsonReader(obj).optObject("chatinfo");
			if (obj != null) {
				JsonReader reader = new JsonReader(obj);
				this.sender = reader.optString("sender", "");
				this.message = reader.optString("message", "");
				this.cmdId = reader.optInt("cmdId", 0);
			}
		} catch (Exception ignored) {
			ErrorLogger.log(ignored);
		}
	}

}
