/*
 * Decodes a received login message. parse reads a length-prefixed UTF-8 JSON field from the shared
 * ByteBuffer and takes accesstext from its logininfo object. accessText starts as an empty string
 * and keeps that value if parsing fails.
 */
package com.renvanix.message;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;
import com.renvanix.control.JsonReader;
import com.renvanix.util.text.BytesDecoder;

@SuppressWarnings("unused")
public class LoginPacket implements IncomingPacket {

	private ByteBuffer buffer;
	public String json;
	public String accessText;
	public long timestamp;

	public LoginPacket(ByteBuffer buffer) {
		this.buffer = buffer;
		this.json = "";
		this.accessText = "";
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Layout is a 4-byte field type, a 4-byte length, then the JSON. A leading zero byte or
	 * missing logininfo leaves accessText unchanged.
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
			if (strbuffer[0] != 0) {
				json = BytesDecoder.decodeBytes(strbuffer, "utf-8");
			}
			this.json = json;
		} else {
			this.json = "";
		}
		try {
			JSONObject obj = new JSONObject(this.json);
			obj = new JsonReader(obj).optObject("logininfo");
			if (obj != null) {
				JsonReader reader = new JsonReader(obj);
				this.accessText = reader.optString("accesstext", "");
			}
		} catch (Exception ignored) {
			ErrorLogger.log(ignored);
		}
	}

}
